// Local replacement for the app's REST server (the real one cannot be had): the in-memory store
// behind localserver.KlipServer. Tests fill it through its public methods.
package localserver;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users (with their secrets), sessions, klips, reklips, comments, likes, the follow graph, hashtags,
 * messages, notifications, events and invites. Every method is synchronized on the store.
 */
public class KlipStore {

	/** Tags and mentions as the client recognises them in text. */
	static final Pattern TAG = Pattern.compile("#\\s*(\\w+)");
	static final Pattern MENTION = Pattern.compile("@\\s*(\\w+)");

	public static class UserRec {
		public String uid, handle, firstName, lastName, email, password, secret, tempSecret;
		public String fbId, fbToken, twId, twToken, twSecret, googleToken, gcmToken, motto, gender, birthdate;
		public int birthyear, secondsToRecord = 30;
		public long createdAt, modifiedAt;
		public boolean deleted, ghost;
		public byte[] photo;
		public String signupMethod = "email";
		public String lastKlipViewed;
		public final Map<String, String> webmail = new HashMap<String, String>();
		public final Map<String, Boolean> fbActions = new LinkedHashMap<String, Boolean>();
		public final Set<String> followedTags = new LinkedHashSet<String>();
		public final Set<String> devices = new HashSet<String>();
	}

	public static class KlipRec {
		public String id, owner, comment, parent, conv, locationName, foursquareId, services;
		public double latitude, longitude;
		public long createdAt, views, realViews, totalSize;
		/** Playbacks started and played to the end (/startklip, /endklip). */
		public int starts, ends;
		public boolean finished, portrait, deleted, circled;
		public int abusive;
		public final ByteArrayOutputStream video = new ByteArrayOutputStream();
		/** part number -> {first byte, last byte}. */
		public final Map<Integer, long[]> parts = new LinkedHashMap<Integer, long[]>();
		/** uid -> time of the like. */
		public final Map<String, Long> likes = new LinkedHashMap<String, Long>();
		public final List<String> children = new ArrayList<String>();
		public List<String> tags = new ArrayList<String>();
		/** A klip hosted elsewhere: its YouTube id, or a dynamic url (expiring at urlExpires, Unix s). */
		public String youtubeId, url;
		public long urlExpires;
		/** The comment sent with the last /share. */
		public String shareComment;
	}

	public static class ReklipRec {
		public String id, klipId, uid, comment;
		public long createdAt;
		public boolean deleted;
	}

	public static class CommentRec {
		public String id, klipId, uid, text;
		public long createdAt;
	}

	public static class MessageRec {
		public String id, from, to, text, klipId;
		public long date;
		public boolean read;
	}

	public static class NotificationRec {
		public String id, recipient, action, subject, sender, author, klipId, comments;
		public int target;
		public long createdAt;
		public boolean read;
	}

	public static class PlaceRec {
		public String name, foursquareId;
		public double latitude, longitude;
	}

	public static class TwitterAccount {
		public String id, screenName, password;
		/** Set when a sign-in asked (twfollow) that this account follow the app's own Twitter account. */
		public boolean followsApp;
		/** access token -> token secret, issued by the xAuth exchange. */
		public final Map<String, String> tokens = new HashMap<String, String>();
	}

	public static class Mail {
		public String to, body;
	}

	public final Map<String, UserRec> users = new LinkedHashMap<String, UserRec>();
	public final Map<String, KlipRec> klips = new LinkedHashMap<String, KlipRec>();
	public final Map<String, ReklipRec> reklips = new LinkedHashMap<String, ReklipRec>();
	public final Map<String, CommentRec> comments = new LinkedHashMap<String, CommentRec>();
	public final List<MessageRec> messages = new ArrayList<MessageRec>();
	public final List<NotificationRec> notifications = new ArrayList<NotificationRec>();
	/** follower -> followees, circle owner -> members, blocker -> blocked, target -> requesters. */
	public final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();
	public final Map<String, Set<String>> circles = new HashMap<String, Set<String>>();
	public final Map<String, Set<String>> blocks = new HashMap<String, Set<String>>();
	public final Map<String, Set<String>> followMeRequests = new HashMap<String, Set<String>>();
	/** uid -> e-mail addresses from that user's uploaded address book (lower case). */
	public final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
	/** hashtag -> followers; creation time and creator of a hashtag come from its first klip. */
	public final Map<String, Set<String>> tagFollowers = new HashMap<String, Set<String>>();
	public final Map<String, TwitterAccount> twitterAccounts = new LinkedHashMap<String, TwitterAccount>();
	/** SACSID cookie value -> Google auth token it was issued for. */
	public final Map<String, String> googleCookies = new HashMap<String, String>();
	/** uid -> uid of the user it is typing to. */
	public final Map<String, String> typing = new HashMap<String, String>();
	public final Set<String> pingedDevices = new HashSet<String>();
	/** The query of each ping (device values, referral parameters) and the uid of each launch beacon. */
	public final List<Map<String, String>> pings = new ArrayList<Map<String, String>>();
	public final List<String> launches = new ArrayList<String>();
	public final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
	public final List<String> invites = new ArrayList<String>();
	public final List<Mail> mails = new ArrayList<Mail>();
	/** Lifetime the server gives its GET answers in an Expires header; 0: no header (clients keep their default). */
	public int expiresAfterSeconds;
	/** Venues that /getplaces finds near a point. */
	public final List<PlaceRec> places = new ArrayList<PlaceRec>();
	/** Facebook app-request id -> uid of the user who sent the request (recorded by /invite). */
	public final Map<String, String> facebookRequests = new HashMap<String, String>();

	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	synchronized String newId() {
		return Long.toString(nextId++);
	}

	synchronized String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	public synchronized void clear() {
		users.clear(); klips.clear(); reklips.clear(); comments.clear(); messages.clear();
		notifications.clear(); follows.clear(); circles.clear(); blocks.clear(); followMeRequests.clear(); contacts.clear();
		tagFollowers.clear(); twitterAccounts.clear(); googleCookies.clear(); typing.clear();
		pingedDevices.clear(); events.clear(); invites.clear(); mails.clear(); places.clear();
		pings.clear(); launches.clear(); facebookRequests.clear();
		expiresAfterSeconds = 0;
	}

	// ----- users -----

	public synchronized void addFacebookRequest(String requestId, String senderUid) {
		facebookRequests.put(requestId, senderUid);
	}

	/** Creates a user with a fresh secret; password may be null. */
	public synchronized UserRec addUser(String handle, String firstName, String lastName, String email, String password) {
		UserRec u = new UserRec();
		u.uid = newId();
		u.handle = handle;
		u.firstName = firstName;
		u.lastName = lastName;
		u.email = email;
		u.password = password;
		u.secret = randomHex(16);
		u.createdAt = u.modifiedAt = now();
		users.put(u.uid, u);
		return u;
	}

	/** The live (not deleted) user of that uid, or null. */
	public synchronized UserRec user(String uid) {
		UserRec u = uid == null ? null : users.get(uid);
		return u == null || u.deleted ? null : u;
	}

	public synchronized UserRec userByHandle(String handle) {
		for (UserRec u : users.values()) {
			if (!u.deleted && u.handle != null && u.handle.equalsIgnoreCase(handle)) {
				return u;
			}
		}
		return null;
	}

	public synchronized UserRec userByEmail(String email) {
		for (UserRec u : users.values()) {
			if (!u.deleted && u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	public synchronized UserRec userBy(String field, String value) {
		if (value == null) {
			return null;
		}
		for (UserRec u : users.values()) {
			String v = "fbId".equals(field) ? u.fbId : "twId".equals(field) ? u.twId : u.googleToken;
			if (!u.deleted && value.equals(v)) {
				return u;
			}
		}
		return null;
	}

	public synchronized void deleteUser(String uid) {
		users.get(uid).deleted = true;
	}

	/** Adds a Twitter account that the xAuth exchange accepts. */
	public synchronized TwitterAccount addTwitterAccount(String screenName, String password) {
		TwitterAccount a = new TwitterAccount();
		a.id = Long.toString(1000000 + twitterAccounts.size() + 1);
		a.screenName = screenName;
		a.password = password;
		twitterAccounts.put(screenName.toLowerCase(), a);
		return a;
	}

	/** The last mail sent to that address (e.g. the lost-password link), or null. */
	public synchronized Mail lastMail(String to) {
		for (int i = mails.size() - 1; i >= 0; i--) {
			if (mails.get(i).to.equalsIgnoreCase(to)) {
				return mails.get(i);
			}
		}
		return null;
	}

	public synchronized PlaceRec addPlace(String name, String foursquareId, double latitude, double longitude) {
		PlaceRec p = new PlaceRec();
		p.name = name;
		p.foursquareId = foursquareId;
		p.latitude = latitude;
		p.longitude = longitude;
		places.add(p);
		return p;
	}

	// ----- graph -----

	static Set<String> set(Map<String, Set<String>> m, String key) {
		Set<String> s = m.get(key);
		if (s == null) {
			s = new LinkedHashSet<String>();
			m.put(key, s);
		}
		return s;
	}

	public synchronized boolean follows(String a, String b) {
		return set(follows, a).contains(b);
	}

	public synchronized boolean blocks(String a, String b) {
		return set(blocks, a).contains(b);
	}

	public synchronized void follow(String follower, String followee) {
		if (set(follows, follower).add(followee)) {
			set(followMeRequests, follower).remove(followee);
			addNews(followee, "follow", "${sender_name} started following you", follower, follower, null, null, 1);
		}
	}

	public synchronized void unfollow(String follower, String followee) {
		set(follows, follower).remove(followee);
	}

	public synchronized void block(String blocker, String blocked) {
		set(blocks, blocker).add(blocked);
		unfollow(blocker, blocked);
		unfollow(blocked, blocker);
	}

	public synchronized List<String> followers(String uid) {
		List<String> r = new ArrayList<String>();
		for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
			if (e.getValue().contains(uid) && user(e.getKey()) != null) {
				r.add(e.getKey());
			}
		}
		return r;
	}

	public synchronized List<String> followees(String uid) {
		List<String> r = new ArrayList<String>();
		for (String f : set(follows, uid)) {
			if (user(f) != null) {
				r.add(f);
			}
		}
		return r;
	}

	// ----- klips -----

	/** A klip reserved for upload: not finished, not visible. */
	public synchronized KlipRec reserveKlip(String owner) {
		KlipRec k = new KlipRec();
		k.id = "k" + newId();
		k.owner = owner;
		k.createdAt = now();
		klips.put(k.id, k);
		return k;
	}

	/** Adds a finished klip (video may be null). */
	public synchronized KlipRec addKlip(String owner, String caption, byte[] video) {
		KlipRec k = reserveKlip(owner);
		k.comment = caption;
		if (video != null) {
			k.video.write(video, 0, video.length);
		}
		k.totalSize = k.video.size();
		finishKlip(k);
		return k;
	}

	/** Marks an uploaded klip processed: tags, reply links, news and the message of a private klip. */
	public synchronized void finishKlip(KlipRec k) {
		k.finished = true;
		k.tags = tags(k.comment);
		if (k.parent != null && klips.containsKey(k.parent)) {
			klips.get(k.parent).children.add(k.id);
		}
		if (k.conv != null) {
			MessageRec m = message(k.owner, k.conv, null, k.id);
			m.date = k.createdAt;
		} else {
			for (String f : followers(k.owner)) {
				addNews(f, "newklip", "${sender_name} posted a new klip", k.owner, k.owner, k.id, null, 2);
			}
		}
	}

	public synchronized KlipRec klip(String id) {
		return id == null ? null : klips.get(id);
	}

	public synchronized void like(String uid, String klipId) {
		KlipRec k = klips.get(klipId);
		if (k.likes.put(uid, now()) == null && !uid.equals(k.owner)) {
			addNews(k.owner, "like", "${sender_name} liked your klip", uid, k.owner, k.id, null, 1);
		}
	}

	public synchronized CommentRec addComment(String uid, String klipId, String text) {
		CommentRec c = new CommentRec();
		c.id = "c" + newId();
		c.klipId = klipId;
		c.uid = uid;
		c.text = text;
		c.createdAt = now();
		comments.put(c.id, c);
		KlipRec k = klips.get(klipId);
		if (!uid.equals(k.owner)) {
			addNews(k.owner, "comment", "${sender_name} commented on your klip", uid, k.owner, k.id, text, 1);
		}
		return c;
	}

	/** Comments of a klip, newest first. */
	public synchronized List<CommentRec> commentsOf(String klipId) {
		List<CommentRec> r = new ArrayList<CommentRec>();
		for (CommentRec c : comments.values()) {
			if (c.klipId.equals(klipId)) {
				r.add(0, c);
			}
		}
		return r;
	}

	public synchronized ReklipRec reklip(String uid, String klipId, String comment) {
		ReklipRec r = new ReklipRec();
		r.id = "r" + newId();
		r.klipId = klipId;
		r.uid = uid;
		r.comment = comment;
		r.createdAt = now();
		reklips.put(r.id, r);
		String owner = klips.get(klipId).owner;
		addNews(owner, "reklip", "${sender_name} reklipped your klip", uid, owner, klipId, comment, 1);
		return r;
	}

	static List<String> tags(String text) {
		List<String> r = new ArrayList<String>();
		if (text != null) {
			Matcher m = TAG.matcher(text);
			while (m.find()) {
				if (!r.contains(m.group(1).toLowerCase())) {
					r.add(m.group(1).toLowerCase());
				}
			}
		}
		return r;
	}

	/** Handles of existing users mentioned with @handle in the text. */
	synchronized Set<String> mentioned(String text) {
		Set<String> r = new LinkedHashSet<String>();
		if (text != null) {
			Matcher m = MENTION.matcher(text);
			while (m.find()) {
				UserRec u = userByHandle(m.group(1));
				if (u != null) {
					r.add(u.handle);
				}
			}
		}
		return r;
	}

	// ----- messages and news -----

	public synchronized MessageRec sendMessage(String from, String to, String text) {
		return message(from, to, text, null);
	}

	private MessageRec message(String from, String to, String text, String klipId) {
		MessageRec m = new MessageRec();
		m.id = "m" + newId();
		m.from = from;
		m.to = to;
		m.text = text;
		m.klipId = klipId;
		m.date = now();
		messages.add(m);
		addNews(to, "message", "${sender_name} sent you a message", from, from, klipId, text, 1);
		return m;
	}

	public synchronized NotificationRec addNews(String recipient, String action, String subject, String sender,
			String author, String klipId, String comments, int target) {
		NotificationRec n = new NotificationRec();
		n.id = "n" + newId();
		n.recipient = recipient;
		n.action = action;
		n.subject = subject;
		n.sender = sender;
		n.author = author;
		n.klipId = klipId;
		n.comments = comments;
		n.target = target;
		n.createdAt = now();
		notifications.add(n);
		return n;
	}
}
