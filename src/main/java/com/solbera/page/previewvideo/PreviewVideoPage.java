/*
 * Describes a video that was just recorded or picked on the device and decides, while it is being
 * built, whether the video can be used. The recording constructor takes a file path directly. The
 * Uri constructor resolves the path through the content resolver, or for a file Uri through the
 * file system. Both then run checkVideoFile, which sets pendingAlertMessage for a missing,
 * oversize or undecodable file and sets videoFileValid only when the file passes. The screen later
 * sets playback position, preview size, duration and discard state, and a user, once set, supplies
 * the recording limits.
 */
package com.solbera.page.previewvideo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.solbera.model.domain.User;
import com.solbera.page.Page;
import com.solbera.page.VideoRecordingAlertMessage;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewVideoPage implements Page {
	private static Logger logger = LoggerFactory.getLogger(PreviewVideoPage.class);
	/**
	 * Fallback for getSecondsToRecord when no user has been set.
	 */
	private static final int DEFAULT_SECONDS_TO_RECORD = 30;
	private String videoFilePath;
	private boolean recordingStoppedByBackButton;
	private boolean recordLimitReached;
	private int currentPosition;
	/**
	 * Boxed, so width and height stay null until setVideoPreviewDimension is called.
	 */
	private Integer videoPreviewWidth;
	private Integer videoPreviewHeight;
	private long videoDuration;
	private VideoRecordingAlertMessage pendingAlertMessage;
	private ContentValues videoContentValues;
	private boolean videoAddedToMediaStore;
	private boolean videoDiscarded;
	private boolean videoFileValid;
	private boolean fromSystemShareAction;
	private boolean fromCameraRoll;
	private User user;

	/**
	 * Both source flags stay false here, so getVideoSource reports "Record-capture".
	 */
	public PreviewVideoPage(String videoFilePath, ContentValues videoContentValues, boolean recordingStoppedByBackButton, boolean recordLimitReached) {
		this.videoFilePath = videoFilePath;
		this.videoContentValues = videoContentValues;
		this.videoAddedToMediaStore = false;
		this.recordingStoppedByBackButton = recordingStoppedByBackButton;
		this.recordLimitReached = recordLimitReached;
		checkVideoFile();
	}
	
	public PreviewVideoPage(Uri videoUri, Context context, boolean fromSystemShareAction) {
		this.videoFilePath = getPath(videoUri, context);
		this.videoAddedToMediaStore = true;
		// Assigned before checkVideoFile, which reads this flag to choose the alert when the path
		// could not be resolved.
		this.fromSystemShareAction = fromSystemShareAction;
		// Exactly one of the two source flags is true for a Uri-based page.
		this.fromCameraRoll = !fromSystemShareAction;
		checkVideoFile();
		
	}

	public ContentValues getVideoContentValues() {
		return this.videoContentValues;
	}

	public String getVideoFilePath() {
		return videoFilePath;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public Integer getVideoPreviewWidth() {
		return videoPreviewWidth;
	}

	public Integer getVideoPreviewHeight() {
		return videoPreviewHeight;
	}

	public VideoRecordingAlertMessage getPendingAlertMessage() {
		return pendingAlertMessage;
	}

	public void setVideoPreviewDimension(int videoPreviewWidth, int videoPreviewHeight) {
		this.videoPreviewWidth = videoPreviewWidth;
		this.videoPreviewHeight = videoPreviewHeight;
	}

	public void setVideoDuration(long videoDuration) {
		this.videoDuration = videoDuration;
	}

	public long getVideoDuration() {
		return videoDuration;
	}

	public boolean isVideoAddedToMediaStore() {
		return this.videoAddedToMediaStore;
	}

	public void setVideoAddedToMediaStore(boolean videoAddedToMediaStore) {
		this.videoAddedToMediaStore = videoAddedToMediaStore;
	}

	public void setVideoDiscarded(boolean videoDiscarded) {
		this.videoDiscarded = videoDiscarded;
	}

	public boolean isVideoDiscarded() {
		return videoDiscarded;
	}

	public boolean isRecordingStoppedByBackButton() {
		return recordingStoppedByBackButton;
	}

	public void setRecordingStoppedByBackButton(boolean recordingStoppedByBackButton) {
		this.recordingStoppedByBackButton = recordingStoppedByBackButton;
	}

	public boolean isVideoFileValid() {
		return videoFileValid;
	}

	public int getSecondsToRecord() {
		return (user != null)
				? user.getSecondsToRecord()
						: DEFAULT_SECONDS_TO_RECORD;
	}

	public void setUser(User user) {
		this.user = user;
		
	}

	public User getUser() {
		return user;
	}
	
	public boolean isMaxRecordLengthReached() {
		// Without a user this reports false, so no limit is enforced.
		return (user != null) ?
				user.isMaxLengthReached() :
				false;
	}
	
	public String getVideoSource() {
		return isFromSystemShareAction() ? "Import-outside-klip-android": 
			isFromCameraRoll() ? "Import-camera-roll":
					"Record-capture";
	}

	public boolean isFromSystemShareAction() {
		return fromSystemShareAction;
	}

	public boolean isFromCameraRoll() {
		return fromCameraRoll;
	}
	
	private String getPath(Uri uri, Context context) {
		String result = null;
		// The DATA column is read from the first row; a cursor with no rows leaves the result
		// null.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		}
		
		else if (uri.getPath() != null && ("file".equals(uri.getScheme()) || "".equals(uri.getScheme()))) {
			File file = new File(uri.getPath());
			if (file.exists()) {
				result = uri.getPath();
			}
		}
		
		return result;
	}

	private void checkVideoFile() {
		
		if (videoFilePath == null) {
			
			// An unresolved path from a share action is reported as VIDEO_UNAVAILABLE, and one
			// from the camera roll or a recording as VIDEO_ACCESS_ERROR.
			if (fromSystemShareAction) pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_UNAVAILABLE;
			else pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_ACCESS_ERROR;
			
		}
		else {
			File videoFile = new File(videoFilePath);
			if (videoFile.exists()) {
				logger.debug("checkVideoFile f.length()' {} vs MAX_VIDEO_FILE_SIZE_ALLOWED =  {}", videoFile.length(), 104857600L);
				// Files above the logged limit are rejected before any decoding, and
				// videoFileValid stays false.
				if (videoFile.length() > 104857600L) {
					pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_FILE_TOO_LARGE;
				} else {
				
					// only on API level 10 and above
					if (Build.VERSION.SDK_INT >= 10) {
						 MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						try {
							mmr.setDataSource(videoFilePath);
							if (Build.VERSION.SDK_INT >= 14) {
							     String hasVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
							     // A null value means the retriever reported no video track, so
							     // the file is rejected.
							     if (hasVideo == null) {
							    	 pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_INVALID_FILE;
									 return;
							     }
							}
							else {
								//otherwise, get a Bitmap
								Bitmap bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								// Below API level 14, the file counts as decodable only if a frame
								// can be read at time zero.
								if (bitmap == null) {
									pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_INVALID_FILE;
									return;
									
								}
							}
						}
						catch( RuntimeException e ) {
							logger.error(e.getMessage(), e);
							pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_INVALID_FILE;
							return;
						}finally {
							try {
								// Runs on the early returns as well, so the retriever is released
								// on every path.
								mmr.release();
							} catch (java.io.IOException ignored) {
							}
						}
					}	
					// Below API level 10 the decode checks are skipped and an existing,
					// small-enough file is accepted as is. RECORD_LIMIT_REACHED is only
					// informational: the file is still marked valid, so callers must test
					// isVideoFileValid rather than a null alert to decide whether the video can be
					// used.
					if (recordLimitReached) {
						pendingAlertMessage = VideoRecordingAlertMessage.RECORD_LIMIT_REACHED;
						videoFileValid = true;
					} else {
						videoFileValid = true;
					}
				}
			}
			else {
				// The path was resolved or given, but no file exists at it.
				pendingAlertMessage = VideoRecordingAlertMessage.VIDEO_UNAVAILABLE;
			}

		}
	}

}
