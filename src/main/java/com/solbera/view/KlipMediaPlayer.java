/*
 * Plays one video row inside a list: it shows the preview image and play button, and drives an
 * Android MediaPlayer through its prepare, start, pause, seek and complete states, in the row or
 * in a fullscreen layout. Two state fields work together. currentPlayerState tracks what the
 * native player is doing. desiredPlayerState records what the user asked for, so that onPrepared,
 * surfaceCreated and the posted runnables in play(View) can finish a request that arrived too
 * early. Touches on the row scrub through preview frames and seek by percent. Rotation events,
 * phone-call states and surface callbacks suspend, resize or resume playback. Watch segments,
 * deletes and playback failures are reported as Event objects through the KlipController. Callers
 * must call releaseAndCleanupPlayer when the row goes away, so the listeners registered in the
 * constructor are removed.
 */
package com.solbera.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.dao.impl.KlipUploadInfoDaoImpl;
import com.solbera.model.domain.AgeUnit;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.utils.RotationEventListener;
import com.solbera.utils.RotationEventsDispatcherService;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.dialogs.ThreeButtonMessageDialog;
import com.solbera.view.menu.Action;
import com.solbera.view.menu.ActionProvider;
import com.solbera.view.utils.BitmapUtils;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.KlipPhoneStateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KlipMediaPlayer implements MediaController.MediaPlayerControl, RotationEventListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback,
        View.OnTouchListener, KlipVideoView.VideoSurfaceListener, ActionProvider,
        KlipPhoneStateListener.PhoneRingingListener {
    
    /**
     * Message codes for mHandler: CONTROL_HIDE hides the embedded video bar and BUFFERING_SHOW
     * reveals the buffering indicator; both are sent delayed, so removing the pending message
     * cancels the action.
     */
    private static final int CONTROL_HIDE = 1;
    private static final int BUFFERING_SHOW = 2;
    /**
     * Delay in milliseconds used for both the delayed buffering indicator and the automatic hiding
     * of the video bar.
     */
    private static final long TWO_SECOND_TIMEOUT = 2000;
    private static Logger logger = LoggerFactory.getLogger(KlipMediaPlayer.class);
    /**
     * Shared by every instance: each player registers its MediaPlayer here, and cleanup removes it
     * and logs an error when any entry is left afterwards.
     */
    private static ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * onError keeps refreshing while refreshUrlRetryCount is at most this value, so counts 0
     * through 3 allow four refreshes; play(View) gives up and resets the count once it exceeds it.
     */
    private static final int REFRESH_URL_MAX_RETRIES = 3;
    
    // State variables
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * -1 means no pending seek; otherwise a percentage from 0 to 100 that onPrepared or the PAUSED
     * branch of play(View) applies once the player can seek.
     */
    private double seekPercent = -1;
    /**
     * URL that was playing when the last refresh was triggered by onError; onError compares the
     * row URL against it, so a refreshed URL that fails again is not reported or refreshed a
     * second time.
     */
    private String currentKlipUrl;
    private int currentBufferPercentage;
    /**
     * Cached by getDuration after the first positive read and reset to -1 whenever the player is
     * outside a playback state.
     */
    private int duration;
    private Context context;
    private KlipController klipController;
    private View row;
    private KlipViewListAdapter.PreviewRowModel rowModel;
    private List<String> previewFrames;
    private String thumbnail;
    /**
     * Id of the list view that findViews looks up in the activity; its width bounds the scrub area
     * and its left margin offsets touch coordinates.
     */
    private int klipListViewId = R.id.klipView;
    
    // Player UI widgets
    private ImageView klipPreview;
    private ImageView klipSeekPreview;
    private ImageView klipBlack;
    private View klipBuffering;
    private View klipVideoBarLayout;
    private ImageView klipPlay;
    private View klipPreviewShadow;
    private View klipViewListView;
    private View flaggedInfoSection;
    private ImageButton flaggedStateIcon;
    private KlipTextView flaggedStateLabel;
    private View klipVideoBarExpand;
    private View klipVideoBarPause;
    private View klipVideoBarPlay;
    private boolean flaggedInfoSectionVisible = false;
    /**
     * Filled lazily by getScaledTouchSlop, so ViewConfiguration is queried only once per player.
     */
    private Integer scaledTouchSlop = null;
    /**
     * X of the last ACTION_DOWN, or -1 after the gesture ends; a move shorter than the touch slop
     * from here counts as a click, not a scrub.
     */
    private int lastTouchForClickX = -1;
    
    /**
     * Scrub bounds, in pixels relative to the list view: touches are clamped to [minSeekPosition,
     * maxSeekPosition], which are half the seek-preview width in from each edge.
     */
    private int minSeekPosition;
    /**
     * Left padding of the seek preview, added to the computed thumb position so the frame image
     * lines up with the finger.
     */
    private int thumbSeekLeftMargin;
    
    // In order to optimize the code we memoize some of these options on widget
    // creation
    private int progressAreaWidth;
    /**
     * All of these are set together by computeProgressGeometry on the first scrub move;
     * progressGeometryAvailable guards them.
     */
    private int maxSeekPosition;
    private int maxThumbPosition;
    private int minThumbPosition;
    private int progressRunLength;
    /**
     * Stays 0 until computeProgressGeometry runs, so onTouch does no seek for an UP before any
     * MOVE was seen.
     */
    private int previewFramesSize;
    
    /**
     * Native video size reported by onVideoSizeChanged; openVideo resets both to 0 so
     * getOptimalPlaybackSize falls back to the embedded size until the new stream reports its own.
     */
    private int videoIntrinsicWidth = 0;
    private int videoIntrinsicHeight = 0;
    /**
     * Horizontal offset added to touch X; the constructor seeds it from the list view margin and
     * onTouch replaces it with the first touched view's left edge.
     */
    private int parentLeftMargin = 0;
    /**
     * Index of the preview frame last decoded into klipSeekPreview; -1 forces the next move to
     * decode a frame.
     */
    private int lastSeekThumbDisplayed;
    
    // The view that forwards touch events to this player
    private View touchForwarder = null;
    
    /**
     * Size of klipVideoView in the row, recorded before going fullscreen so setFullscreen(false)
     * can restore it and getOptimalPlaybackSize can use it when the stream size is unknown.
     */
    private VideoSize embeddedVideoSize = new VideoSize(0, 0);
    /**
     * Layout params the video view had in the row; setFullscreen(false) re-adds the view with
     * them, and skips re-adding it when they were never captured.
     */
    private RelativeLayout.LayoutParams embeddedParams;
    
    private KlipVideoView klipVideoView;
    
    /**
     * The activity's content view saved on entering fullscreen, so leaving fullscreen can put it
     * back in place of mFullScreenLayout.
     */
    private View savedContentView;
    
    // Fullscreen related properties
    private ViewGroup mFullScreenLayout;
    
    int stateBeforeSuspended = -1;
    
    // Fullscreen area trackers
    boolean isInFullScreenMode = false;
    
    // whether the progress widget size is known or not
    private boolean progressGeometryAvailable = false;
    // Has the orientation changed on video start the from the point the video
    // was shown
    private boolean fullScreenOrientationChanged = false;
    
    /**
     * Standard controller shown over the video container in fullscreen; openVideo attaches it to
     * this object, which implements MediaPlayerControl.
     */
    private MediaController mediaController;
    /**
     * Pre-built fade animations for the embedded video bar, reused by showEmbeddedMediaController
     * after cancel and reset.
     */
    private VideoBarAnimation mShowVideoBarAnimation = new VideoBarAnimation(true);
    private VideoBarAnimation mHideVideoBarAnimation = new VideoBarAnimation(false);
    
    /**
     * Playback position in milliseconds where the current watch segment started, or -1 when no
     * segment is open; beginWatch sets it and endWatch reports and clears it.
     */
    private int watchStartTime = -1;
    /**
     * Number of completed scrub gestures that led to a seek; exposed through getScrubCount.
     */
    private int scrubCount;
    private KlipViewControllerFactory klipViewControllerFactory;
    private String ownerName;
    
    private VideoRepliesPresentation repliesPresentation;
    
    /**
     * Keeps the latest buffering percentage, which getBufferPercentage hands to the fullscreen
     * MediaController; openVideo resets it to 0 for each new stream.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            currentBufferPercentage = percent;
        }
    };
    
    /**
     * Runs on the thread that created this player, so the delayed hide and buffering messages
     * touch views on that thread.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTROL_HIDE:
                    showEmbeddedMediaController(false, 0);
                    break;
                case BUFFERING_SHOW:
                    showKlipBuffering(true);
                default:
                    break;
            }
        }
    };
    private String source;

    /**
     * Holds one of the InternalPlayerStates codes and says what the native player is doing now.
     */
    private int currentPlayerState;
    /**
     * Holds the InternalPlayerStates code the user last asked for; onPrepared starts playback only
     * when this is MEDIA_PLAYER_STARTED, and pause sets it to PAUSED so a pending start is
     * dropped.
     */
    private int desiredPlayerState;
    
    // The player is interrupted
    protected boolean resumeAfterCall = false;
    /**
     * -1 means none; otherwise a position in milliseconds that suspend saves so onPrepared can
     * seek back after the player is rebuilt.
     */
    private int seekMilliseconds = -1;
    private boolean debugRefreshUrl = false;
    /**
     * Counts URL refreshes for the current play attempt; a successful openVideo from the IDLE
     * branch of play(View) resets it to 0.
     */
    private int refreshUrlRetryCount = 0;
    
    /**
     * One of the NATURAL_ORIENTATION_* codes, computed once in the constructor; onRotationEvent
     * maps raw rotation values differently for each.
     */
    private int naturalDeviceOrientation = 0;
    /**
     * Static, so the orientation last requested by any player's onRotationEvent is what
     * setFullscreen(false) checks when restoring orientation.
     */
    private static int playerRotation = -1;
    private static final int NATURAL_ORIENTATION_PORTRAIT = 1;
    private static final int NATURAL_ORIENTATION_LANDSCAPE = 2;
    boolean blockLayoutRequests;
    
    KlipPhoneStateListener phoneStateListener = new KlipPhoneStateListener();
    
    /**
     * The context must be an Activity that is also a BaseKlipActivity and a Handlerable, since it
     * is cast to all three here and in the callbacks.
     */
    public KlipMediaPlayer(Context context, KlipController klipController, View row,
            KlipViewListAdapter.PreviewRowModel rowModel, String sourcePage,
            KlipViewControllerFactory klipViewControllerFactory, String ownerName, int klipListViewId,
            VideoRepliesPresentation repliesPresentation) {
        this.context = context;
        this.klipController = klipController;
        this.row = row;
        this.rowModel = rowModel;
        this.source = sourcePage;
        this.blockLayoutRequests = false;
        this.klipViewControllerFactory = klipViewControllerFactory;
        this.ownerName = ownerName;
        this.klipListViewId = klipListViewId;
        this.repliesPresentation = repliesPresentation;
        
        // Store current orientation (handset dependent)
        this.naturalDeviceOrientation = getNaturalDeviceOrientation();
        
        // Views must be looked up first, because setupViews, addPreviewImage, addListeners and the
        // margin lookup below all read those fields.
        findViews(rowModel.isPortrait());
        setupViews();
        addPreviewImage();
        addListeners();
        
        // Older platform versions need push-buffer surfaces for MediaPlayer video output; later
        // versions ignore this setting.
        this.klipVideoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The initial MediaPlayer is registered in the shared list, so the first cleanup can
        // remove it.
        players.add(this.mediaPlayer);
        
        this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_IDLE;
        this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_IDLE;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mFullScreenLayout = (ViewGroup) inflater.inflate(R.layout.fullscreen, null);
        // MediaController requires an Activity context; a non-Activity context fails here with a
        // ClassCastException.
        mediaController = new MediaController((Activity) context);
        // we need this to keep sane margins when the controller is attached to
        // parent
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.klipViewListView.getLayoutParams();
        // Initial touch offset; onTouch overwrites it with the left edge of the first view that
        // forwards touches.
        parentLeftMargin = lp.leftMargin;
        
        // Listen to rotation events
        RotationEventsDispatcherService.getInstance().registerRotationEventsListener(this);
        
        // Listen to phone call states and react accordingly
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // Every listener registered in this constructor is removed again in
            // releaseAndCleanupPlayer; a player that is dropped without that call stays
            // registered.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            phoneStateListener.setListener(this);
        }
        
        ((BaseKlipActivity) context).registerActionProvider(this);
        
        // Runs last, because the delayed play it may schedule needs the views and listeners set up
        // above.
        checkForAutoPlay();
    }
    
    /**
     * The expand button is hidden whenever the factory reports a second display; otherwise it is
     * made visible.
     */
    private void setupViews() {
        if (klipViewControllerFactory.hasSecondDisplay()) {
            // Hide this button when we have a second display
            klipVideoBarExpand.setVisibility(View.INVISIBLE);
        } else {
            // Make sure it's visible when we don't have a second display
            klipVideoBarExpand.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Every widget is looked up in the row except klipVideoView, which the factory creates for
     * portrait or landscape, and klipViewListView, which is looked up in the whole activity by
     * klipListViewId.
     */
    private void findViews(boolean isPortrait) {
        klipPreview = (ImageView) row.findViewById(R.id.klipPreview);
        klipBlack = (ImageView) row.findViewById(R.id.klipBlack);
        klipPreviewShadow = row.findViewById(R.id.klipPreviewShadow);
        klipSeekPreview = (ImageView) row.findViewById(R.id.klipSeekPreview);
        klipVideoBarLayout = row.findViewById(R.id.klipVideoBarLayout);
        klipVideoBarPause = row.findViewById(R.id.klipVideoBarPause);
        klipVideoBarPlay = row.findViewById(R.id.klipVideoBarPlay);
        klipVideoBarExpand = row.findViewById(R.id.klipVideoBarExpand);
        
        this.klipVideoView = this.klipViewControllerFactory.createKlipVideoView(context, row, isPortrait);
        klipPlay = (ImageView) row.findViewById(R.id.klipPlay);
        klipViewListView = ((Activity) context).findViewById(klipListViewId);
        flaggedInfoSection = row.findViewById(R.id.reportKlipSection);
        flaggedStateIcon = (ImageButton) row.findViewById(R.id.flaggedStateIcon);
        flaggedStateLabel = (KlipTextView) row.findViewById(R.id.flaggedStateLabel);
        klipBuffering = row.findViewById(R.id.klipBuffering);
        
    }
    
    /**
     * Sizes the preview image for a 4:3 frame from the display width. For example, with a
     * 1080-pixel display width, a portrait row gets height 810 and width 607, and a landscape row
     * gets width 1080 and height 810.
     */
    private void addPreviewImage() {
        Drawable previewDrawable = Drawable.createFromPath(rowModel.getPreviewPath());
        klipPreview.setImageDrawable(previewDrawable);
        float aspectRatio = 4f / 3f;
        
        ViewGroup.LayoutParams layoutParams = klipPreview.getLayoutParams();
        if (rowModel.isPortrait()) {
            // Compute width
            float width = DisplayUtils.getDisplayWidth(context);
            layoutParams.height = (int) (width / aspectRatio);
            // Portrait rows reuse the landscape height and divide it by the ratio again, so the
            // preview is narrower than it is tall.
            layoutParams.width = (int) (layoutParams.height / aspectRatio);
            
        } else {
            // Compute height
            float width = DisplayUtils.getDisplayWidth(context);
            layoutParams.width = (int) width;
            layoutParams.height = (int) (width / aspectRatio);
        }
        
        klipPreview.setLayoutParams(layoutParams);
    }
    
    /**
     * Wires buttons and player callbacks; openVideo sets the same player listeners again on each
     * new MediaPlayer it creates, because the one wired here is replaced.
     */
    private void addListeners() {
        
        View.OnClickListener reportListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onReportKlip();
            }
        };
        
        flaggedStateIcon.setOnClickListener(reportListener);
        flaggedStateLabel.setOnClickListener(reportListener);
        
        klipPlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                play();
            }
        });
        
        // Touches on the shadow overlay drive scrubbing through onTouch and are forwarded to the
        // video view once playback is ready.
        klipPreviewShadow.setOnTouchListener(this);
        
        klipVideoBarPause.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                pause(row);
            }
        });
        klipVideoBarPlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                resume(row);
            }
        });
        klipVideoBarExpand.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                expand();
            }
        });
        
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        
        // Single taps on the video view arrive in onTap.
        klipVideoView.addTapListener(this);
        
    }
    
    /**
     * A logged-out user gets the login/signup dialog instead. For a logged-in user the report
     * controls are disabled first, so the report is sent at most once from this row.
     */
    protected void onReportKlip() {
        if (!this.klipController.isUserLoggedIn()) {
            this.openKlipActionDialog();
        } else {
            this.flaggedStateIcon.setEnabled(false);
            this.flaggedStateLabel.setEnabled(false);
            this.reportKlip();
        }
    }
    
    /**
     * Clears the auto-play flag on the row model before posting, so a player created again for the
     * same row does not auto-play a second time.
     */
    private void checkForAutoPlay() {
        if (this.rowModel.isAutoPlayKlip()) {
            this.rowModel.setAutoPlayKlip(false);
            ((BaseKlipActivity) this.context).getHandler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    // The 500 ms delay leaves time for releaseAndCleanupPlayer to run, and this
                    // flag makes the posted play a no-op on a player that is already released.
                    if (!aboutToBeDestroyed) {
                        play();
                        // A non-empty reklip id takes precedence over the klip id, the same choice
                        // refreshPlaybackUrl makes.
                        boolean isReklip = rowModel.getReklipId() != null && !rowModel.getReklipId().isEmpty();
                        String id = isReklip ? rowModel.getReklipId() : rowModel.getKlipId();
                        klipController.getKlip(id, isReklip, true,
                                new AsyncOperationCompletedHandlerableObserver<Klip>() {
                                    
                                    @Override
                                    public Handler getHandler() {
                                        return ((BaseKlipActivity) context).getHandler();
                                    }
                                    
                                    @Override
                                    public void onAsyncOperationCompleted(Klip reloadedKlip) {
                                    }
                                });
                    }
                }
                
            }, 500);
        }
    }
    
    /**
     * Asks for confirmation first; only the positive button calls doDeleteKlip, and Cancel just
     * dismisses the dialog.
     */
    private void deleteKlip() {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_delete)
                .setTitle(R.string.VIDEO_DELETE_KLIP).setMessage(R.string.VIDEO_DELETE_KLIP_MESSAGE)
                .setPositiveButton(R.string.VIDEO_DELETE_KLIP, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteKlip();
                    }
                }).setNegativeButton(R.string.CANCEL_OPTION, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * Builds the deletion event, asks the controller to delete the reklip or the klip, sends the
     * event from a background task, and then leaves the screen right away without waiting for the
     * delete result.
     */
    private void doDeleteKlip() {
        String klipId = this.rowModel.getKlipId();
        String reKlipId = this.rowModel.getReklipId();
        AsyncOperationCompletedHandlerableObserver<Boolean> asyncOperationCompletedHandler = new AsyncOperationCompletedHandlerableObserver<Boolean>() {
            
            @Override
            public void onAsyncOperationCompleted(Boolean result) {
                // The result callback runs on the activity handler: on success the activity
                // content is refreshed, on failure an error dialog is shown.
                if (result) {
                    ((BaseKlipActivity) context).refreshContent();
                } else {
                    showErrorDeletingKlip();
                }
                
            }
            
            @Override
            public Handler getHandler() {
                return ((BaseKlipActivity) context).getHandler();
            }
        };
        // determine klip id for report event
        String idForEvent;
        // A blank or whitespace-only reklip id counts as absent, so the event and the delete call
        // both fall back to the klip id.
        if (reKlipId == null || reKlipId.trim().length() <= 0) {
            idForEvent = klipId;
        } else {
            idForEvent = reKlipId;
        }
        // send video delete event
        Event event = new Event("Video-deleted");
        event.addProperty("Video-id", idForEvent);
        
        event.addProperty("Video-length", this.rowModel.getVideoLength());
        event.addProperty("Video-type", "Public");
        
        event.addProperty("Like-count", this.rowModel.getLikes());
        event.addProperty("View-count", this.rowModel.getViews());
        event.addProperty("Comment-count", this.rowModel.getCommentCount());
        
        // Age is converted to whole days by computeAgeInDays.
        event.addProperty("Video-age", computeAgeInDays());
        
        // The upload record may be missing; any exception from the lookup is only logged, and the
        // event is still sent without a source.
        try {
            KlipUploadInfoDaoImpl dao = new KlipUploadInfoDaoImpl(context);
            KlipUploadInfo info = dao.getUploadInfoByKlipId(klipId);
            if (info != null) {
                event.addProperty("Video-source", info.getSourceType());
            }
        } catch (Exception ex) {
            logger.debug("klipid " + klipId + " meta data was not found in jobs queues", ex);
        }
        // The same non-blank test as above picks deleteReklip or deleteKlip, so the event id and
        // the deleted item always match.
        if (reKlipId != null && reKlipId.trim().length() > 0) {
            this.klipController.deleteReklip(reKlipId, asyncOperationCompletedHandler);
        } else {
            this.klipController.deleteKlip(klipId, asyncOperationCompletedHandler);
        }
        
        // The task looks up the upload info again off the UI thread before sending, so the source
        // property is set again when a record exists.
        DeleteEventTask deleteEvent = new DeleteEventTask(event, idForEvent);
        deleteEvent.execute();
        
        // go back one screen
        ((Activity) this.context).onBackPressed();
    }
    
    /**
     * Converts the row age to days with fixed factors: 7 per week, 30 per month and 365 per year.
     * For example, 3 weeks gives 21 and 2 months gives 60; any other unit gives 0.
     */
    private int computeAgeInDays() {
        AgeUnit ageUnit = this.rowModel.getAge().getUnit();
        if (ageUnit == AgeUnit.DAY) {
            return this.rowModel.getAge().getValue();
        } else if (ageUnit == AgeUnit.WEEK) {
            return this.rowModel.getAge().getValue() * 7;
        } else if (ageUnit == AgeUnit.MONTH) {
            return this.rowModel.getAge().getValue() * 30;
        } else if (ageUnit == AgeUnit.YEAR) {
            return this.rowModel.getAge().getValue() * 365;
        }
        
        return 0;
        
    }

    private void showErrorDeletingKlip() {
        OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(context,
                this.context.getResources().getString(R.string.TITLE_ERROR_DELETING_KLIP),
                this.context.getResources().getString(R.string.MESSAGE_ERROR_DELETING_KLIP),
                this.context.getResources().getString(R.string.BTN_OK_LABEL));
        messageDialog.show();
    }
    
    /**
     * Returns true for every event, so the forwarding view never sees its own touches; the events
     * are still passed to the video view once playback is ready, so its tap detection keeps
     * working.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isReadyForPlayback()) {
            klipVideoView.onTouchEvent(event);
        }
        
        // While the report section is shown, scrubbing is turned off entirely.
        if (!flaggedInfoSectionVisible) {
            // Only the first view that forwards touches is recorded, and its left edge becomes the
            // X offset.
            if (touchForwarder == null) {
                touchForwarder = view;
                parentLeftMargin = view.getLeft();
            }
            
            // Compute the offset of the seek button relative to the screen
            float transformedX = event.getX() + parentLeftMargin;
            // Touches that come from the list view itself are already in its coordinates, so the
            // offset is taken back out.
            if (view == klipViewListView) {
                transformedX -= parentLeftMargin;
            }
            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchForClickX = (int) event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // Only an UP that moved more than the touch slop since DOWN counts as a scrub;
                    // shorter gestures just hide the seek preview.
                    if (Math.abs(lastTouchForClickX - event.getX()) > getScaledTouchSlop()) {
                        if (previewFramesSize == 0) {
                            break;
                        }
                        
                        // Enforce range constraints
                        int currentPosition = (int) transformedX;
                        if (currentPosition > maxSeekPosition) {
                            currentPosition = maxSeekPosition;
                        } else if (currentPosition < minSeekPosition) {
                            currentPosition = minSeekPosition;
                        }
                        
                        // Enforce the full run length constraint
                        double percent = (currentPosition - minSeekPosition) * 100.0 / progressRunLength;
                        
                        // seek plays from that percent directly while playing, or stores it and
                        // starts playback.
                        seek(row, percent);
                        scrubCount++;
                    }
                    lastTouchForClickX = -1;
                    klipSeekPreview.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    lastTouchForClickX = -1;
                    klipSeekPreview.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Geometry is computed on the first move, when the views have been laid out
                    // and have real widths.
                    if (!progressGeometryAvailable) {
                        computeProgressGeometry();
                    }
                    
                    // Moves within the slop of the DOWN point neither switch frames nor move the
                    // preview.
                    if (Math.abs(lastTouchForClickX - event.getX()) < getScaledTouchSlop()) {
                        break;
                    }
                    
                    // Compute total run
                    int currentRelativePosition = (int) (transformedX - minSeekPosition);
                    
                    // Correct the invalid range
                    if (currentRelativePosition > progressRunLength) {
                        currentRelativePosition = progressRunLength;
                    } else if (currentRelativePosition < 0) {
                        currentRelativePosition = 0;
                    }
                    
                    // Picks a frame proportional to the position. For example, with 10 frames and
                    // a relative position of 280 on a run of 560, the index is 9*280/560 = 4;
                    // clamping keeps the result between 0 and size-1.
                    int index = (this.previewFramesSize - 1) * currentRelativePosition / this.progressRunLength;
                    if (index < 0 || index > this.previewFramesSize) {
                        break;
                    }
                    // this is when you drag the progress bar so far to the
                    // right that it does not belong in progress-run-length
                    if (index == previewFramesSize) {
                        index = this.previewFramesSize - 1;
                    }
                    
                    // A frame is decoded only when the index changes, so small moves reuse the
                    // bitmap already shown.
                    if (index != this.lastSeekThumbDisplayed) {
                        logger.debug("Switching to preview frame no. " + index + " previous was "
                                + this.lastSeekThumbDisplayed);
                        this.lastSeekThumbDisplayed = index;
                        this.thumbnail = this.previewFrames.get(index);
                        if (this.thumbnail != null) {
                            Bitmap bitmap = BitmapUtils.decodeFileToWidth(thumbnail, klipSeekPreview.getWidth());
                            if (bitmap != null) {
                                this.klipSeekPreview.setImageBitmap(bitmap);
                                // Reply klips are hidden only when the preview first appears, not
                                // on every frame switch.
                                if (this.klipSeekPreview.getVisibility() != View.VISIBLE) {
                                    this.repliesPresentation.hideReplyKlips();
                                }
                                this.klipSeekPreview.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    
                    if (this.klipSeekPreview.getVisibility() == View.VISIBLE) {
                        // Move only if thumb view field is visible
                        int currentPosition = (int) (transformedX - klipSeekPreview.getWidth() / 2);
                        
                        // Enforce range constraints
                        if (currentPosition > maxThumbPosition) {
                            currentPosition = maxThumbPosition;
                        } else if (currentPosition < minThumbPosition) {
                            currentPosition = minThumbPosition;
                        }
                        
                        // Move the thumb field
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) klipSeekPreview
                                .getLayoutParams();
                        params.leftMargin = thumbSeekLeftMargin + currentPosition;
                        RelativeLayout parent = (RelativeLayout) this.klipSeekPreview.getParent();
                        // The new left margin takes effect only after the parent lays out again.
                        parent.requestLayout();
                        parent.postInvalidate();
                    }
                    break;
            }
        }
        
        return true;
    }
    
    /**
     * Derives the scrub bounds from the current view widths and snapshots the preview frame list;
     * it runs once per player, so later width changes are not picked up.
     */
    private void computeProgressGeometry() {
        progressAreaWidth = klipViewListView.getWidth();
        minSeekPosition = klipSeekPreview.getWidth() / 2;
        maxSeekPosition = (progressAreaWidth - klipSeekPreview.getWidth() / 2);
        
        minThumbPosition = 0;
        maxThumbPosition = progressAreaWidth - klipSeekPreview.getWidth();
        
        progressRunLength = maxSeekPosition - minSeekPosition;
        
        previewFrames = rowModel.getPreviewFrames();
        previewFramesSize = previewFrames.size();
        progressGeometryAvailable = true;
        thumbSeekLeftMargin = klipSeekPreview.getPaddingLeft();
        lastSeekThumbDisplayed = -1;
        
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync has finished; from here on isReadyForPlayback and
        // isInPlaybackState are true, and the MediaController may pause and seek.
        currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_PREPARED;
        // Configure this for media source
        canSeekBack = canSeekForward = canSeekForward = canPause = true;
        
        // A pending percent seek wins over a saved millisecond position, and each one is cleared
        // once applied so it is not replayed at the next prepare.
        if (seekPercent != -1) {
            seekToPercent(seekPercent);
            seekPercent = -1;
        } else if (seekMilliseconds != -1) {
            seekToMillisecond(seekMilliseconds);
            seekMilliseconds = -1;
        }
        
        // start playback right away when it was requested before preparation
        if (this.desiredPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED) {
            
            Event event = new Event("Video-view-begin");
            event.addProperty("Video-id", this.rowModel.getKlipId());
            
            // MediaPlayer reports the duration in milliseconds; the event uses whole seconds.
            event.addProperty("Video-length", this.mediaPlayer.getDuration() / 1000);
            event.addProperty("Video-type", "Public");
            
            event.addProperty("Page-source", this.source);
            event.addProperty("Video-reply", this.rowModel.getParentKlipId() != null
                    && this.rowModel.getParentKlipId().trim().length() > 0 ? "Yes" : "No");
            
            this.klipController.sendEvent(event);
            
            // The controller callback records the start and sends an event, while local playback
            // starts right below without waiting for it.
            this.klipController.ensureFacebookPermissions((Activity) context, SocialChannelUtils.SocialAction.WATCH,
                    new AsyncOperationCompletedHandlerableObserver<Void>() {
                        
                        @Override
                        public Handler getHandler() {
                            return ((Handlerable) context).getHandler();
                        }
                        
                        @Override
                        public void onAsyncOperationCompleted(Void result) {
                            klipController.eventStartKlip(rowModel.getKlipId());
                            Event event = new Event("Facebook-social-mode-actions");
                            event.addProperty("Action", "Watch");
                            klipController.sendEvent(event);
                        }
                    });
            klipPreview.setVisibility(View.INVISIBLE);
            klipVideoView.requestFocus();
            
            // The watch segment opens at the position after any seek above, so only time actually
            // played is counted.
            this.mediaPlayer.start();
            if (!this.isInFullScreenMode) {
                this.repliesPresentation.hideReplyKlips();
            }
            beginWatch();
            this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
        }
        
        // The play button is hidden and the video bar shown for two seconds whether or not
        // playback started, and the buffering indicator is cleared, which also cancels its delayed
        // show from openVideo.
        klipPlay.setVisibility(View.INVISIBLE);
        if (!isInFullScreenMode) {
            showEmbeddedMediaController(true, TWO_SECOND_TIMEOUT);
        }
        showKlipBuffering(false);
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors for a URL that already failed once are not reported again
        if (!this.rowModel.getKlipUrl().equals(this.currentKlipUrl)) {
            // The open watch segment is reported before the state becomes ERROR, while the player
            // still holds a position.
            logger.error("Error  what " + what + ", extra = " + extra);
            
            endWatch();
            
            Event event = new Event("Video-view-finish");
            event.addProperty("Video-id", this.rowModel.getKlipId());
            
            event.addProperty("Video-length", mp.getDuration() / 1000);
            event.addProperty("Video-type", "Public");
            
            event.addProperty("Page-source", this.source);
            event.addProperty("Video-reply", this.rowModel.getParentKlipId() != null
                    && this.rowModel.getParentKlipId().trim().length() > 0 ? "Yes" : "No");
            
            this.klipController.sendEvent(event);
            
            this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
            this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
            
            // Only rows with a dynamic URL try to recover: the failure is reported, and while
            // retries remain the URL is marked as tried and a forced refresh is started. When the
            // refresh returns, play(View) runs again.
            if (this.rowModel.hasDynamicUrl()) {
                Event failedEvent = new Event("Fb-video-playback-failed");
                failedEvent.addProperty("Video-id", this.rowModel.getKlipId());
                failedEvent.addProperty("Video-url", this.rowModel.getKlipUrl());
                failedEvent.addProperty("Url-expires-at", this.rowModel.getUrlExpires());
                // Current time in seconds minus the expiry, so a positive value means the URL
                // expired that many seconds ago.
                failedEvent.addProperty("Url-expires-in", System.currentTimeMillis() / 1000
                        - this.rowModel.getUrlExpires());
                failedEvent.addProperty("Next-step", this.refreshUrlRetryCount > REFRESH_URL_MAX_RETRIES ? "Fail"
                        : "Force-refresh");
                failedEvent.addProperty("Error", "Error  what " + what + ", extra = " + extra);
                this.klipController.sendEvent(failedEvent);
                // Refresh the url
                if (this.refreshUrlRetryCount <= REFRESH_URL_MAX_RETRIES) {
                    // REFRESH_URL tells the refresh callback to go on playing, and tells
                    // surfaceCreated only to reattach the display instead of opening the video.
                    this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_REFRESH_URL;
                    this.currentKlipUrl = this.rowModel.getKlipUrl();
                    this.refreshUrlRetryCount++;
                    this.refreshPlaybackUrl(true);
                }
            }
        }
        
        // The row is always reset to the preview and play button, even for an error that is not
        // reported.
        klipVideoBarLayout.setVisibility(View.INVISIBLE);
        klipPlay.setVisibility(View.VISIBLE);
        klipPreview.setVisibility(View.VISIBLE);
        if (rowModel.isPortrait()) {
            klipBlack.setVisibility(View.VISIBLE);
        } else {
            klipBlack.setVisibility(View.INVISIBLE);
        }
        
        showKlipBuffering(false);
        // Returning true tells MediaPlayer the error was handled, so it does not call onCompletion
        // afterwards.
        return true;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Closes the watch segment and records the end of the klip, then restores the row UI.
        // Pending seeks are cleared so the next play starts from wherever the player is.
        this.klipViewControllerFactory.hideSecondDisplay();
        
        endWatch();
        this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_PLAYBACK_COMPLETE;
        this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_PLAYBACK_COMPLETE;
        this.klipController.eventEndKlip(this.rowModel.getKlipId());
        
        rebuildPlayerUiState();
        
        seekPercent = -1;
        seekMilliseconds = -1;
        
    }
    
    /**
     * Returns the row to its idle look: it leaves fullscreen first when needed, shows the preview
     * and play button, hides the video view, and shows reply klips again only in row mode.
     */
    public void rebuildPlayerUiState() {
        if (this.isInFullScreenMode) {
            onVideoPlayBackFromFullscreen();
        }
        
        klipVideoBarLayout.setVisibility(View.INVISIBLE);
        klipPreview.setVisibility(View.VISIBLE);
        if (rowModel.isPortrait()) {
            klipBlack.setVisibility(View.VISIBLE);
        } else {
            klipBlack.setVisibility(View.INVISIBLE);
        }
        klipPreviewShadow.setVisibility(View.VISIBLE);
        
        klipVideoBarLayout.setVisibility(View.INVISIBLE);
        klipPlay.setVisibility(View.VISIBLE);
        this.klipVideoView.setVisibility(View.INVISIBLE);
        if (!isInFullScreenMode) {
            this.repliesPresentation.showReplyKlips();
        }
        this.showKlipBuffering(false);
        
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        
        // During a suspend the surface loss is expected, and the player is rebuilt in resume, so
        // nothing is torn down here.
        if (currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND
                || desiredPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND) {
            return;
        }
        
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone is ringing the surface loss is ignored, because onPhoneRingingEvent
        // already paused playback and will resume it.
        if (mgr != null && mgr.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            
            /*
             * In fullscreen mode, playback that was started or paused is
             * flagged so it can be resumed when the surface comes back
             */
            boolean canPlay = desiredPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED
                    || desiredPlayerState == InternalPlayerStates.MEDIA_PLAYER_PAUSED;
            // In fullscreen, resumeAfterCall is set so the next surfaceCreated restarts playback
            // after openVideo.
            if (canPlay && isInFullScreenMode) {
                resumeAfterCall = true;
                cleanupAndReset();
            } else {
                cleanupAndReset();
                // setFullscreen sets dontRebuildPlayerUi while it moves the video view, so a
                // surface loss during that move does not put the preview back.
                if (!dontRebuildPlayerUi) {
                    rebuildPlayerUiState();
                }
            }
        }
        
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        
        // Three cases: a suspended player waiting to resume only reattaches the display and
        // resumes; a player refreshing its URL only reattaches the display; anything else opens
        // the video again and restarts it when resumeAfterCall was set.
        if (this.mediaPlayer != null && this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND
                && this.desiredPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_RESUME) {
            this.mediaPlayer.setDisplay(holder);
            this.resume();
        } else if (this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_REFRESH_URL) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setDisplay(holder);
            }
        } else {
            
            openVideo();
            if (this.resumeAfterCall) {
                this.resumeAfterCall = false;
                start();
            }
        }
        
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    
    /**
     * Acts only in fullscreen. There it returns to the row and stops playback.
     */
    public void stop() {
        if (isInFullScreenMode) {
            onVideoPlayBackFromFullscreen();
            
            if (isReadyForPlayback()) {
                this.klipViewControllerFactory.hideSecondDisplay();
                
                endWatch();
                this.mediaPlayer.stop();
                this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STOPPED;
                this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STOPPED;
            } else {
                cleanupAndReset();
                rebuildPlayerUiState();
            }
        }
    }
    
    /**
     * When the player is not ready yet, only the request is recorded, and onPrepared starts
     * playback once preparation ends.
     */
    private void startVideoPlayback() {
        if (isReadyForPlayback()) {
            klipVideoView.requestFocus();
            klipController.ensureFacebookPermissions((Activity) context, SocialChannelUtils.SocialAction.WATCH,
                    new AsyncOperationCompletedHandlerableObserver<Void>() {
                        
                        @Override
                        public Handler getHandler() {
                            return ((Handlerable) context).getHandler();
                        }
                        
                        @Override
                        public void onAsyncOperationCompleted(Void result) {
                            klipController.eventStartKlip(rowModel.getKlipId());
                            Event event = new Event("Facebook-social-mode-actions");
                            event.addProperty("Action", "Watch");
                            klipController.sendEvent(event);
                            KlipMediaPlayer.this.klipViewControllerFactory.showSecondDisplay();
                            ((Handlerable) context).getHandler().post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    mediaPlayer.start();
                                    beginWatch();
                                    currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
                                    desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
                                    
                                }
                            });
                            
                        }
                    });
            // Playback starts right away as well as from the permission callback above, and both
            // paths set both states to STARTED.
            mediaPlayer.start();
            beginWatch();
            this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
            this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
            
        } else {
            this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
        }
    }
    
    /**
     * The native pause only happens from STARTED, but the desired state always becomes PAUSED, so
     * a start still waiting for onPrepared is dropped. The bar is shown with duration 0, so it
     * stays up while paused.
     */
    private void pause(View row) {
        if (this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED) {
            endWatch();
            
            mediaPlayer.pause();
            this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_PAUSED;
            klipVideoBarPause.setVisibility(View.INVISIBLE);
            klipVideoBarPlay.setVisibility(View.VISIBLE);
            showEmbeddedMediaController(true, 0);
            
        }
        this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_PAUSED;
    }
    
    private void resume(View row) {
        // Resumes only from PAUSED; the work is posted to the activity handler so focus, start and
        // the bar update run after the second display is shown.
        if (this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_PAUSED) {
            klipViewControllerFactory.showSecondDisplay();
            ((Handlerable) context).getHandler().post(new Runnable() {
                
                @Override
                public void run() {
                    klipVideoView.requestFocus();
                    mediaPlayer.start();
                    beginWatch();
                    currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
                    
                    klipVideoBarPause.setVisibility(View.VISIBLE);
                    klipVideoBarPlay.setVisibility(View.INVISIBLE);
                    
                    showEmbeddedMediaController(true, TWO_SECOND_TIMEOUT);
                    
                }
            });
            
        }
    }
    
    /**
     * While playing, it seeks at once. Otherwise the percent is kept and play(View) applies it,
     * either in onPrepared for a new player or in the PAUSED branch of its posted runnable.
     */
    private void seek(View row, double percent) {
        if (isReadyForPlayback() && this.isPlaying()) {
            endWatch();
            seekToPercent(percent);
        } else {
            this.seekPercent = percent;
            play(row);
        }
    }
    
    /**
     * Skips a seek to the position the player already has. After seeking, a ready player is
     * started again on the handler, so a seek also resumes playback.
     */
    private void seekToMillisecond(int msec) {
        
        if (msec != -1 && this.mediaPlayer.getCurrentPosition() != msec) {
            this.mediaPlayer.seekTo(msec);
            if (isReadyForPlayback()) {
                this.klipViewControllerFactory.showSecondDisplay();
                ((Handlerable) context).getHandler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        klipVideoView.requestFocus();
                        mediaPlayer.start();
                        beginWatch();
                        
                    }
                });
            }
        }
        
    }
    
    /**
     * Converts the percent to milliseconds from the native duration. For example, 25 percent of a
     * 120000 ms clip seeks to 30000. The watch segment is closed first and reopened when playback
     * restarts.
     */
    private void seekToPercent(double seekPercent) {
        if (seekPercent != -1) {
            int duration = this.mediaPlayer.getDuration();
            int seekTo = (int) (duration * seekPercent / 100);
            if (this.mediaPlayer.getCurrentPosition() != seekTo) {
                endWatch();
                this.mediaPlayer.seekTo(seekTo);
                if (isReadyForPlayback()) {
                    this.klipViewControllerFactory.showSecondDisplay();
                    ((Handlerable) context).getHandler().post(new Runnable() {
                        
                        @Override
                        public void run() {
                            klipVideoView.requestFocus();
                            mediaPlayer.start();
                            beginWatch();
                            
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Returns false, leaving the state untouched, when there is no URL or no surface holder.
     * Otherwise it releases any old player, builds and wires a new one, and starts asynchronous
     * preparation, which ends in onPrepared or onError.
     */
    private boolean openVideo() {
        
        boolean result = true;
        
        String klipUrl = this.rowModel.getKlipUrl();
        if (klipUrl == null || klipUrl.trim().length() == 0 || this.klipVideoView.getHolder() == null) {
            result = false;
        } else {
            
            if (this.mediaPlayer != null) {
                // The previous player must be released before a new one is made, or its native
                // resources would stay in use.
                this.cleanup();
            }
            
            try {
                videoIntrinsicHeight = 0;
                videoIntrinsicWidth = 0;
                mediaPlayer = new MediaPlayer();
                
                // Let the fullscreen controller drive this player
                if (isInFullScreenMode) {
                    mediaController.setMediaPlayer(this);
                }
                
                // The buffering indicator appears only if preparation takes longer than two
                // seconds; showKlipBuffering(false) in onPrepared or onError removes the pending
                // message.
                Message msg = new Message();
                msg.what = BUFFERING_SHOW;
                mHandler.sendMessageDelayed(msg, TWO_SECOND_TIMEOUT);
                currentBufferPercentage = 0;
                // Add listeners
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                
                mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                mediaPlayer.setDataSource(klipUrl);
                // The display must be set before prepareAsync so the first frames are drawn on the
                // row or fullscreen surface.
                mediaPlayer.setDisplay(klipVideoView.getHolder());
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.prepareAsync();
                
                this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_PREPARING;
                
            } catch (IOException ex) {
                // A data-source failure resets the row UI the same way a failed URL refresh does,
                // and leaves both states at ERROR so the next play cleans up first.
                onRefreshUrlFailed();
                currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                result = false;
                
            } catch (IllegalArgumentException ex) {
                onRefreshUrlFailed();
                currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                result = false;
            }
        }
        return result;
        
    }
    
    /**
     * Rows flagged as YouTube open the external player activity; all other rows hide replies and
     * the preview and go through the native player.
     */
    private void play() {
        if (rowModel.isYoutube()) {
            playOnYoutube();
        } else {
            this.repliesPresentation.hideReplyKlips();
            this.klipPreview.setVisibility(View.INVISIBLE);
            this.play(this.row);
        }
        
    }
    
    /**
     * Taps while preparing or playing are ignored. An expired dynamic URL is refreshed before
     * anything is opened: refreshPlaybackUrl calls back into this method with the new URL, and
     * that call takes the else branch.
     */
    private void play(final View row) {
        // Action triggered by row and or media bar when visible
        // Mapping to the native media player
        if (!(this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_PREPARING
                || this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED)) {
            
            if ((this.rowModel.hasDynamicUrl() && this.rowModel.isUrlExpired()) || debugRefreshUrl) {
                // Log the playback error
                Event event = new Event("Fb-video-playback-failed");
                event.addProperty("Video-id", this.rowModel.getKlipId());
                event.addProperty("Video-url", this.rowModel.getKlipUrl());
                event.addProperty("Url-expires-at", this.rowModel.getUrlExpires());
                event.addProperty("Url-expires-in",
                        System.currentTimeMillis() / 1000 - this.rowModel.getUrlExpires());
                event.addProperty("Next-step", this.refreshUrlRetryCount > REFRESH_URL_MAX_RETRIES ? "Fail"
                        : "Force-refresh");
                event.addProperty("Error", "URL expired");
                this.klipController.sendEvent(event);
                // Refresh the url
                if (this.refreshUrlRetryCount > REFRESH_URL_MAX_RETRIES) {
                    refreshUrlRetryCount = 0;
                    currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                    
                    this.onRefreshUrlFailed();
                    
                } else {
                    this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_REFRESH_URL;
                    
                    showKlipBuffering(true);
                    
                    this.refreshUrlRetryCount++;
                    this.refreshPlaybackUrl(false);
                    this.klipPlay.setVisibility(View.INVISIBLE);
                    this.klipVideoView.setVisibility(View.VISIBLE);
                    
                    debugRefreshUrl = false;
                }
            } else {
                this.klipBlack.setVisibility(View.VISIBLE);
                
                // A leftover REFRESH_URL state is turned into IDLE so the posted runnable below
                // opens the video with the refreshed URL.
                if (currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_REFRESH_URL) {
                    currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_IDLE;
                }
                
                klipController.ensureFacebookPermissions((Activity) context, SocialChannelUtils.SocialAction.WATCH,
                        new AsyncOperationCompletedHandlerableObserver<Void>() {
                            
                            @Override
                            public Handler getHandler() {
                                return ((Handlerable) context).getHandler();
                            }
                            
                            @Override
                            public void onAsyncOperationCompleted(Void result) {
                                klipController.eventStartKlip(rowModel.getKlipId());
                                desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
                                
                                // A player left in ERROR is released, and a missing one is
                                // replaced, before the runnable decides what to do from the
                                // current state.
                                if (currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR
                                        && mediaPlayer != null) {
                                    cleanup();
                                }
                                if (mediaPlayer == null) {
                                    mediaPlayer = new MediaPlayer();
                                    players.add(mediaPlayer);
                                }
                                
                                klipPlay.setVisibility(View.INVISIBLE);
                                klipVideoView.setVisibility(View.VISIBLE);
                                klipVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                                klipViewControllerFactory.showSecondDisplay();
                                
                                ((Handlerable) context).getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // IDLE opens a new stream, and onPrepared starts it
                                        // because the desired state is now STARTED.
                                        if (currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_IDLE) {
                                            if (openVideo()) {
                                                refreshUrlRetryCount = 0;
                                                
                                            }
                                            
                                        }
                                        
                                        else if (currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_PAUSED) {
                                            if (seekPercent != -1) {
                                                seekToPercent(seekPercent);
                                                seekPercent = -1;
                                            }
                                            resume(row);
                                            
                                        }
                                        
                                        else if (currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_PLAYBACK_COMPLETE) {
                                            if (seekMilliseconds != -1) {
                                                seekToMillisecond(seekMilliseconds);
                                            } else if (seekPercent != -1) {
                                                seekToPercent(seekPercent);
                                            }
                                            klipVideoView.requestFocus();
                                            
                                            mediaPlayer.start();
                                            beginWatch();
                                            currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STARTED;
                                        }
                                        
                                        // From here on, surfaceCreated and surfaceDestroyed drive
                                        // reopening and teardown when the video surface comes and
                                        // goes.
                                        klipVideoView.getHolder().addCallback(KlipMediaPlayer.this);
                                        
                                        // MediaPlayer is starting/preparing
                                        showEmbeddedMediaController(true, TWO_SECOND_TIMEOUT);
                                        
                                    }
                                });
                                
                            }
                        });
            }
        }
    }
    
    /**
     * Sends the deletion event from a background thread, because the upload-info lookup reads
     * local storage; a lookup failure is logged and the event is then not sent.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, Void> {
        Event ev;
        String klipId;
        
        public DeleteEventTask(Event ev, String klipId) {
            this.ev = ev;
            this.klipId = klipId;
        }
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            if (this.ev != null && klipId != null) {
                try {
                    KlipUploadInfoDaoImpl dao = new KlipUploadInfoDaoImpl(context);
                    KlipUploadInfo info = dao.getUploadInfoByKlipId(this.klipId);
                    if (info != null) {
                        this.ev.addProperty("Video-source", info.getSourceType());
                    }
                    
                    klipController.sendEvent(this.ev);
                } catch (Exception ex) {
                    logger.warn("klipid " + this.klipId + " meta data was not found in jobs queues", ex);
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    };
    
    /**
     * Shows the preview and play button again after a refresh or an open could not be completed.
     */
    private void onRefreshUrlFailed() {
        // Resets the row to its preview: video bar hidden, play button and preview shown, black
        // backing only for portrait rows, and the buffering indicator cleared.
        klipVideoBarLayout.setVisibility(View.INVISIBLE);
        klipPlay.setVisibility(View.VISIBLE);
        klipPreview.setVisibility(View.VISIBLE);
        if (rowModel.isPortrait()) {
            klipBlack.setVisibility(View.VISIBLE);
        } else {
            klipBlack.setVisibility(View.INVISIBLE);
        }
        
        showKlipBuffering(false);
        
    }
    
    /**
     * Asks the controller for the klip again, by reklip id when there is one. The callback applies
     * the new URL and expiry, and plays, only while the state is still REFRESH_URL, so a result
     * that arrives after the user moved on is dropped. A null result ends in ERROR with the
     * preview shown.
     */
    private void refreshPlaybackUrl(boolean forceRefresh) {
        boolean isReklip = this.rowModel.getReklipId() != null && !this.rowModel.getReklipId().isEmpty();
        String id = isReklip ? this.rowModel.getReklipId() : this.rowModel.getKlipId();
        this.klipController.getKlip(id, isReklip, forceRefresh,
                new AsyncOperationCompletedHandlerableObserver<Klip>() {
                    
                    @Override
                    public Handler getHandler() {
                        return ((Handlerable) context).getHandler();
                    }
                    
                    @Override
                    public void onAsyncOperationCompleted(Klip result) {
                        if (result != null) {
                            if (KlipMediaPlayer.this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_REFRESH_URL) {
                                KlipMediaPlayer.this.rowModel.setKlipUrl(result.getUrl());
                                KlipMediaPlayer.this.rowModel.setUrlExpires(result.getUrlExpires());
                                KlipMediaPlayer.this.play(KlipMediaPlayer.this.row);
                            }
                        } else {
                            KlipMediaPlayer.this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                            KlipMediaPlayer.this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR;
                            
                            KlipMediaPlayer.this.onRefreshUrlFailed();
                        }
                        
                    }
                });
    }
    
    /**
     * The external player is launched only after the permission callback. The view-begin event
     * reads the duration from this object's own MediaPlayer, which has not played this klip.
     */
    private void playOnYoutube() {
        this.klipController.ensureFacebookPermissions((Activity) context, SocialChannelUtils.SocialAction.WATCH,
                new AsyncOperationCompletedHandlerableObserver<Void>() {
                    
                    @Override
                    public Handler getHandler() {
                        return ((Handlerable) context).getHandler();
                    }
                    
                    @Override
                    public void onAsyncOperationCompleted(Void result) {
                        klipController.eventStartKlip(rowModel.getKlipId());
                        Uri youtubeUri = createYoutubeUriFromYoutubeHttpUrl(rowModel.getKlipUrl());
                        
                        // Sending user to custom youtube player
                        Intent intent = new Intent(null, youtubeUri, context, OpenYouTubePlayerActivity.class);
                        intent.putExtra("KLIPID", rowModel.getKlipId());
                        intent.putExtra("parentKlipId", rowModel.getParentKlipId());
                        intent.putExtra("source", source);
                        
                        ((Activity) context).startActivity(intent);
                        ((Activity) context)
                                .overridePendingTransition(R.anim.identity_anim, R.anim.identity_anim);
                        Event event = new Event("Facebook-social-mode-actions");
                        event.addProperty("Action", "Watch");
                        klipController.sendEvent(event);
                        
                        Event youtubeEvent = new Event("Video-view-begin");
                        
                        youtubeEvent.addProperty("Video-id", rowModel.getKlipId());
                        
                        youtubeEvent.addProperty("Video-length", mediaPlayer.getDuration() / 1000);
                        youtubeEvent.addProperty("Video-type", "Public");
                        youtubeEvent.addProperty("Page-source", source);
                        youtubeEvent.addProperty("Video-reply", rowModel.getParentKlipId() != null
                                && rowModel.getParentKlipId().trim().length() > 0 ? "Yes" : "No");
                        
                        klipController.sendEvent(youtubeEvent);
                        
                    }
                });
        
    }
    
    /**
     * Returns a ytv-scheme URI whose value is the second path segment, only when the path has
     * exactly two segments and the first is embed (in any case); any other URL gives null.
     */
    private Uri createYoutubeUriFromYoutubeHttpUrl(String klipUrl) {
        Uri httpUri = Uri.parse(klipUrl);
        String videoId = "";
        Uri uri = null;
        List<String> pathSegments = httpUri.getPathSegments();
        if (pathSegments.size() == 2 && "embed".equalsIgnoreCase(pathSegments.get(0))) {
            
            videoId = httpUri.getPathSegments().get(1);
            uri = Uri.parse("ytv://" + videoId);
        }
        return uri;
    }
    
    private void expand() {
        logger.debug(" Expand clicked ..");
        onVideoPlayExpandToFullscreen();
        
    }
    
    /**
     * Hides the second display, releases the player and clears the desired state, so no pending
     * start survives the reset.
     */
    public void cleanupAndReset() {
        klipViewControllerFactory.hideSecondDisplay();
        this.cleanup();
        this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_IDLE;
    }
    
    /**
     * Call order matters: the watch segment is reported while the player still exists, the
     * listeners registered in the constructor are removed, the player is released, and then
     * aboutToBeDestroyed stops any posted auto-play.
     */
    public void releaseAndCleanupPlayer() {
        ((BaseKlipActivity) this.context).unregisterActionProvider(this);
        if (this.isInPlaybackState()) {
            this.klipViewControllerFactory.hideSecondDisplay();
            endWatch();
        }
        
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener.setListener(null);
        }
        
        RotationEventsDispatcherService.getInstance().unregisterRotationEventsListener(this);
        cleanupAndReset();
        aboutToBeDestroyed = true;
    }
    
    /**
     * reset comes before release, and the state returns to IDLE only when there was a player to
     * release. The shared list is then checked, and any players still registered by other
     * instances are logged as an error.
     */
    public void cleanup() {
        if (this.mediaPlayer != null) {
            players.remove(this.mediaPlayer);
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_IDLE;
        }
        if (players.size() > 0) {
            logger.error("More than one MediaPlayer created. Current count is {}", players.size());
        }
    }
    
    /*
     * state related functions
     */
    private boolean isReadyForPlayback() {
        // Ready means a player exists and it is past preparation and not in error; this is the
        // same test as isInPlaybackState.
        return mediaPlayer != null && this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR
                && this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_IDLE
                && this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_PREPARING;
    }
    
    /**
     * Moves the same video view between the row and the fullscreen layout. Because the surface is
     * destroyed and recreated, the player is suspended first, which saves the position, and
     * resume/start then rebuild it. onPrepared seeks back to the saved position and starts,
     * because start leaves the desired state at STARTED while the player is preparing.
     */
    public void setFullscreen(boolean fullscreen) {
        logger.debug("-- setFullscreen(" + fullscreen + ")");
        Activity activity = (Activity) context;
        // Set for the whole transition so surfaceDestroyed does not rebuild the row UI while the
        // video view is detached; it is cleared again at the end.
        dontRebuildPlayerUi = true;
        
        if (fullscreen) {
            this.fullScreenOrientationChanged = false;
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // Destroy the existing media player for surface recreate
            suspend();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            
            int surfaceWidth = display.getWidth();
            int surfaceHeight = display.getHeight();
            
            // Recorded while the view is still in the row, so it can be restored on exit and used
            // as the fallback video size.
            embeddedVideoSize.videoHeight = klipVideoView.getHeight();
            embeddedVideoSize.videoWidth = klipVideoView.getWidth();
            
            this.savedContentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ViewGroup container = (ViewGroup) this.klipVideoView.getParent();
            container.removeView(this.klipVideoView);
            activity.setContentView(this.mFullScreenLayout);
            ViewGroup videoContainer = (RelativeLayout) activity.findViewById(R.id.videoContainer);
            
            // The video is fitted to the full display size while keeping its aspect ratio.
            VideoSize fullScreenSize = getOptimalPlaybackSize(videoIntrinsicWidth, videoIntrinsicHeight, surfaceWidth,
                    surfaceHeight);
            // save params of last postion of klip relative to layout for embed
            // mode
            this.embeddedParams = (RelativeLayout.LayoutParams) this.klipVideoView.getLayoutParams();
            this.klipVideoView.setCustomSize(fullScreenSize.videoWidth, fullScreenSize.videoHeight);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoContainer.addView(klipVideoView, params);
            videoContainer.requestLayout();
            
            this.mediaController.setAnchorView(videoContainer);
            this.isInFullScreenMode = true;
            resume();
            start();
            
        } else {
            
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // Playback that already completed is not resumed
            boolean dontResume = this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_PLAYBACK_COMPLETE;
            
            // Destroy the existing media player for surface recreate
            suspend();
            this.mediaController.hide();
            ViewGroup container = (ViewGroup) this.klipVideoView.getParent();
            container.removeView(this.klipVideoView);
            
            if (DisplayUtils.amIOnTablet((Activity) context)) {
                if (this.fullScreenOrientationChanged) {
                    ((Activity) context).setRequestedOrientation(KlipMediaPlayer.playerRotation == 1 ? 0 : 1);
                }
            } else {
                if (KlipMediaPlayer.playerRotation == 0 || KlipMediaPlayer.playerRotation == 8) {
                    ((Activity) context).setRequestedOrientation(1);
                    KlipMediaPlayer.playerRotation = 1;
                    
                }
            }
            
            // The saved row layout replaces the fullscreen layout, and the video view goes back
            // into the preview's parent with its old params and size.
            if (this.savedContentView != null) {
                activity.setContentView(this.savedContentView);
            }
            RelativeLayout newParent = (RelativeLayout) this.klipPreview.getParent();
            
            this.klipVideoView.setCustomSize(embeddedVideoSize.videoWidth, embeddedVideoSize.videoHeight);
            if (this.embeddedParams != null) {
                newParent.addView(this.klipVideoView, this.embeddedParams);
            }
            newParent.requestLayout();
            
            // bring klip relative view to front of created view
            this.klipPreview.bringToFront();
            this.klipBuffering.bringToFront();
            this.klipPreviewShadow.bringToFront();
            this.klipPlay.bringToFront();
            this.klipSeekPreview.bringToFront();
            this.klipVideoBarLayout.bringToFront();
            this.klipVideoBarExpand.bringToFront();
            this.klipVideoBarPause.bringToFront();
            this.klipVideoBarPlay.bringToFront();
            this.isInFullScreenMode = false;
            
            if (!dontResume) {
                resume();
                start();
            }
            
        }
        
        dontRebuildPlayerUi = false;
    }
    
    // signal we lose surface
    public void suspend() {
        
        if (this.isReadyForPlayback() && this.mediaPlayer.getDuration() > 0) {
            seekPercent = -1;
            seekMilliseconds = this.getCurrentPosition();
        }
        this.klipViewControllerFactory.hideSecondDisplay();
        this.currentPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND_UNSUPPORTED;
        this.endWatch();
        this.cleanup();
    }
    
    // signal wake up and ready for playback
    public void resume() {
        if (this.klipVideoView.getHolder() == null
                && this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND) {
            this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_RESUME;
        } else if (this.mediaPlayer == null
                || this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND) {
            if (this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STATE_SUSPEND_UNSUPPORTED
                    || this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_IDLE) {
                this.desiredPlayerState = InternalPlayerStates.MEDIA_PLAYER_STATE_RESUME;
                openVideo();
            }
        }
        
    }
    
    /**
     * Records the stream size for later fullscreen fitting; in the row the view is refitted to its
     * current bounds right away, and in fullscreen the size is only stored.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
        videoIntrinsicHeight = videoHeight;
        videoIntrinsicWidth = videoWidth;
        
        if (!isInFullScreenMode) {
            // Size embedded view
            embeddedVideoSize.videoHeight = klipVideoView.getHeight();
            embeddedVideoSize.videoWidth = klipVideoView.getWidth();
            VideoSize optimalSize = getOptimalPlaybackSize(videoIntrinsicWidth, videoIntrinsicHeight,
                    klipVideoView.getWidth(), klipVideoView.getHeight());
            klipVideoView.setCustomSize(optimalSize.videoWidth, optimalSize.videoHeight);
            klipBlack.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Scales the video to fit the surface while keeping its aspect ratio.
     * 
     * @param videoWidth
     * @param videoHeight
     * @param surfaceWidth
     * @param surfaceHeight
     * @return
     */
    
    private VideoSize getOptimalPlaybackSize(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight) {
        
        VideoSize scaledSize = new VideoSize(0, 0);
        
        if (surfaceHeight != 0 && surfaceWidth != 0) {
            
            // When the stream has not reported its size, the embedded view size stands in, so the
            // view keeps its current shape.
            if (videoWidth == 0 && videoHeight == 0) {
                videoHeight = embeddedVideoSize.videoHeight;
                videoWidth = embeddedVideoSize.videoWidth;
            }
            // AspectRatio
            double moviewRatio = videoHeight / (double) videoWidth;
            double surfaceRatio = surfaceHeight / (double) surfaceWidth;
            
            if (surfaceRatio > moviewRatio) {
                double scaling = (double) surfaceWidth / videoWidth; // Scaling
                // Factor
                scaledSize.videoHeight = (int) (videoHeight * scaling);
                scaledSize.videoWidth = (int) (videoWidth * scaling);
            } else {
                double scaling = (double) surfaceHeight / videoHeight;
                scaledSize.videoHeight = (int) (videoHeight * scaling);
                scaledSize.videoWidth = (int) (videoWidth * scaling);
            }
        }
        return scaledSize;
    }
    
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }
    
    /**
     * Changes the flag and the play button only while the preview is visible, as
     * canShowReportSection requires.
     */
    private void setDeleteSectionVisible(boolean visible) {
        if (canShowReportSection()) {
            if (visible) {
                flaggedInfoSectionVisible = true;
                klipPlay.setVisibility(View.INVISIBLE);
            } else {
                flaggedInfoSectionVisible = false;
                klipPlay.setVisibility(View.VISIBLE);
            }
            
        }
        
    }
    
    /**
     * Handles the video flagged info top section on the preview page
     * 
     * @param visible
     */
    private void setReportSectionVisible(boolean visible) {
        // Showing the section raises it and its controls above the other row widgets and hides the
        // play button; the flag it sets also turns off scrubbing in onTouch.
        if (canShowReportSection()) {
            if (visible) {
                flaggedInfoSection.setVisibility(View.VISIBLE);
                flaggedInfoSectionVisible = true;
                klipPlay.setVisibility(View.INVISIBLE);
                
                flaggedInfoSection.bringToFront();
                
                flaggedStateIcon.bringToFront();
                flaggedStateLabel.bringToFront();
                
            } else {
                flaggedInfoSectionVisible = false;
                flaggedInfoSection.setVisibility(View.GONE);
                klipPlay.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * The report section may change only while the preview image is showing, that is, while no
     * video is displayed in the row.
     */
    private boolean canShowReportSection() {
        return this.klipPreview.getVisibility() == View.VISIBLE;
    }
    
    /*
     * Click listener for native media player
     */
    @Override
    public void onTap(MotionEvent event) {
        // Handle the tap event
        if (isReadyForPlayback() && this.isInFullScreenMode) {
            // Show the fullscreen controller
            mediaController.show();
        }
        
        // Taps before the player is ready are ignored; after that they show the fullscreen
        // controller or the embedded bar, depending on the mode.
        if (isReadyForPlayback() && !this.isInFullScreenMode) {
            // Show the embedded video bar
            showEmbeddedMediaController(true, TWO_SECOND_TIMEOUT);
        }
    }
    
    /**
     * Any pending delayed show is always cancelled, so hiding also stops a show scheduled by
     * openVideo from firing later.
     */
    private void showKlipBuffering(boolean show) {
        mHandler.removeMessages(BUFFERING_SHOW);
        if (show) {
            klipBuffering.setVisibility(View.VISIBLE);
            
        } else {
            klipBuffering.setVisibility(View.INVISIBLE);
            
        }
    }
    
    // show/hide the embedded video bar; a non-zero duration hides it again
    // after a timeout
    private void showEmbeddedMediaController(boolean show, long duration) {
        // A pending hide is always cancelled first. When the bar is already visible, it is not
        // animated again; only a new hide is scheduled. The play/pause icons are chosen from
        // isPlaying at the time of the call.
        mHandler.removeMessages(CONTROL_HIDE);
        if (show) {
            if (isPlaying()) {
                klipVideoBarPause.setVisibility(View.VISIBLE);
                klipVideoBarPlay.setVisibility(View.INVISIBLE);
            } else {
                klipVideoBarPlay.setVisibility(View.VISIBLE);
                klipVideoBarPause.setVisibility(View.INVISIBLE);
            }
            mShowVideoBarAnimation.cancel();
            mHideVideoBarAnimation.cancel();
            if (klipVideoBarLayout.getVisibility() == View.VISIBLE) {
                if (duration != 0) {
                    Message msg = mHandler.obtainMessage(CONTROL_HIDE);
                    // Only zero or non-zero matters here: any non-zero duration hides the bar
                    // after TWO_SECOND_TIMEOUT.
                    mHandler.sendMessageDelayed(msg, TWO_SECOND_TIMEOUT);
                }
            } else {
                mShowVideoBarAnimation.reset();
                mShowVideoBarAnimation.setAnimationListener(new VideoBarAnimationListener(show, duration));
                klipVideoBarLayout.setVisibility(View.VISIBLE);
                klipVideoBarLayout.startAnimation(mShowVideoBarAnimation);
            }
        } else if (klipVideoBarLayout.getVisibility() == View.VISIBLE) {
            mShowVideoBarAnimation.cancel();
            mHideVideoBarAnimation.cancel();
            mHideVideoBarAnimation.reset();
            mHideVideoBarAnimation.setAnimationListener(new VideoBarAnimationListener(show, duration));
            klipVideoBarLayout.startAnimation(mHideVideoBarAnimation);
        }
    }
    
    /*
     * Rotation listener
     */
    @Override
    public void onRotationEvent(int orientation) {
        
        // Only handle the rotation events when in fullscreen mode
        if (!this.isInFullScreenMode) {
            return;
        }
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        // Resize the width & height of the video
        int surfaceWidth = display.getWidth();
        int surfaceHeight = display.getHeight();
        
        int newOrientation;
        // Raw rotation values are mapped to requested screen orientations relative to the device's
        // natural orientation, so the same raw value gives different requests on landscape-natural
        // and portrait-natural devices; an unknown natural orientation does nothing.
        if (this.naturalDeviceOrientation == KlipMediaPlayer.NATURAL_ORIENTATION_LANDSCAPE) {
            if (orientation != 1 && orientation != 3) {
                if (orientation == 0) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else if (orientation == 1) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (this.naturalDeviceOrientation == KlipMediaPlayer.NATURAL_ORIENTATION_PORTRAIT) {
            if (orientation != 1 && orientation != 3) {
                if (orientation == 0) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else if (orientation == 3) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            return;
        }
        
        ((Activity) context).setRequestedOrientation(newOrientation);
        // The requested orientation is stored in the static field, where setFullscreen(false) uses
        // it to choose the orientation to restore.
        playerRotation = newOrientation;
        VideoSize fullScreenSize = getOptimalPlaybackSize(videoIntrinsicWidth, videoIntrinsicHeight, surfaceWidth,
                surfaceHeight);
        this.klipVideoView.setCustomSize(fullScreenSize.videoWidth, fullScreenSize.videoHeight);
        this.fullScreenOrientationChanged = true;
        /*
         * Reset the layout params to change the width and height of the root
         * module
         */
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Fresh WRAP_CONTENT params centred in the parent replace the old ones, so the view is
        // sized by setCustomSize alone.
        this.klipVideoView.setLayoutParams(params);
        this.klipVideoView.requestLayout();
        
    }
    
    /**
     * Offered when a logged-out user tries to report; each button dismisses the dialog before
     * starting its activity.
     */
    private void openKlipActionDialog() {
        final ThreeButtonMessageDialog messageDialog = new ThreeButtonMessageDialog(context, this.context
                .getResources().getString(R.string.TITLE_KLIP_ACTION_DIALOG), this.context.getResources().getString(
                R.string.MESSAGE_KLIP_ACTION_DIALOG));
        messageDialog.setOnLoginClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                launchLoginActivity();
            }
        });
        messageDialog.setOnSignupClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                launchSignupActivity();
            }
        });
        messageDialog.show();
    }
    

    /**
     * Opens the auth screen in login mode, with the source page, action and klip id, through
     * startActivityForResult with request code 0. The signup variant below uses startActivity, so
     * no result comes back from it.
     */
    private void launchLoginActivity() {
        Intent intent = new Intent(context, SignupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AuthMode", "LOGIN");
        bundle.putString("source_page", source);
        bundle.putString("source_action", "report-klip");
        bundle.putString("source_klip_id", this.rowModel.getKlipId());
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, 0);
        ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
        
    }
    
    private void launchSignupActivity() {
        Intent intent = new Intent(context, SignupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("AuthMode", "SIGNUP");
        bundle.putString("source_page", source);
        bundle.putString("source_action", "report-klip");
        bundle.putString("source_klip_id", this.rowModel.getKlipId());
        intent.putExtras(bundle);
        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
    }
    
    /**
     * Sends the report, then switches the row to its reported look: the icon variant depends on
     * whether the fallback display width is 720, and a confirmation dialog is shown.
     */
    private void reportKlip() {
        this.klipController.reportAbusiveKlip(this.rowModel.getKlipId());
        if (DisplayUtils.getFallbackDisplayWidth(context) == 720) {
            this.flaggedStateIcon.setImageResource(R.drawable.flaggedicon_720);
        } else {
            this.flaggedStateIcon.setImageResource(R.drawable.flaggedicon_480);
        }
        this.flaggedStateLabel.setText(this.context.getResources().getString(R.string.VIDEO_REPORTED_KLIP));

        OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(context,
                context.getResources().getString(R.string.TITLE_REPORT_KLIP_DIALOG), 
                context.getResources().getString(R.string.MESSAGE_REPORT_KLIP_DIALOG),
                context.getResources().getString(R.string.BTN_OK_LABEL));
        messageDialog.show();

    }
    
    /***********************************************************************************************
     * 
     * Life cycle handlers
     * 
     ***********************************************************************************************/
    
    /**
     * On expand to fullscreen
     * 
     * From a regular player to the fullscreen player, if the application state
     * transition is accepted.
     */
    private void onVideoPlayExpandToFullscreen() {
        // Fullscreen is entered only if the controller accepts the application-state change, so a
        // refused transition leaves the player in the row.
        if (this.klipController.transitionApplicationState(ApplicationState.KLIP_VIEW_FULLSCREEN)) {
            this.setFullscreen(true);
        }
    }
    
    /**
     * On video play back from fullscreen
     * 
     * From a fullscreen player to a non-fullscreen player transition to the
     * previous state
     */
    private void onVideoPlayBackFromFullscreen() {
        // Leaves fullscreen first and then restores the previous application state.
        this.setFullscreen(false);
        this.klipController.transitionApplicationStateToPreviousState();
    }
    
    /*
     * Overrides from the media controller interface
     */
    private boolean canPause;
    private boolean canSeekBack;
    private boolean canSeekForward;
    
    @Override
    public boolean canPause() {
        return canPause;
    }
    
    @Override
    public boolean canSeekBackward() {
        return canSeekBack;
    }
    
    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }
    
    @Override
    public int getBufferPercentage() {
        // Reports 0 when there is no player; otherwise the last value from the buffering listener.
        return (this.mediaPlayer != null) ? this.currentBufferPercentage : 0;
    }

    @Override
    public int getAudioSessionId() {
        return (this.mediaPlayer != null) ? this.mediaPlayer.getAudioSessionId() : 0;
    }
    
    @Override
    public int getCurrentPosition() {
        return this.isInPlaybackState() ? this.mediaPlayer.getCurrentPosition() : 0;
    }
    
    @Override
    public int getDuration() {
        // Returns the cached duration once known. Outside a playback state it returns -1 and
        // clears the cache, so the next stream reads its own duration.
        if (isInPlaybackState()) {
            if (this.duration > 0) {
                return this.duration;
            }
            
            this.duration = this.mediaPlayer.getDuration();
            return this.duration;
        }
        this.duration = -1;
        return this.duration;
    }
    
    // mediacontroller may use these states to draw play/pause images
    private boolean isInPlaybackState() {
        return mediaPlayer != null
                && this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_STATE_ERROR
                && this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_IDLE
                && this.currentPlayerState != InternalPlayerStates.MEDIA_PLAYER_PREPARING;
    }
    
    @Override
    public boolean isPlaying() {
        // Both checks are needed: after onPhoneRingingEvent pauses the native player, the state
        // stays STARTED but this returns false.
        return this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED && this.mediaPlayer.isPlaying();
    }
    
    public boolean isPreparing() {
        // Counts as preparing while really preparing, while STARTED but not actually playing (as
        // after a call pause), or whenever a start is still pending in the desired state.
        boolean paused = this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED
                && !this.mediaPlayer.isPlaying();
        return this.currentPlayerState == InternalPlayerStates.MEDIA_PLAYER_PREPARING || paused
                || this.desiredPlayerState == InternalPlayerStates.MEDIA_PLAYER_STARTED;
    }
    
    @Override
    public void pause() {
        pause(this.row);
    }
    
    @Override
    public void seekTo(int pos) {
        // Seeking is a no-op before the player is prepared or when already at the position; unlike
        // seekToPercent, it does not restart playback.
        if (isInPlaybackState() && this.mediaPlayer.getCurrentPosition() != pos) {
            mediaPlayer.seekTo(pos);
        }
    }
    
    @Override
    public void start() {
        // Hides the preview even when playback is only pending, so the row shows the video surface
        // while preparing.
        startVideoPlayback();
        klipPreview.setVisibility(View.INVISIBLE);
    }
    
    private int getScaledTouchSlop() {
        if (scaledTouchSlop == null) {
            scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }
        return scaledTouchSlop;
    }
    
    public int getScrubCount() {
        return scrubCount;
    }
    
    /**
     * Opens a new watch segment at the current position; any segment left open is overwritten, so
     * callers close segments with endWatch before seeking or stopping.
     */
    private void beginWatch() {
        if (watchStartTime != -1) {

        }
        
        watchStartTime = -1;
        if (mediaPlayer != null) {
            watchStartTime = mediaPlayer.getCurrentPosition();
        }
    }
    
    /**
     * Reports the open segment, if any, and clears it, so calling it twice in a row reports only
     * once.
     */
    private void endWatch() {
        sendContinousPlaybackEvent();
        watchStartTime = -1;
        
    }
    
    /**
     * Reports only segments of at least one whole second. For example, a start at 10000 ms and a
     * current position of 55000 ms give 45 seconds; with a 90 s clip the completion is 45*100/90 =
     * 50 percent, and an unknown length gives 0.
     */
    private void sendContinousPlaybackEvent() {
        
        if (watchStartTime != -1 && mediaPlayer != null) {
            int diff = (mediaPlayer.getCurrentPosition() - watchStartTime) / 1000;
            
            if (diff > 0) {
                this.klipController.watch(this.rowModel.getKlipId(), diff);
                Event event = new Event("Video-view-finish");
                event.addProperty("Video-id", this.rowModel.getKlipId());
                
                int videoLength = mediaPlayer.getDuration() / 1000;
                
                event.addProperty("Video-length", videoLength);
                event.addProperty("Video-type", "Public");
                
                event.addProperty("Page-source", this.source);
                event.addProperty("Watch-length", diff);
                event.addProperty("Completion-percentage", videoLength > 0 ? diff * 100 / videoLength : 0);
                event.addProperty("Video-reply", this.rowModel.getParentKlipId() != null
                        && this.rowModel.getParentKlipId().trim().length() > 0 ? "Yes" : "No");
                
                this.klipController.sendEvent(event);
            }
        }
    }
    
    // cleanup helpers
    public void unloadResources() {
        // Drops the preview drawable so its bitmap can be reclaimed while the row is off screen;
        // reloadResources decodes it again from the row model path.
        if (this.klipPreview != null) {
            this.klipPreview.setImageDrawable(null);
            klipPreview.invalidate();
        }
    }
    
    public void reloadResources() {
        if (this.klipPreview != null && this.rowModel != null && this.rowModel.getPreviewPath() != null) {
            this.klipPreview.setImageDrawable(Drawable.createFromPath(this.rowModel.getPreviewPath()));
            
        }
        
    }
    
    /**
     * Plain width/height pair, in pixels, used for scaled, embedded and fullscreen sizes.
     */
    private static class VideoSize {
        int videoWidth;
        int videoHeight;
        
        VideoSize(int width, int height) {
            this.videoWidth = width;
            this.videoHeight = height;
        }
    }
    
    /**
     * Codes for currentPlayerState and desiredPlayerState. SUSPEND, SUSPEND_UNSUPPORTED, RESUME
     * and REFRESH_URL are local states for surface loss and URL refresh, on top of the usual
     * MediaPlayer stages.
     */
    private static class InternalPlayerStates {
        static final int MEDIA_PLAYER_STATE_ERROR = 0;
        
        static final int MEDIA_PLAYER_IDLE = 1;
        
        static final int MEDIA_PLAYER_INITIALIZED = 2;
        
        static final int MEDIA_PLAYER_PREPARING = 3;
        
        static final int MEDIA_PLAYER_PREPARED = 4;
        
        static final int MEDIA_PLAYER_STARTED = 5;
        
        static final int MEDIA_PLAYER_PAUSED = 6;
        
        static final int MEDIA_PLAYER_STOPPED = 7;
        
        static final int MEDIA_PLAYER_PLAYBACK_COMPLETE = 8;
        
        static final int MEDIA_PLAYER_STATE_SUSPEND = 9;
        
        static final int MEDIA_PLAYER_STATE_SUSPEND_UNSUPPORTED = 10;
        
        static final int MEDIA_PLAYER_STATE_RESUME = 11;
        
        static final int MEDIA_PLAYER_STATE_REFRESH_URL = 12;
        
    }
    
    @Override
    public void actionTriggered(int actionId) {
        if (actionId == R.id.ACTION_DELETE_KLIP) {
            deleteKlip();
        } else if (actionId == R.id.ACTION_REPORT_KLIP) {
            onReportKlip();
        } else if (actionId == R.id.ACTION_PROTECTED) {
            onProtected();
        }
        
    }
    
     @Override
     public int getOrder() {
         return 0;
     }
    
    @Override
    public List<Action> getActions() {
        List<Action> actions;
        if (this.rowModel.isOwnKlip()) {
            actions = new ArrayList<Action>();
            actions.add(new Action(R.id.ACTION_DELETE_KLIP, this.context.getResources().getString(
                    R.string.VIDEO_DELETE_KLIP)));
        } else {
            actions = new ArrayList<Action>();
            actions.add(new Action(R.id.ACTION_REPORT_KLIP, this.context.getResources().getString(
                    R.string.VIDEO_REPORT_KLIP)));
            if (rowModel.hasDynamicUrl()) {
                actions.add(new Action(R.id.ACTION_PROTECTED, this.context.getResources().getString(
                        R.string.PROTECTED_FACEBOOK_VIDEO)));
            }
            
        }
        return actions;
    }

    
    private void onProtected() {
        // A missing or empty owner name is replaced by a generic phrase before it is formatted
        // into the message, and the replacement is kept in the field.
        if (ownerName == null || ownerName.isEmpty()) {
            ownerName = "the owner";
        }
        String message = String.format(context.getString(R.string.PROTECTED_FACEBOOK_VIDEO_TEXT), this.ownerName);
        showDialogMessage(R.string.PROTECTED_FACEBOOK_VIDEO, message, R.string.SETTINGS_ABOUT_BUTTON);
    }
    
    protected void showDialogMessage(int title, String message, int buttonLabel) {
        final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(context, this.context.getResources()
                .getString(title), message, this.context.getResources().getString(buttonLabel));
        // The click listener is set in onShow because the dialog's positive button can be looked
        // up only once the dialog is shown; it just dismisses the dialog.
        messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });
            }
        });
        messageDialog.show();
        
    }
    
    private class VideoBarAnimation extends AlphaAnimation {
        
        /**
         * Fades between fully transparent and 0.7 alpha over 300 ms: in for show, out for hide.
         */
        public VideoBarAnimation(boolean show) {
            super(show ? 0f : 0.7f, show ? 0.7f : 0f);
            setDuration(300);
        }
    }
    
    private int getNaturalDeviceOrientation() {
        // Infers the natural orientation from the current rotation and pixel size. For example,
        // rotation 0 with 1080x1920 is portrait-natural, and rotation 90 with 1920x1080 is
        // portrait-natural too, because the screen is turned.
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
            return NATURAL_ORIENTATION_PORTRAIT;
        } else {
            return NATURAL_ORIENTATION_LANDSCAPE;
        }
    }
    
    /**
     * Finishes a bar animation: after showing, the bar stays visible and a hide is scheduled if
     * the duration was non-zero; after hiding, the bar becomes invisible.
     */
    private class VideoBarAnimationListener implements Animation.AnimationListener {
        
        private boolean mShow;
        private long mDuration;
        
        public VideoBarAnimationListener(boolean show, long duration) {
            mShow = show;
            mDuration = duration;
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mShow) {
                mHandler.removeMessages(CONTROL_HIDE);
                // schedule hiding the video bar again
                Message msg = mHandler.obtainMessage(CONTROL_HIDE);
                if (mDuration != 0) {
                    mHandler.sendMessageDelayed(msg, TWO_SECOND_TIMEOUT);
                }
                klipVideoBarLayout.setVisibility(View.VISIBLE);
            } else {
                klipVideoBarLayout.setVisibility(View.INVISIBLE);
                
            }
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationStart(Animation animation) {
            // A hide that was already pending is cancelled so it cannot cut into the running
            // animation.
            mHandler.removeMessages(CONTROL_HIDE);
        }
    }
    
    /**
     * True only while setFullscreen runs; surfaceDestroyed reads it to skip rebuilding the row UI.
     */
    private boolean dontRebuildPlayerUi = false;
    /**
     * Set by releaseAndCleanupPlayer; the delayed auto-play in checkForAutoPlay checks it before
     * playing.
     */
    private boolean aboutToBeDestroyed = false;
    
    @Override
    public void onPhoneRingingEvent(int state) {
        // A ringing call pauses only the native player and keeps the state at STARTED, and
        // resumeAfterCall marks the pause for the idle branch.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            if (isPlaying()) {
                logger.debug("Incoming call during video playback. Pausing stream.");
                
                endWatch();
                mediaPlayer.pause();
                this.resumeAfterCall = true;
            }
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // When the call ends, playback restarts only if it was paused by a call or by a
            // fullscreen surface loss, and only while a player exists.
            if (this.resumeAfterCall) {
                logger.debug("Phone idle and pending playback detected. Resuming stream");
                if (mediaPlayer != null) {
                    this.resumeAfterCall = false;
                    mediaPlayer.start();
                    beginWatch();
                }
                
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            logger.debug("Phone off hook");
        }
    }
}
