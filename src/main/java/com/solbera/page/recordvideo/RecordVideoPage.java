/*
 * Holds the recording page's state as plain fields behind getters and setters: the time limit in
 * seconds, whether a take is in progress, whether a finished take still awaits saving, whether a
 * video source is missing, and when the current take began.
 */
package com.solbera.page.recordvideo;

import com.solbera.page.Page;

public class RecordVideoPage implements Page {
	
	/**
	 * Defaults to a 60-second limit until a caller sets another value; the controller replaces it
	 * with the per-user value from its shared preferences.
	 */
	private int secondsToRecord = 60;
	private boolean recording;
	private boolean havingUnsavedRecording = false;
	private boolean havingNoVideoSource = true;
	
	private long recordingStartTime;
	
	public int getSecondsToRecord() {
		return secondsToRecord;
	}
	
	public void setSecondsToRecord(int secondsToRecord) {
		this.secondsToRecord = secondsToRecord;
	}
	
	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isHavingUnsavedRecording() {
		return havingUnsavedRecording;
	}

	public void setHavingUnsavedRecording(boolean havingUnsavedRecording) {
		this.havingUnsavedRecording = havingUnsavedRecording;
	}

	public boolean isHavingNoVideoSource() {
		return havingNoVideoSource;
	}

	public void setHavingNoVideoSource(boolean havingNoVideoSource) {
		this.havingNoVideoSource = havingNoVideoSource;
	}

	/**
	 * Expects an epoch time in milliseconds; the controller passes System.currentTimeMillis() at
	 * the moment a recording starts.
	 */
	public void setRecordingStartTime(long currentTimeMillis) {
		recordingStartTime = currentTimeMillis;
	}
	public long getRecordingStartTime() {
		return recordingStartTime;
	}
}
