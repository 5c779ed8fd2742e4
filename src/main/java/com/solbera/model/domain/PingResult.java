/*
 * Holds the configuration returned by a ping call. Most settings are kept as untyped maps, exactly
 * as received. Annotated setters bind snake_case or lowercase JSON keys, and setters without
 * annotations bind by bean name. getBucket gives string access to a single entry of the buckets
 * map.
 */
package com.solbera.model.domain;

import com.solbera.utils.video.VideoRecordingPreset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PingResult implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list, so the getter is non-null when video_presets is absent. An explicit
	 * JSON null still replaces it with null through the setter.
	 */
	private List<VideoRecordingPreset> videoPresets = new ArrayList<>();
	private boolean dontShowAgeInBday;
	private boolean success;
	/**
	 * There is no annotation here, so this binds from the JSON key "buckets".
	 */
	private Map<String, Object> buckets;
	private boolean newPing;
	private String facebookPermissions;
	private Map<String, Object> findFriendsSettings;
	private Map<String, Object> facebookSocialModeSettings;
	private Map<String, Object> twitterSocialModeSettings;
	private Map<String, Object> superProperties;
	private Map<String, Object> uploadSegmentSizes;
	/**
	 * Stays false unless request_to_follow_enabled is present and true.
	 */
	private boolean requestToFollowEnabled = false;
	private Map<String, Object> localizations;
	private Achievement[] achievements;

	@JsonProperty("video_presets")
	public void setVideoPresets(List<VideoRecordingPreset> videoPresets) {
		this.videoPresets = videoPresets;
	}

	public List<VideoRecordingPreset> getVideoPresets() {
		return this.videoPresets;
	}

	@JsonProperty("facebook_permissions")
	public void setFacebookPermissions(String facebookPermissions) {
		this.facebookPermissions = facebookPermissions;
	}

	public String getFacebookPermissions() {
		return facebookPermissions;

	}

	public boolean isDontShowAgeInBday() {
		return dontShowAgeInBday;
	}

	@JsonProperty("dontshowageinbday")
	public void setDontShowAgeInBday(boolean dontShowAgeInBday) {
		this.dontShowAgeInBday = dontShowAgeInBday;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isRequestToFollowEnabled() {
		return requestToFollowEnabled;
	}

	@JsonProperty(value = "request_to_follow_enabled")
	public void setRequestToFollowEnabled(boolean isRequestToFollowEnabled) {
		this.requestToFollowEnabled = isRequestToFollowEnabled;
	}

	public Map<String, Object> getBuckets() {
		return buckets;
	}

	/**
	 * Returns null when the map is null, the key is missing or the value is null. Otherwise it
	 * returns the value's toString, so an Integer 2 becomes "2" and a Boolean true becomes "true".
	 */
	public String getBucket(String feature) {
		String bucket = null;
		if (buckets != null) {
			if (buckets.containsKey(feature) && buckets.get(feature) != null) {
				bucket = buckets.get(feature).toString();
			}
		}
		return bucket;
	}

	public void setBuckets(Map<String, Object> buckets) {
		this.buckets = buckets;
	}

	public boolean isNewPing() {
		return newPing;
	}

	/**
	 * The JSON key "new" is a Java keyword, so the property is exposed under the name newPing
	 * instead.
	 */
	@JsonProperty("new")
	public void setNewPing(boolean newPing) {
		this.newPing = newPing;
	}

	public Map<String, Object> getUploadSegmentSizes() {
		return uploadSegmentSizes;
	}

	/**
	 * The singular JSON key upload_segment_size fills this map.
	 */
	@JsonProperty("upload_segment_size")
	public void setUploadSegmentSizes(Map<String, Object> uploadSegmentSizes) {
		this.uploadSegmentSizes = uploadSegmentSizes;
	}

	public Map<String, Object> getFindFriendsSettings() {
		return findFriendsSettings;
	}

	@JsonProperty("findfriend")
	public void setFindFriendsSettings(Map<String, Object> findFriendsSettings) {
		this.findFriendsSettings = findFriendsSettings;
	}

	public Map<String, Object> getFacebookSocialModeSettings() {
		return facebookSocialModeSettings;
	}

	@JsonProperty("facebook_social_mode")
	public void setFacebookSocialModeSettings(Map<String, Object> facebookSocialModeSettings) {
		this.facebookSocialModeSettings = facebookSocialModeSettings;
	}

	public Map<String, Object> getTwitterSocialModeSettings() {
		return twitterSocialModeSettings;
	}

	@JsonProperty("twitter_social_mode")
	public void setTwitterSocialModeSettings(Map<String, Object> twitterSocialModeSettings) {
		this.twitterSocialModeSettings = twitterSocialModeSettings;
	}

	public Map<String, Object> getSuperProperties() {
		return superProperties;
	}

	@JsonProperty("superproperties")
	public void setSuperProperties(Map<String, Object> superProperties) {
		this.superProperties = superProperties;
	}

	public Map<String, Object> getLocalizations() {
		return localizations;
	}

	/**
	 * There is no annotation here, so this binds from the JSON key "localizations".
	 */
	public void setLocalizations(Map<String, Object> localizations) {
		this.localizations = localizations;
	}

	public Achievement[] getAchievements() {
		return achievements;
	}

	@JsonProperty("achievements")
	public void setAchievements(Achievement[] achievements) {
		this.achievements = achievements;
	}

	@Override
	public String toString() {
		// uploadSegmentSizes, requestToFollowEnabled and achievements are not printed.
		final StringBuilder sb = new StringBuilder("PingResult{");
		sb.append("facebookPermissions = ").append(facebookPermissions);
		sb.append(", videoPresets = ").append(videoPresets);
		sb.append(", dontShowAgeInBday = ").append(dontShowAgeInBday);
		sb.append(", success = ").append(success);
		sb.append(", buckets = ").append(buckets);
		sb.append(", newPing = ").append(newPing);
		sb.append(", findFriendsSettings = ").append(findFriendsSettings);
		sb.append(", facebookSocialModeSettings = ").append(facebookSocialModeSettings);
		sb.append(", twitterSocialModeSettings = ").append(twitterSocialModeSettings);
		sb.append(", superProperties = ").append(superProperties);
		sb.append(", localizations = ").append(localizations);
		sb.append('}');
		return sb.toString();
	}
}
