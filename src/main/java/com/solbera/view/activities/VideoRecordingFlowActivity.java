/*
 * Hosts the video recording page flow in a fullscreen, untitled, orientation-fixed window.
 * createFlowController sets up the window and then builds the VideoRecordingFlowController. HTTP,
 * resource-access and unknown exceptions are logged and reported as handled only while the current
 * page is a RecordVideoPage. On any other page they are left to the default handling.
 */
package com.solbera.view.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.solbera.page.Page;
import com.solbera.page.PageFlowController;
import com.solbera.page.flow.VideoRecordingFlowController;
import com.solbera.page.recordvideo.RecordVideoPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class VideoRecordingFlowActivity extends FlowHostActivity<Void, Void> {
	
	/**
	 * The constants below are intent extra keys and a code for the direct video message exchange.
	 */
	public static final String PARENT_KLIPID = "parentKlipId";
	
	public static final int DIRECT_VIDEO_MESSAGE = 100;	
	public static final String RECIPIENT_ID = "recipient_id";
	public static final String DIRECT_VIDEO_MESSAGE_SENT = "sent";
	public static final String DIRECT_VIDEO_MESSAGE_COMMENT = "comment";
	public static final String DIRECT_VIDEO_MESSAGE_FILE = "file";
	public static final String DIRECT_VIDEO_MESSAGE_PORTRAIT = "portrait";
	public static final String DIRECT_VIDEO_MESSAGE_THUMBNAIL = "thumb";
	public static final String DIRECT_VIDEO_MESSAGE_KLIPID = "klipid";
	
	private static Logger logger = LoggerFactory.getLogger(VideoRecordingFlowActivity.class);
	
	public VideoRecordingFlowActivity() {
		// Set in the constructor, so the flag is in place before any lifecycle callback runs.
		fixedOrientation = true;
	}
	
	@Override  
	protected void doOnCreate(Bundle savedInstanceState) {    
		super.doOnCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
	}
	
	@Override
	protected PageFlowController<Void, Void> createFlowController() {
		// requestWindowFeature must be called before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		return new VideoRecordingFlowController(this, getInjector());
	}

	@Override
	protected boolean customHandleHttpStatusCodeException(
			HttpStatusCodeException exception) {
		return logAndIgnoreIfInRecordingPage(exception);
	}



	@Override
	protected boolean customHandleResourceAccessException(
			ResourceAccessException exception) {
		return logAndIgnoreIfInRecordingPage(exception);
	}

	@Override
	protected boolean customHandleUnknownException(Exception exception) {
		return logAndIgnoreIfInRecordingPage(exception);
	}


	/**
	 * Returns true to mark the exception handled only while recording. Returning false lets the
	 * base class handle it as usual.
	 */
	private boolean logAndIgnoreIfInRecordingPage(Exception exception) {
		Page currentPage = getFlowController().getCurrentPage();
		if(currentPage instanceof RecordVideoPage) {
			logger.warn("Ignoring " + exception.getMessage(), exception);
			return true;
		}
		return false;
	}
	
}
