/*
 * Drives the page where a newly recorded or imported video is captioned and posted, or where an
 * existing klip is shared, choosing layout and behaviour from the page's mode. In POST mode it
 * waits for a location fix from the location service, fetches nearby places, and runs a periodic
 * timer that gives up after a bounded wait. Posting builds an upload record, stores it through the
 * DAO and starts the upload service. In SHARE mode it gathers the selected social channels and
 * their tokens and calls share and reklip on the controller. User choices live on the page object;
 * views are cached in fields that resetViews clears when the configuration changes.
 */
package com.solbera.page.postvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.application.KlipApplication;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.dao.KlipUploadInfoDao;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.model.domain.Place;
import com.solbera.model.domain.User;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.LocationAvailableListener;
import com.solbera.model.service.LocationService;
import com.solbera.model.service.MediaStoreRegistrationService;
import com.solbera.model.service.NetworkService;
import com.solbera.page.BasePageController;
import com.solbera.page.PageFlowController;
import com.solbera.page.PageFlowController.PageFlowDirection;
import com.solbera.page.VideoRecordingAlertMessage;
import com.solbera.page.VideoRecordingAlertMessage.AlertMessageSeverity;
import com.solbera.page.entercaption.EnterCaptionPage;
import com.solbera.page.flow.BasePageFlowController;
import com.solbera.utils.FiksuUtils;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.utils.SocialChannelUtils.SocialAction;
import com.solbera.utils.video.VideoSafeStore;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipTextView;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.ChoosePlaceActivity;
import com.solbera.view.utils.BitmapUtils;
import com.solbera.view.utils.DisplayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the page's controller and a location listener. It registers with the location
 * service only in POST mode, so pause, out-animation and flow end unregister it again.
 */
public class PostVideoPageController extends BasePageController<PostVideoPage,Void,Void> implements LocationAvailableListener {
	@Inject
	protected KlipUploadInfoDao klipUploadInfoDao;
	@Inject
	protected KlipController klipController;
	@Inject
	protected LocationService locationService;
	@Inject
	protected AccountManagerService accountManagerService;
	@Inject
	protected MediaStoreRegistrationService mediaStoreRegistrationService;
	@Inject
	protected NetworkService networkService;
	
	/**
	 * Lazily cached views from the current page view. Each stays null until its getter first runs,
	 * and resetViews nulls them all so that a re-inflated layout is looked up afresh.
	 */
	private ToggleButton shareOptionTwitterButton;
	private ToggleButton shareOptionFacebookButton;
	private ToggleButton shareOptionReklipButton;
	private TextView shareOptionTwitterText;
	private TextView shareOptionFacebookText;
	private TextView shareOptionReklipText;
	private KlipEditText commentEditor;
	private ImageButton backButton;
	private TextView postButton;
	private ImageView videoThumbnailView;
	private View backButtonCaret;
	/**
	 * The running location-check timer, or null. It is only replaced or cleared under this
	 * controller's monitor, which lets a superseded timer task detect that it is stale.
	 */
	private Timer timer;
	
	private TextView postVideoTitleText;
	
	private View locationDetailsLayout;
	private KlipTextView locationLabel;
	private ImageView locationGlyph;
	private ProgressBar locationAcquiringThrobber;
	
	private View shareOptionReklipLayout;
	private View commentSpacer;
	private View shareOptionsLayout;
	
	private static Logger logger = LoggerFactory.getLogger(PostVideoPageController.class);
	
	/**
	 * Request code passed to startActivityForResult for the place chooser and matched again in
	 * onActivityResult.
	 */
	public final static int PICK_PLACE = 1;
	
	/**
	 * Used by the first-week uploader check: a day is 86,400,000 ms and a week is 604,800,000 ms.
	 */
	private final static long DAY_DURATION_MILLIS = 1000L * 60L * 60L * 24L;
	private final static long WEEK_DURATION_MILLIS = DAY_DURATION_MILLIS * 7L;
	/**
	 * Total time to wait for a location is <i>LOCATION_AQUIRED_CHECK_PERIOD * MAX_LOCATION_AQUIRED_CHECKS</i> 
	 */
	private final static int LOCATION_AQUIRED_CHECK_PERIOD = 2000;
	/**
	 * With a 2000 ms period and 14 checks, the timer waits up to 28 seconds for a place before the
	 * location is reported as unavailable.
	 */
	private final static int MAX_LOCATION_AQUIRED_CHECKS = 14;
	
	public PostVideoPageController(Context context,PostVideoPage page,PageFlowController<Void,Void> pageFlowController) {
		super(context,page,pageFlowController);
	}
	
	@Override
	public View initContentView(ViewGroup root) {
		LayoutInflater inflater=LayoutInflater.from(getContext());
        // Select layout
		
		int layoutId = DisplayUtils.selectForDisplayWidth(getContext(), R.layout.post_video_480,
					R.layout.post_video_480, R.layout.post_video_720, R.layout.post_video_800,
					R.layout.post_video_720);
        
        // Passing attachToRoot false returns the inflated view unattached, so root is used only
        // for layout parameters.
        View view= inflater.inflate(layoutId, root, false);
        
        // The page view must be set before init, because every lazy getter calls findViewById on
        // getPageView().
        setPageView(view);
        init();
        return view;
	}
	
	@Override
	public void onStartInAnimation(PageFlowDirection pageDirection) {
		super.onStartInAnimation(pageDirection);
		// Pending errors are re-shown only on forward entry, not when the page comes back into
		// view after a page opened on top of it closes.
		if(pageDirection==PageFlowDirection.FORWARD) {
			checkPendingErrors();
		}
	}
	/**
	 * Shows a non-cancelable dialog for the page's pending alert message. Pressing OK dismisses it
	 * and ends the whole page flow only when the message's severity is FATAL; for any other
	 * severity the user stays on the page.
	 */
	public void checkPendingErrors() {
		final VideoRecordingAlertMessage pendingAlertMessage=getPage().getPendingAlertMessage();
		if(pendingAlertMessage!=null) {
			final AlertDialog.Builder alertDialog=new AlertDialog.Builder(getContext());
			 alertDialog.setCancelable(false);
			 // Consumes only the first search-key event (repeat count 0). Repeated search events
			 // and all other keys return false and reach the dialog's default handling.
			 alertDialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					//Disabling search key
                    return (keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0);
				}
			});
			 alertDialog.setMessage(pendingAlertMessage.getMessageId());
			 alertDialog.setPositiveButton(getContext().getString(R.string.error_ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
							if(pendingAlertMessage.getSeverity()==AlertMessageSeverity.FATAL) {
								getPageFlowController().endPageFlow(null);
							} 
					}
			});
			 alertDialog.setTitle(getContext().getString(R.string.error_title));
			 alertDialog.setCancelable(false);
			 alertDialog.show();
		} 
	}
	
	@Override
	public void onStartOutAnimation(PageFlowDirection pageDirection) {
		super.onStartOutAnimation(pageDirection);
		// The location listener is only ever added in POST mode, so it is only removed in that
		// mode.
		if(getPage().getPageMode()==PostVideoPage.PageMode.POST) {
			locationService.removeLocationAvailableListener(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The same interaction guard also protects the back button, the caret and the post button,
		// so back is ignored while the page denies interaction.
		if(!isPageInteractionDenied()) {
			doOnBackPressed();
		}
	}
	
	
	/**
	 * Handles the first location fix. It unregisters and stops the timer so no further fixes or
	 * timeouts arrive, and marks the location as available. If the user has not turned location
	 * off and no location is stored yet, it stores this one and asks the controller for places.
	 */
	@Override
	public void onLocationAvailable(Location location) {
		locationService.removeLocationAvailableListener(this);
		stopLocationAvailableCheckTimer();
		getPage().setLocationAvailable(true);
		
		if(!getPage().isLocationTurnedOff() && getPage().getCurrentLocation()==null) {
			getPage().setCurrentLocation(location);
			// The observer's getHandler casts the context to Handlerable, so the result is
			// delivered on that handler. A context that does not implement Handlerable throws
			// ClassCastException.
			klipController.getPlaces(new AsyncOperationCompletedHandlerableObserver<List<Place>>() {
				
				@Override
				public Handler getHandler() {
					return ((Handlerable)getContext()).getHandler();
				}
	
				@Override
				public void onAsyncOperationCompleted(List<Place> result) {
					// A null or empty place list leaves the page's places and the location UI
					// untouched.
					if (result!=null && result.size()>0) {
						getPage().setPlaces(result);
						updateLocationUi();
					}
				}
			});
		}
	}

	@Override
	public void onPageFlowPaused() {
		super.onPageFlowPaused();
		// The timer is stopped on pause, and onPageFlowResumed does not start it again. Only the
		// listener is re-registered there.
		stopLocationAvailableCheckTimer();
		if(getPage().getPageMode()==PostVideoPage.PageMode.POST) {
			locationService.removeLocationAvailableListener(this);
		}
	}

	@Override
	public void onPageFlowResumed() {
		super.onPageFlowResumed();
		PostVideoPage page=getPage();
		// Uses the same condition as initPostMode: re-listen only while posting, with no location
		// yet and location not turned off.
		if(page.getPageMode()==PostVideoPage.PageMode.POST && page.getCurrentLocation()==null 
				&& !page.isLocationTurnedOff()) {
			locationService.addLocationAvailableListener(this);
		}
		// Recomputes the sharing toggles. For example, if a login started from a toggle did not
		// produce an account, the toggle is reset to unchecked here.
		refreshUserValues();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result from the place chooser is handled; a cancelled chooser leaves location
		// state as it was.
		if (resultCode==Activity.RESULT_OK && requestCode==PICK_PLACE) {
			if (data.getBooleanExtra("turn_off_location", false)) {
				getPage().setLocationTurnedOff(true);
			} else {
				getPage().setLocationTurnedOff(false);
				getPage().setPlaces((List<Place>)data.getSerializableExtra("places"));
				
				Place customPlace=(Place)data.getSerializableExtra("custom_place");
				Place currentPlace=(Place)data.getSerializableExtra("current_place");
				// A custom place from the chooser takes precedence over the selected current
				// place. If both are null, the current place becomes null and, with location
				// available, updateLocationUi falls back to the searching text and throbber.
				if (customPlace!=null) {
					getPage().setCurrentPlace(customPlace);
				} else {
					getPage().setCurrentPlace(currentPlace);
				}
			}
			
			updateLocationUi();
		}
	}

	@Override
	public void refreshPage() {
		// Uses the user cached in the model when present; otherwise it fetches the logged-in user
		// asynchronously and applies it on the context's handler.
		User u=klipController.getKlipModel().getUser();
		if(u!=null) {
			getPage().setUser(u);
			updateUserValues();
		} else {
			klipController.getUserAsync(klipController.getLoggedInUserId(), new AsyncOperationCompletedHandlerableObserver<User>() {
				@Override
				public void onAsyncOperationCompleted(User result) {
					// A null result is stored as is; updateUserValues then changes nothing because
					// it checks for a null user.
					getPage().setUser(result);
					updateUserValues();
				}

				@Override
				public Handler getHandler() {
					return ((Handlerable)getContext()).getHandler();
				}
			});
		}
	}
	
	@Override
	public void onEndFlow() {
		// Releases the timer and the location listener in both modes, because the flow is ending.
		stopLocationAvailableCheckTimer();
		locationService.removeLocationAvailableListener(this);
	}
	
	/**
	 * Each getter below finds its view once in the current page view and reuses it. After
	 * resetViews, the next call searches the newly inflated layout.
	 */
	private ImageView getVideoThumbnailView() {
		if(videoThumbnailView==null) {
			videoThumbnailView=(ImageView)getPageView().findViewById(R.id.videoThumbnail);
		}
		return videoThumbnailView;
	}
	
	private TextView getPostButton() {
		if(postButton==null) {
			postButton=(TextView)getPageView().findViewById(R.id.postVideoPostButton);
		}
		return postButton;
	}
	
	private ImageButton getBackButton() {
		if(backButton==null) {
			backButton=(ImageButton)getPageView().findViewById(R.id.postVideoBackButton);
		}
		return backButton;
	}
	
	private View getBackButtonCaret() {
		if(backButtonCaret==null) {
			backButtonCaret=getPageView().findViewById(R.id.back_button_caret);
		}
		return backButtonCaret;
	}
	
	private View getCommentSpacer() {
		if(commentSpacer==null) {
			commentSpacer=getPageView().findViewById(R.id.commentSpacer);
		}
		return commentSpacer;
	}
	
	private KlipEditText getCommentEditor() {
		if(commentEditor==null) {
			commentEditor=(KlipEditText)getPageView().findViewById(R.id.commentEditor);
		}
		return commentEditor;
	}
	
	private ToggleButton getShareOptionFacebookButton() {
		if(shareOptionFacebookButton==null) {
			shareOptionFacebookButton=(ToggleButton)getPageView().findViewById(R.id.shareOptionFacebookButton);
		}
		return shareOptionFacebookButton;
	}
	
	private ToggleButton getShareOptionTwitterButton() {
		if(shareOptionTwitterButton==null) {
			shareOptionTwitterButton=(ToggleButton)getPageView().findViewById(R.id.shareOptionTwitterButton);
		}
		return shareOptionTwitterButton;
	}
	
	public ToggleButton getShareOptionReklipButton() {
		if(shareOptionReklipButton==null) {
			shareOptionReklipButton=(ToggleButton)getPageView().findViewById(R.id.shareOptionReklipButton);
		}
		return shareOptionReklipButton;
	}
	
	private TextView getShareOptionFacebookText() {
		if(shareOptionFacebookText==null) {
			shareOptionFacebookText=(TextView)getPageView().findViewById(R.id.shareOptionFacebookText);
		}
		return shareOptionFacebookText;
	}
	
	private TextView getShareOptionTwitterText() {
		if(shareOptionTwitterText==null) {
			shareOptionTwitterText=(TextView)getPageView().findViewById(R.id.shareOptionTwitterText);
		}
		return shareOptionTwitterText;
	}
	
	public TextView getShareOptionReklipText() {
		if(shareOptionReklipText==null) {
			shareOptionReklipText=(TextView)getPageView().findViewById(R.id.shareOptionReklipText);
		}
		return shareOptionReklipText;
	}

	private ProgressBar getLocationAcquiringThrobber() {
		if (locationAcquiringThrobber==null) {
			locationAcquiringThrobber=(ProgressBar)getPageView().findViewById(R.id.locationAcquiringThrobber); 
		}
		return locationAcquiringThrobber;
	}
	
	private ImageView getLocationGlyph() {
		if (locationGlyph==null) {
			locationGlyph=(ImageView)getPageView().findViewById(R.id.locationGlyph);
		}
		return locationGlyph;
	}
	
	private KlipTextView getLocationLabel() {
		if (locationLabel==null) {
			locationLabel=(KlipTextView)getPageView().findViewById(R.id.locationLabel);
		}
		return locationLabel;
	}
	
	private View getLocationDetailsLayout() {
		if(locationDetailsLayout==null) {
			locationDetailsLayout=getPageView().findViewById(R.id.locationDetailsLayout); 
		}
		return locationDetailsLayout;
	}
	
	private TextView getPostVideoTitleText() {
		if(postVideoTitleText==null) {
			postVideoTitleText=(TextView)getPageView().findViewById(R.id.postVideoTitleText);
		}
		return postVideoTitleText;
	}
	
	private View getShareOptionReklipLayout() {
		if(shareOptionReklipLayout==null) {
			shareOptionReklipLayout=getPageView().findViewById(R.id.shareOptionReklipLayout);
		}
		return shareOptionReklipLayout;
	}
	
	private View getShareOptionsLayout() {
		if (shareOptionsLayout==null) {
			shareOptionsLayout=getPageView().findViewById(R.id.shareOptionsLayout);
		}
		return shareOptionsLayout;
	}
	
	private void init() {
		//Leave fullscreen mode
		((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// There is no default branch; a mode other than POST or SHARE gets only the common wiring
		// below.
		switch (getPage().getPageMode()) {
			case POST:
				initPostMode();
				// The pending alert is checked right after POST setup, so the dialog appears over
				// a fully initialised page.
				checkPendingErrors();
				break;
			case SHARE:
				initShareMode();
				break;
		}

		getBackButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isPageInteractionDenied()) {
					doOnBackPressed();
				}
			}
		});
		getBackButtonCaret().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isPageInteractionDenied()) {
					doOnBackPressed();
				}
			}
		});
		
		getCommentEditor().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caption page receives the current comment, this page and a title matching
				// the mode: the post-video title in POST mode, otherwise the share title.
				getPageFlowController().openNewPage(new EnterCaptionPage(getPage().getComment(), getPage(), 
						getPage().getPageMode()==PostVideoPage.PageMode.POST?
								getContext().getString(R.string.POST_VIDEO_TITLE):getContext().getString(R.string.TITLE_SHARE_LABEL)));
			}
		});
		
		// The text is set before the watcher is added, so loading the saved comment does not echo
		// back into the page.
		getCommentEditor().setText(getPage().getComment());
		getCommentEditor().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit copies the whole text to the page's comment, which both upload and
				// share read later.
				getPage().setComment(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Runs last so the share toggles exist and the post button can be enabled according to the
		// restored selections.
		refreshUserValues();
	}
	
	private void initShareMode() {
		//remove video thumbnail view
		getVideoThumbnailView().setVisibility(View.GONE);
		
		getCommentSpacer().setVisibility(View.GONE);
		
		//send comment editing field to fill the whole content area
		LinearLayout.LayoutParams commentEditorLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// The margin is given in dp and converted with the display density. At density 2.0, 10 dp
		// becomes 20 px for the sides and bottom and 40 px for the top.
		int shareMarginDip=10;
		int shareMargin=(int)(shareMarginDip*getContext().getResources().getDisplayMetrics().density);
		commentEditorLayoutParams.setMargins(shareMargin, shareMargin*2, shareMargin, shareMargin);
		getCommentEditor().setLayoutParams(commentEditorLayoutParams);
		getCommentEditor().setGravity(Gravity.TOP|Gravity.LEFT);
		// Padding and minimum height are raw pixel values and are not scaled by density.
		getCommentEditor().setPadding(8, 8, 8, 8);
		getCommentEditor().setMinHeight(100);
		
		//set title for the Share mode and set label for the post button to "Share"
		getPostButton().setText(R.string.BTN_SHARE_LABEL);
		// In SHARE mode the post button shares the existing klip instead of uploading a file.
		getPostButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isPageInteractionDenied()) {
					startKlipShare();
				}
			}
		});
		
		getPostVideoTitleText().setText(R.string.TITLE_SHARE_LABEL);
		
		//remove location info
		getLocationDetailsLayout().setVisibility(View.GONE);
		
		//show reclip option
		getShareOptionReklipLayout().setVisibility(View.VISIBLE);
		// Facebook and Twitter get top-corner backgrounds while the reklip option is visible in
		// SHARE mode.
		getShareOptionFacebookButton().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.share_button_top_left));
		getShareOptionTwitterButton().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.share_button_top_right));
	}
	
	private void initPostMode() {
		// A non-blank recipient id in the activity's intent marks the video as a conversation
		// message: share options are hidden, and a thumbnail is saved for the result intent.
		String klipMessageConversationId = ((Activity)getContext()).getIntent().getStringExtra("recipient_id");
		
		// Analytics event sent when the page opens. The video source is recorded both as a value
		// and as its own property key set to "Yes".
		Event videoUploadBeginEvent=new Event("Video-create-begin");
		videoUploadBeginEvent.addProperty("Upload-share-screen", "Yes");
		videoUploadBeginEvent.addProperty("Network-type", networkService.getNetworkType());
		videoUploadBeginEvent.addProperty("Video-source", getPage().getVideoSource());
		videoUploadBeginEvent.addProperty(getPage().getVideoSource(), "Yes");
		
		String parentKlipId=((Activity)getContext()).getIntent().getStringExtra("parentKlipId");
		// A reply is signalled by a non-blank parentKlipId; whitespace alone counts as no reply.
		boolean isReply=(parentKlipId!=null && parentKlipId.trim().length()>0);
		
		videoUploadBeginEvent.addProperty("Video-reply", isReply?"Yes":"No");
		
		if (klipMessageConversationId!=null) {
			videoUploadBeginEvent.addProperty("Klip-message", "Yes");
		}
		
		klipController.sendEvent(videoUploadBeginEvent);
		
		Bitmap videoThumbnail=null;
		
		// The thumbnail is skipped only when the pending alert is VIDEO_THUMBNAIL_UNAVAILABLE. Any
		// other alert, or no alert, uses the page's thumbnail.
		VideoRecordingAlertMessage alertMessage=getPage().getPendingAlertMessage();
		if(alertMessage!=null) {
			switch (alertMessage) {
				case VIDEO_THUMBNAIL_UNAVAILABLE:
					break;
				default:
					videoThumbnail=getPage().getVideoThumbnail();
					break;
			}
		} else {
			videoThumbnail=getPage().getVideoThumbnail();
		}
		if(klipMessageConversationId!=null && klipMessageConversationId.trim().length()>0){
			getShareOptionsLayout().setVisibility(View.GONE);
			savePreviewThumbnail(videoThumbnail, klipMessageConversationId);
		}

		getVideoThumbnailView().setImageBitmap(BitmapUtils.cropToStandardAspectRatio(videoThumbnail));
		getPostButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isPageInteractionDenied()) {
					startVideoUpload();
				}
			}
		});
		
		((Activity)getContext()).registerForContextMenu(getBackButton());
		((Activity)getContext()).registerForContextMenu(getBackButtonCaret());
		
		// Tapping the location row opens the place chooser, which itself refuses to open until a
		// location, place and place list are known.
		getLocationDetailsLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchChoosePlaceActivity();
			}
		});
		
		//setup location handling
		updateLocationUi();
		// Registers for a fix only when none is stored and the user has not turned location off.
		if (getPage().getCurrentLocation()==null && !getPage().isLocationTurnedOff()) {
			locationService.addLocationAvailableListener(this);
		}
		
		// The timer starts even when a place is already known; in that case it finishes on its
		// first tick, 2 seconds later.
		startLocationAvailableCheckListener();
	}
	
	/**
	 * Restarts the location check. Any previous timer is cancelled first. Unless location is
	 * turned off, a task then runs every 2000 ms after an initial 2000 ms delay and counts its
	 * runs. Once a place exists or the count reaches 14, the task stops the timer, records whether
	 * a place was found, and posts a UI refresh to the activity's handler, because views cannot be
	 * touched from the timer thread.
	 */
	private synchronized void startLocationAvailableCheckListener() {
		stopLocationAvailableCheckTimer();
		
		if(!getPage().isLocationTurnedOff()) {
			// The timer is kept in a final local so the task can compare it with the field later.
			final Timer checkTimer=new Timer();
			timer=checkTimer;
			timer.schedule(new TimerTask() {
				private int checkCounter=0;
				@Override
				public void run() {
					checkCounter++;
					// For example, with no place the 14th run at 28 s ends the check; if a place
					// arrives at 5 s, the 3rd run at 6 s ends it.
					if (getPage().getCurrentPlace()!=null || checkCounter>=MAX_LOCATION_AQUIRED_CHECKS) {
						synchronized (PostVideoPageController.this) {
							// If stop or a restart has replaced the field, this task cancels only
							// its own timer and leaves page state alone, so a stale task cannot
							// overwrite a newer result.
							if (timer!=checkTimer) {
								checkTimer.cancel();
								return;
							}
							// Cancelling a Timer from inside one of its own tasks is allowed; the
							// current run completes and no further runs follow.
							stopLocationAvailableCheckTimer();
						}
						getPage().setLocationAvailable(getPage().getCurrentPlace()!=null);
						((BaseKlipActivity)getContext()).getHandler().post(new Runnable() {
							@Override
							public void run() {
								updateLocationUi();
							}
						});
					}
				}
			}, LOCATION_AQUIRED_CHECK_PERIOD, LOCATION_AQUIRED_CHECK_PERIOD);
		}
	}
	
	/**
	 * Idempotent and synchronized with the timer task. It cancels, purges cancelled tasks and
	 * clears the field, so a second call does nothing.
	 */
	private synchronized void stopLocationAvailableCheckTimer() {
		if(timer!=null) {
			timer.cancel();
			timer.purge();
			timer=null;
		}
	}
	
	/**
	 * Writes the thumbnail as a PNG into a "messaging" folder under the app's files directory. The
	 * file has a unique temp name prefixed by the conversation id, and its path is stored on the
	 * page for the "thumb" result extra. Any failure is logged and leaves the path unset.
	 */
	private void savePreviewThumbnail(Bitmap videoThumbnail, String conversationId) {
		FileOutputStream out = null;
		try {
			File cacheFolder = new File(KlipApplication.getAppContext().getFilesDir().getAbsolutePath()+File.separatorChar+"messaging");
			if(!cacheFolder.exists()) {
				cacheFolder.mkdirs();
			}
			// File.createTempFile throws IllegalArgumentException for a prefix shorter than three
			// characters; the catch below logs it.
			File thumbCache = File.createTempFile(conversationId, ".png", cacheFolder);
			out = new FileOutputStream(thumbCache);
			// PNG is lossless, so Bitmap.compress ignores the quality value of 90.
			videoThumbnail.compress(Bitmap.CompressFormat.PNG, 90, out);
			getPage().setThumbnailPath(thumbCache.getAbsolutePath());
		} catch (Exception e) {
		    logger.warn("Failed to compress thumbnail preview for conversationId="+conversationId, e);
		} finally {
		    // The stream is closed in finally so the file handle is released even when compression
		    // fails.
		    try{
		        if (out != null) {
		            out.close();
		        }
		    } catch(IOException e) {
		        logger.warn("Failed to flush stream while compressing thumbnail preview for conversationId="+conversationId, e);
		    }
		}
	}
	
	/**
	 * Stops the timer first so it cannot update the UI after posting. It then fills an upload
	 * record from the page and prepares the file. There are three paths, and each calls
	 * continueVideoUpload once: a conversation reply reserves a klip id first; a Facebook share
	 * waits for permissions and adds the token; every other case continues immediately.
	 */
	private void startVideoUpload() {
		stopLocationAvailableCheckTimer();
		final KlipUploadInfo uploadInfo = new KlipUploadInfo();
		final PostVideoPage page=getPage();
		
		//capture upload info parameters
		String klipMessageConversationId = ((Activity)getContext()).getIntent().getStringExtra("recipient_id");
		if(klipMessageConversationId!=null && klipMessageConversationId.trim().length()>0) {
			uploadInfo.setRecipientId(klipMessageConversationId);
		}
		uploadInfo.setIsPortrait(page.isPortrait());
		uploadInfo.setFromShareAction(page.isFromSystemShareAction());
		uploadInfo.setSourceType(page.getVideoSource());
		uploadInfo.setFilePath(page.getVideoFilePath());
		uploadInfo.setComment(page.getComment());
		uploadInfo.setDuration(page.getVideoDurationInSeconds());
		uploadInfo.setParentKlipId(page.getParentKlipId());
		
		Place place=page.getCurrentPlace();
		// Place id and name are sent whenever a place exists and location is on. Coordinates are
		// added only when a location was also stored.
		if (place!=null && !page.isLocationTurnedOff()) {
			uploadInfo.setLocationId(place.getFoursquareId());
			uploadInfo.setLocationName(place.getName());
			Location location=page.getCurrentLocation();
			if (location!=null) {
				uploadInfo.setLocationLatitude(location.getLatitude());
				uploadInfo.setLocationLongitude(location.getLongitude());
			}
		}
		
		//add the video to the Media Store
		if(!page.isVideoAddedToMediaStore()) {
			mediaStoreRegistrationService.addVideoToMediaStore(getContext(), page.getVideoFilePath(), page.getVideoContentValues(), page.getVideoDuration());
			page.setVideoAddedToMediaStore(true);
		}
		
		//remove video from the safe store
		VideoSafeStore.removeFromSafeStore((new File(page.getVideoFilePath())).getName());
		
		if(klipMessageConversationId!=null && klipMessageConversationId.trim().length()>0) {
			klipController.reserveKlipId(new AsyncOperationCompletedHandlerableObserver<String>() {

				@Override
				public Handler getHandler() {
					return ((Handlerable)getContext()).getHandler();
				}

				@Override
				public void onAsyncOperationCompleted(final String result) {
					// Only ids longer than one character are used. A one-character or blank reply,
					// or null, leaves the klip id unset, and the upload still continues.
					if(result!=null && result.trim().length()>1) {
						uploadInfo.setKlipId(result);
					}
					continueVideoUpload(uploadInfo);
				}
			});
		} else {
			// The services string is set only when a social channel is selected; otherwise the
			// record carries no services.
			if (page.isSocialChannelShareSelected()) {
				uploadInfo.setServices(page.getSharingChannels());
				if (page.isShareOnFacebookSelected()) {
					klipController.ensureFacebookPermissions(((Activity)getContext()), SocialAction.UPLOAD, new AsyncOperationCompletedHandlerableObserver<Void>() {

						@Override
						public Handler getHandler() {
							return ((Handlerable)getContext()).getHandler();
						}

						@Override
						public void onAsyncOperationCompleted(Void result) {
							// The Facebook account is read only after permissions are ensured. The
							// analytics event is sent after the upload continues.
							KlipAccount facebookAccount=SocialChannelUtils.getFacebookAccountForSharing(accountManagerService);
							uploadInfo.setFacebooktoken(facebookAccount.getAuthorizationKey());
							continueVideoUpload(uploadInfo);
							
							Event shareActionFacebook = new Event("Facebook-social-mode-actions");
							shareActionFacebook.addProperty("Action","Upload");
							klipController.sendEvent(shareActionFacebook);
						}
					});
					return;
				}
			}
			continueVideoUpload(uploadInfo);
		}
	}

	/**
	 * Finishes posting. It stamps the owner, persists the record, sets an activity result for
	 * conversation replies, sends analytics, possibly records the first-week uploader event,
	 * starts the upload service and ends the page flow.
	 */
	private void continueVideoUpload(final KlipUploadInfo uploadInfo) {
		
		uploadInfo.setOwnerUid(klipController.getLoggedInUserId());
		
		//persist the upload info
		File uploadFile=new File(uploadInfo.getFilePath());
		// The pending upload is persisted, keyed by the video file's Uri, before the upload
		// service is started below.
		klipUploadInfoDao.addPendingUpload(Uri.fromFile(uploadFile), uploadInfo);
		
		//set the activity result only if it's a conversation reply
		String klipMessageConversationId = uploadInfo.getRecipientId();
		if(klipMessageConversationId!=null && klipMessageConversationId.trim().length()>0) {
			Event klipMessagesEvent=new Event("Klip-messages");
			klipMessagesEvent.addProperty("Klip-message-type","Video");
			klipController.sendEvent(klipMessagesEvent);
			
			Intent intent=new Intent();
			intent.putExtra("sent", true);
			intent.putExtra("klipid", uploadInfo.getKlipId());
			intent.putExtra("comment", uploadInfo.getComment());
			intent.putExtra("file", uploadInfo.getFilePath());
			intent.putExtra("thumb", getPage().getThumbnailPath());
			// The portrait extra is added only when the orientation is known; a null value leaves
			// it out of the result.
			if(uploadInfo.getIsPortrait()!=null) {
				intent.putExtra("portrait", uploadInfo.getIsPortrait().booleanValue());
			}
			((Activity)getContext()).setResult(Activity.RESULT_OK, intent);
		} 
		
		// A second "Video-create-begin" event, sent at posting time. It carries an
		// import-from-outside flag instead of the upload-screen property.
		Event videoUploadBeginEvent=new Event("Video-create-begin");
		videoUploadBeginEvent.addProperty("Import-outside-Klip-Android", uploadInfo.isFromShareAction()?"Yes":"No");
		videoUploadBeginEvent.addProperty("Network-type", networkService.getNetworkType());
		videoUploadBeginEvent.addProperty("Video-source", uploadInfo.getSourceType());
		String parentKlipId=((Activity)getContext()).getIntent().getStringExtra("parentKlipId");
		boolean isReply=(parentKlipId!=null && parentKlipId.trim().length()>0);
		videoUploadBeginEvent.addProperty("Video-reply", isReply?"Yes":"No");
		
		if (klipMessageConversationId!=null) {
			videoUploadBeginEvent.addProperty("Klip-message", "Yes");
		}
		
		klipController.sendEvent(videoUploadBeginEvent);

		// Record event in Fiksu
		handleFiksuFirstWeekUploaderEvent();
		
		//start the service that handles the upload
		getContext().startService(IntentUtils.buildStartUploadServiceIntent(getContext(), 1));
		// Ends the flow with a null result right after starting the upload service.
		getPageFlowController().endPageFlow(null);
	}


	/**
	 * Records the first-week uploader event at most once per user id. It needs a cached user, a
	 * logged-in state and no earlier success. The creation timestamp is in seconds and is
	 * multiplied by 1000. For example, an account created 3 days ago is 259,200,000 ms old, which
	 * is within 604,800,000, so the event is sent.
	 */
	private void handleFiksuFirstWeekUploaderEvent() {
		User u=klipController.getKlipModel().getUser();
		if(u!=null && klipController.isUserLoggedIn() &&
				!SharingPrefs.instance().getFirstWeekUploaderEventSent(u.getUserId())) {
			long userCreateDate = u.getCreateTimestamp() * 1000L;
			long now = System.currentTimeMillis();
			
			long userAge = now - userCreateDate;
			
			logger.debug("User age in days: "+(userAge/DAY_DURATION_MILLIS));
			
			if ( userAge <= WEEK_DURATION_MILLIS) {
				logger.debug("Sending first week upload event to Fiksu");
				try {
					FiksuUtils.sendFirstWeekUploadEvent(KlipApplication.getAppContext());
					// The flag is stored only after a successful send, so a thrown exception lets
					// the next upload try again.
					SharingPrefs.instance().setFirstWeekUploaderEventSent(u.getUserId(), true);
				} catch (Exception e) {
					logger.error("Error while sending upload event to Fiksu: "+e.getMessage(),e);
				}
			}
		}
	}
	
	private void doOnBackPressed() {
		// The page is closed first. In SHARE mode, a true return also ends the whole flow, because
		// no other page remains to show.
		boolean noOtherPagesOpen=getPageFlowController().closeCurrentPage();
		stopLocationAvailableCheckTimer();
		
		//need to close content area if we are in Share mode and going back doesn't open other pages
		if (getPage().getPageMode()==PostVideoPage.PageMode.SHARE && noOtherPagesOpen) {
			getPageFlowController().endPageFlow(null);
		}
	}

	/**
	 * Applies the location row's state in this order: turned off, then unavailable, then a known
	 * place, then searching. For example, with location on and available but no place yet, the row
	 * shows the searching text and throbber and hides the glyph. This must run on the UI thread.
	 */
	private void updateLocationUi() {
		if (getPage().isLocationTurnedOff()) {
			getLocationLabel().setText(getContext().getResources().getString(R.string.COMPOSE_LOCATION_OFF));
			getLocationAcquiringThrobber().setVisibility(View.GONE);
			getLocationGlyph().setVisibility(View.VISIBLE);
			getLocationGlyph().setImageDrawable(getContext().getResources().getDrawable(R.drawable.location_icon_inactive));
		} else if (!getPage().isLocationAvailable()) {
			getLocationLabel().setText(getContext().getResources().getString(R.string.COMPOSE_LOCATION_NOT_AVAILABLE));
			getLocationAcquiringThrobber().setVisibility(View.GONE);
			getLocationGlyph().setVisibility(View.VISIBLE);
			getLocationGlyph().setImageDrawable(getContext().getResources().getDrawable(R.drawable.location_icon_inactive));
		} else if(getPage().getCurrentPlace()!=null) {
			getLocationLabel().setText(getPage().getCurrentPlace().getName()+getContext().getResources().getString(R.string.postVideoLocationHint));
			getLocationAcquiringThrobber().setVisibility(View.GONE);
			getLocationGlyph().setVisibility(View.VISIBLE);
			getLocationGlyph().setImageDrawable(getContext().getResources().getDrawable(R.drawable.location_icon_active));
		} else {
			getLocationLabel().setText(getContext().getResources().getString(R.string.COMPOSE_SEARCHING_FOR_LOCATION)+getContext().getResources().getString(R.string.postVideoLocationHint));
			getLocationAcquiringThrobber().setVisibility(View.VISIBLE);
			getLocationGlyph().setVisibility(View.GONE);
		}
	}
	
	private void launchChoosePlaceActivity() {
		if (getPage().getCurrentLocation()!=null && getPage().getCurrentPlace()!=null 
				&& getPage().getPlaces()!=null) {
			//only open the place chooser once a location, a place and the place list are known
			
			Intent intent=new Intent((Activity)getContext(),ChoosePlaceActivity.class);
			intent.putExtra("current_place", getPage().getCurrentPlace());
			// The place list is copied into an ArrayList so it can travel as a Serializable extra.
			// The chooser's answer returns through onActivityResult with PICK_PLACE.
			intent.putExtra("places", new ArrayList<Place>(getPage().getPlaces()));
			intent.putExtra("current_latitude", getPage().getCurrentLocation().getLatitude());
			intent.putExtra("current_longitude", getPage().getCurrentLocation().getLongitude());
			intent.putExtra("turn_off_location", getPage().isLocationTurnedOff());
			((Activity)getContext()).startActivityForResult(intent, PICK_PLACE);
		}
	}
	
	/**
	 * Same logic as refreshPage, used from init and on resume.
	 */
	private void refreshUserValues() {
		User u=klipController.getKlipModel().getUser();
		if(u!=null) {
			getPage().setUser(u);
			updateUserValues();
		} else {
			klipController.getUserAsync(klipController.getLoggedInUserId(), new AsyncOperationCompletedHandlerableObserver<User>() {
				@Override
				public void onAsyncOperationCompleted(User result) {
					getPage().setUser(result);
					updateUserValues();
				}

				@Override
				public Handler getHandler() {
					return ((Handlerable)getContext()).getHandler();
				}
			});
		}
	}
	
	/**
	 * Each toggle's initial state requires the user to have that channel linked, the stored
	 * preference to be on and a sharing account to exist. The listener is attached before
	 * setChecked, so a real state change here runs it and saves the preference. If the state
	 * already matches the button, CompoundButton fires nothing.
	 */
	protected void updateUserValues() {
		User u=getPage().getUser();
		if (u!=null) {
			KlipAccount twAcct = SocialChannelUtils.getTwitterAccountForSharing(accountManagerService);
			KlipAccount fbAcct = SocialChannelUtils.getFacebookAccountForSharing(accountManagerService);
			
			getPage().setShareOnFacebookSelected(u.getFacebookStatus() && SharingPrefs.instance().getUseFacebookSharingOption() &&
					fbAcct!=null);
			getShareOptionFacebookButton().setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	toggleFacebookSharingOption(isChecked);
                    getShareOptionFacebookText().setEnabled(isChecked);
                    updateDoneButtonState();
                }
            });
			getShareOptionFacebookButton().setChecked(getPage().isShareOnFacebookSelected());
			
			getPage().setShareOnTwitterSelected(u.getTwitterStatus() && SharingPrefs.instance().getUseTwitterSharingOption() &&
					twAcct!=null);
			getShareOptionTwitterButton().setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	toggleTwitterSharingOption(isChecked);
                    getShareOptionTwitterText().setEnabled(isChecked);
                    updateDoneButtonState();
                }
            });
			getShareOptionTwitterButton().setChecked(getPage().isShareOnTwitterSelected());
			
			// The reklip option exists only in SHARE mode. It is restored from the stored
			// preference without any account check.
			if (getPage().getPageMode()==PostVideoPage.PageMode.SHARE) {
				//restore last sharing option selected
				getPage().setShareOnReklipSelected(SharingPrefs.instance().getUseReklipSharingOption());
				getShareOptionReklipButton().setOnCheckedChangeListener(new OnCheckedChangeListener() {
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                	toggleReklipSharingOption(isChecked);
	                    getShareOptionReklipText().setEnabled(isChecked);
	                    updateDoneButtonState();
	                }
	            });
				getShareOptionReklipButton().setChecked(getPage().isShareOnReklipSelected());
			}
			
			updateDoneButtonState();
		}
	}
	
	/**
	 * The post button's enabled state follows the share selection only in SHARE mode; in POST mode
	 * it is never disabled here.
	 */
	private void updateDoneButtonState() {
		PostVideoPage page=getPage();
		if (page.getPageMode()==PostVideoPage.PageMode.SHARE) {
			getPostButton().setEnabled(page.isShareSelected());
		}
	}
	
	/**
	 * Saves the preference and selection first. If the channel has no linked status or no sharing
	 * account, it opens the login. If login yields no account, the refresh on resume unchecks the
	 * toggle, which saves the preference as off.
	 */
	private void toggleFacebookSharingOption(boolean checkedOn) {
		SharingPrefs.instance().setUseFacebookSharingOption(checkedOn);
		getPage().setShareOnFacebookSelected(checkedOn);
		KlipAccount fbAcct = SocialChannelUtils.getFacebookAccountForSharing(accountManagerService);
		if (checkedOn && (!getPage().getUser().getFacebookStatus() || fbAcct==null)) {
			doFacebookLogin();
		}
	}
	
	private void doFacebookLogin() {
		Intent intent=IntentUtils.buildFacebookLoginIntent(getContext(), "video-recroding", "toggle-facebook-sharing-option",null,null);
		((Activity)getContext()).startActivity(intent);
		
		((Activity)getContext()).overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}
	
	private void toggleTwitterSharingOption(boolean checkedOn) {
		SharingPrefs.instance().setUseTwitterSharingOption(checkedOn);
		getPage().setShareOnTwitterSelected(checkedOn);
		KlipAccount twAcct = SocialChannelUtils.getTwitterAccountForSharing(accountManagerService);
		if (checkedOn && (!getPage().getUser().getTwitterStatus() || twAcct==null)) {
			doTwitterLogin();
		}
	}
	
	private void toggleReklipSharingOption(boolean checkedOn) {
		SharingPrefs.instance().setUseReklipSharingOption(checkedOn);
		getPage().setShareOnReklipSelected(checkedOn);
	}
	
	/**
	 * The login activity slides in from the bottom while the current screen stays in place.
	 */
	private void doTwitterLogin() {
		Intent intent=IntentUtils.buildTwitterLoginIntent(getContext());
		((Activity)getContext()).startActivity(intent);
		
		((Activity)getContext()).overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}
	
	/**
	 * Acts only in SHARE mode. For social channels it builds the request parameters. Twitter
	 * credentials are added synchronously. Facebook defers both the share and the end of the flow
	 * to the permission callback. Reklip runs independently and its result is ignored. If only
	 * reklip is selected, continueKlipShare is not called.
	 */
	private void startKlipShare() {
		PostVideoPage page=getPage();
		if (page.getPageMode()==PostVideoPage.PageMode.SHARE) {
			
			boolean rootActivityFinished = true;
			if (page.isSocialChannelShareSelected()) {
				final HashMap<String,String> params=new HashMap<String,String>();
				params.put("services",page.getSharingChannels());
				
				if (page.isShareOnTwitterSelected()) {
					KlipAccount twitterAccount = SocialChannelUtils.getTwitterAccountForSharing(accountManagerService);
					params.put("twtoken", twitterAccount.getAuthorizationKey());
					params.put("twid", twitterAccount.getSocialId());
					// Splits the account's extra on literal pipes. A value with exactly three
					// fields, such as "a|b|c", gives "c" as the secret; any other count omits it.
					String[] extras = twitterAccount.getExtra().split("\\|");
					if (extras.length == 3) {
						params.put("twsecret", extras[2]);
					}
				}
				if (page.isShareOnFacebookSelected()) {
					// Stops the flow from ending below, because the Facebook callback ends it
					// after sharing.
					rootActivityFinished = false;
					klipController.ensureFacebookPermissions(((Activity)getContext()), SocialAction.SHARE, new AsyncOperationCompletedHandlerableObserver<Void>() {
						
						@Override
						public Handler getHandler() {
							return ((Handlerable)getContext()).getHandler();
						}
						
						@Override
						public void onAsyncOperationCompleted(Void result) {
							KlipAccount facebookAccount = SocialChannelUtils.getFacebookAccountForSharing(accountManagerService);
							params.put("facebooktoken", facebookAccount.getAuthorizationKey());
							continueKlipShare(params);
							getPageFlowController().endPageFlow(null);
						}
					});
				} else {
					continueKlipShare(params);
				}
			}
			if(page.isShareOnReklipSelected()) {
				klipController.reklip(page.getKlipId(), page.getComment(), new AsyncOperationCompletedHandlerableObserver<Boolean>() {

					@Override
					public void onAsyncOperationCompleted(Boolean result) {
					}

					@Override
					public Handler getHandler() {
						return ((Handlerable)getContext()).getHandler();
					}
				});
			}
			
			if (rootActivityFinished)
				getPageFlowController().endPageFlow(null);
		}
	}
	
	private void continueKlipShare(HashMap<String, String> params) {
		// Shares with a null observer, so the outcome is not reported back. The event then records
		// each channel as 1 or 0.
		klipController.share(getPage().getKlipId(), getPage().getComment(), params, null);
		
		Event reClipVideoEvent=new Event("Find-friends");
		reClipVideoEvent.addProperty("Reklip", getPage().isShareOnReklipSelected()?1:0);
		reClipVideoEvent.addProperty("Facebook", getPage().isShareOnFacebookSelected()?1:0);
		reClipVideoEvent.addProperty("Twitter", getPage().isShareOnTwitterSelected()?1:0);
		klipController.sendEvent(reClipVideoEvent);
	}

	@Override
	public void onConfigurationChanged(ViewGroup root) {
		// Takes a snapshot of the page state that the user chose before the view is rebuilt.
		boolean shareOnReklipSelected = getPage().isShareOnReklipSelected();
		boolean shareOnFacebookSelected = getPage().isShareOnFacebookSelected();
		boolean shareOnTwitterSelected = getPage().isShareOnTwitterSelected();
		Place currentPlace = getPage().getCurrentPlace();
		List<Place> places = getPage().getPlaces();
		User user = getPage().getUser();
		String comment = getPage().getComment();
		String parentKlipId = getPage().getParentKlipId();
		Location loc = getPage().getCurrentLocation();
		
		resetViews();
		root.removeAllViews();
		// Requires the flow controller to be a BasePageFlowController. The rebuilt view replaces
		// the old one, whose children were removed from root above.
		View newContents = ((BasePageFlowController)getPageFlowController()).reinitPageView();
		setPageView(newContents);
		
		getPage().setShareOnReklipSelected(shareOnReklipSelected);
		getPage().setShareOnFacebookSelected(shareOnFacebookSelected);
		getPage().setShareOnTwitterSelected(shareOnTwitterSelected);
		getPage().setCurrentPlace(currentPlace);
		// A null place list is not written back, so an existing list is kept. The location is
		// restored even when null.
		if(places!=null){
			getPage().setPlaces(places);
		}
		getPage().setUser(user);
		getPage().setComment(comment);
		getPage().setParentKlipId(parentKlipId);
		getPage().setCurrentLocation(loc);
	}

	/**
	 * Must name every cached view field. A field left out would keep returning a view from the
	 * discarded layout. The timer is not affected.
	 */
	private void resetViews() {
		postButton=null;
		backButton=null;
		backButtonCaret=null;
		videoThumbnailView=null;
		commentEditor=null;
		shareOptionFacebookButton=null;
		shareOptionTwitterButton=null;
		shareOptionReklipButton=null;
		shareOptionFacebookText=null;
		shareOptionTwitterText=null;
		shareOptionReklipText=null;
		locationAcquiringThrobber=null;
		locationGlyph=null;
		locationLabel=null;
		locationDetailsLayout=null;
		postVideoTitleText=null;
		shareOptionReklipLayout=null;
		commentSpacer=null;
		shareOptionsLayout=null;
	}
}
