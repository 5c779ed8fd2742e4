/*
 * Opens one camera, derives a single set of recording settings from a preset or a camcorder
 * profile, and keeps a preview running on the view's surface. startRecording then lends the
 * unlocked camera to a MediaRecorder until stopRecording or abortRecorder locks it back.
 * initialize must succeed before startRecording can succeed, and closeCamera clears that state so
 * initialize is needed again. A main-looper Handler runs a 250 ms timer that updates the elapsed
 * time and checks the duration limit, and it also carries the recorder's info and error events
 * onto that thread.
 */
package com.solbera.controller;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.solbera.R;
import com.solbera.model.service.CameraProfileService;
import com.solbera.model.service.impl.QueuedUploadService;
import com.solbera.utils.video.VideoRecordingPreset;
import com.solbera.view.KlipVideoRecorderView;
import com.solbera.view.VideoRecordingUICallback;
import com.solbera.view.VideoRecordingUICallback.VideoRecordingError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera preview and video recording engine of the record page, on android.hardware.Camera and
 * MediaRecorder. All public methods are called on the main thread, and every UI callback is made
 * there. Recording settings come from the server preset of the camera's facing
 * (VideoRecordingPreset), else from the camera's CamcorderProfile. Recorded files go to the app's
 * external Movies directory (internal files dir when there is no external storage).
 */
public class KlipVideoRecorderController {

	private static Logger logger = LoggerFactory.getLogger(KlipVideoRecorderController.class);

	/**
	 * Recording is refused with less free space than this.
	 */
	private static final long MIN_FREE_SPACE = 10 * 1024 * 1024L;
	/**
	 * Timer tick in milliseconds; the shown time has whole seconds, so each second on screen spans
	 * about four ticks.
	 */
	private static final long TIMER_PERIOD = 250;

	/**
	 * These four are fallbacks that RecordingSettings keeps when neither a camcorder profile nor a
	 * preset replaces them.
	 */
	private static final int DEFAULT_VIDEO_WIDTH = 640;
	private static final int DEFAULT_VIDEO_HEIGHT = 480;
	/**
	 * Bits per second, the unit that MediaRecorder.setVideoEncodingBitRate takes.
	 */
	private static final int DEFAULT_VIDEO_BITRATE = 1500000;
	private static final int DEFAULT_FRAME_RATE = 30;

	private WindowManager windowManager;
	private CameraProfileService profileReporter;
	private KlipVideoRecorderView videoSurfaceView;
	private VideoRecordingUICallback uiCallbacks;
	private int maxVideoDurationInMs;

	/**
	 * Bound to the main looper, so timer ticks and posted recorder events run on the same thread
	 * as the public methods and need no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Camera camera;
	/**
	 * Index returned by findCamera; it stays -1 when no camera reports the wanted facing, and then
	 * buildRecordingSettings looks up no camcorder profile.
	 */
	private int cameraId = -1;
	/**
	 * Kept across closeCamera, so the next initialize reopens the same side; switchCameras flips
	 * it, and initialize forces it to the back camera when there is no front one.
	 */
	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Mounting angle of the sensor from CameraInfo, or 90 when the default camera was opened
	 * without info; both the display rotation and the recording rotation start from it.
	 */
	private int cameraOrientation;
	private boolean initialized = false;
	/**
	 * True only while the camera preview runs, so the surface callback and releaseCamera neither
	 * start nor stop it twice.
	 */
	private boolean previewing = false;
	/**
	 * True only when the camera supports zoom and the preset, if any, allows it; zoomValueChanged
	 * does nothing while it is false.
	 */
	private boolean zoomSupported = false;
	private int maxZoom = 0;
	private VideoRecordingPreset preset;
	/**
	 * Built once per initialize; startRecording configures the recorder from it and
	 * buildVideoValues reports its size.
	 */
	private RecordingSettings settings;

	private MediaRecorder mediaRecorder;
	private boolean recording = false;
	/**
	 * Keeps the limit from being reported twice when both the timer and the recorder detect it;
	 * cleared at each startRecording.
	 */
	private boolean limitReported = false;
	private long recordingStartTime;
	private long duration;
	/**
	 * Path of the file being written; it becomes recordedVideoFile only after a clean stop.
	 */
	private String outputFile;
	private String recordedVideoFile;
	private ContentValues currentVideoValues;
	/**
	 * Last device angle, rounded by onOrientationChanged to 0, 90, 180 or 270.
	 */
	private int deviceOrientation = 0;

	public KlipVideoRecorderController() {
	}

	public void setWindowManager(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	public void setProfileReporter(CameraProfileService profileReporter) {
		this.profileReporter = profileReporter;
	}

	public void setVideoSurfaceView(KlipVideoRecorderView videoSurfaceView) {
		this.videoSurfaceView = videoSurfaceView;
	}

	/**
	 * null detaches the UI; events are then dropped.
	 */
	public void setUiRecordingCallbacks(VideoRecordingUICallback uiCallbacks) {
		this.uiCallbacks = uiCallbacks;
	}

	public void setMaxVideoDurationInMs(int maxVideoDurationInMs) {
		this.maxVideoDurationInMs = maxVideoDurationInMs;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Opens the camera of the current facing, configures it and starts the preview as soon as the
	 * surface exists. Does nothing when already initialized. Failures are reported through
	 * onRecordingError and leave the controller uninitialized.
	 */
	public void initialize() {
		if (initialized) {
			return;
		}
		// The context of the view supplies the error strings reported below.
		Context context = videoSurfaceView.getContext();

		// The front camera is looked up even when the back one is wanted, so a device without a
		// front camera is reported to the UI and falls back to the back camera.
		int frontId = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		if (frontId < 0) {
			if (uiCallbacks != null) {
				uiCallbacks.onFrontFacingCameraNotAvailable();
			}
			facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		try {
			// The front id found above is reused; the back id is looked up only when it is needed.
			cameraId = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? frontId : findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
			if (cameraId >= 0) {
				// Camera.open throws a RuntimeException when the camera is busy or cannot be
				// opened; that is caught below.
				camera = Camera.open(cameraId);
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				cameraOrientation = info.orientation;
			} else {
				// No camera info available: the default (back) camera, if any.
				camera = Camera.open();
				cameraOrientation = 90;
			}
		} catch (RuntimeException e) {
			logger.error("Cannot open camera " + cameraId, e);
			camera = null;
		}
		// A null camera here covers both a failed open and Camera.open() finding no back camera.
		if (camera == null) {
			reportError(context.getString(R.string.VideoErrorCannotOpenCamera), VideoRecordingError.ErrorCannotOpenCamera);
			return;
		}

		// The preset must be read before buildRecordingSettings, which depends on it.
		preset = VideoRecordingPreset.getPreset(facing);
		Camera.Parameters parameters;
		try {
			parameters = camera.getParameters();
			settings = buildRecordingSettings(parameters);
			// The preview is given the video's aspect ratio, so what the user frames matches what
			// is recorded.
			Camera.Size previewSize = choosePreviewSize(parameters, settings.width, settings.height);
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			// Tells the camera the preview is for video recording, which lets it prepare for the
			// recorder.
			parameters.setRecordingHint(true);
			camera.setParameters(parameters);
			// Uses the cameraOrientation read above and the current display rotation.
			camera.setDisplayOrientation(getDisplayOrientation());
			// Parameters are read again so that the zoom values, the profile report and the
			// surface size below reflect what the camera accepted, not what was asked.
			parameters = camera.getParameters();
		} catch (RuntimeException e) {
			logger.error("Cannot configure camera " + cameraId, e);
			releaseCamera();
			reportError(context.getString(R.string.VideoErrorCannotInitializePreview), VideoRecordingError.ErrorCannotInitializePreview);
			return;
		}
		// On a camera error, a running recording is stopped first so its file is finalized or
		// deleted, and then the error is reported; the camera itself is not released here.
		camera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera failedCamera) {
				logger.error("Camera error " + error);
				if (recording) {
					stopRecording();
				}
				reportError(videoSurfaceView.getContext().getString(R.string.VideoErrorUnknown), VideoRecordingError.ErrorUnknown);
			}
		});

		if (profileReporter != null) {
			profileReporter.reportCameraProfile(parameters, facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		// The view is resized to the accepted preview size before the surface is used.
		sizeSurfaceView(parameters.getPreviewSize());
		initialized = true;

		// A preset can turn zoom off even on a camera that supports it.
		zoomSupported = parameters.isZoomSupported() && (preset == null || preset.isZoomEnabled());
		maxZoom = zoomSupported ? parameters.getMaxZoom() : 0;
		if (uiCallbacks != null) {
			if (zoomSupported) {
				uiCallbacks.setZoomParameters(maxZoom, parameters.getZoom());
				uiCallbacks.onZoomFeatureAvailable();
			} else {
				uiCallbacks.onZoomFeatureUnavailable();
			}
			// The UI learns right away whether the device must be turned before recording is
			// allowed.
			uiCallbacks.showOrientationHint(isOrientationHintNeeded());
		}

		SurfaceHolder holder = videoSurfaceView.getHolder();
		// The callback covers a surface created later; when the surface already exists no
		// surfaceCreated will arrive, so the preview starts here, and surfaceCreated checks
		// previewing so it is never started twice.
		holder.addCallback(surfaceCallback);
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			startPreview(holder);
		}
	}

	/**
	 * Starts recording into a new file. Returns false, after reporting why, when recording cannot
	 * start: not initialized, landscape required, too little space, or the recorder failed.
	 */
	public boolean startRecording() {
		// A false return here reports nothing to the UI; only the checks below report errors.
		if (!initialized || recording || camera == null) {
			return false;
		}
		Context context = videoSurfaceView.getContext();
		// Refused while a landscape-locked preset sees the device upright.
		if (isOrientationHintNeeded()) {
			reportError(context.getString(R.string.VideoErrorCameraOrientationLocked), VideoRecordingError.ErrorCameraOrientationLocked);
			return false;
		}
		File directory = getOutputDirectory(context);
		// The free space is kept because it also sets the file size cap below.
		long freeSpace = directory.getUsableSpace();
		if (freeSpace < MIN_FREE_SPACE) {
			reportError(context.getString(R.string.VideoErrorNotEnoughSpace), VideoRecordingError.ErrorNotEnoughSpace);
			return false;
		}

		String extension = settings.outputFormat == MediaRecorder.OutputFormat.THREE_GPP ? ".3gp" : ".mp4";
		// The timestamp goes down to milliseconds, so two starts within the same second still get
		// different file names.
		outputFile = new File(directory, "klip_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension).getAbsolutePath();
		// The results of the previous recording are cleared here, so after a failed start
		// getRecordedVideoFile returns null.
		recordedVideoFile = null;
		currentVideoValues = null;
		duration = 0;
		limitReported = false;

		mediaRecorder = new MediaRecorder();
		try {
			// The camera must be unlocked before setCamera so the recorder can use it;
			// abortRecorder and stopRecording lock it back.
			camera.unlock();
			mediaRecorder.setCamera(camera);
			// MediaRecorder needs its sources, then the output format, then the encoders and
			// sizes; changing this order makes it throw IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(settings.outputFormat);
			mediaRecorder.setVideoFrameRate(settings.frameRate);
			mediaRecorder.setVideoSize(settings.width, settings.height);
			mediaRecorder.setVideoEncodingBitRate(settings.videoBitRate);
			mediaRecorder.setVideoEncoder(settings.videoCodec);
			mediaRecorder.setAudioEncodingBitRate(settings.audioBitRate);
			mediaRecorder.setAudioChannels(settings.audioChannels);
			mediaRecorder.setAudioSamplingRate(settings.audioSampleRate);
			mediaRecorder.setAudioEncoder(settings.audioCodec);
		} catch (RuntimeException e) {
			logger.error("Cannot set the recording profile", e);
			abortRecorder();
			reportError(context.getString(R.string.VideoErrorCannotSetRecordingProfile), VideoRecordingError.ErrorCannotSetRecordingProfile);
			return false;
		}

		try {
			mediaRecorder.setOutputFile(outputFile);
			mediaRecorder.setOrientationHint(getRecordingRotation());
			if (maxVideoDurationInMs > 0) {
				mediaRecorder.setMaxDuration(maxVideoDurationInMs);
			}
			// The cap is the smaller of the upload limit and the free space minus 5 MiB; with 20
			// MiB free that is at most 15 MiB, and because at least 10 MiB is free here it is
			// never below 5 MiB.
			mediaRecorder.setMaxFileSize(Math.min(QueuedUploadService.MAX_VIDEO_FILE_SIZE_ALLOWED, freeSpace - MIN_FREE_SPACE / 2));
			mediaRecorder.setPreviewDisplay(videoSurfaceView.getHolder().getSurface());
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// Reaching either limit is posted to the main thread, which tells the page;
					// the page then calls stopRecording.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
							|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								reportLimitReached();
							}
						});
					}
				}
			});
			mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					logger.error("MediaRecorder error " + what + ", " + extra);
					// The error is handled on the main thread, where recording is checked and
					// stopRecording runs like any UI call.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (recording) {
								stopRecording();
							}
							reportError(videoSurfaceView.getContext().getString(R.string.VideoErrorUnknown), VideoRecordingError.ErrorUnknown);
						}
					});
				}
			});
			// prepare throws IOException for a bad output file; start or a recorder in the wrong
			// state throws RuntimeException; both paths clean up the same way.
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException e) {
			logger.error("Cannot start the media recorder", e);
			abortRecorder();
			reportError(context.getString(R.string.VideoErrorCannotStartMediaRecorder), VideoRecordingError.ErrorCannotStartMediaRecorder);
			return false;
		} catch (RuntimeException e) {
			logger.error("Cannot start the media recorder", e);
			abortRecorder();
			reportError(context.getString(R.string.VideoErrorCannotStartMediaRecorder), VideoRecordingError.ErrorCannotStartMediaRecorder);
			return false;
		}

		// recording is set only after start succeeds, so stopRecording never calls stop on a
		// recorder that did not start.
		recording = true;
		recordingStartTime = System.currentTimeMillis();
		if (uiCallbacks != null) {
			uiCallbacks.onRecordingStarted();
			uiCallbacks.onRecordingTimeUpdated(formatTime(0));
		}
		// First timer tick; the time already shown is 00:00.
		handler.postDelayed(timerTask, TIMER_PERIOD);
		return true;
	}

	/**
	 * Stops a recording in progress. The file becomes getRecordedVideoFile() when the recorder
	 * finished it properly; otherwise it is deleted.
	 */
	public void stopRecording() {
		if (!recording) {
			return;
		}
		// The timer is removed first so no tick runs during teardown.
		handler.removeCallbacks(timerTask);
		recording = false;
		// Duration is wall-clock time from the successful start to this call.
		duration = System.currentTimeMillis() - recordingStartTime;
		boolean stoppedOk = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// Thrown when nothing valid was recorded, e.g. a stop right after the start.
			logger.warn("MediaRecorder stop failed, discarding " + outputFile, e);
			stoppedOk = false;
		}
		// The recorder is reset and released even when stop failed, then the camera is locked back
		// for the preview.
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = null;
		lockCamera();

		File file = new File(outputFile);
		// Only a cleanly stopped, existing file becomes the result; anything else is deleted and
		// leaves no result behind.
		if (stoppedOk && file.exists()) {
			recordedVideoFile = outputFile;
			currentVideoValues = buildVideoValues(file);
		} else {
			file.delete();
			recordedVideoFile = null;
			currentVideoValues = null;
		}
		if (uiCallbacks != null) {
			uiCallbacks.onRecordingStopped();
		}
	}

	/**
	 * Called when the page is left or paused: a recording in progress is stopped and the camera
	 * is given back, so initialize() is needed again.
	 */
	public void pauseRecording() {
		// closeCamera calls stopRecording as well; after this first call that second call does
		// nothing.
		stopRecording();
		closeCamera();
	}

	public void closeCamera() {
		stopRecording();
		if (videoSurfaceView != null) {
			// Removing the callback keeps the next initialize from registering it a second time.
			videoSurfaceView.getHolder().removeCallback(surfaceCallback);
		}
		releaseCamera();
		initialized = false;
	}

	public String getRecordedVideoFile() {
		return recordedVideoFile;
	}

	/**
	 * MediaStore values of the last recorded file, null when there is none.
	 */
	public ContentValues getCurrentVideoValues() {
		return currentVideoValues;
	}

	/**
	 * Length of the last recording in milliseconds.
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Device orientation in degrees from the OrientationEventListener.
	 */
	public void onOrientationChanged(int degrees) {
		if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		// The angle is rounded to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives
		// 360, which wraps to 0.
		int rounded = ((degrees + 45) / 90 * 90) % 360;
		if (rounded != deviceOrientation) {
			deviceOrientation = rounded;
			// While recording only the stored angle changes; the hint is not refreshed.
			if (initialized && !recording && uiCallbacks != null) {
				uiCallbacks.showOrientationHint(isOrientationHintNeeded());
			}
		}
	}

	/**
	 * Switches between the back and the front camera; ignored while recording.
	 */
	public void switchCameras() {
		if (recording) {
			return;
		}
		// Without a front camera there is nothing to switch to, so the facing is left unchanged.
		if (findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) < 0) {
			if (uiCallbacks != null) {
				uiCallbacks.onFrontFacingCameraNotAvailable();
			}
			return;
		}
		facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The camera is closed and reopened with the new facing; if initialize fails it has
		// already reported the error and onCameraSwitched is not sent.
		closeCamera();
		initialize();
		if (initialized && uiCallbacks != null) {
			uiCallbacks.onCameraSwitched();
		}
	}

	/**
	 * progress is the zoom index, 0..maxZoom as given to setZoomParameters.
	 */
	public void zoomValueChanged(int progress) {
		if (camera == null || !zoomSupported) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			// The index is clamped to 0..maxZoom: with maxZoom 99, 150 becomes 99 and -3 becomes
			// 0.
			parameters.setZoom(Math.max(0, Math.min(progress, maxZoom)));
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			logger.warn("Zoom rejected by the camera", e);
			// A camera that rejects a zoom is treated as having no zoom from then on.
			zoomSupported = false;
			if (uiCallbacks != null) {
				uiCallbacks.onZoomFeatureUnavailable();
			}
			reportError(videoSurfaceView.getContext().getString(R.string.VideoErrorZoomNotSupported), VideoRecordingError.ErrorZoomNotSupported);
		}
	}

	private final Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// A tick left over from a recording that has already stopped does nothing.
			if (!recording) {
				return;
			}
			long elapsed = System.currentTimeMillis() - recordingStartTime;
			if (uiCallbacks != null) {
				uiCallbacks.onRecordingTimeUpdated(formatTime(elapsed));
			}
			// Once the limit is reached the timer stops rescheduling itself; otherwise it keeps
			// ticking until stopRecording removes it.
			if (maxVideoDurationInMs > 0 && elapsed >= maxVideoDurationInMs) {
				reportLimitReached();
			} else {
				handler.postDelayed(this, TIMER_PERIOD);
			}
		}
	};

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Starts the preview when the surface appears after initialize; an open camera without
			// a running preview is the only case.
			if (camera != null && !previewing) {
				startPreview(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// While recording the preview is kept, because the recorder is using it.
			if (camera != null && previewing && !recording) {
				camera.stopPreview();
				previewing = false;
			}
		}
	};

	/**
	 * The page is told once per recording; it then stops the recording itself.
	 */
	private void reportLimitReached() {
		if (recording && !limitReported) {
			limitReported = true;
			// The timer stops here, so the shown time stays at the limit until the page stops the
			// recording.
			handler.removeCallbacks(timerTask);
			if (uiCallbacks != null) {
				uiCallbacks.recordLimitReached();
			}
		}
	}

	private void reportError(String message, VideoRecordingError error) {
		logger.warn("Recording error " + error + ": " + message);
		if (uiCallbacks != null) {
			uiCallbacks.onRecordingError(message, error);
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			// The display must be set before the preview starts; either call can fail, and both
			// failures close the camera.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			previewFailed(e);
		} catch (RuntimeException e) {
			previewFailed(e);
		}
	}

	private void previewFailed(Exception e) {
		logger.error("Cannot start the camera preview", e);
		// The camera is closed before the error is reported, so the controller is uninitialized
		// when the UI hears of the failure.
		closeCamera();
		reportError(videoSurfaceView.getContext().getString(R.string.VideoErrorCannotInitializePreview), VideoRecordingError.ErrorCannotInitializePreview);
	}

	private void abortRecorder() {
		// Used only after startRecording created the recorder; it releases the recorder, locks the
		// camera back and deletes the partial file, whichever step failed.
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = null;
		lockCamera();
		new File(outputFile).delete();
	}

	private void lockCamera() {
		try {
			// Failure is only logged, because the teardown that calls this must still finish.
			camera.lock();
		} catch (RuntimeException e) {
			logger.warn("Camera lock failed", e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			// The error callback is removed so the released camera can no longer call into this
			// controller.
			camera.setErrorCallback(null);
			camera.release();
			camera = null;
		}
	}

	private static int findCamera(int wantedFacing) {
		// Returns the first camera index with the wanted facing, or -1 when there is none.
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == wantedFacing) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The preset of the facing wins; otherwise the camera's CamcorderProfile (480p, else high),
	 * else fixed defaults. The size is kept only if the camera supports it.
	 */
	private RecordingSettings buildRecordingSettings(Camera.Parameters parameters) {
		CamcorderProfile profile = null;
		// A preset's quality is tried first; otherwise 480p, and QUALITY_HIGH when the chosen
		// quality has no profile.
		int quality = preset != null ? preset.getQuality() : CamcorderProfile.QUALITY_480P;
		try {
			if (cameraId >= 0 && CamcorderProfile.hasProfile(cameraId, quality)) {
				profile = CamcorderProfile.get(cameraId, quality);
			} else if (cameraId >= 0 && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
				profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
			}
		} catch (RuntimeException e) {
			logger.warn("No camcorder profile for camera " + cameraId, e);
		}

		RecordingSettings s = new RecordingSettings();
		if (profile != null) {
			s.outputFormat = profile.fileFormat;
			s.width = profile.videoFrameWidth;
			s.height = profile.videoFrameHeight;
			s.videoBitRate = profile.videoBitRate;
			s.frameRate = profile.videoFrameRate;
			s.videoCodec = profile.videoCodec;
			s.audioCodec = profile.audioCodec;
			s.audioBitRate = profile.audioBitRate;
			s.audioChannels = profile.audioChannels;
			s.audioSampleRate = profile.audioSampleRate;
		}
		// Preset values override the profile's format, size and frame rate, but its bitrate can
		// only lower the rate already chosen.
		if (preset != null) {
			s.outputFormat = preset.getRecordingFormat();
			s.width = preset.getVideoWidth();
			s.height = preset.getVideoHeight();
			s.frameRate = preset.getVideoFrameRate();
			if (preset.getMaxVideoBitrate() > 0) {
				// With a profile bitrate of 3000000 and a preset maximum of 2000000 the result is
				// 2000000; with no profile, the default 1500000 stays.
				s.videoBitRate = Math.min(s.videoBitRate, preset.getMaxVideoBitrate());
			}
		}

		List<Camera.Size> supported = parameters.getSupportedVideoSizes();
		// Devices without separate video sizes record at preview sizes, so those are checked
		// instead.
		if (supported == null) {
			supported = parameters.getSupportedPreviewSizes();
		}
		if (supported != null && !supported.isEmpty() && !containsSize(supported, s.width, s.height)) {
			Camera.Size closest = supported.get(0);
			for (Camera.Size size : supported) {
				// The supported size with the nearest pixel count wins: for 1280x720 (921600)
				// among 640x480, 1920x1080 and 1280x960 the differences are 614400, 1152000 and
				// 307200, so 1280x960 is chosen.
				if (Math.abs(size.width * size.height - s.width * s.height) < Math.abs(closest.width * closest.height - s.width * s.height)) {
					closest = size;
				}
			}
			s.width = closest.width;
			s.height = closest.height;
		}
		return s;
	}

	private static boolean containsSize(List<Camera.Size> sizes, int width, int height) {
		for (Camera.Size size : sizes) {
			if (size.width == width && size.height == height) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The supported preview size with the video's aspect ratio (closest) that is largest without
	 * exceeding the camera's preferred preview size for video.
	 */
	private static Camera.Size choosePreviewSize(Camera.Parameters parameters, int videoWidth, int videoHeight) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		Camera.Size preferred = parameters.getPreferredPreviewSizeForVideo();
		// The camera's preferred preview size for video sets an upper bound on area; without one
		// there is no bound.
		int limit = preferred != null ? preferred.width * preferred.height : Integer.MAX_VALUE;
		double wantedRatio = (double) videoWidth / videoHeight;
		Camera.Size best = null;
		double bestRatioDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (size.width * size.height > limit) {
				continue;
			}
			double ratioDiff = Math.abs((double) size.width / size.height - wantedRatio);
			// Ratios within 0.01 count as equal and the larger area wins: for 640x480 (1.333),
			// with 1280x720 preferred, 1280x720 is taken first, 640x480 replaces it with
			// difference 0, and 320x240 loses because its area is smaller.
			if (best == null || ratioDiff < bestRatioDiff - 0.01
					|| (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && size.width * size.height > best.width * best.height)) {
				best = size;
				bestRatioDiff = ratioDiff;
			}
		}
		// When every size is above the bound, the first supported size is used.
		return best != null ? best : sizes.get(0);
	}

	/**
	 * Fits the preview, turned by the display orientation, to the display width.
	 */
	private void sizeSurfaceView(Camera.Size previewSize) {
		if (previewSize == null) {
			return;
		}
		// At 90 or 270 degrees the preview is shown turned, so its width and height swap on
		// screen.
		boolean turned = getDisplayOrientation() % 180 != 0;
		int shownWidth = turned ? previewSize.height : previewSize.width;
		int shownHeight = turned ? previewSize.width : previewSize.height;
		int maxWidth = videoSurfaceView.getResources().getDisplayMetrics().widthPixels;
		int maxHeight = videoSurfaceView.getResources().getDisplayMetrics().heightPixels;
		int width = maxWidth;
		// The width is fitted first and the height shrunk if needed: a 640x480 preview shown
		// turned is 480x640, and on a 1080x1920 display it becomes 1080x1440.
		int height = width * shownHeight / shownWidth;
		if (height > maxHeight) {
			height = maxHeight;
			width = height * shownWidth / shownHeight;
		}
		videoSurfaceView.setCustomSize(width, height);
	}

	private int getDisplayRotationDegrees() {
		if (windowManager == null) {
			return 0;
		}
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	private int getDisplayOrientation() {
		int degrees = getDisplayRotationDegrees();
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera's image is mirrored, so its angle is subtracted from 360: with
			// orientation 270 and rotation 0 the result is 90.
			return (360 - (cameraOrientation + degrees) % 360) % 360;
		}
		// For the back camera the display rotation is subtracted: with orientation 90 and rotation
		// 0 the result is 90.
		return (cameraOrientation - degrees + 360) % 360;
	}

	/**
	 * Rotation stored in the video: the preset's, or derived from how the device is held.
	 */
	private int getRecordingRotation() {
		// A preset rotation is used only when it is set and differs from DEFAULT_ROTATION.
		if (preset != null && preset.getRotation() != null && preset.getRotation() != VideoRecordingPreset.DEFAULT_ROTATION) {
			return preset.getRotation();
		}
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For the front camera the device angle is subtracted: orientation 270 and device 90
			// give 180.
			return (cameraOrientation - deviceOrientation + 360) % 360;
		}
		// For the back camera the device angle is added: orientation 90 and device 90 give 180.
		return (cameraOrientation + deviceOrientation) % 360;
	}

	/**
	 * A landscape-locked preset records only with the device held sideways.
	 */
	private boolean isOrientationHintNeeded() {
		// A device angle of 0 or 180 means it is held upright, which a landscape-locked preset
		// refuses.
		return preset != null && preset.isLandscapeLocked() && deviceOrientation % 180 == 0;
	}

	private static File getOutputDirectory(Context context) {
		File directory = null;
		// The internal files directory is used when external storage is not mounted or has no
		// Movies directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			directory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		}
		if (directory == null) {
			directory = context.getFilesDir();
		}
		// The directory is created on first use.
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	private ContentValues buildVideoValues(File file) {
		String name = file.getName();
		ContentValues values = new ContentValues();
		// File names always come from startRecording and end in .3gp or .mp4, so the dot is found
		// and the title is the name without it.
		values.put(MediaStore.Video.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.DATE_TAKEN, recordingStartTime);
		values.put(MediaStore.Video.Media.MIME_TYPE, name.endsWith(".3gp") ? "video/3gpp" : "video/mp4");
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		// The resolution is the one configured on the recorder, which may be the closest supported
		// size rather than the one asked for.
		values.put(MediaStore.Video.Media.RESOLUTION, settings.width + "x" + settings.height);
		return values;
	}

	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		// Minutes and seconds, both zero-padded: 75500 ms gives 75 s, shown as "01:15".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * What the MediaRecorder is configured with.
	 */
	private static class RecordingSettings {
		/**
		 * The defaults describe MPEG-4 with H.264 video and mono AAC audio at 64000 bps and 44100
		 * Hz; buildRecordingSettings replaces them from a profile or preset.
		 */
		int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
		int width = DEFAULT_VIDEO_WIDTH;
		int height = DEFAULT_VIDEO_HEIGHT;
		int videoBitRate = DEFAULT_VIDEO_BITRATE;
		int frameRate = DEFAULT_FRAME_RATE;
		int videoCodec = MediaRecorder.VideoEncoder.H264;
		int audioCodec = MediaRecorder.AudioEncoder.AAC;
		int audioBitRate = 64000;
		int audioChannels = 1;
		int audioSampleRate = 44100;
	}
}
