package com.solbera.utils;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.view.View;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Photo;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashtagUtils {

	private static Logger logger = LoggerFactory.getLogger(HashtagUtils.class);

	/**
	 * Adds url links to the mentioned handles, hashtags, and urls.
	 * 
	 * @param textView
	 * @param mentioned
	 *            handles of those {@link BasicUser} that have been mentioned.
	 */
	public static void addApplicationLinks(final TextView textView, final Set<String> mentioned) {

		// Linkify's mask-based addLinks clears existing URLSpans first, so it must run before the
		// pattern calls below or it would erase their links.
		Linkify.addLinks(textView, Linkify.WEB_URLS);

		// Pattern that matches Twitter hashtag
		Pattern pattern = Pattern.compile("#\\s*(\\w+)");
		Linkify.addLinks(textView, pattern, "content://com.solbera.provider.hashtag/");

		// Pattern that matches Twitter handles
		pattern = Pattern.compile("(@\\s*(\\w+))");
		Linkify.addLinks(textView, pattern, "content://com.solbera.provider.user/basic-user/", new MatchFilter() {

			@Override
			public boolean acceptMatch(CharSequence s, int start, int end) {
				final String matchedString = s.subSequence(start, end).toString();

				final boolean contains;

				// With a null or empty mentioned set no handle is linked. Only the '@' is dropped
				// before lookup, so "@ bob" must be in the set as " bob".
				if ((mentioned != null) && !mentioned.isEmpty() && (matchedString.length() > 1)) {
					final String handle = matchedString.substring(1);
					contains = mentioned.contains(handle);
				} else {
					contains = false;
				}

				return contains;
			}
		}, new TransformFilter() {

			@Override
			public String transformUrl(final Matcher match, String url) {

				if (url.startsWith("@")) {
					url = "?" + "handle" + "=" + Uri.encode(url.substring(1));
				}
				return url;
			}
		});

		CharSequence text = textView.getText();
		if (text instanceof Spanned) {
			text = stripUnderlines((Spanned) text);
		}

	}

	public static void addApplicationLinks(final TextView textView) {
		addApplicationLinks(textView, null, null, false, null);
	}

	/**
	 * This method adds a link to the supplied title if a klip title exists.
	 * 
	 * @param textView
	 * @param title
	 * @param klipId
	 */
	public static void addKlipTitleLinks(final TextView textView, final String title, final String klipId) {
		addKlipTitleLinks(textView, title, klipId, null);
	}

	public static void addKlipTitleLinks(final TextView textView, final String title, final String klipId,
			final String source) {
		if ((title != null) && (title.trim().length() != 0)) {
			// Quoted so the title matches literally; every occurrence is linked. A null or blank
			// title links nothing.
			Pattern pattern = Pattern.compile("(" + Pattern.quote(title) + ")");

			Linkify.addLinks(textView, pattern, "content://com.solbera.provider.klip/klip-view", new MatchFilter() {
				@Override
				public boolean acceptMatch(CharSequence s, int start, int end) {
					final String matchedString = s.subSequence(start, end).toString();
					return matchedString.equals(title);
				}
			}, new TransformFilter() {
				@Override
				public String transformUrl(final Matcher match, String url) {
					if ((url != null) && url.equals(title)) {
						final StringBuilder urlBuilder = new StringBuilder();
						urlBuilder.append("?").append("klipId").append("=").append(Uri.encode(klipId));

						if (source != null) {
							urlBuilder.append("&").append("source").append("=")
									.append(Uri.encode(source));
						}
						url = urlBuilder.toString();

					}
					return url;
				}
			});

			CharSequence text = textView.getText();
			if (text instanceof Spanned) {
				text = stripUnderlines((Spanned) text);
			}
		}
	}

	/**
	 * Use to make the username a clickable Link. The class factory URL for {@link BasicUser} references
	 * will be generated.
	 * 
	 * @param textView
	 * @param username
	 *            {@link BasicUser}'s username.
	 * @param userId
	 *            {@link BasicUser}'s userId
	 */
	public static void addKlipUserLinks(final TextView textView, final String username, final String userId) {
		if ((username != null) && (username.trim().length() != 0)) {

			final String quotedUsername = Pattern.quote(username);

			Pattern pattern = Pattern.compile("(" + quotedUsername + ")");

			// Every literal occurrence of username links to ...basic-user/?userId=<userId>.
			Linkify.addLinks(textView, pattern, "content://com.solbera.provider.user/basic-user/", new MatchFilter() {
				@Override
				public boolean acceptMatch(CharSequence s, int start, int end) {
					boolean accept = false;
					final String matchedString = s.subSequence(start, end).toString();
					if (matchedString.equals(username)) {
						// no need to check handle option here
						accept = true;
					}

					return accept;
				}
			}, new TransformFilter() {
				@Override
				public String transformUrl(final Matcher match, String url) {
					if ((url != null) && url.equals(username)) {
						url = "?" + "userId" + "=" + Uri.encode(userId);
					}
					return url;
				}
			});

			CharSequence text = textView.getText();
			if (text instanceof Spanned) {
				text = stripUnderlines((Spanned) text);
			}
		}

	}

	/**
	 * Adds url links to the mentioned handles, hashtags, and urls.
	 * 
	 * The class factory URL for {@link BasicUser} references will be generated. A {@link TransformFilter} will
	 * not be attached if 'username' or 'user' are null.
	 * 
	 * A handle that matches 'username' will only be matched if it's at the beginning of a TextView or is
	 * prefixed by symbol '@'.
	 * 
	 * 
	 * @param textView
	 * @param username
	 *            {@link BasicUser}'s username.
	 * @param user
	 *            {@link BasicUser}.
	 * @param checkMentioned
	 *            if 'true', handles prefixed by '@' are only linkified if the handle is contained in
	 *            'mentioned'.
	 * @param mentioned
	 *            handles of those {@link BasicUser} that have been mentioned.
	 */
	public static void addApplicationLinks(final TextView textView, final String username, final BasicUser user,
			final boolean checkMentioned, final Set<String> mentioned) {

		Linkify.addLinks(textView, Linkify.WEB_URLS);

		// Pattern that matches Twitter hashtag
		Pattern pattern = Pattern.compile("#\\s*(\\w+)");
		Linkify.addLinks(textView, pattern, "content://com.solbera.provider.hashtag/");

		// Pattern that matches Twitter handles
		if ((username != null) && (username.trim().length() != 0)) {

			final String quotedUsername = Pattern.quote(username);
			// Alternation tries the username first at each position; "@bob" still falls to the
			// handle branch because it does not start with the username.
			pattern = Pattern.compile("(" + quotedUsername + ")|(@\\s*(\\w+))");
		} else {
			pattern = Pattern.compile("(@\\s*(\\w+))");
		}

		// Without both username and user no filters apply: every handle links with the raw match
		// appended, so "@bob" gives ...basic-user/?handle=@bob, and checkMentioned and mentioned
		// are ignored.
		if ((username == null) || (user == null)) {
			Linkify.addLinks(textView, pattern, "content://com.solbera.provider.user/basic-user/" + "?" + "handle" + "=");
		} else {
			Linkify.addLinks(textView, pattern, "content://com.solbera.provider.user/basic-user/", new MatchFilter() {
				@Override
				public boolean acceptMatch(CharSequence s, int start, int end) {
					boolean accept = false;
					final String matchedString = s.subSequence(start, end).toString();
					if (matchedString.equals(username)) {
						// A bare username is linked only at the very start of the text: with
						// username "bob", "bob said" links, "hi bob" does not.
						if ((start == 0) || matchedString.startsWith("@")) {
							accept = true;
						}
					} else if (checkMentioned) {
						if ((mentioned != null) && !mentioned.isEmpty() && (matchedString.length() > 1)) {
							final String handle = matchedString.substring(1);
							accept = mentioned.contains(handle);
						}
					} else {
						accept = true;
					}

					return accept;
				}
			}, new TransformFilter() {
				@Override
				public String transformUrl(final Matcher match, String url) {
					if ((url != null) && url.equals(username)) {
						final StringBuilder urlBuilder = new StringBuilder();
						urlBuilder.append("?").append("userId").append("=")
								.append(Uri.encode(user.getUserId()));
						urlBuilder.append("&").append("firstName").append("=")
								.append(Uri.encode(user.getFirstName()));
						urlBuilder.append("&").append("lastName").append("=")
								.append(Uri.encode(user.getLastName()));
						urlBuilder.append("&").append("handle").append("=")
								.append(Uri.encode(user.getHandle()));
						Photo photo = (Photo) user.getUserPhoto().getReference();
						// photoPath is appended only when both the photo and its path are
						// non-null.
						if ((photo != null) && (photo.getPath() != null)) {
							urlBuilder.append("&").append("photoPath").append("=")
									.append(Uri.encode(photo.getPath()));
						}

						url = urlBuilder.toString();
					} else if (url.startsWith("@")) {
						url = "?" + "handle" + "=" + Uri.encode(url.substring(1));
					}
					return url;
				}
			});
		}

		CharSequence text = textView.getText();
		if (text instanceof Spanned) {
			text = stripUnderlines((Spanned) text);
		}

	}

	/**
	 * Only Spannable text is changed, in place; other Spanned text comes back untouched. Each call
	 * adds another bold span over every link.
	 */
	public static Spanned stripUnderlines(final Spanned s) {
		final URLSpan[] urlSpans = s.getSpans(0, s.length(), URLSpan.class);

		for (URLSpan span : urlSpans) {
			// Read before removeSpan, which would make both return -1.
			final int start = s.getSpanStart(span);
			final int end = s.getSpanEnd(span);

			if (s instanceof Spannable) {
				((Spannable) s).removeSpan(span);
				span = new URLSpanNoUnderline(span.getURL());
				((Spannable) s).setSpan(span, start, end, 0);
				((Spannable) s).setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
			}
		}

		return s;
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(final String url) {
			super(url);
		}

		@Override
		public void onClick(View view) {
			// Every other click on the view is swallowed so a link is not opened twice
			final Object eventConsumed = view.getTag(R.id.eventConsumed);
			// The flag lives in the view's tag, so it alternates across all links of the same
			// view, and the first click opens.
			if (Boolean.TRUE.equals(eventConsumed)) {
				view.setTag(R.id.eventConsumed, null);
			} else {
				view.setTag(R.id.eventConsumed, Boolean.TRUE);
				super.onClick(view);
			}
		}

		@Override
		public void updateDrawState(final TextPaint ds) {
			// Super sets the link style first; disabling the underline afterwards keeps it from
			// being turned back on.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
