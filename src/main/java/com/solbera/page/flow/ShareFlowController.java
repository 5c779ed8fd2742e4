/*
 * Runs a share flow that starts from a string id on a PostVideoPage and can also host an
 * EnterCaptionPage. Ending the flow finishes the hosting Activity with a slide-down exit
 * animation.
 */
package com.solbera.page.flow;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Injector;
import com.solbera.R;
import com.solbera.page.BasePageController;
import com.solbera.page.Page;
import com.solbera.page.PageController;
import com.solbera.page.PageFlowController;
import com.solbera.page.entercaption.EnterCaptionPage;
import com.solbera.page.entercaption.EnterCaptionPageController;
import com.solbera.page.postvideo.PostVideoPage;
import com.solbera.page.postvideo.PostVideoPageController;

public class ShareFlowController extends BasePageFlowController<String, Void> {

	public ShareFlowController(Context context, Injector injector) {
		super(context, injector);
	}

	@Override
	public void startPageFlow(String klipId){
		super.startPageFlow(klipId);
		// super runs first so flowEnded is reset; the first page opens with no transition because
		// no controller exists yet.
		openNewPage(new PostVideoPage(klipId));
	}

	@Override
	public void endPageFlow(Void output) {
		// The context must be an Activity, otherwise these casts throw ClassCastException; the
		// transition set after finish becomes the exit animation.
		super.endPageFlow(output);	
		((Activity)getContext()).finish();
		((Activity)getContext()).overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
	}

	@Override
	protected PageController createPageController(Page page) {
		
		BasePageController pageController;
		if(page instanceof PostVideoPage){
			pageController = new PostVideoPageController(getContext(), (PostVideoPage)page, (PageFlowController) this);
		} else if(page instanceof EnterCaptionPage){
			pageController = new EnterCaptionPageController(getContext(), (EnterCaptionPage)page, (PageFlowController) this);			
		} else {
			// A null page yields a message ending in "null" instead of a NullPointerException.
			throw new IllegalArgumentException("Cannot create PageController for page type " + (page != null ? page.getClass().getName() : null));
		}
		return pageController;
	}
}
