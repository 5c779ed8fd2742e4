/*
 * Carries a user's profile, counters, caller-relative flags and paged lists of klips, followees
 * and followers, filled by Jackson from JSON whose lower-case or underscored keys reach the
 * setters through @JsonProperty, with unknown keys skipped. Most setters store their value as
 * given, but the four mail-status setters turn a string into a boolean. The caller flags are
 * nullable Booleans, so equals can tell an unset flag from false, while their getters read null as
 * false. equals compares the BasicUser part and most User fields, but hashCode mixes only the
 * BasicUser hash with the email.
 */
package com.solbera.model.domain;

import com.solbera.view.Follower;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * User entity used for transport purposes
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BasicUser {

	/**
	 * Only matters under Java serialization; changing it makes streams written with the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int circleCountMax;
	private long createTimestamp;
	private int followeeCount;
	private int followeeTotalCount;
	private int followerCount;
	private int followerTotalCount;
	private int klipsCommentedOnCount;
	private int likedKlipsCount;
	private String locationName;
	private long modifiedTimestamp;
	private int ownedKlipsCount;
	private int reKlipsCount;
	private int starsInCount;

	// user klips
	private int availableUserKlips = -1;
	/**
	 * Starts as an empty list rather than null, so an unpopulated User yields an empty list;
	 * setUserKlips can still store null, which equals handles. availableUserKlips above starts at
	 * -1 rather than 0, and equals compares it, so a User whose count was never set is not equal
	 * to one set to 0.
	 */
	private List<Klip> userKlips = new ArrayList<Klip>();

	// Caller Specific
	private Boolean blockedByCaller;
	/**
	 * Like blockedByCaller above, this flag and the next two stay null until the JSON supplies
	 * them; the getters report null as false, yet equals still treats null and false as different.
	 */
	private Boolean blockingCaller;
	private Boolean followedByCaller;
	/**
	 * Its setter is bound to the JSON key "followscaller", which is spelled differently from this
	 * field.
	 */
	private Boolean followesCaller;
	private String email;
	private String birthdate;
	private String gender;
	private int birthyear;

	private int followedTagsCount;
	private boolean fbtokenInvalid;
	private boolean facebookStatus;
	private boolean twitterStatus;
	
	private boolean maxlengthreached = false;
	/**
	 * Jackson calls a setter only for keys present in the JSON, so this stays 30 when
	 * secondstorecord is absent.
	 */
	private int secondstorecord = 30;
	/**
	 * Named for JSON through the annotation on its getter, unlike the other mapped fields, whose
	 * setters carry the name.
	 */
	private Map<String, Object> superProperties;
	
	/**
	 * These four mail flags are set only through string setters; a null status keeps the current
	 * value, so each stays false unless some call passed "enabled".
	 */
	private boolean hotmailstatus = false;
	private boolean gmailstatus = false;
	private boolean aolmailstatus = false;
	private boolean yahoomailstatus = false;
	/**
	 * Read through hasPassword and set through setPassword with no JSON name; equals ignores it,
	 * but toString prints it.
	 */
	private boolean password = false;
	
	/**
	 * A primitive, unlike the nullable caller flags above, so an absent key and an explicit false
	 * cannot be told apart; equals does not compare it.
	 */
	private boolean messageableByCaller=false;
	/**
	 * Filled from the JSON key "unreadmsg"; equals does not compare it.
	 */
	private int unreadMessagesCount=0;
	private String motto;
	/**
	 * Stays null until setFollowedTags runs, which is why isUserFollowingTag checks for null;
	 * neither this list nor followedTagsCount is compared in equals.
	 */
	private List<String> followedTags;
	
	// user followees
	private int availableUserFollowees = -1;
	/**
	 * Same pattern as the klips pair: an empty list and a -1 available count until set. The
	 * element type Followee comes from this package, while Follower below comes from
	 * com.solbera.view.
	 */
	private List<Followee> userFollowees = new ArrayList<Followee>();
	
	// user followers
	private int availableUserFollowers = -1;
	private List<Follower> userFollowers = new ArrayList<Follower>();

	public int getCircleCountMax() {
		return circleCountMax;
	}

	@JsonProperty("circlecountmax")
	public void setCircleCountMax(int circleCountMax) {
		this.circleCountMax = circleCountMax;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	@JsonProperty("createdat")
	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public int getFolloweeCount() {
		return followeeCount;
	}

	@JsonProperty("followee_count")
	public void setFolloweeCount(int followeeCount) {
		this.followeeCount = followeeCount;
	}

	public int getFolloweeTotalCount() {
		return followeeTotalCount;
	}

	@JsonProperty("followee_total_count")
	public void setFolloweeTotalCount(int followeeTotalCount) {
		this.followeeTotalCount = followeeTotalCount;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	@JsonProperty("follower_count")
	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public int getFollowerTotalCount() {
		return followerTotalCount;
	}

	@JsonProperty("follower_total_count")
	public void setFollowerTotalCount(int followerTotalCount) {
		this.followerTotalCount = followerTotalCount;
	}

	public int getKlipsCommentedOnCount() {
		return klipsCommentedOnCount;
	}

	@JsonProperty("klipscommentedoncount")
	public void setKlipsCommentedOnCount(int klipsCommentedOnCount) {
		this.klipsCommentedOnCount = klipsCommentedOnCount;
	}

	public int getLikedKlipsCount() {
		return likedKlipsCount;
	}

	@JsonProperty("likedklipscount")
	public void setLikedKlipsCount(int likedKlipsCount) {
		this.likedKlipsCount = likedKlipsCount;
	}

	public String getLocationName() {
		return locationName;
	}

	/**
	 * The dotted name is matched as one literal key, "location.name"; Jackson does not follow it
	 * into a nested location object.
	 */
	@JsonProperty("location.name")
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public long getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	@JsonProperty("modifiedat")
	public void setModifiedTimestamp(long modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public int getOwnedKlipsCount() {
		return ownedKlipsCount;
	}

	@JsonProperty("ownedklipscounter")
	public void setOwnedKlipsCount(int ownedKlipsCount) {
		this.ownedKlipsCount = ownedKlipsCount;
	}

	public int getReKlipsCount() {
		return reKlipsCount;
	}

	@JsonProperty("reklipscounter")
	public void setReKlipsCount(int reKlipsCount) {
		this.reKlipsCount = reKlipsCount;
	}

	public int getStarsInCount() {
		return starsInCount;
	}

	@JsonProperty("starsincount")
	public void setStarsInCount(int starsInCount) {
		this.starsInCount = starsInCount;
	}

	public List<Klip> getUserKlips() {
		return userKlips;
	}

	public void setUserKlips(List<Klip> userKlips) {
		this.userKlips = userKlips;
	}

	public int getAvailableUserKlips() {
		return availableUserKlips;
	}

	public void setAvailableUserKlips(int availableUserKlips) {
		this.availableUserKlips = availableUserKlips;
	}

	public List<Followee> getUserFollowees() {
		return userFollowees;
	}

	public void setUserFollowees(List<Followee> userFollowees) {
		this.userFollowees = userFollowees;
	}

	public int getAvailableUserFollowees() {
		return availableUserFollowees;
	}

	public void setAvailableUserFollowees(int availableUserFollowees) {
		this.availableUserFollowees = availableUserFollowees;
	}

	public int getAvailableUserFollowers() {
		return availableUserFollowers;
	}

	public void setAvailableUserFollowers(int availableUserFollowers) {
		this.availableUserFollowers = availableUserFollowers;
	}

	public List<Follower> getUserFollowers() {
		return userFollowers;
	}

	public void setUserFollowers(List<Follower> userFollowers) {
		this.userFollowers = userFollowers;
	}

	/**
	 * Folds null into false, e.g. an absent blockedbycaller key and an explicit false both return
	 * false here; the same holds for the next three caller getters.
	 */
	public boolean getBlockedByCaller() {
		return blockedByCaller != null && blockedByCaller;
	}

	@JsonProperty("blockedbycaller")
	public void setBlockedByCaller(Boolean blockedByCaller) {
		this.blockedByCaller = blockedByCaller;
	}

	public boolean getBlockingCaller() {
		return blockingCaller != null && blockingCaller;
	}

	@JsonProperty("blockingcaller")
	public void setBlockingCaller(Boolean blockingCaller) {
		this.blockingCaller = blockingCaller;
	}

	public boolean getFollowedByCaller() {
		return followedByCaller != null && followedByCaller;
	}

	@JsonProperty("followedbycaller")
	public void setFollowedByCaller(Boolean followedByCaller) {
		this.followedByCaller = followedByCaller;
	}

	public boolean getFollowesCaller() {
		return followesCaller != null && followesCaller;
	}

	@JsonProperty("followscaller")
	public void setFollowesCaller(Boolean followesCaller) {
		this.followesCaller = followesCaller;
	}

	@JsonProperty("email")
	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return this.email;
	}

	@JsonProperty("birthdate")
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getBirthdate() {
		return this.birthdate;
	}

	@JsonProperty("birthyear")
	public void setBirthyear(int birthyear) {
		this.birthyear = birthyear;
	}

	public int getBirthyear() {
		return this.birthyear;
	}

	@JsonProperty("gender")
	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGender() {
		return this.gender;
	}

	public boolean getFacebookStatus() {
		return this.facebookStatus;
	}

	@JsonProperty("facebookstatus")
	public void setFacebookStatus(boolean facebookStatus) {
		this.facebookStatus = facebookStatus;
	}

	public boolean getTwitterStatus() {
		return twitterStatus;
	}

	@JsonProperty("twitterstatus")
	public void setTwitterStatus(boolean twitterStatus) {
		this.twitterStatus = twitterStatus;
	}

	public boolean isFbtokenInvalid() {
		return fbtokenInvalid;
	}

	public void setFbtokenInvalid(boolean fbtokenInvalid) {
		this.fbtokenInvalid = fbtokenInvalid;
	}

	public boolean isMaxLengthReached() {
		return maxlengthreached;
	}

	@JsonProperty("maxlengthreached")
	public void setMaxLengthReached(boolean maxlengthreached) {
		this.maxlengthreached = maxlengthreached;
	}

	public int getSecondsToRecord() {
		return secondstorecord;
	}

	@JsonProperty("secondstorecord")
	public void setSecondsToRecord(int secondstorecord) {
		this.secondstorecord = secondstorecord;
	}

	@JsonProperty("superproperties")
	public Map<String, Object> getSuperProperties() {
		return superProperties;
	}

	public void setSuperProperties(Map<String, Object> superProperties) {
		this.superProperties = superProperties;
	}

	public boolean getHotmailStatus() {
		return hotmailstatus;
	}

	public boolean getAolStatus() {
		return aolmailstatus;
	}

	public boolean getYahooStatus() {
		return yahoomailstatus;
	}

	public boolean getGmailStatus() {
		return gmailstatus;
	}

	@JsonProperty("hotmailstatus")
	public void setHotmailStatus(String status) {
		// Only the exact, case-sensitive string "enabled" sets true; "Enabled" or "disabled" set
		// false, and null leaves the current value untouched. The next three mail setters use the
		// same rule.
		if (status != null) {
			this.hotmailstatus = status.equals("enabled");
		}
	}

	@JsonProperty("yahoomailstatus")
	public void setYahooMailStatus(String status) {
		if (status != null) {
			this.yahoomailstatus = status.equals("enabled");
		}
	}

	@JsonProperty("gmailstatus")
	public void setGMailStatus(String status) {
		if (status != null) {
			this.gmailstatus = status.equals("enabled");
		}
	}

	@JsonProperty("aolmailstatus")
	public void setAolMailStatus(String status) {
		if (status != null) {
			this.aolmailstatus = status.equals("enabled");
		}
	}

	/**
	 * True when at least one of the four mail flags is set; e.g. gmailstatus "enabled" with the
	 * other three absent gives true.
	 */
	public boolean isWebmailConnected() {
		return this.hotmailstatus || this.aolmailstatus || this.gmailstatus || this.yahoomailstatus;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public List<String> getFollowedTags() {
		return followedTags;
	}

	@JsonProperty("followedtags")
	public void setFollowedTags(List<String> followedTags) {
		this.followedTags = followedTags;
	}

	public int getFollowedTagsCount() {
		return followedTagsCount;
	}

	@JsonProperty("followedtagscount")
	public void setFollowedTagsCount(int followedTagsCount) {
		this.followedTagsCount = followedTagsCount;
	}
	
	public boolean isUserFollowingTag(String hashtagName) {
		// A null tag list means no tags, so the result is false; otherwise List.contains matches
		// by String.equals, so "music" does not match "Music".
		return this.followedTags != null ? this.followedTags.contains(hashtagName) : false;
	}
	
	@Override
	public int hashCode() {
		// Mixes BasicUser's hash with only the email, e.g. a base hash of 10 and a null email give
		// 10 * 53 + 0 = 530. Email is among the fields equals compares, so equal Users share a
		// hash as long as BasicUser's own equals and hashCode agree.
		int hash = super.hashCode();
		
		hash = hash * 53 + (this.email != null ? this.email.hashCode() : 0 );
		
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		// Exact class comparison instead of instanceof, so an instance of a subclass is never
		// equal to a plain User.
		if (obj != null && getClass() == obj.getClass()) {
			
			// The BasicUser fields are checked first; the long User comparison below runs only
			// when they match.
			result = super.equals(obj);
			
			if (result) {
				final User other = (User) obj;
				// Reset to false because the BasicUser match above set it to true; only the full
				// condition below may set it back to true.
				result = false;
			
				// Each Boolean is compared first with ==, which covers both being null, then with
				// equals, so null and false differ. Lists and the map use their own equals, so
				// order and element equality count: two klip lists with the same items in another
				// order differ.
				if( ((this.blockedByCaller == other.blockedByCaller) || (this.blockedByCaller != null && this.blockedByCaller.equals(other.blockedByCaller)))
						&& ((this.blockingCaller == other.blockingCaller) || (this.blockingCaller != null && this.blockingCaller.equals(other.blockingCaller)))
						&& this.circleCountMax == other.circleCountMax
						&& this.createTimestamp == other.createTimestamp
						&& this.followeeCount == other.followeeCount
						&& this.followeeTotalCount == other.followeeTotalCount
						&& this.followerCount == other.followerCount
						&& this.followerTotalCount == other.followerTotalCount
						&& ((this.followedByCaller == other.followedByCaller) || (this.followedByCaller != null && this.followedByCaller.equals(other.followedByCaller)))
						&& ((this.followesCaller == other.followesCaller) || (this.followesCaller != null && this.followesCaller.equals(other.followesCaller)))
						&& this.klipsCommentedOnCount == other.klipsCommentedOnCount
						&& this.likedKlipsCount == other.likedKlipsCount
						&& ((this.locationName == null) ? other.locationName == null : this.locationName.equals(other.locationName))
						&& this.modifiedTimestamp == other.modifiedTimestamp
						&& this.ownedKlipsCount == other.ownedKlipsCount
						&& this.reKlipsCount == other.reKlipsCount
						&& this.starsInCount == other.starsInCount
						&& ((this.email == null) ? other.email == null : this.email.equals(other.email))
						&& ((this.birthdate == null) ? other.birthdate == null : this.birthdate.equals(other.birthdate))
						&& this.birthyear == other.birthyear
						&& ((this.gender == null) ? other.gender == null : this.gender.equals(other.gender))
						&& this.facebookStatus == other.facebookStatus
						&& this.twitterStatus == other.twitterStatus
						&& this.fbtokenInvalid == other.fbtokenInvalid
						&& this.maxlengthreached == other.maxlengthreached
						&& this.secondstorecord == other.secondstorecord
						&& this.hotmailstatus == other.hotmailstatus
						&& this.gmailstatus == other.gmailstatus
						&& this.aolmailstatus == other.aolmailstatus
						&& this.yahoomailstatus == other.yahoomailstatus
						&& this.availableUserKlips == other.availableUserKlips
						&& ( (this.userKlips == other.userKlips) || (this.userKlips != null && this.userKlips.equals(other.userKlips)) )
						&& this.availableUserFollowees == other.availableUserFollowees
						&& ( (this.userFollowees == other.userFollowees) || (this.userFollowees != null && this.userFollowees.equals(other.userFollowees)) )
						&& this.availableUserFollowers == other.availableUserFollowers
						&& ( (this.userFollowers == other.userFollowers) || (this.userFollowers != null && this.userFollowers.equals(other.userFollowers)) )
						&& ( (this.superProperties == other.superProperties) || (this.superProperties != null && this.superProperties.equals(other.superProperties)) )
						&& ((this.motto == null) ? other.motto == null : this.motto.equals(other.motto)) ) {
					result = true;
				}
			}
		}
		
		return result;
	}

	@Override
	public String toString() {
		// Appends fields in alphabetical order of name, including several equals skips, such as
		// password and unreadMessagesCount; null references print as "null", and the lists print
		// through their own toString, so long klip or follower lists make long strings.
		StringBuilder toStrBuilder = new StringBuilder();

		toStrBuilder.append("User [");
		toStrBuilder.append("aolmailstatus=").append(this.aolmailstatus);
		toStrBuilder.append(", availableUserFollowees=").append(this.availableUserFollowees);
		toStrBuilder.append(", availableUserFollowers=").append(this.availableUserFollowers);
		toStrBuilder.append(", availableUserKlips=").append(this.availableUserKlips);
		toStrBuilder.append(", birthdate=").append(this.birthdate);
		toStrBuilder.append(", birthyear=").append(this.birthyear);
		toStrBuilder.append(", blockedByCaller=").append(this.blockedByCaller);
		toStrBuilder.append(", blockingCaller=").append(this.blockingCaller);
		toStrBuilder.append(", circleCountMax=").append(this.circleCountMax);
		toStrBuilder.append(", createTimestamp=").append(this.createTimestamp);
		toStrBuilder.append(", email=").append(this.email);
		toStrBuilder.append(", facebookStatus=").append(this.facebookStatus);
		toStrBuilder.append(", fbtokenInvalid=").append(this.fbtokenInvalid);
		toStrBuilder.append(", followedByCaller=").append(this.followedByCaller);
		toStrBuilder.append(", followedTags=").append(this.followedTags);
		toStrBuilder.append(", followedTagsCount=").append(this.followedTagsCount);
		toStrBuilder.append(", followeeCount=").append(this.followeeCount);
		toStrBuilder.append(", followeeTotalCount=").append(this.followeeTotalCount);
		toStrBuilder.append(", followerCount=").append(this.followerCount);
		toStrBuilder.append(", followerTotalCount=").append(this.followerTotalCount);
		toStrBuilder.append(", followesCaller=").append(this.followesCaller);
		toStrBuilder.append(", gender=").append(this.gender);
		toStrBuilder.append(", gmailstatus=").append(this.gmailstatus);
		toStrBuilder.append(", hotmailstatus=").append(this.hotmailstatus);
		toStrBuilder.append(", klipsCommentedOnCount=").append(this.klipsCommentedOnCount);
		toStrBuilder.append(", likedKlipsCount=").append(this.likedKlipsCount);
		toStrBuilder.append(", locationName=").append(this.locationName);
		toStrBuilder.append(", maxlengthreached=").append(this.maxlengthreached);
		toStrBuilder.append(", messageableByCaller=").append(this.messageableByCaller);
		toStrBuilder.append(", modifiedTimestamp=").append(this.modifiedTimestamp);
		toStrBuilder.append(", motto=").append(this.motto);
		toStrBuilder.append(", ownedKlipsCount=").append(this.ownedKlipsCount);
		toStrBuilder.append(", password=").append(this.password);
		toStrBuilder.append(", reKlipsCount=").append(this.reKlipsCount);
		toStrBuilder.append(", secondstorecord=").append(this.secondstorecord);
		toStrBuilder.append(", starsInCount=").append(this.starsInCount);
		toStrBuilder.append(", superProperties=").append(this.superProperties);
		toStrBuilder.append(", twitterStatus=").append(this.twitterStatus);
		toStrBuilder.append(", unreadMessagesCount=").append(this.unreadMessagesCount);
		toStrBuilder.append(", userFollowees=").append(this.userFollowees);
		toStrBuilder.append(", userFollowers=").append(this.userFollowers);
		toStrBuilder.append(", userKlips=").append(this.userKlips);
		toStrBuilder.append(", yahoomailstatus=").append(this.yahoomailstatus).append("]");
		
		return toStrBuilder.toString();
	}	

	/**
	 * Reports the flag stored by setPassword; no JSON name is mapped to it.
	 */
	public boolean hasPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public boolean isMessageableByCaller() {
		return messageableByCaller;
	}

	@JsonProperty("messageablebycaller")
	public void setMessageableByCaller(boolean messageableByCaller) {
		this.messageableByCaller = messageableByCaller;
	}

	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}
	
	@JsonProperty("unreadmsg")
	public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
	}
}
