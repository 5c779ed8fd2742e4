/*
 * Models one clip read from JSON through Jackson, with unknown properties ignored and lower-case
 * wire names mapped onto setters by @JsonProperty. Several setters do more than store a value:
 * setCreateTimestamp also derives the age, setComment trims and emoji-filters, setYoutubeId raises
 * the YouTube flag, and setUrl drops very short values. The owner arrives as separate flat fields,
 * which getOwner folds into a BasicUser on its first call. updateFrom refreshes changeable
 * counters and state from a newer copy of the same clip, and isUrlExpired checks a dynamic url
 * against an expiry kept in seconds.
 */
package com.solbera.model.domain;

import com.solbera.utils.EmojiFilter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Klip implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * computeAge uses this zone for both the creation time and the current time, so steps of a
	 * day, week or month follow this zone's calendar.
	 */
	private static final TimeZone KLIP_TIME_ZONE = TimeZone.getTimeZone("America/Los_Angeles");

	private int abusive;

	/**
	 * Derived only in setCreateTimestamp, or copied in updateFrom, relative to the clock at that
	 * moment; it does not advance as time passes.
	 */
	private Age age;

	private boolean autoPlay;

	private boolean callerLikes;

	private boolean circled;

	private String comment;

	private int commentCount;

	private KlipComments comments;

	/**
	 * Seconds since the epoch; computeAge multiplies it by 1000 to get the milliseconds that
	 * Calendar expects.
	 */
	private long createTimestamp;

	private String csAge;

	// canReklip also known as reklipable
	private boolean canReklip = false;

	/**
	 * Only setYoutubeId sets this, to true, when the id is longer than one character; nothing in
	 * this class sets it back to false.
	 */
	private boolean isYoutube;

	private String klipId;

	private String length;

	private int likes;

	private String locationName;

	private String ownerUid;

	private String ownerFirstName;

	private String ownerHandle;

	private boolean ownerHavingPicture;

	private String ownerLastName;

	private boolean portrait;

	private int segmentSeconds;

	private boolean useOrigin;

	private BigDecimal version;

	private long views;

	private boolean processed;

	private boolean webReady;

	private int tagCount;

	private int reKlipCount;

	private List<KlipComment> recentComments;

	private List<String> tags;

	private long realViews;

	/**
	 * Starts as an empty holder, so callers get a non-null reference before any load, unless a
	 * setter replaces it.
	 */
	private AsyncLoadableReference<Thumbnail> firstThumbnail = new AsyncLoadableReference<Thumbnail>();

	private AsyncLoadableReference<List<Thumbnail>> otherThumbnails = new AsyncLoadableReference<List<Thumbnail>>();

	private AsyncLoadableReference<Photo> ownerPhoto = new AsyncLoadableReference<Photo>();

	private String youtubeId;

	private String reKlipComment;

	private String reKlipId;

	private boolean dynamicUrl = false;

	/**
	 * Seconds since the epoch, like createTimestamp; zero means no expiry is known, which
	 * isUrlExpired treats as never expired.
	 */
	private long urlexpires = 0;

	/**
	 * Read and written through getKlipAgeAndView and setKlipAgeAndView; nothing in this class
	 * computes it.
	 */
	private String klipViewAndAge;

	/**
	 * Cache filled by getOwner. toString prints this field directly, so it shows null until
	 * getOwner has been called once.
	 */
	private BasicUser owner;

	private BasicUser reklipper;

	private String parentKlipId;

	private List<String> replyKlipIds;

	private String url;

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(String comment) {
		// Trims surrounding whitespace first, then stores whatever EmojiFilter.filter returns. A
		// null comment skips the trim and goes to the filter as null.
		this.comment = EmojiFilter.filter(comment != null ? comment.trim() : comment, null);
	}

	/**
	 * @return the commentCount
	 */
	public int getCommentCount() {
		return commentCount;
	}

	@JsonProperty("commentcount")
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * @return the createTimestamp
	 */
	public long getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * @param createTimestamp
	 *            the createTimestamp to set
	 */
	@JsonProperty("createdat")
	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
		// The age is derived here, when the value is set during deserialization. This line must
		// follow the assignment because computeAge reads the createTimestamp field.
		this.age = computeAge();
	}

	/**
	 * @return the klipId
	 */
	public String getKlipId() {
		return klipId;
	}

	/**
	 * @param klipId
	 *            the klipId to set
	 */
	@JsonProperty("klipid")
	public void setKlipId(String klipId) {
		this.klipId = klipId;
	}

	/**
	 * @return the length
	 */
	public String getLength() {
		return length;
	}

	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(String length) {
		this.length = length;
	}

	/**
	 * @return the likes
	 */
	public int getLikes() {
		return likes;
	}

	/**
	 * @param likes
	 *            the likes to set
	 */
	public void setLikes(int likes) {
		this.likes = likes;
	}

	/**
	 * @return the ownerUid
	 */
	public String getOwnerUid() {
		return ownerUid;
	}

	/**
	 * @param ownerUid
	 *            the ownerUid to set
	 */
	@JsonProperty("owner")
	public void setOwnerUid(String ownerUid) {
		this.ownerUid = ownerUid;
	}

	/**
	 * @return the ownerFirstName
	 */
	public String getOwnerFirstName() {
		return ownerFirstName;
	}

	/**
	 * @param ownerFirstName
	 *            the ownerFirstName to set
	 */
	@JsonProperty("ownerfirstname")
	public void setOwnerFirstName(String ownerFirstName) {
		this.ownerFirstName = ownerFirstName;
	}

	/**
	 * @return the ownerHandle
	 */
	public String getOwnerHandle() {
		return ownerHandle;
	}

	/**
	 * @param ownerHandle
	 *            the ownerHandle to set
	 */
	@JsonProperty("ownerhandle")
	public void setOwnerHandle(String ownerHandle) {
		this.ownerHandle = ownerHandle;
	}

	/**
	 * @return the ownerHavingPicture
	 */
	public boolean isOwnerHavingPicture() {
		return ownerHavingPicture;
	}

	/**
	 * @param ownerHavingPicture
	 *            the ownerHavingPicture to set
	 */
	@JsonProperty("ownerhaspicture")
	public void setOwnerHavingPicture(boolean ownerHavingPicture) {
		this.ownerHavingPicture = ownerHavingPicture;
	}

	/**
	 * @return the ownerLastName
	 */
	public String getOwnerLastName() {
		return ownerLastName;
	}

	/**
	 * @param ownerLastName
	 *            the ownerLastName to set
	 */
	@JsonProperty("ownerlastname")
	public void setOwnerLastName(String ownerLastName) {
		this.ownerLastName = ownerLastName;
	}

	public String getOwnerDisplayableName() {
		// A handle counts only when it has non-blank text, and it is returned trimmed. Otherwise
		// first and last names are joined by a space, with null taken as empty, and the join is
		// trimmed. Example: handle "  ", first "x", last null gives "x"; with no handle and both
		// names null the result is "".
		return ownerHandle != null && ownerHandle.trim().length() > 0 ? ownerHandle.trim() : ((ownerFirstName != null ? ownerFirstName : "") + " " + (ownerLastName != null ? ownerLastName : ""))
				.trim();
	}

	/**
	 * @return the portrait
	 */
	public boolean isPortrait() {
		return portrait;
	}

	/**
	 * @param portrait
	 *            the portrait to set
	 */
	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	/**
	 * @return the segmentSeconds
	 */
	public int getSegmentSeconds() {
		return segmentSeconds;
	}

	/**
	 * @param segmentSeconds
	 *            the segmentSeconds to set
	 */
	@JsonProperty("segmentseconds")
	public void setSegmentSeconds(int segmentSeconds) {
		this.segmentSeconds = segmentSeconds;
	}

	/**
	 * @return the useOrigin
	 */
	public boolean isUseOrigin() {
		return useOrigin;
	}

	/**
	 * @param useOrigin
	 *            the useOrigin to set
	 */
	@JsonProperty("useorigin")
	public void setUseOrigin(boolean useOrigin) {
		this.useOrigin = useOrigin;
	}

	/**
	 * @return the version
	 */
	public BigDecimal getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(BigDecimal version) {
		this.version = version;
	}

	/**
	 * @return the views
	 */
	public long getViews() {
		return views;
	}

	/**
	 * @param views
	 *            the views to set
	 */
	public void setViews(long views) {
		this.views = views;
	}

	public long getRealViews() {
		return realViews;
	}

	@JsonProperty("realviews")
	public void setRealViews(long realViews) {
		this.realViews = realViews;
	}

	/**
	 * @return the locationName
	 */
	public String getLocationName() {
		return locationName;
	}

	/**
	 * @param locationName
	 *            the locationName to set
	 */
	@JsonProperty("location.name")
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getCsAge() {
		return csAge;
	}

	@JsonProperty("csage")
	public void setCsAge(String csAge) {
		this.csAge = csAge;
	}

	public Age getAge() {
		return age;
	}

	/**
	 * @return the tags
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public int getTagCount() {
		return tagCount;
	}

	@JsonProperty("tagcount")
	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}

	@JsonProperty("webready")
	public boolean isWebReady() {
		return this.webReady;
	}

	public void setWebReady(boolean webReady) {
		this.webReady = webReady;
	}

	public int getReKlipCount() {
		return reKlipCount;
	}

	@JsonProperty("reklipcount")
	public void setReKlipCount(int reKlipCount) {
		this.reKlipCount = reKlipCount;
	}

	public int getAbusive() {
		return abusive;
	}

	public void setAbusive(int abusive) {
		this.abusive = abusive;
	}

	public KlipComments getComments() {
		return comments;
	}

	public void setComments(KlipComments comments) {
		this.comments = comments;
	}

	public List<KlipComment> getRecentComments() {
		return recentComments;
	}

	@JsonProperty("recentcomments")
	public void setRecentComments(List<KlipComment> recentComments) {
		this.recentComments = recentComments;
	}

	/**
	 * Finds the largest unit, from years down to seconds, that fits at least once between creation
	 * and now. Each pass starts a fresh calendar at the creation time and steps forward one unit
	 * while it is not after now; the first unit with a count above zero wins. Example: 90 minutes
	 * ago gives a count of 0 for years, months, weeks and days. For hours the start counts 0, one
	 * hour later is still before now and counts 1, and two hours later overshoots, giving Age(1,
	 * HOUR).
	 */
	private Age computeAge() {
		Calendar currentCal = Calendar.getInstance(KLIP_TIME_ZONE);

		// The counter starts at -1 because the first test counts the unchanged start time, so the
		// result is the number of whole steps that fit.
		int year = -1;
		Calendar workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		// compareTo compares instants, so the zone only affects how each unit is added, not the
		// comparison.
		while (workCal.compareTo(currentCal) <= 0) {
			year++;
			workCal.add(Calendar.YEAR, 1);
		}
		if (year > 0) {
			return new Age(year, AgeUnit.YEAR);
		}

		int month = -1;
		workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		while (workCal.compareTo(currentCal) <= 0) {
			month++;
			workCal.add(Calendar.MONTH, 1);
		}
		if (month > 0) {
			return new Age(month, AgeUnit.MONTH);
		}

		int week = -1;
		workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		while (workCal.compareTo(currentCal) <= 0) {
			week++;
			// Adding one to WEEK_OF_MONTH moves the calendar forward seven days.
			workCal.add(Calendar.WEEK_OF_MONTH, 1);
		}
		if (week > 0) {
			return new Age(week, AgeUnit.WEEK);
		}

		int day = -1;
		workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		while (workCal.compareTo(currentCal) <= 0) {
			day++;
			workCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (day > 0) {
			return new Age(day, AgeUnit.DAY);
		}

		int hour = -1;
		workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		while (workCal.compareTo(currentCal) <= 0) {
			hour++;
			// Calendar.add on HOUR moves forward one hour, even though the field itself counts
			// within a half day.
			workCal.add(Calendar.HOUR, 1);
		}
		if (hour > 0) {
			return new Age(hour, AgeUnit.HOUR);
		}

		int minute = -1;
		workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		while (workCal.compareTo(currentCal) <= 0) {
			minute++;
			workCal.add(Calendar.MINUTE, 1);
		}
		if (minute > 0) {
			return new Age(minute, AgeUnit.MINUTE);
		}

		int sec = -1;
		workCal = Calendar.getInstance(KLIP_TIME_ZONE);
		workCal.setTimeInMillis(createTimestamp * 1000);
		while (workCal.compareTo(currentCal) <= 0) {
			sec++;
			workCal.add(Calendar.SECOND, 1);
		}
		// The count stays at -1 only when the creation time is after now, for example with a clock
		// skew; such a clip is reported as zero seconds old.
		if (sec == -1) {
			sec = 0;
		}
		return new Age(sec, AgeUnit.SECOND);
	}

	@Override
	public String toString() {
		// Prints the fields in alphabetical name order. A newly added field appears here only if
		// it is appended by hand.
		StringBuilder builder = new StringBuilder();
		builder.append("Klip [");
		builder.append("abusive=").append(abusive);
		builder.append(", age=").append(age);
		builder.append(", autoPlay=").append(autoPlay);
		builder.append(", callerLikes=").append(callerLikes);
		builder.append(", canReklip=").append(canReklip);
		builder.append(", circled=").append(circled);
		builder.append(", comment=").append(comment);
		builder.append(", commentCount=").append(commentCount);
		builder.append(", comments=").append(comments);
		builder.append(", createTimestamp=").append(createTimestamp);
		builder.append(", csAge=").append(csAge);
		builder.append(", dynamicUrl=").append(dynamicUrl);
		builder.append(", firstThumbnail=").append(firstThumbnail);
		builder.append(", isYoutube=").append(isYoutube);
		builder.append(", klipId=").append(klipId);
		builder.append(", klipViewAndAge=").append(klipViewAndAge);
		builder.append(", length=").append(length);
		builder.append(", likes=").append(likes);
		builder.append(", locationName=").append(locationName);
		builder.append(", otherThumbnails=").append(otherThumbnails);
		builder.append(", owner=").append(owner);
		builder.append(", ownerFirstName=").append(ownerFirstName);
		builder.append(", ownerHandle=").append(ownerHandle);
		builder.append(", ownerHavingPicture=").append(ownerHavingPicture);
		builder.append(", ownerLastName=").append(ownerLastName);
		builder.append(", ownerPhoto=").append(ownerPhoto);
		builder.append(", ownerUid=").append(ownerUid);
		builder.append(", parentKlipId=").append(parentKlipId);
		builder.append(", portrait=").append(portrait);
		builder.append(", processed=").append(processed);
		builder.append(", reKlipComment=").append(reKlipComment);
		builder.append(", reKlipCount=").append(reKlipCount);
		builder.append(", reKlipId=").append(reKlipId);
		builder.append(", realViews=").append(realViews);
		builder.append(", recentComments=").append(recentComments);
		builder.append(", reklipper=").append(reklipper);
		builder.append(", replyKlipIds=").append(replyKlipIds);
		builder.append(", segmentSeconds=").append(segmentSeconds);
		builder.append(", tagCount=").append(tagCount);
		builder.append(", tags=").append(tags);
		builder.append(", url=").append(url);
		builder.append(", urlexpires=").append(urlexpires);
		builder.append(", useOrigin=").append(useOrigin);
		builder.append(", version=").append(version);
		builder.append(", views=").append(views);
		builder.append(", webReady=").append(webReady);
		builder.append(", youtubeId=").append(youtubeId);
		builder.append("]");
		return builder.toString();
	}

	public String getOwnerName() {
		// Uses the same preference as getOwnerDisplayableName, but the joined names are not
		// trimmed. With no handle and both names null the result is a single space; with only a
		// first name "x" it is "x ".
		return getOwnerHandle() != null && this.getOwnerHandle().trim().length() > 0 ? this.getOwnerHandle().trim() : (this.ownerFirstName != null ? this.ownerFirstName : "") + " "
				+ (this.ownerLastName != null ? this.ownerLastName : "");
	}

	/**
	 * @return the firstThumbnail
	 */
	public AsyncLoadableReference<Thumbnail> getFirstThumbnail() {
		return firstThumbnail;
	}

	/**
	 * @param firstThumbnail
	 *            the firstThumbnail to set
	 */
	public void setFirstThumbnail(AsyncLoadableReference<Thumbnail> firstThumbnail) {
		this.firstThumbnail = firstThumbnail;
	}

	/**
	 * @return the otherThumbnails
	 */
	public AsyncLoadableReference<List<Thumbnail>> getOtherThumbnails() {
		return otherThumbnails;
	}

	/**
	 * @param otherThumbnails
	 *            the otherThumbnails to set
	 */
	public void setOtherThumbnails(AsyncLoadableReference<List<Thumbnail>> otherThumbnails) {
		this.otherThumbnails = otherThumbnails;
	}

	/**
	 * @return the ownerPhoto
	 */
	public AsyncLoadableReference<Photo> getOwnerPhoto() {
		return ownerPhoto;
	}

	/**
	 * @param ownerPhoto
	 *            the ownerPhoto to set
	 */
	public void setOwnerPhoto(AsyncLoadableReference<Photo> ownerPhoto) {
		this.ownerPhoto = ownerPhoto;
	}

	/**
	 * @return the circled
	 */
	public boolean isCircled() {
		return circled;
	}

	/**
	 * @param circled
	 *            the circled to set
	 */
	public void setCircled(boolean circled) {
		this.circled = circled;
	}

	/**
	 * @return the callerLikes
	 */
	public boolean isCallerLikes() {
		return callerLikes;
	}

	/**
	 * @param callerLikes
	 *            the callerLikes to set
	 */
	@JsonProperty("callerlikes")
	public void setCallerLikes(boolean callerLikes) {
		this.callerLikes = callerLikes;
	}

	public BasicUser getOwner() {
		// Built on the first call from the flat owner fields and reused after that. Later owner
		// setters and updateFrom do not reach a user that has already been built.
		if (owner == null) {
			owner = new BasicUser();
			owner.setUserId(getOwnerUid());
			owner.setFirstName(getOwnerFirstName());
			owner.setLastName(getOwnerLastName());
			owner.setHandle(getOwnerHandle());
			owner.setUserPhoto(getOwnerPhoto());
			if (isOwnerHavingPicture()) {
				owner.setHavingPicture(true);
			} else {
				owner.setHavingPicture(false);
			}
		}
		return owner;
	}

	/**
	 * @return the youtubeId
	 */
	public String getYoutubeId() {
		return youtubeId;
	}

	/**
	 * @param youtubeId
	 *            the youtubeId to set
	 */
	@JsonProperty("youtubeid")
	public void setYoutubeId(String youtubeId) {
		this.youtubeId = youtubeId;
		// An id of length 0 or 1, or null, leaves isYoutube unchanged, so it cannot clear a flag
		// set by an earlier id.
		if (youtubeId != null && youtubeId.length() > 1) {
			isYoutube = true;
		}
	}

	/**
	 * @return the isYoutube
	 */
	public boolean isYoutube() {
		return isYoutube;
	}

	@JsonProperty("url")
	public void setUrl(String url) {
		// A null or one-character url is ignored, keeping any earlier url instead of clearing it.
		if (url != null && url.length() > 1) {
			this.url = url;
		}
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	@JsonProperty("canreklip")
	public void setReklipable(boolean reklipable) {
		this.canReklip = reklipable;
	}

	public boolean isReklipable() {
		return canReklip;
	}

	@JsonProperty("reklipcomment")
	public void setReKlipComment(String comment) {
		this.reKlipComment = comment;
	}

	public String getReKlipComment() {
		return reKlipComment;
	}

	@JsonProperty("reklipid")
	public void setReKlipId(String id) {
		this.reKlipId = id;
	}

	public String getReKlipId() {
		return reKlipId;
	}

	@JsonProperty("reklipper")
	public void setReklipper(BasicUser reklipper) {
		this.reklipper = reklipper;
	}

	public BasicUser getReklipper() {
		return reklipper;
	}

	public String getReklipperName() {
		// Null when the clip carries no reklipper; otherwise the name comes from
		// BasicUser.getDisplayableName.
		return reklipper != null ? reklipper.getDisplayableName() : null;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	@JsonProperty("autoplay")
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Copies the changeable state of another instance of the same clip. The timestamp, owner names
	 * and handle, tags, thumbnails, YouTube id, url expiry settings and parent and reply ids are
	 * kept as they are. This clip's klipId and the other clip must both be non-null for the id
	 * check.
	 */
	public void updateFrom(Klip otherKlip) {

		// A different id makes the call do nothing rather than fail.
		if (!klipId.equals(otherKlip.klipId)) {
			return;
		}

		this.comment = otherKlip.comment;
		this.commentCount = otherKlip.commentCount;
		// The age is copied as the other clip computed it when deserialized, not recomputed from
		// this clip's createTimestamp.
		this.age = otherKlip.age;
		this.likes = otherKlip.likes;
		this.ownerHavingPicture = otherKlip.ownerHavingPicture;
		this.views = otherKlip.views;
		this.realViews = otherKlip.realViews;
		this.csAge = otherKlip.csAge;
		this.processed = otherKlip.processed;
		this.webReady = otherKlip.webReady;
		this.comments = otherKlip.comments;
		this.recentComments = otherKlip.recentComments;
		this.reKlipCount = otherKlip.reKlipCount;
		this.reKlipComment = otherKlip.reKlipComment;
		this.abusive = otherKlip.abusive;
		this.circled = otherKlip.circled;
		// Replaces the holder itself, so anything already loaded into this clip's old reference is
		// dropped.
		this.ownerPhoto = otherKlip.ownerPhoto;
		this.callerLikes = otherKlip.callerLikes;
		// Assigned directly, bypassing setUrl's length check, so a null url in the other clip
		// clears this one.
		this.url = otherKlip.url;
		this.canReklip = otherKlip.canReklip;

	}

	public boolean hasDynamicUrl() {
		return dynamicUrl;
	}

	@JsonProperty("dynamicurl")
	public void setDynamicUrl(boolean dynamicUrl) {
		this.dynamicUrl = dynamicUrl;
	}

	public long getUrlExpires() {
		return urlexpires;
	}

	@JsonProperty("urlexpires")
	public void setUrlExpires(long urlexpires) {
		this.urlexpires = urlexpires;
	}

	public boolean isUrlExpired() {
		// Only a dynamic url with a known expiry can expire. The current time is divided down to
		// seconds to match urlexpires, and the boundary second already counts as expired. Example:
		// urlexpires 1000 and a clock of 1000999 ms give 1000 >= 1000, so the url is expired.
		return dynamicUrl && urlexpires != 0 && System.currentTimeMillis() / 1000 >= urlexpires;
	}

	public List<String> getReplyKlipIds() {
		return replyKlipIds;
	}

	/**
	 * The "children" wire property supplies the reply ids, and "parent" below supplies the parent
	 * id.
	 */
	@JsonProperty("children")
	public void setReplyKlipIds(List<String> replyKlipIds) {
		this.replyKlipIds = replyKlipIds;
	}

	public String getParentKlipId() {
		return parentKlipId;
	}

	@JsonProperty("parent")
	public void setParentKlipId(String parentKlipId) {
		this.parentKlipId = parentKlipId;
	}

	public String getKlipAgeAndView() {
		return klipViewAndAge;
	}

	public void setKlipAgeAndView(String klipViewAge) {
		this.klipViewAndAge = klipViewAge;
	}

}
