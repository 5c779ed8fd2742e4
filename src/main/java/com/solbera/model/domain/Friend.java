/*
 * Models a contact that may be invited or followed, filled either from server JSON by Jackson or
 * from a contact JSON string by fromContactJson. origin decides how two friends are compared in
 * equals and which ids go into getInviteJson and formatForSearch. The setters for email, handle
 * and the Facebook fields filter or accumulate their input. friendType marks placeholder rows,
 * which equals matches by type and first name only.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Friend implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String firstName;
	private String lastName;
	private float locationLatitude;
	private float locationLongitude;
	private String locationName;
	private String locationFoursquareId;
	private int followersCount;

	private String profilePhotoUrl;
	private String origin;
	private String facebookId;
	private String facebookName;
	private ArrayList<String> emails;
	private String handle;
	private String twitterId;
	private String twitterName;
	private String twitterScreenName;

	/**
	 * Defaults to REGULAR, so an object built from JSON is not a placeholder unless setFriendType
	 * is called.
	 */
	private FriendType friendType = FriendType.REGULAR;

	public String getFirstName() {
		return firstName;
	}

	@JsonProperty("firstname")
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	@JsonProperty("followercount")
	public void setFollowersCount(int followersCount) {
		this.followersCount = followersCount;
	}

	/**
	 * Each call appends instead of replacing, so the first email received stays at index 0.
	 * equals, getInviteJson, formatForSearch and getNameFromEmail all read that entry.
	 */
	@JsonProperty("email")
	public void setEmail(String email) {
		if (emails == null)
			emails = new ArrayList<String>();

		emails.add(email);
	}

	@JsonProperty("handle")
	public void setHandle(String handle) {
		// An empty string is ignored and the previous value is kept, while null is stored, since
		// "".equals(null) is false.
		if (!"".equals(handle)) {
			this.handle = handle;
		}
	}

	@JsonProperty("facebookid")
	public void setFacebookId(String facebookId) {
		if (!"".equals(facebookId)) {
			this.facebookId = facebookId;
		}
	}

	@JsonProperty("facebookname")
	public void setFacebookName(String facebookName) {
		if (!"".equals(facebookName)) {
			this.facebookName = facebookName;
		}
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getFacebookName() {
		return facebookName;
	}

	public String getHandle() {
		return handle;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Writes the same field as setUid, so Jackson's id and uid keys both land in uid and the later
	 * one wins.
	 */
	public void setId(String uid) {
		this.uid = uid;
	}

	public String getLastName() {
		return lastName;
	}

	@JsonProperty("lastname")
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLocationFoursquareId() {
		return locationFoursquareId;
	}

	/**
	 * The dotted name is matched as one literal key; Jackson does not walk into a nested location
	 * object here.
	 */
	@JsonProperty("location.foursquareid")
	public void setLocationFoursquareId(String locationFoursquareId) {
		this.locationFoursquareId = locationFoursquareId;
	}

	public float getLocationLatitude() {
		return locationLatitude;
	}

	@JsonProperty("location.coordinates.latitude")
	public void setLocationLatitude(float locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public float getLocationLongitude() {
		return locationLongitude;
	}

	@JsonProperty("location.coordinates.longitude")
	public void setLocationLongitude(float locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public String getLocationName() {
		return locationName;
	}

	@JsonProperty("location.name")
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	@Override
	public boolean equals(Object o) {
		// if o is not a Friend or is null, it can't be equal to a Friend
		if (o == null || getClass() != o.getClass())
			return false;

		Friend friend = (Friend) o;

		// Friends with different uids, or where only one uid is null, are never equal.
		if (uid == null ? friend.uid != null : !uid.equals(friend.uid))
			return false;

		// A shared uid longer than two characters after trimming decides equality at once. Shorter
		// or null uids, such as "ab" or both null, fall through to the origin rules.
		if (uid != null && friend.uid != null && uid.equals(friend.uid)
				&& uid.trim().length() > 2)
			return true;

		// From here both uids are equal or both null, so origin must match too, including when
		// both are null.
		if (origin == null ? friend.origin != null : !origin
				.equals(friend.origin))
			return false;

		// A placeholder equals only another placeholder of the same FriendType with the same
		// non-null first name; it never equals a regular friend.
		if (isPlaceholder()) {
			if (friend.isPlaceholder() && friendType == friend.friendType
					&& firstName != null
					&& firstName.equals(friend.firstName))
				return true;

			return false;
		}

		// consider that 'origin' is always provided
		if (origin.equals("facebook"))
			return facebookId == null ? friend.facebookId == null : facebookId
					.equals(friend.facebookId);
		// Webmail friends compare by first email only when this friend has one; otherwise they
		// fall through to the field-by-field comparison below.
		if (origin.equals("webmail") && emails != null && emails.size() > 0
				&& emails.get(0) != null)
			return friend.emails != null && friend.emails.size() > 0
					&& emails.get(0).equals(friend.emails.get(0));
		if (origin.equals("twitter"))
			return twitterId == null ? friend.twitterId == null : twitterId
					.equals(friend.twitterId);
		// Fallback for other origins compares names, location and follower count. Floats go
		// through floatToIntBits, so NaN equals NaN but 0.0f and -0.0f differ.
		return (firstName == null ? friend.firstName == null : firstName
						.equals(friend.firstName))
				&& (lastName == null ? friend.lastName == null : lastName
						.equals(friend.lastName))
				&& Float.floatToIntBits(locationLatitude) == Float
						.floatToIntBits(friend.locationLatitude)
				&& Float.floatToIntBits(locationLongitude) == Float
						.floatToIntBits(friend.locationLongitude)
				&& (locationName == null ? friend.locationName == null
						: locationName.equals(friend.locationName))
				&& (locationFoursquareId == null ? friend.locationFoursquareId == null
						: locationFoursquareId
								.equals(friend.locationFoursquareId))
				&& followersCount == friend.followersCount;
	}

	@Override
	public int hashCode() {
		// Only the uid is hashed, since equal friends always share the uid.
		int hash = 7;
		hash = 41 * hash + (this.uid != null ? this.uid.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		// Lists uid, names, location and follower count only; origin, ids, emails and type are
		// left out.
		final StringBuilder sb = new StringBuilder("Friend{");
		sb.append(" uid = ").append(uid);
		sb.append(", firstName = ").append(firstName);
		sb.append(", lastName = ").append(lastName);
		sb.append(", locationLatitude = ").append(locationLatitude);
		sb.append(", locationLongitude = ").append(locationLongitude);
		sb.append(", locationName = ").append(locationName);
		sb.append(", locationFoursquareId = ").append(locationFoursquareId);
		sb.append(", followersCount = ").append(followersCount);
		sb.append('}');
		return sb.toString();
	}

	public String getOrigin() {
		return origin;
	}

	@JsonProperty("origin")
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * Reads only firstname, lastname and emails; origin, uid and friendType stay at their
	 * defaults. A malformed string, or an emails value that is not an array, throws JSONException.
	 */
	public static Friend fromContactJson(String contactJson)
			throws JSONException {
		Friend friend = new Friend();

		JSONObject jsonMeta = new JSONObject(contactJson);

		if (jsonMeta.has("firstname"))
			friend.setFirstName(jsonMeta.optString("firstname"));
		if (jsonMeta.has("lastname"))
			friend.setLastName(jsonMeta.optString("lastname"));
		if (jsonMeta.has("emails")) {
			JSONArray jEmails = jsonMeta.getJSONArray("emails");
			ArrayList<String> emails = new ArrayList<String>();
			for (int i = 0; i < jEmails.length(); i++) {
				emails.add(jEmails.getString(i));
			}
			friend.setEmails(emails);
		}

		return friend;

	}

	/**
	 * Replaces the whole list in one step; fromContactJson uses it.
	 */
	private void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public ArrayList<String> getEmails() {
		return this.emails;
	}

	public String getProfilePhotoUrl() {
		return profilePhotoUrl;
	}

	public void setProfilePhotoUrl(String profilePhotoUrl) {
		this.profilePhotoUrl = profilePhotoUrl;
	}

	/**
	 * The JSON key photolink fills the same field as setProfilePhotoUrl.
	 */
	@JsonProperty("photolink")
	public void setPhotoLink(String photolink) {
		setProfilePhotoUrl(photolink);
	}

	/**
	 * Builds the invite body by hand as a JSON object string, passing every value through
	 * escapeJson. A missing first or last name becomes empty, so two null names give a name of a
	 * single space. email is added only when a first email exists. Facebook friends always carry
	 * facebookid and facebookname, plus facebooktoken when it is set; Twitter friends carry
	 * twitterid only when it is set.
	 */
	public String getInviteJson() {
		StringBuilder sb = new StringBuilder("{ ");

		sb.append(" \"name\" : \"")
				.append(escapeJson((firstName == null ? "" : firstName)
						+ " "
						+ (lastName == null ? "" : lastName)) + "\"");
		sb.append(", \"lastName\" : \"")
				.append(escapeJson(lastName == null ? "" : lastName)).append("\"");
		sb.append(", \"firstName\" : \"")
				.append(escapeJson(firstName == null ? "" : firstName)).append("\"");
		if (emails != null && !emails.isEmpty() && emails.get(0) != null)
			sb.append(", \"email\" : \"").append(escapeJson(emails.get(0))).append("\"");
		sb.append(", \"origin\" : \"").append(escapeJson(origin)).append("\"");
		if (origin.equals("facebook")) {
			if (this.facebookToken != null)
				sb.append(", \"facebooktoken\" : \"").append(escapeJson(this.facebookToken))
						.append("\"");
			sb.append(", \"facebookid\" : \"").append(escapeJson(facebookId)).append("\"");
			sb.append(", \"facebookname\" : \"").append(escapeJson(facebookName))
					.append("\"");
		} else if (origin.equals("twitter") && this.twitterId != null) {
			sb.append(", \"twitterid\" : \"").append(escapeJson(twitterId)).append("\"");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * JSONObject.quote escapes the value and wraps it in quotes; the substring drops those two
	 * quotes so the caller can add its own. For example, a"b becomes a\"b. null yields the text
	 * null, which the caller then places inside quotes.
	 */
	static String escapeJson(String value) {
		if (value == null)
			return "null";
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Sent only by getInviteJson, for Facebook friends, and only when non-null.
	 */
	private String facebookToken;
	public String getFacebookToken() {
		return facebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}

	/**
	 * Joins the names, first email, origin, the service's name fields and the handle into one
	 * string, each followed by a space. Null names print as the text null through concatenation;
	 * for example, first name Ann with no last name begins "Ann null ".
	 */
	public String formatForSearch() {
		StringBuilder sb = new StringBuilder();

		sb.append(this.firstName + " " + this.lastName).append(" ");
		if (emails != null && !emails.isEmpty() && emails.get(0) != null)
			sb.append(emails.get(0)).append(" ");
		sb.append(origin).append(" ");

		if (origin.equals("facebook")) {
			sb.append(this.facebookName).append(" ");
		} else if (origin.equals("twitter")) {
			sb.append(this.twitterName).append(" ");
			sb.append(this.twitterScreenName).append(" ");
		}
		if (this.handle != null)
			sb.append(this.handle + " ");

		return sb.toString();
	}

	public String getTwitterId() {
		return twitterId;
	}

	@JsonProperty("twitterid")
	public void setTwitterId(String twitterId) {
		this.twitterId = twitterId;
	}

	public String getTwitterName() {
		return twitterName;
	}

	@JsonProperty("twittername")
	public void setTwitterName(String twitterName) {
		this.twitterName = twitterName;
	}

	public String getTwitterScreenName() {
		return twitterScreenName;
	}

	@JsonProperty("twitterscreenname")
	public void setTwitterScreenName(String twitterScreenName) {
		this.twitterScreenName = twitterScreenName;
	}

	public String getNameFromEmail() {
		String firstName = "";

		if (this.emails != null && this.emails.size() > 0) {
			String email = this.emails.get(0);

			if (email != null) {
				String[] splitemail = email.split("@");
				if (splitemail.length > 0) {
					firstName = splitemail[0].trim();

					if (firstName.length() > 0) {
						firstName = firstName.substring(0, 1).toUpperCase()
								+ firstName.substring(1);
					}
				}
			}
		}

		return firstName;
	}

	/**
	 * Any type other than REGULAR counts as a placeholder.
	 */
	public boolean isPlaceholder() {
		return friendType != FriendType.REGULAR;
	}

	public FriendType getFriendType() {
		return friendType;
	}

	public void setFriendType(FriendType friendType) {
		this.friendType = friendType;
	}

	public enum FriendType {
		REGULAR, PLACEHOLDER_LOADING, PLACEHOLDER_ALL_INVITED, PLACEHOLDER_NO_RESULTS
	}
}
