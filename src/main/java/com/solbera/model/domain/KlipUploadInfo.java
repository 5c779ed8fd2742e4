/*
 * Describes one klip upload, pending or failed. It holds the video file and its metadata, such as
 * comment, location, parent klip, target services and recipient, along with upload progress, the
 * last failure type and a retry count. getUploadHash reduces a subset of these fields to an MD5
 * digest that is computed once and then cached. toString prints the fields with the token masked.
 */
package com.solbera.model.domain;

import com.solbera.utils.StringUtils;

/** State and info about a klip that's being uploaded or has failed upload. */
public class KlipUploadInfo{
	/**
	 * Possible values for sourceType; a new upload starts as a record capture.
	 */
	public static final String SOURCE_TYPE_RECORD_CAPTURE = "Record-capture";
	public static final String SOURCE_TYPE_IMPORT_OUTSIDE = "Import-outside-klip-android";
	public static final String SOURCE_TYPE_IMPORT_CAMERA_ROLL = "Import-camera-roll";

	/**
	 * Values stored in lastUploadFailureType, which starts at FAILURE_TYPE_NONE.
	 */
	public static final int FAILURE_TYPE_NONE = 0;
	public static final int FAILURE_TYPE_NETWORKING = 1, FAILURE_TYPE_KLIP = 2, FAILURE_TYPE_UNKNOWN = 3;
	/**
	 * Not checked here; increaseRetryCount goes past it.
	 */
	public static final int MAX_RETRY_COUNT = 100;

	private String klipId, parentKlipId, comment, facebooktoken, filePath, locationId;
	private boolean fromShareAction;
	private String locationName;
	private double locationLatitude, locationLongitude;
	private long duration;
	private int retryCount;

	private String sourceType = SOURCE_TYPE_RECORD_CAPTURE;
	/**
	 * Stays null until setIsPortrait is called, so callers can tell an unknown orientation from a
	 * known false.
	 */
	private Boolean isPortrait = null;
	private String ownerUid;
	
	/**
	 * Stays -1 until setSerializationId assigns an id.
	 */
	private long serializationId = -1;

	private String services, recipientId;

	/** Populated on demand, by hashing certain fields */
	private String uploadHash = null;

	private long uploadedBytes = 0;
	private int lastUploadFailureType = FAILURE_TYPE_NONE;
	private long lastUploadAttemptDate = 0;

	public String getKlipId() {
		return klipId;
	}
	public void setKlipId(String klipId) {
		this.klipId = klipId;
	}
	public String getParentKlipId() {
		return parentKlipId;
	}
	public void setParentKlipId(String parentKlipId) {
		this.parentKlipId = parentKlipId;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getLocationId() {
		return locationId;
	}
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	public double getLocationLatitude() {
		return locationLatitude;
	}
	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}
	public double getLocationLongitude() {
		return locationLongitude;
	}
	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public long getSerializationId() {
		return serializationId;
	}
	public void setSerializationId(long serializationId) {
		this.serializationId = serializationId;
	}
	public String getServices() {
		return services;
	}
	public void setServices(String services) {
		this.services = services;
	}
	public String getFacebooktoken() {
		return facebooktoken;
	}
	public void setFacebooktoken(String facebooktoken) {
		this.facebooktoken = facebooktoken;
	}

	public String getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(String ownerUid) {
		this.ownerUid = ownerUid;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public boolean isFromShareAction() {
		return fromShareAction;
	}
	public void setFromShareAction(boolean fromShareAction) {
		this.fromShareAction = fromShareAction;
	}
	public int getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/** Lazily computes an md5 hash from a combination of fields that, taken all together,
	 * identify this upload.
	 */
	public String getUploadHash(){
		// Cached on the first call and never recomputed. Setting filePath, comment,
		// fromShareAction, ownerUid, services or parentKlipId afterwards leaves the old hash in
		// place.
		if( uploadHash==null ) uploadHash = computeUploadHash();
		return uploadHash;
	}
	/**
	 * Joins the identifying fields with "|" and hashes the result. klipId, location, duration,
	 * source type and recipient play no part. Null strings become "", except ownerUid, which is
	 * appended as "null". With filePath "/a.mp4", fromShareAction false and the rest null, the
	 * input is "/a.mp4||false|null||".
	 */
	private String computeUploadHash(){
		StringBuilder sb = new StringBuilder(256);
		sb.append(filePath==null?"":filePath);
		sb.append("|").append(comment==null?"":comment);
		sb.append("|").append(fromShareAction);
		sb.append("|").append(ownerUid);
		sb.append("|").append(services==null?"":services);
		sb.append("|").append(parentKlipId==null?"":parentKlipId);
		return StringUtils.md5Hash(sb.toString());
	}
	public void increaseRetryCount() {
		// No upper limit is applied.
		retryCount++;
	}

	@Override
	public String toString() {
		// Sixteen is only the starting capacity; the builder grows as fields are appended. The
		// upload hash, recipient, orientation, byte progress, failure type and last attempt date
		// are left out.
		StringBuilder sb = new StringBuilder(16);
		sb.append("KlipUploadInfo [");
		sb.append(" klipId=").append(klipId);
		sb.append(", parentKlipId=").append(parentKlipId);
		sb.append(", comment=").append(comment);
		sb.append(", duration=").append(duration);
		// the token itself is masked so it never ends up in logs
		sb.append(", facebooktoken=").append(facebooktoken == null ? null : "***");
		sb.append(", filePath=").append(filePath);
		sb.append(", fromShareAction=").append(fromShareAction);
		sb.append(", locationId=").append(locationId);
		sb.append(", locationLatitude=").append(locationLatitude);
		sb.append(", locationLongitude=").append(locationLongitude);
		sb.append(", locationName=").append(locationName);
		sb.append(", ownerUid=").append(ownerUid);
		sb.append(", retryCount=").append(retryCount);
		sb.append(", serializationId=").append(serializationId);
		sb.append(", services=").append(services);
		sb.append(", sourceType=").append(sourceType);
		sb.append("]");
		return sb.toString();
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public int getLastUploadFailureType() {
		return lastUploadFailureType;
	}
	public void setLastUploadFailureType(int lastUploadFailureType) {
		this.lastUploadFailureType = lastUploadFailureType;
	}
	public long getUploadedBytes() {
		return uploadedBytes;
	}
	public void setUploadedBytes(long uploadedBytes) {
		this.uploadedBytes = uploadedBytes;
	}
	
	public long getLastUploadAttemptDate() {
		return lastUploadAttemptDate;
	}
	public void setLastUploadAttemptDate(long lastUploadAttemptDate) {
		this.lastUploadAttemptDate = lastUploadAttemptDate;
	}
	
	/** The userId of the recipient */
	public String getRecipientId() {
		return recipientId;
	}
	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}
	
	/** Whether the klip was recorded in portrait orientation */
	public void setIsPortrait(boolean b) {
		// The parameter is a primitive, so once this is called the orientation can no longer
		// return to null.
		this.isPortrait = b;
	}
	public Boolean getIsPortrait() {
		return isPortrait;
	}
}
