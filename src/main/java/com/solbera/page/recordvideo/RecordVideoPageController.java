/*
 * Drives the video capture screen by wiring the inflated layout's control bar, zoom bar and
 * switch-camera button to a KlipVideoRecorderController, and by taking the recorder's UI callbacks
 * to update those views. The recorder is configured and initialized each time the in-animation
 * ends or the flow resumes. Its callbacks and the orientation listener are dropped again on pause,
 * interruption, end of flow, or after a take is finished. A record tap toggles between starting a
 * take, which logs an analytics event and stores the start time in the page, and finishing it,
 * which opens a PreviewVideoPage on the recorded file. The camera roll button opens a system
 * chooser, and its result opens the same preview page on the chosen Uri.
 */
package com.solbera.page.recordvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.KlipVideoRecorderController;
import com.solbera.model.domain.Event;
import com.solbera.model.service.CameraProfileService;
import com.solbera.model.service.MediaStoreRegistrationService;
import com.solbera.model.service.NetworkService;
import com.solbera.page.BasePageController;
import com.solbera.page.PageFlowController;
import com.solbera.page.flow.AnimationsListener;
import com.solbera.page.previewvideo.PreviewVideoPage;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.video.VideoSafeStore;
import com.solbera.view.KlipBarBuilder;
import com.solbera.view.KlipControlBarView;
import com.solbera.view.KlipTextView;
import com.solbera.view.KlipVideoRecorderView;
import com.solbera.view.OnControlBarSelectionChanged;
import com.solbera.view.VideoRecordingUICallback;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.touchables.KlipTouchImageButton;
import com.solbera.view.utils.DisplayUtils;
import com.tokaracamara.android.verticalslidevar.VerticalSeekBar;

import java.io.File;

/**
 * Receives control bar taps as OnControlBarSelectionChanged and recorder events as
 * VideoRecordingUICallback.
 */
public class RecordVideoPageController extends BasePageController<RecordVideoPage, Void, Void> implements OnControlBarSelectionChanged, VideoRecordingUICallback {

	/**
	 * Handed to the recorder in configureVideoRecordingController.
	 */
	@Inject
	protected CameraProfileService profileReporter;
	
	@Inject
	protected KlipController klipController;
	
	@Inject
	protected NetworkService networkService;
	
	@Inject
	protected MediaStoreRegistrationService mediaStoreRegistrationService;

	/**
	 * Created in initContentView; every other method dereferences it without a null check, so
	 * initContentView must run before any of them.
	 */
	private KlipVideoRecorderController videoRecordingController;
	/**
	 * Created and enabled by setupUi, then disabled and set back to null by releaseResources, so
	 * each resume gets a fresh listener.
	 */
	private OrientationEventListener orientationEventListener;

	/**
	 * This and the view fields below start null and are filled on first use by their matching
	 * private getters.
	 */
	private KlipControlBarView recordControlBar;

	private KlipVideoRecorderView videoRecordingView;

	private VerticalSeekBar zoomBar;

	private View zoomAnchor;

	private KlipTextView recordTimeText;

	private ImageButton switchCameraButton;

	private KlipTextView landscapeLockedIndicator;

	private KlipTouchImageButton cancelButton;

	private KlipTouchImageButton cameraRollButton;

	public RecordVideoPageController(Context context, RecordVideoPage page,	PageFlowController<Void, Void> flowController) {
		super(context, page, flowController);
	}

	/**
	 * Switches the window to full screen, inflates the layout, and wires listeners before any
	 * recorder callback can arrive.
	 */
	@Override
	public View initContentView(ViewGroup viewGroup) {
	    ((Activity)getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		View pageView = null;
		// DisplayUtils picks one of the listed layout resources according to display width;
		// passing false inflates without attaching, so the caller attaches the returned view.
		pageView = LayoutInflater.from(getContext()).inflate(
					DisplayUtils.selectForDisplayWidth(
							getContext(),
							R.layout.record_video_480,
							R.layout.record_video_480,	   
							R.layout.record_video_720,
							R.layout.record_video_800,
							R.layout.record_video_720
					),
					viewGroup,
					false); 
		
		// Must come before any view getter, because each getter looks its view up through
		// getPageView().
		setPageView(pageView);
		
		// The recorder is created here, before the listeners below that call it and before
		// initVideoLimits, which sets its maximum duration.
		videoRecordingController = new KlipVideoRecorderController();
		getRecordControlBar().registerSelectionChangedListener(this);
		KlipBarBuilder.buildVideoRecorderControlBar(getRecordControlBar(), getContext(), DisplayUtils.getFallbackDisplayWidth(getContext()));
		// The bar starts on a 0–100 scale at 0; setZoomParameters later replaces the maximum with
		// the value the recorder reports.
		getZoomBar().setMax(100);
		getZoomBar().setProgress(0);
		getZoomBar().setThumbOffset(-2);
		getZoomBar().setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
				
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change is forwarded, including programmatic ones from
				// setProgress, since fromUser is not checked.
				videoRecordingController.zoomValueChanged(progress);
			}
		});
		
		getLandscapeLockedIndicator().setRenderVertically(true);
		
		getSwitchCameraButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoRecordingController.switchCameras();
			}
		}); 
		
		initVideoLimits();
		
		// Hide import from camera roll when recording for a recipient
		String recipientId = ((Activity)getContext()).getIntent().getStringExtra("recipient_id");
		// Only a non-blank recipient_id hides the button; a missing or whitespace-only extra
		// leaves it visible.
		if(recipientId != null && recipientId.trim().length() > 0) {
			getCameraRollButton().setVisibility(View.GONE);
		}
		
		return pageView;
	}

	@Override
	public void handleSelectionChanged(KlipTouchImageButton button) {
		// The record button toggles: a tap while idle starts a take, and a tap while recording
		// finishes it.
		switch(button.getId()){
		case R.id.record_button:
			// Offline taps only show an error dialog, so a running take cannot be stopped with
			// this button while the network is down.
			if (!networkService.isConnected()) {
				((BaseKlipActivity)getContext()).showErrorDialog(R.string.error_network_unavailable);
				
			} else {
				if (!getPage().isRecording()) {
					// Both checks must pass before any state changes; if the recorder is
					// uninitialized or startRecording returns false, the page stays idle and no
					// event is sent.
					if (videoRecordingController.isInitialized() && videoRecordingController.startRecording()) {
						// Prepare & fire Video-create-begin event
						Event videoEvent = new Event("Video-create-begin");
						videoEvent.addProperty("Record-capture", "Yes");
						videoEvent.addProperty("Network-type", networkService.getNetworkType());
						videoEvent.addProperty("Video-source", "Record-capture");
						videoEvent.addProperty("Record-capture", "Yes");
						
						String parentKlipId = ((Activity)getContext()).getIntent().getStringExtra("parentKlipId");
						// A non-blank parentKlipId extra marks the video as a reply.
						videoEvent.addProperty("Video-reply", parentKlipId != null && parentKlipId.trim().length() > 0 ? "Yes" : "No");
						
						klipController.sendEvent(videoEvent);
						
						getPage().setRecordingStartTime(System.currentTimeMillis());
						
						getPage().setRecording(true);

						// Cancel and camera roll stay disabled while recording;
						// finishRecordingSession and setupUi enable them again.
						getZoomBar().setVisibility(View.INVISIBLE);
						getZoomAnchor().setVisibility(View.INVISIBLE);
						getCancelButton().setEnabled(false);
						getCameraRollButton().setEnabled(false);
					}
				} else {
					// The unsaved flag is raised before finishing, and finishRecordingSession
					// lowers it again if the recorder produced no file.
					getPage().setHavingUnsavedRecording(true);
					finishRecordingSession(false, false);
				}
			}
			break;
		case R.id.videoCancelButton:
			// Cancel pauses the recorder and ends the whole page flow with a null result.
			videoRecordingController.pauseRecording();
			getPageFlowController().endPageFlow(null);
			break;
		case R.id.videoCameraRollButton:
			// Prepare & fire Video-create-begin event
			Event videoEvent = new Event("Video-create-begin");
			videoEvent.addProperty("Import-camera-roll", "Yes");
			videoEvent.addProperty("Network-type", networkService.getNetworkType());
			videoEvent.addProperty("Video-source", "Import-camera-roll");
			videoEvent.addProperty("Import-camera-roll", "Yes");
			
			//Check if it is a video reply
			String parentKlipId = ((Activity)getContext()).getIntent().getStringExtra("parentKlipId");
			videoEvent.addProperty("Video-reply", parentKlipId != null && parentKlipId.trim().length() > 0 ? "Yes" : "No");
			
			klipController.sendEvent(videoEvent);
			
			// The chooser returns through onActivityResult with request code PICK_VIDEO.
			Intent i = new Intent();
			i.setType("video/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			((Activity)getContext()).startActivityForResult(Intent.createChooser(i, "Select video"), PICK_VIDEO);
			
			break;
		}
	}

	@Override
	public void onEndInAnimation(PageFlowController.PageFlowDirection direction) {
		// The recorder is configured only once the page is fully on screen, and setupUi then
		// attaches a new orientation listener.
		super.onEndInAnimation(direction);
		configureVideoRecordingController();
		setupUi();
	}

	@Override
	public Animation getInAnimation(PageFlowController.PageFlowDirection direction, AnimationsListener animationsListener) {
		return null;
	}

	@Override
	public Animation getOutAnimation(PageFlowController.PageFlowDirection direction, AnimationsListener animationsListener) {
		return null;
	}

	@Override
	public void onPageFlowResumed() {
		super.onPageFlowResumed();
		// Repeats the animation-end setup because onPageFlowPaused released the callbacks and the
		// orientation listener.
		configureVideoRecordingController();
		setupUi();
	}
	
	@Override
	public void onBackPressed() {
	    // Back is ignored while interaction is denied or a take is in progress, so a recording
	    // cannot be abandoned this way.
	    if(isPageInteractionDenied() || getPage().isRecording()){
	        return;
	    }
	    super.onBackPressed();
	    // Beyond super.onBackPressed, this method ends the flow only when the recorder reports no
	    // file yet.
	    if(videoRecordingController.getRecordedVideoFile() == null){
	        // no video has been recorded yet
	        videoRecordingController.pauseRecording();
	        getPageFlowController().endPageFlow(null);
	    }
	}

	@Override
	public void onPageFlowInterrupted() {
		// Listeners are detached before the base class handles the interruption.
		releaseResources();
		super.onPageFlowInterrupted();
	}

	@Override
	public void onEndFlow() {
		releaseResources();
		super.onEndFlow();
	}

	@Override
	public void onPageFlowPaused() {
		// A take in progress when the page pauses is finished and previewed instead of being lost.
		super.onPageFlowPaused();
		if (getPage().isRecording()) {
			getPage().setHavingUnsavedRecording(true);
			finishRecordingSession(false, false);
			// finishRecordingSession clears this flag when an initialized recorder reports no
			// file, so registration normally runs only with a real file path.
			if (getPage().isHavingUnsavedRecording()) {
				String recipientId = ((Activity)getContext()).getIntent().getStringExtra("recipient_id");
				// Unlike the check in initContentView, only an absent recipient_id counts here; a
				// present but blank value also skips the media store and safe store steps.
				if(recipientId == null) {
					mediaStoreRegistrationService.addVideoToMediaStore(getContext(),
							videoRecordingController.getRecordedVideoFile(),
							videoRecordingController.getCurrentVideoValues(),
							videoRecordingController.getDuration());
					VideoSafeStore.addToSafeStore(new File(videoRecordingController.getRecordedVideoFile()).getName());
				}
			}
		} else { // Not recording: reset the recorder UI for next time
			// When idle, the recorder is paused and the timer text and preview are reset for the
			// next visit.
			videoRecordingController.pauseRecording();
			getRecordControlBar().stopRecordingAnimation();
			getVideoRecordingView().setVisibility(View.INVISIBLE);
			getRecordTimeText().setText("00:00");
		}
		// Runs in both branches; if finishRecordingSession already released, this second call
		// finds the listener field null and only clears the callbacks again.
		releaseResources();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		// Only a successful PICK_VIDEO result opens a preview; cancelled picks and other request
		// codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_VIDEO:
				Uri selectedVideo = data.getData();
				
				// The third argument is always false when the preview page is built from a picked
				// Uri.
				PreviewVideoPage previewVideoPage = new PreviewVideoPage(selectedVideo, getContext(), false);
				
				getPageFlowController().openNewPage(previewVideoPage);
				
				return;
			}
		}
	}

	@Override
	public void onZoomFeatureAvailable() {
		getZoomBar().setVisibility(View.VISIBLE);
		getZoomAnchor().setVisibility(View.VISIBLE);
	}

	@Override
	public void onZoomFeatureUnavailable() {
		getZoomBar().setVisibility(View.INVISIBLE);
		getZoomAnchor().setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onFrontFacingCameraNotAvailable() {
		getSwitchCameraButton().setVisibility(View.INVISIBLE);		
	}

	@Override
	public void onRecordingStarted() {
		getRecordControlBar().startRecordingAnimation();
		getSwitchCameraButton().setVisibility(View.INVISIBLE);
		getRecordTimeText().setVisibility(View.VISIBLE);
		getZoomBar().setEnabled(false);
	}

	@Override
	public void onRecordingStopped() {
		getZoomBar().setEnabled(true);
	}

	@Override
	public void onRecordingError(String errorMsg, VideoRecordingError err) {
		if (err == VideoRecordingError.ErrorNotEnoughSpace) {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		} else if (err == VideoRecordingError.ErrorCannotOpenCamera) {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		}  else if (err == VideoRecordingError.ErrorCannotInitializePreview) {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		} else if (err == VideoRecordingError.ErrorZoomNotSupported) {
			getZoomBar().setVisibility(View.GONE);
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		} else if (err == VideoRecordingError.ErrorCannotSetRecordingProfile) {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		} else if (err == VideoRecordingError.ErrorCameraOrientationLocked) {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		} else if (err == VideoRecordingError.ErrorCannotStartMediaRecorder) {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRecordingTimeUpdated(String textTime) {
		getRecordTimeText().setText(textTime);
	}
	
	@Override
	public void onCameraSwitched() {
	}

	@Override
	public void setZoomParameters(int maxZoom, int currentZoom) {
		// A zero maximum is ignored and keeps the previous scale; for example, maxZoom 30 with
		// currentZoom 5 sets the bar to 5 on a 0–30 range.
		if (maxZoom != 0) {
			// Uses the field directly; initContentView has already filled it through getZoomBar.
			zoomBar.setMax(maxZoom);
			zoomBar.setProgress(currentZoom);
		}
	}

	@Override
	public void showOrientationHint(boolean toShow) {
		getLandscapeLockedIndicator().setVisibility((toShow) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void recordLimitReached() {
		getPage().setHavingUnsavedRecording(true);
		finishRecordingSession(false, true);
	}

	/**
	 * Each getter looks its view up by id once and then returns the cached reference.
	 */
	private KlipControlBarView getRecordControlBar() {
		if (recordControlBar == null) {
			recordControlBar = (KlipControlBarView)getPageView().findViewById(R.id.recordControlBar);
		}
		return recordControlBar;
	}
	
	private KlipVideoRecorderView getVideoRecordingView() {
		if (videoRecordingView == null) {
			videoRecordingView = (KlipVideoRecorderView)getPageView().findViewById(R.id.videoPreview);
		}
		return videoRecordingView;
	}
	
	private VerticalSeekBar getZoomBar() {
		if (zoomBar == null) {
			zoomBar = (VerticalSeekBar)getPageView().findViewById(R.id.zoomBar);
		}
		return zoomBar;
	}
	
	private View getZoomAnchor() {
		if (zoomAnchor == null) {
			zoomAnchor = getPageView().findViewById(R.id.zoomanchor);
		}
		return zoomAnchor;
	}
	
	private KlipTextView getRecordTimeText() {
		if (recordTimeText == null) {
			recordTimeText = (KlipTextView)getPageView().findViewById(R.id.recordTimeText);
		}
		return recordTimeText;
	}
	
	private ImageButton getSwitchCameraButton() {
		if (switchCameraButton == null) {
			switchCameraButton = (ImageButton)getPageView().findViewById(R.id.switchCameraButton);
		}
		return switchCameraButton;
	}
	
	private KlipTextView getLandscapeLockedIndicator() {
		if (landscapeLockedIndicator == null) {
			landscapeLockedIndicator = (KlipTextView)getPageView().findViewById(R.id.landscapeLockedIndicator);
		}
		return landscapeLockedIndicator;
	}
	
	private KlipTouchImageButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = (KlipTouchImageButton)getPageView().findViewById(R.id.videoCancelButton);
		}
		return cancelButton;
	}
	
	private KlipTouchImageButton getCameraRollButton() {
		if (cameraRollButton == null) {
			cameraRollButton = (KlipTouchImageButton)getPageView().findViewById(R.id.videoCameraRollButton);
		}
		return cameraRollButton;
	}
	
	/**
	 * Does nothing unless the recorder is initialized. It re-enables the buttons, stops and closes
	 * the camera, hides the preview, and clears the recording flag. Only then does it read the
	 * file path, which may be null, to build the preview page.
	 */
	private void finishRecordingSession(boolean backPressed, boolean recordLimitReached) {
		if (videoRecordingController.isInitialized()) {
			getCancelButton().setEnabled(true);
			getCameraRollButton().setEnabled(true);
			
			videoRecordingController.stopRecording();
			videoRecordingController.closeCamera();
			getRecordControlBar().stopRecordingAnimation();
			getVideoRecordingView().setVisibility(View.GONE);
			getPage().setRecording(false);
			
			String recordedVideoFile = videoRecordingController.getRecordedVideoFile(); 
			if (recordedVideoFile == null) {
				getPage().setHavingUnsavedRecording(false);
			}
			
			PreviewVideoPage previewVideoPage = new PreviewVideoPage(recordedVideoFile, videoRecordingController.getCurrentVideoValues(), backPressed, recordLimitReached);
			
			// Releases before opening the preview, so recorder callbacks and orientation changes
			// no longer reach this controller.
			releaseResources();
			getPageFlowController().openNewPage(previewVideoPage);
		}
	}
	
	/**
	 * Clearing the listener field lets setupUi create a new one, and clearing the callbacks stops
	 * the recorder from updating these views.
	 */
	private void releaseResources() {
		if (orientationEventListener != null) {
			orientationEventListener.disable();
			orientationEventListener = null;
		}
		videoRecordingController.setUiRecordingCallbacks(null);
	}
	
	private void initVideoLimits()  {
		// The limit is read per logged-in user and stored in the page; for example, a value of 60
		// becomes a 60000 ms maximum on the recorder.
		int secondsToRecord = SharingPrefs.instance().getSecondsToRecord(klipController.getLoggedInUserId());
		getPage().setSecondsToRecord(secondsToRecord);
		videoRecordingController.setMaxVideoDurationInMs(getPage().getSecondsToRecord() * 1000);
	}
	
	private void setupUi(){
		getVideoRecordingView().setVisibility(View.VISIBLE);
		// The button states follow the page flag, so resuming during a recording keeps cancel and
		// camera roll disabled.
		if (getPage().isRecording()) {
			getCancelButton().setEnabled(false);
			getCameraRollButton().setEnabled(false);
		} else {
			getCancelButton().setEnabled(true);
			getCameraRollButton().setEnabled(true);
		}
		
		orientationEventListener = new OrientationEventListener(getContext()) {
			 
			@Override
			public void onOrientationChanged(int orientation) {
				// Raw orientation degrees from the sensor are passed straight to the recorder.
				videoRecordingController.onOrientationChanged(orientation);
			}
		};
		orientationEventListener.enable();
	}
	
	private void configureVideoRecordingController() {
		// Everything the recorder needs is set before initialize(), which is called last;
		// callbacks are registered before it so that initialization errors and zoom availability
		// reach this controller.
		videoRecordingController.setWindowManager(((Activity)getContext()).getWindowManager());
		videoRecordingController.setProfileReporter(profileReporter);
		videoRecordingController.setVideoSurfaceView(getVideoRecordingView());
		videoRecordingController.setUiRecordingCallbacks(this);
		videoRecordingController.initialize();
	}
	
	/**
	 * Request code that links the camera roll chooser to its result in onActivityResult.
	 */
	public final static int PICK_VIDEO = 0;
}
