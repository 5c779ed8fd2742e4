/*
 * Drives a page that previews a video file before it is posted, whether recorded, picked from the
 * camera roll or received through a system share. It inflates a width-specific layout and plays
 * the file with a MediaPlayer drawn on the VideoView's surface. A tap toggles play and pause, and
 * a horizontal drag seeks. Page-flow callbacks manage the player: it is created in posted handler
 * runnables after the in-animation or page start, and released with its position saved on pause.
 * On resume it is rebuilt and re-seeked unless ignoreOnResume says the player was just created. On
 * cancel or interruption the file is registered with the media store, kept or deleted through a
 * context menu on the cancel button, and pending recording alerts from the page are shown as
 * dialogs.
 */
package com.solbera.page.previewvideo;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.User;
import com.solbera.model.service.MediaStoreRegistrationService;
import com.solbera.model.service.NetworkService;
import com.solbera.page.BasePageController;
import com.solbera.page.PageFlowController;
import com.solbera.page.PageFlowController.PageFlowDirection;
import com.solbera.page.VideoRecordingAlertMessage;
import com.solbera.page.VideoRecordingAlertMessage.AlertMessageSeverity;
import com.solbera.page.flow.AnimationsListener;
import com.solbera.page.postvideo.PostVideoPage;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.video.VideoSafeStore;
import com.solbera.view.KlipBarBuilder;
import com.solbera.view.KlipControlBarView;
import com.solbera.view.OnControlBarSelectionChanged;
import com.solbera.view.touchables.KlipTouchImageButton;
import com.solbera.view.utils.DisplayUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own control bar listener, player error and completion listener, and touch listener
 * for the VideoView, so all player and gesture callbacks land on this object's shared state.
 */
public class PreviewVideoPageController extends BasePageController<PreviewVideoPage, Void, Void> implements OnControlBarSelectionChanged,
MediaPlayer.OnErrorListener, OnTouchListener, OnCompletionListener {

    private static Logger logger = LoggerFactory.getLogger(PreviewVideoPageController.class);
    /**
     * Null until the runnable posted by initMediaPlayer runs; reset to null after release in
     * onPageFlowPaused, which is what makes onPageFlowResumed rebuild it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Cached view reference, filled on first use by its getter from the page view, so getters work
     * only after initContentView has called setPageView.
     */
    private ImageView thumbnailView;
    private VideoView videoPreview;

    private ImageView playButton;
    private KlipControlBarView previewControlBar;
    /**
     * Null until getScaledTouchSlop first reads it from ViewConfiguration.
     */
    private Integer scaledTouchSlop;
    /**
     * True once a drag since the last ACTION_DOWN has moved past the slop, so the following
     * release is not treated as a tap.
     */
    private boolean scrubbed;
    private ImageButton cancelButton;
    /**
     * Set from the thumbnail's shape in initMediaPlayer and handed to PostVideoPage on continue.
     */
    private boolean isPortrait;
    @Inject
    protected KlipController klipController;
    @Inject
    protected NetworkService networkService;
    @Inject
    protected MediaStoreRegistrationService mediaStoreRegistrationService;

    /**
     * Request code used both when starting the record-limit upgrade intent and when matching its
     * result in onActivityResult.
     */
    public static final int ADD_FRIENDS = 1;

    // touch actions
    private PointerCoords touchedDown = new PointerCoords();
    /**
     * Scratch coordinates for the current event, while touchedDown keeps the ACTION_DOWN point for
     * tap detection.
     */
    private PointerCoords pointerCoords = new PointerCoords();
    /**
     * X of the last point at which a seek was issued, so each further seek needs another
     * slop-sized horizontal move.
     */
    private PointerCoords previousPointerCoords = new PointerCoords();

    public PreviewVideoPageController(Context context, PreviewVideoPage page, PageFlowController<Void, Void> pageFlowController) {
        super(context, page, pageFlowController);
    }

    @Override
    public Animation getInAnimation(PageFlowDirection direction, AnimationsListener animationsListener) {
        // Entering forward has no animation; only coming back uses the base animation.
        return direction == PageFlowDirection.BACK ? super.getInAnimation(direction, animationsListener) : null;
    }

    @Override
    public Animation getOutAnimation(PageFlowDirection direction, AnimationsListener animationsListener) {
        // Mirror of getInAnimation: leaving forward animates, leaving backward does not.
        return direction == PageFlowDirection.BACK ? null : super.getOutAnimation(direction, animationsListener);
    }

    @Override
    public View initContentView(ViewGroup root) {

        ((Activity) getContext()).getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Picks one of these resources by display width; several width classes share the 480 and
        // 720 layouts.
        final int layoutId = DisplayUtils.selectForDisplayWidth(
                getContext(),
                R.layout.preview_video_480,
                R.layout.preview_video_480,
                R.layout.preview_video_720,
                R.layout.preview_video_800,
                R.layout.preview_video_720);

        // Inflated without attaching; setPageView must run before any lazy view getter, including
        // getPreviewControlBar just below.
        View pageView = LayoutInflater.from(getContext()).inflate(layoutId, root, false);

        setPageView(pageView);


        // The bar is built first and then reports button selections to handleSelectionChanged.
        KlipBarBuilder.buildVideoPreviewControlBar(getPreviewControlBar(), getContext(), DisplayUtils.getFallbackDisplayWidth(getContext()));
        getPreviewControlBar().registerSelectionChangedListener(this);

        ((Activity) getContext()).registerForContextMenu(getCancelButton());

        refreshUserValues();

        // Share-action entries show pending alerts at once; other entries wait for the forward
        // in-animation in onStartInAnimation.
        if (getPage().isFromSystemShareAction()) {
            checkPendingErrors();
        }

        return pageView;
    }

    @Override
    public void onStartInAnimation(PageFlowDirection direction) {
        super.onStartInAnimation(direction);
        if (direction == PageFlowDirection.FORWARD && !getPage().isFromSystemShareAction()) {
            // Skipped for share actions because initContentView already showed the alert.
            checkPendingErrors();
        }
    }

    @Override
    public void onEndInAnimation(PageFlowDirection direction) {
        super.onEndInAnimation(direction);

        final PreviewVideoPage page = getPage();

        // initMediaPlayer is posted below on every in-animation end, whatever the direction.
        if (direction == PageFlowDirection.FORWARD && (page.isFromCameraRoll() || page.isFromSystemShareAction())) {
            // prevent onPageFlowResumed() from initializing the media player again
            ignoreOnResume = true;
        }

        ((Handlerable) getContext()).getHandler().post(
                new Runnable() {

                    @Override
                    public void run() {

                        // Runs on a later handler turn, after this callback returns;
                        // initMediaPlayer then posts the player creation itself.
                        initMediaPlayer();
                    }
                });

        // A recording ended by the back button is handled as a back press right after arrival, and
        // the flag is cleared first so that handling happens only once.
        if (getPage().isRecordingStoppedByBackButton()) {

            getPage().setRecordingStoppedByBackButton(false);

            onBackPressed();
        }
    }

    @Override
    public void onEndOutAnimation(PageFlowDirection direction) {
        super.onEndOutAnimation(direction);

        if (mediaPlayer != null) {
            // The player is released when the page leaves.
            mediaPlayer.release();
        }
    }

    @Override
    public void onStartPage() {

        super.onStartPage();

        if (getPage().isFromSystemShareAction()) {

            // The player is created here, so the first resume callback must not build another one.
            ignoreOnResume = true;

            ((Handlerable) getContext()).getHandler().post(
                    new Runnable() {

                        @Override
                        public void run() {

                            initMediaPlayer();
                        }
                    });
        }
    }

    @Override
    public void handleSelectionChanged(KlipTouchImageButton newSelectedButton) {

        // Selections are ignored while the base controller denies page interaction.
        if (isPageInteractionDenied()) {
            return;
        }

        switch (newSelectedButton.getId()) {
            case R.id.videoCancelButton:
                // Cancel in the control bar takes the same path as back, minus the base
                // onBackPressed call.
                doOnBackPressed();
                break;
            case R.id.videoContinue:

                final PreviewVideoPage page = getPage();
                // Carries the page's video data forward; the last argument is true when location
                // is disabled.
                final PostVideoPage postVideoPage = new PostVideoPage(
                        page.getVideoFilePath(),
                        page.getVideoDuration(),
                        page.getVideoContentValues(),
                        page.isVideoAddedToMediaStore(),
                        page.isFromSystemShareAction(),
                        page.isFromCameraRoll(),
                        !klipController.isLocationEnabled());

                // Optional extra from the launching intent; null is passed through as is.
                final String parentKlipId = ((Activity) getContext()).getIntent().getStringExtra("parentKlipId");

                postVideoPage.setParentKlipId(parentKlipId);
                postVideoPage.setIsPortrait(isPortrait);

                getPageFlowController().openNewPage(postVideoPage);

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        if (isPageInteractionDenied()) {
            return;
        }

        super.onBackPressed();
        doOnBackPressed();
    }

    private void doOnBackPressed() {

        // Once the video is in the media store, leaving just closes the page and ends the whole
        // flow when closeCurrentPage returns true; otherwise the user must choose keep, delete or
        // cancel from the context menu.
        if (getPage().isVideoAddedToMediaStore()) {

            if (getPageFlowController().closeCurrentPage()) {

                getPageFlowController().endPageFlow(null);
            }
        } else {

            ((Activity) getContext()).openContextMenu(getCancelButton());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning false below makes MediaPlayer call onCompletion afterwards, which rewinds and
        // shows the play button and thumbnail again.
        logger.error("Video preview media player generated error [" + what + "]. Extra [" + extra + "].");

        Toast.makeText(
                getContext(),
                "There was an error while playing the video.",
                Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onEndFlow() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onPageFlowPaused() {
        // The position is saved to the page before release so onPageFlowResumed can seek back to
        // it.
        if (mediaPlayer != null) {

            getPage().setCurrentPosition(mediaPlayer.getCurrentPosition());

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            // Nulling here is what tells onPageFlowResumed to create a new player.
            mediaPlayer = null;
        }

        // Cleared so the next resume after any pause always rebuilds the player.
        ignoreOnResume = false;

        // A pause counts as an interruption, so an unsaved video may be registered with the media
        // store here.
        onPageFlowInterrupted();

    }

    @Override
    public void onPageFlowResumed() {

        // Set only right after a camera-roll or share entry, where the player was just created.
        if (ignoreOnResume) {
            return;
        }

        final PreviewVideoPage page = getPage();

        ((Handlerable) getContext()).getHandler().post(
                new Runnable() {

                    @Override
                    public void run() {
                        // Rebuilt only after a pause has released it.
                        if (mediaPlayer == null) {
                            initMediaPlayer();

                            ((Handlerable) getContext()).getHandler().post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            mediaPlayer.seekTo(getPage().getCurrentPosition());
                                        }
                                    });
                        }
                    }
                });

        refreshUserValues();

    }

    @Override
    public void onPageFlowInterrupted() {

        final PreviewVideoPage page = getPage();

        // Only a video that has a path, is not yet registered and was not discarded is saved, so
        // repeated interruptions register it once.
        if (!page.isVideoAddedToMediaStore() && !page.isVideoDiscarded() && page.getVideoFilePath() != null) {

            // A recipient_id extra marks a recording made for a conversation.
            final String conversationId = ((Activity) getContext()).getIntent().getStringExtra("recipient_id");

            // for video recordings belonging to a conversation, do not add to camera roll
            if (conversationId == null) {

                mediaStoreRegistrationService.addVideoToMediaStore(
                        getContext(),
                        page.getVideoFilePath(),
                        page.getVideoContentValues(),
                        page.getVideoDuration());

                // The file name goes into VideoSafeStore and the page is marked as added, which
                // turns later back presses into a plain close.
                VideoSafeStore.addToSafeStore(new File(page.getVideoFilePath()).getName());
                page.setVideoAddedToMediaStore(true);
            }
        }
    }

    @Override
    public void refreshPage() {

        refreshUserValues();
    }

    private void refreshUserValues() {

        // Uses the cached model user when present; otherwise fetches it and sets it on the page
        // later, delivered on the context's handler.
        final User existingUser = klipController.getKlipModel().getUser();

        if (existingUser != null) {

            getPage().setUser(existingUser);
        } else {

            klipController.getUserAsync(
                    klipController.getLoggedInUserId(),
                    new AsyncOperationCompletedHandlerableObserver<User>() {

                        @Override
                        public void onAsyncOperationCompleted(User user) {

                            getPage().setUser(user);
                        }

                        @Override
                        public android.os.Handler getHandler() {

                            return ((Handlerable) getContext()).getHandler();
                        }
                    });
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only events on the video preview are handled and consumed; any other view gets false.
        final VideoView vp = getVideoPreview();

        if (v == vp) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    // The down point starts both tap detection and the drag baseline, and clears
                    // any earlier scrub.
                    event.getPointerCoords(0, touchedDown);

                    previousPointerCoords.x = touchedDown.x;
                    previousPointerCoords.y = touchedDown.y;
                    scrubbed = false;

                    break;
                case MotionEvent.ACTION_MOVE:

                    event.getPointerCoords(0, pointerCoords);

                    // Only horizontal movement counts toward seeking.
                    if (Math.abs(pointerCoords.x - previousPointerCoords.x) > getScaledTouchSlop()) {

                        scrubbed = true;
                        final PreviewVideoPage page = getPage();

                        if (page != null && mediaPlayer != null) {

                            // Seeks proportionally to x across the stored preview width: for
                            // example, duration 10000 ms, width 480 and x 240 give 240 * 10000 /
                            // 480 = 5000 ms.
                            mediaPlayer.seekTo((int) (pointerCoords.x * page.getVideoDuration() / page.getVideoPreviewWidth()));

                            previousPointerCoords.x = pointerCoords.x;
                            previousPointerCoords.y = pointerCoords.y;
                        } else {
                            // Without a page or player the move is left unconsumed.
                            return false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                // ACTION_OUTSIDE is handled like a release.
                case MotionEvent.ACTION_UP:

                    event.getPointerCoords(0, pointerCoords);

                    // A tap is a release with no scrub since down and within the slop on both axes
                    // from the down point.
                    if (!scrubbed &&
                            Math.abs(pointerCoords.x - touchedDown.x) <= getScaledTouchSlop() &&
                            Math.abs(pointerCoords.y - touchedDown.y) <= getScaledTouchSlop()) {

                        // Starting hides both play button and thumbnail; pausing shows only the
                        // play button, leaving the current frame visible.
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            getPlayButton().setVisibility(View.GONE);
                            getThumbnailView().setVisibility(View.GONE);
                        } else {
                            mediaPlayer.pause();
                            getPlayButton().setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds to the start and restores the play button and thumbnail, ready for another tap
        // to play.
        mediaPlayer.seekTo(0);
        getPlayButton().setVisibility(View.VISIBLE);
        getThumbnailView().setVisibility(View.VISIBLE);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        switch (v.getId()) {

            // Only the cancel button gets this menu, titled with the pending-video string.
            case R.id.videoCancelButton:
                ((Activity) getContext()).getMenuInflater().inflate(R.menu.recording_video_pending, menu);
                menu.setHeaderTitle(R.string.VIDEO_PENDING);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        final String videoFilePath =getPage().getVideoFilePath();
        switch (item.getItemId()) {
            // Keep registers the file with the media store, drops it from the safe store and
            // closes the page.
            case R.id.keep_recorded_video:
                mediaStoreRegistrationService.addVideoToMediaStore(
                        getContext(),
                        videoFilePath,
                        getPage().getVideoContentValues(),
                        getPage().getVideoDuration());

                getPage().setVideoAddedToMediaStore(true);

                VideoSafeStore.removeFromSafeStore(new File(videoFilePath).getName());

                getPageFlowController().closeCurrentPage();
                result = true;
                break;
            // Delete sends an analytics event, removes the file, drops it from the safe store and
            // closes the page.
            case R.id.delete_recorded_video:
                deleteRecordedVideo();

                VideoSafeStore.removeFromSafeStore(new File(videoFilePath).getName());

                getPageFlowController().closeCurrentPage();
                result = true;
                break;
            // Cancel consumes the choice and leaves the page open.
            case R.id.cancel:
                result = true;

                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    private int getScaledTouchSlop() {

        if (scaledTouchSlop == null) {
            // Read once and cached, since every move and release compares against it.
            scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        return scaledTouchSlop;
    }

    private ImageView getPlayButton() {

        if (playButton == null) {
            playButton = ((ImageView) getPageView().findViewById(R.id.playButton));
        }

        return playButton;
    }

    private KlipControlBarView getPreviewControlBar() {

        if (previewControlBar == null) {

            previewControlBar = (KlipControlBarView) getPageView().findViewById(R.id.previewControlBar);
        }

        return previewControlBar;
    }

    private VideoView getVideoPreview() {

        if (videoPreview == null) {
            videoPreview = (VideoView) getPageView().findViewById(R.id.videoPreview);
        }

        return videoPreview;
    }

    private void initMediaPlayer() {

    	logger.debug("initMediaPlayer()");
    	
        // A thumbnail is made only when a path exists; if none results, the previous thumbnail and
        // isPortrait stay unchanged.
        Bitmap thumbnail = getPage().getVideoFilePath() == null ? null : ThumbnailUtils.createVideoThumbnail(getPage().getVideoFilePath(), Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
        	// A 1280x720 thumbnail gives landscape; a square one counts as portrait because only a
        	// wider-than-tall image is landscape.
        	if (thumbnail.getWidth() > thumbnail.getHeight()) {
    			isPortrait = false;
        	} else {
        		isPortrait = true;
        	}
            getThumbnailView().setImageBitmap(thumbnail);
            getThumbnailView().setVisibility(View.VISIBLE);
        }
        
        // The preview surface and play button are shown before the player exists.
        getVideoPreview().setVisibility(View.VISIBLE);
        getPlayButton().setVisibility(View.VISIBLE);
        
        ((Handlerable) getContext()).getHandler().post(
                new Runnable() {

                    @Override
                    public void run() {
                        
                    	logger.debug("-- initMediaPlayer().run()");
                        try {
                            
                            // The player is created on a later handler turn, so callers cannot
                            // rely on mediaPlayer being set when initMediaPlayer returns.
                            mediaPlayer = new MediaPlayer();

                            mediaPlayer.setOnErrorListener(PreviewVideoPageController.this);
                            mediaPlayer.setOnCompletionListener(PreviewVideoPageController.this);

                            // Stored preview dimensions are applied when both are known; otherwise
                            // the size listener below computes them.
                            setVideoPreviewDimensions(getPage().getVideoPreviewWidth(), getPage().getVideoPreviewHeight());

                            // Frames are drawn on the VideoView's surface holder.
                            mediaPlayer.setDisplay(getVideoPreview().getHolder());
                            
                            mediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
                                
                                @Override
                                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                    
                                    // compute the preview size only when the page has no stored dimensions yet
                                    final PreviewVideoPage page = getPage();
                                    // Only the first size report computes dimensions, because
                                    // adjustVideoPreviewSize saves the result on the page.
                                    if (page.getVideoPreviewHeight() == null || page.getVideoPreviewWidth() == null) {

                                        adjustVideoPreviewSize(width, height);
                                    }
                                }
                            });

                            mediaPlayer.setDataSource(getPage().getVideoFilePath());
                            // Synchronous prepare; the duration read next is stored on the page
                            // and feeds scrubbing and PostVideoPage.
                            mediaPlayer.prepare();

                            getPage().setVideoDuration(mediaPlayer.getDuration());

                            mediaPlayer.seekTo(0);
                            
                            // Attached only after a successful prepare, so taps and scrubbing stay
                            // off when any step above throws.
                            getVideoPreview().setOnTouchListener(PreviewVideoPageController.this);
                        } catch (Exception e) {
                            // Any failure is logged and swallowed, leaving the preview visible but
                            // not playable.
                            logger.error("Error initializing video preview player", e);
                        }
                    }
                });

    }

    private ImageView getThumbnailView() {

        if (thumbnailView == null) {
            thumbnailView = (ImageView) getPageView().findViewById(R.id.thumbnailView);
        }

        return thumbnailView;
    }

    private void setVideoPreviewDimensions(Integer videoPreviewWidth, Integer videoPreviewHeight) {

        // Does nothing unless both values are known, and gives the thumbnail the same size as the
        // video so one covers the other.
        if (videoPreviewHeight != null && videoPreviewWidth != null) {

            LayoutParams layoutParams = getVideoPreview().getLayoutParams();

            layoutParams.width = videoPreviewWidth;
            layoutParams.height = videoPreviewHeight;

            getVideoPreview().setLayoutParams(layoutParams);

            layoutParams = getThumbnailView().getLayoutParams();

            layoutParams.width = videoPreviewWidth;
            layoutParams.height = videoPreviewHeight;

            getThumbnailView().setLayoutParams(layoutParams);
        }
    }
    
    private void adjustVideoPreviewSize(int width, int height) {
        
        // adjust the video surface size to preserve the video's aspect ratio
        int viewWidth = getVideoPreview().getWidth();
        int viewHeight = getVideoPreview().getHeight();
        
        double aspectRatio = (float) viewWidth / viewHeight;
        double videoAspectRatio = (float) width / height;
        
        // change the view's dimension to fit the video's aspect ratio 
        final int newViewWidth;
        final int newViewHeight;
        // View 720x1280 (0.5625) with video 1280x720 (1.78): the video is wider, so width =
        // min(720, 1280) = 720 and height = 720 / 1.78 = 405.
        if (videoAspectRatio > aspectRatio) {

            newViewWidth = Math.min(viewWidth, width);
            newViewHeight = (int) (newViewWidth / videoAspectRatio);

        } else {

            // View 720x480 (1.5) with video 480x640 (0.75): height = min(480, 640) = 480 and width
            // = 480 * 0.75 = 360.
            newViewHeight = Math.min(viewHeight, height);
            newViewWidth = (int) (newViewHeight * videoAspectRatio);
        }
        
        setVideoPreviewDimensions(newViewWidth, newViewHeight);
        // Saving on the page stops later size reports from recomputing and lets a rebuilt player
        // reuse the size.
        getPage().setVideoPreviewDimension(newViewWidth, newViewHeight);
    }

    private ImageButton getCancelButton() {

        if (cancelButton == null) {

            cancelButton = (ImageButton) getPageView().findViewById(R.id.videoCancelButton);
        }

        return cancelButton;
    }

    private void deleteRecordedVideo() {

        // Analytics for a deleted recording; Klip-message is added only when a recipient_id extra
        // exists.
        final Event event = new Event("Video-create-begin");
        event.addProperty("Record-delete", "Yes");
        event.addProperty("Network-type", networkService.getNetworkType());
        event.addProperty("Video-source", "Record-capture");
        event.addProperty("Record-capture", "Yes");

        final String parentKlipId = ((Activity) getContext()).getIntent().getStringExtra("parentKlipId");
        // A reply is any non-blank parentKlipId extra.
        event.addProperty("Video-reply", parentKlipId != null && parentKlipId.trim().length() > 0 ? "Yes" : "No");

        final String conversationId = ((Activity) getContext()).getIntent().getStringExtra("recipient_id");
        if (conversationId != null) {
            event.addProperty("Klip-message", "Yes");
        }

        klipController.sendEvent(event);

        // discard video
        final String videoFilePath = getPage().getVideoFilePath();
        // Marked discarded before deletion so onPageFlowInterrupted never registers the file; the
        // delete result and any exception are ignored.
        getPage().setVideoDiscarded(true);
        if (videoFilePath != null) {

            try {
                new File(videoFilePath).delete();
            } catch (Exception e) {
                // ignore failures to delete the file
            }
        }
    }

    private void checkPendingErrors() {

        // A dialog is shown only when the page holds a pending alert.
        final VideoRecordingAlertMessage pendingAlertMessage = getPage().getPendingAlertMessage();

        if (pendingAlertMessage != null) {

            final Builder builder = new Builder(getContext());

            builder.setCancelable(false);
            builder.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // The first press of the search key is consumed, so it cannot dismiss the
                    // dialog.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });

            // The record-limit alert offers an optional upgrade and a dismiss button, titled with
            // the seconds allowed to record.
            if (pendingAlertMessage == VideoRecordingAlertMessage.RECORD_LIMIT_REACHED) {

                if (!getPage().isMaxRecordLengthReached()) {

                    // offer the upgrade only while the maximum record length is not reached
                    builder.setPositiveButton(getContext().getString(R.string.VIDEO_LONGER_KLIPS), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();

                            final Event event = new Event("Upgrade-max-duration-recording-screen");
                            klipController.sendEvent(event);

                            // Started with the ADD_FRIENDS request code, so its result returns
                            // through onActivityResult.
                            final Intent increaseRecordLimit = IntentUtils.buildIncreaseRecordLimitIntent(getContext());

                            ((Activity) getContext()).startActivityForResult(increaseRecordLimit, ADD_FRIENDS);
                        }
                    });

                }

                builder.setNegativeButton(getContext().getString(R.string.dismiss), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                builder.setTitle(String.format(getContext().getString(R.string.VIDEO_LONGER_KLIPS_TITLE),
                        getPage().getSecondsToRecord()));

            } else {

                // always show title + message for other errors
                builder.setMessage(pendingAlertMessage.getMessageId());

                // For other alerts, OK closes the page only when the alert is fatal, and also ends
                // the flow for a share action.
                builder.setPositiveButton(getContext().getString(R.string.error_ok), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                        if (pendingAlertMessage.getSeverity() == AlertMessageSeverity.FATAL) {

                            getPageFlowController().closeCurrentPage();

                            if (getPage().isFromSystemShareAction()) {
                                getPageFlowController().endPageFlow(null);
                            }

                        }
                    }
                });

                builder.setTitle(getContext().getString(R.string.error_title));
            }

            // Set again before showing, so the dialog stays non-cancelable whichever branch ran.
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for this request code is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == ADD_FRIENDS) {

            super.onActivityResult(requestCode, resultCode, data);

            final String videoFilePath = getPage().getVideoFilePath();

            // The file leaves the safe store and is marked unregistered, so a later interruption
            // or back press handles it again.
            VideoSafeStore.removeFromSafeStore(new File(videoFilePath).getName());

            getPage().setVideoAddedToMediaStore(false);
        }
    }
    
    /**
     * Reflects the thumbnail from the most recent initMediaPlayer call.
     */
    public boolean isPortrait() {
    	return isPortrait;
    }

    /**
     * Set on camera-roll or share entry so the first resume skips rebuilding; cleared on every
     * pause.
     */
    private boolean ignoreOnResume = false;

}
