/*
 * Pairs each alert from the video recording or picking steps with a string resource id and a
 * severity. Callers read getMessageId for the text and getSeverity to grade the alert.
 */
package com.solbera.page;

import com.solbera.R;

public enum VideoRecordingAlertMessage {

	VIDEO_UNAVAILABLE(R.string.VIDEO_PICK_ERROR_UNAVAILABLE, AlertMessageSeverity.FATAL),
	VIDEO_FILE_TOO_LARGE(R.string.VIDEO_RECORDING_FILE_SIZE_LIMIT, AlertMessageSeverity.FATAL),
	VIDEO_INVALID_FILE(R.string.VIDEO_PICK_ERROR_INVALID, AlertMessageSeverity.FATAL),
	VIDEO_ACCESS_ERROR(R.string.VIDEO_RECORDING_ERROR_ACCESSING_VIDEO_FILE, AlertMessageSeverity.FATAL),
	VIDEO_THUMBNAIL_UNAVAILABLE(R.string.VIDEO_RECORDING_ERROR_CREATING_THUMBNAIL, AlertMessageSeverity.ERROR),
	RECORD_LIMIT_REACHED(Integer.MAX_VALUE, AlertMessageSeverity.INFO);

	public static enum AlertMessageSeverity {
		FATAL,
		ERROR,
		INFO;
	}
	
	/**
	 * A string resource id for every constant except RECORD_LIMIT_REACHED, which stores
	 * Integer.MAX_VALUE instead.
	 */
	private int messageId;
	private AlertMessageSeverity severity;
	
	private VideoRecordingAlertMessage(int messageId, AlertMessageSeverity severity) {
		this.messageId = messageId;
		this.severity = severity;
	}

	public int getMessageId() {
		return messageId;
	}

	public AlertMessageSeverity getSeverity() {
		return severity;
	}
}
