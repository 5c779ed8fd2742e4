/*
 * Callbacks a video recorder sends to its UI, covering elapsed time text, errors with a code,
 * camera switching and availability, zoom support and values, start and stop, the record limit,
 * and an orientation hint flag.
 */
package com.solbera.view;

public interface VideoRecordingUICallback {
    void onRecordingTimeUpdated(String displayTimeString);
    void onRecordingError(String errorMessage, VideoRecordingError errorCode);
    void onFrontFacingCameraNotAvailable();
    void onCameraSwitched();
    void recordLimitReached();
    void onRecordingStarted();
    void onRecordingStopped();
    void onZoomFeatureAvailable();
    void onZoomFeatureUnavailable();
    void setZoomParameters(int maxZoom, int zoom);
    void showOrientationHint(boolean showTheHint);

    /**
     * Code passed with the message to onRecordingError.
     */
    public enum VideoRecordingError {
        ErrorUnknown,
        ErrorNotEnoughSpace,
        ErrorCannotOpenCamera,
        ErrorCannotInitializePreview,
        ErrorZoomNotSupported,
        ErrorCannotSetRecordingProfile,
        ErrorCameraOrientationLocked,
        ErrorCannotStartMediaRecorder,
    }
}
