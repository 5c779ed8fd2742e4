/*
 * Runs the video recording flow, whose pages are created by the factory below for four page types.
 * Starting opens a preview of a previously saved video when one exists, otherwise the record page.
 * Ending clears the saved video, reports a cancel event when no usable video was produced, and
 * finishes the hosting Activity. The three services are injected by the base constructor.
 */
package com.solbera.page.flow;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solbera.controller.KlipController;
import com.solbera.model.domain.Event;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.VideoSharingService;
import com.solbera.page.BasePageController;
import com.solbera.page.Page;
import com.solbera.page.PageController;
import com.solbera.page.entercaption.EnterCaptionPage;
import com.solbera.page.entercaption.EnterCaptionPageController;
import com.solbera.page.postvideo.PostVideoPage;
import com.solbera.page.postvideo.PostVideoPageController;
import com.solbera.page.previewvideo.PreviewVideoPage;
import com.solbera.page.previewvideo.PreviewVideoPageController;
import com.solbera.page.recordvideo.RecordVideoPage;
import com.solbera.page.recordvideo.RecordVideoPageController;

public class VideoRecordingFlowController extends BasePageFlowController<Void, Void> {

	/**
	 * These fields have no initializers, so the values injected during the super constructor
	 * survive.
	 */
	@Inject
	private VideoSharingService videoSharingService;

	@Inject
	private KlipController klipController;
	
	@Inject
	private NetworkService networkService;
	
	public VideoRecordingFlowController(Context context, Injector injector) {
		super(context, injector);
	}

	@Override
	public void startPageFlow(Void input){
		super.startPageFlow(input);
		Page page;
		Uri videoUri = videoSharingService.getCurrentVideoUri();
		if(videoUri != null){
			page = new PreviewVideoPage(videoUri, getContext(), true);
			// Cleared once consumed, so the next start opens the record page unless a video is
			// saved again.
			videoSharingService.saveCurrentVideoUri(null);
		} else {				
			page = new RecordVideoPage();
		}
		openNewPage(page);
	}
	
	@Override
	public void endPageFlow(Void output) {
		
		// Cleared on every end, whichever page is showing.
		videoSharingService.saveCurrentVideoUri(null);
		Page currentPage = getCurrentPage();
		// A cancel is reported when the record page has no video source or the preview page's file
		// is not valid; any other page sends nothing.
		if ((currentPage instanceof RecordVideoPage && ((RecordVideoPage)currentPage).isHavingNoVideoSource()) ||
			(currentPage instanceof PreviewVideoPage && !((PreviewVideoPage)currentPage).isVideoFileValid()))
		{		
			// Report the cancelled recording
			Event e = new Event("Video-create-begin");
			e.addProperty("Record-cancel", "Yes");		
			e.addProperty("Video-source", "Not-set");
			e.addProperty("Network-type", networkService.getNetworkType());
			String replyKlip = ((Activity) getContext()).getIntent().getStringExtra("parentKlipId");
			// Example: a missing extra or one of only spaces gives "No", since the trimmed length
			// is 0.
			e.addProperty("Video-reply", (replyKlip != null && replyKlip.trim().length() > 0) ? "Yes" : "No");
			String recipientId = ((Activity) getContext()).getIntent().getStringExtra("recipient_id");
			// When there is no recipient the property is left out rather than set to "No".
			if(recipientId != null)
				e.addProperty("Klip-message", "Yes");		
			klipController.sendEvent(e);
		}
		
		// The event is built before super so the current-page checks read the page still shown;
		// super then denies interaction and calls onEndFlow before the Activity finishes.
		super.endPageFlow(output);
		((Activity)getContext()).finish();
	}
	
	@Override
	protected PageController createPageController(Page page) {
		BasePageController pageController;
		if(page instanceof RecordVideoPage){
			pageController = new RecordVideoPageController(getContext(), (RecordVideoPage)page, this);
		} else if(page instanceof PreviewVideoPage){
			pageController = new PreviewVideoPageController(getContext(), (PreviewVideoPage)page, this);
		} else if(page instanceof PostVideoPage){
			pageController = new PostVideoPageController(getContext(), (PostVideoPage)page, this);
		} else if(page instanceof EnterCaptionPage){
			pageController = new EnterCaptionPageController(getContext(), (EnterCaptionPage)page, this);			
		} else {
			// A null page yields a message ending in "null" instead of a NullPointerException.
			throw new IllegalArgumentException("Cannot create PageController for page type " + (page != null ? page.getClass().getName() : null));
		}
		return pageController;
	}
	
}
