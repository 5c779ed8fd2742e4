/*
 * Holds the state of the screen where a video is either posted from a local file or an already
 * posted item is shared. The file-based constructor selects POST mode, stores the path, duration
 * and media-store values, and checks at once that a thumbnail can be decoded, leaving an alert
 * message if not. The id-only constructor selects SHARE mode and runs no file check. The remaining
 * members are state the screen sets and reads: comment, places and location, user, and the share
 * toggles that feed isShareSelected and getSharingChannels.
 */
package com.solbera.page.postvideo;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;

import com.solbera.model.domain.Place;
import com.solbera.model.domain.User;
import com.solbera.page.Page;
import com.solbera.page.VideoRecordingAlertMessage;

import java.util.List;

public class PostVideoPage implements Page{

	/**
	 * Set by the constructors and never changed afterwards; it decides whether a thumbnail can be
	 * produced and whether the Reklip toggle counts as a share.
	 */
	public enum PageMode {
		POST, SHARE
	};
	
	private PageMode pageMode;
	private String videoFilePath; 
	private long videoDuration;
	private Location currentLocation;
	/**
	 * Starts as an empty string, so getComment returns "" rather than null until setComment is
	 * called.
	 */
	private String comment = "";
	private boolean shareOnTwitterSelected;
	private boolean shareOnFacebookSelected;
	private boolean shareOnReklipSelected;
	private boolean fromCameraRoll;
	private boolean fromSystemShareAction;
	private boolean videoAddedToMediaStore;
	private boolean locationTurnedOff;
	private Place currentPlace;
	/**
	 * Defaults to true, unlike the other boolean flags, which start false.
	 */
	private boolean locationAvailable = true;
	private List<Place> places;
	private ContentValues videoContentValues;
	private User user;

	private String klipId;
	private String parentKlipId;
	private String thumbnailPath;
	private boolean isPortrait;
	private VideoRecordingAlertMessage pendingAlertMessage;
	
	public PostVideoPage(String videoFilePath, long durationInMilliSecs, ContentValues videoContentValues, boolean videoAddedToMediaStore, boolean fromSystemShareAction, boolean fromCameraRoll, boolean locationTurnedOff) {
		this.pageMode = PageMode.POST;
		this.videoFilePath = videoFilePath;
		this.videoContentValues = videoContentValues;
		this.videoDuration = durationInMilliSecs;
		this.fromSystemShareAction = fromSystemShareAction;
		this.fromCameraRoll = fromCameraRoll;
		this.videoAddedToMediaStore = videoAddedToMediaStore;
		this.locationTurnedOff = locationTurnedOff;
		// Runs last because getVideoThumbnail reads both pageMode and videoFilePath, which must
		// already be set.
		checkVideoFile();
	}
	
	/**
	 * SHARE mode leaves videoFilePath null and skips the file check, so pendingAlertMessage stays
	 * null.
	 */
	public PostVideoPage(String klipId) {
		this.pageMode = PageMode.SHARE;
		this.klipId = klipId;
		
	}

	public ContentValues getVideoContentValues() {
		return this.videoContentValues;
	}

	public boolean isVideoAddedToMediaStore() {
		return this.videoAddedToMediaStore;
	}

	public void setVideoAddedToMediaStore(boolean videoAddedToMediaStore) {
		this.videoAddedToMediaStore = videoAddedToMediaStore;
	}

	public long getVideoDurationInSeconds() {
		// Integer division truncates, so 2999 ms gives 2 seconds.
		return this.videoDuration / 1000;
	}

	public long getVideoDuration() {
		return this.videoDuration;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}
	
	public boolean isLocationTurnedOff() {
		return locationTurnedOff;
	}

	public void setLocationTurnedOff(boolean locationTurnedOff) {
		this.locationTurnedOff = locationTurnedOff;
	}

	public Place getCurrentPlace() {
		return currentPlace;
	}

	public void setCurrentPlace(Place currentPlace) {
		this.currentPlace = currentPlace;
	}

	public boolean isFromSystemShareAction() {
		return fromSystemShareAction;
	}

	public boolean isFromCameraRoll() {
		return fromCameraRoll;
	}

	public String getVideoFilePath() {
		return videoFilePath;
	}

	public VideoRecordingAlertMessage getPendingAlertMessage() {
		return pendingAlertMessage;
	}

	public Bitmap getVideoThumbnail() {
		// thumbnails only exist for a locally recorded or imported video
		if (pageMode == PageMode.POST) {
			// A null result, when no frame can be decoded from the path, is what checkVideoFile
			// turns into an alert.
			return ThumbnailUtils.createVideoThumbnail(videoFilePath, 1);
		}
		else {
			return null;
		}
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return this.comment;
	}

	public boolean isShareOnTwitterSelected() {
		return shareOnTwitterSelected;
	}

	public void setShareOnTwitterSelected(boolean shareOnTwitterSelected) {
		this.shareOnTwitterSelected = shareOnTwitterSelected;
	}

	public boolean isShareOnFacebookSelected() {
		return shareOnFacebookSelected;
	}

	public void setShareOnFacebookSelected(boolean shareOnFacebookSelected) {
		this.shareOnFacebookSelected = shareOnFacebookSelected;
	}

	public boolean isSocialChannelShareSelected() {
		// The Reklip toggle is ignored here, in either mode.
		return this.shareOnFacebookSelected || this.shareOnTwitterSelected;
	}

	public boolean isShareSelected() {
		// The Reklip toggle counts only in SHARE mode, so in POST mode with only Reklip selected
		// this returns false.
		return this.shareOnFacebookSelected || this.shareOnTwitterSelected ||
				(pageMode == PageMode.SHARE && shareOnReklipSelected);
	}

	public void setShareOnReklipSelected(boolean shareOnReklipSelected) {
		this.shareOnReklipSelected = shareOnReklipSelected;
	}

	public boolean isShareOnReklipSelected() {
		return this.shareOnReklipSelected;
	}

	public String getSharingChannels() {
		// Produces a comma-separated list with twitter first: both selected gives
		// "twitter,facebook", only facebook gives "facebook", and neither gives "".
		StringBuilder sbChannels = new StringBuilder();

		if (shareOnTwitterSelected) {
			sbChannels.append("twitter");
		}

		if (shareOnFacebookSelected) {
			if (sbChannels.length() > 0) {
				sbChannels.append(",");
			}

			sbChannels.append("facebook");
		}

		return sbChannels.toString();
	}

	private void checkVideoFile() {
		// The thumbnail is decoded only to test that the file is readable and is then discarded,
		// so each later getVideoThumbnail call decodes it again.
		if (getVideoThumbnail() == null) {
			pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_THUMBNAIL_UNAVAILABLE;
		}
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
		// The first place becomes the current one; an empty list leaves currentPlace unchanged,
		// and a null list throws NullPointerException at size().
		if (places.size() > 0) {
			this.currentPlace = places.get(0);
		}
		
	}

	public List<Place> getPlaces() {
		return this.places;
	}

	public PageMode getPageMode() {
		return pageMode;
	}

	public String getKlipId() {
		return klipId;
	}

	public String getParentKlipId() {
		return parentKlipId;
	}

	public void setParentKlipId(String parentKlipId) {
		this.parentKlipId = parentKlipId;
	}
	
	public String getVideoSource() {
		// The share-action flag takes precedence over the camera-roll flag, and "Record-capture"
		// is returned when neither is set.
		return isFromSystemShareAction() ? "Import-outside-klip-android": 
			isFromCameraRoll() ? "Import-camera-roll":
					"Record-capture";
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setIsPortrait(boolean rotated) {
		this.isPortrait = rotated;
	}

	public boolean isPortrait() {
		return isPortrait;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public boolean isLocationAvailable() {
		return locationAvailable;
	}

	public void setLocationAvailable(boolean locationAvailable) {
		this.locationAvailable = locationAvailable;
	}


}
