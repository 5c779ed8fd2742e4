/*
 * Plays one klip full screen. On each resume it reads the klip id from the launching intent, asks
 * the controller for that klip and streams its URL in a VideoView with media controls. Before the
 * content view is set, the window loses its title, goes fullscreen, keeps the screen on and
 * follows the sensor orientation, and the keep-screen-on flag is cleared on destroy. The activity
 * finishes when the video completes. A missing view or id, or a failure opening the URI, shows a
 * single error dialog whose OK button closes the screen.
 */
package com.solbera.view.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Klip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KlipPlayerActivity extends BaseKlipActivity implements MediaPlayer.OnCompletionListener {
    
    public static Logger logger = LoggerFactory.getLogger(KlipPlayerActivity.class);
    
    private VideoView klipVideoView;
    public String klipUrl;
    
    private MediaController mediaController;
    
    /** Request code for playing a klip. */
    public static final int PLAY_REQUEST_CODE = 151;
    
    public static final String KLIP_ID = "klip_id";

	/**
	 * Set the first time the error dialog is shown, so later failures in the same activity do not
	 * stack more dialogs.
	 */
	private boolean errorDisplayed = false;
    
    @Override
    protected void doOnDestroy() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
        
    @Override
    protected void initContentView(int screenWidth) {
        setContentView(R.layout.klip_player);
    }
    
    @Override
    protected void doBeforeInitContentView() {
        // make it fullscreen
        fixedOrientation = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Android accepts requestWindowFeature only before a content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.doBeforeInitContentView();
    }
    
    @Override
    protected void doOnResume() {
        // The view and the klip are looked up on every resume, so returning to the screen
        // re-fetches the klip and restarts playback through openVideo.
        klipVideoView = (VideoView) findViewById(R.id.klipVideo);    
        
        String klipId = getIntent().getStringExtra(KLIP_ID);
        if (klipVideoView != null && klipId != null) {
            getKlipController().getKlip(klipId, false, new AsyncOperationCompletedHandlerableObserver<Klip>() {

                @Override
                public Handler getHandler() {
                    return KlipPlayerActivity.this.getHandler();
                }

                @Override
                public void onAsyncOperationCompleted(Klip result) {
                	// Playback starts only when both the klip and its URL are present.
                	if (result != null && result.getUrl() != null) {
                        klipUrl = result.getUrl();
	                    openVideo();
                	}
                }});
        }
        else {
            showErrorAlert();
        }   
    }
    
    @Override
    protected void doOnPause() {
        if (klipVideoView != null) {
            // Pausing when the screen is left stops the stream; doOnResume starts it again through
            // openVideo.
            klipVideoView.pause();
        }
    }
    
    private void openVideo() {
        // The reply can arrive after the user has left, so a finishing activity skips playback.
        if (isFinishing()) {
            return;
        }
        try {
            klipVideoView.setVideoURI(Uri.parse(klipUrl));

            mediaController = new MediaController(this);
            klipVideoView.setMediaController(mediaController);
            // A timeout of 0 keeps the controls visible until they are hidden explicitly.
            mediaController.show(0);
            klipVideoView.setOnCompletionListener(this);
            klipVideoView.requestFocus();
            klipVideoView.start();
        }
        catch (Exception e) {
            showErrorAlert();
        }
    }

    private void showErrorAlert() {
        // Ignore an attempt to show a second error dialog.
        if (isFinishing() || errorDisplayed) {
            return;
        }
        errorDisplayed = true;

        try{
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
            lBuilder.setTitle(R.string.title_videoplayer_error);
            // Not cancelable, so the back key cannot dismiss it; only OK, which finishes the
            // activity, closes it.
            lBuilder.setCancelable(false);
	        lBuilder.setMessage(R.string.message_videoplayer_error);
	
	        lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface pDialog, int pWhich)
	            {
	                finish();
	            }
	        });
	        
	        AlertDialog lDialog = lBuilder.create();
	        lDialog.show();
        } catch(Exception ex) {
            // A failure to show the dialog is logged and otherwise ignored.
            logger.error("Problem showing error dialog in KlipPlayerActivity.", ex);        	
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end of the video closes the player.
        finish();
    }

}
