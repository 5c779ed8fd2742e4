/*
 * Provides the shared base for page controllers. It holds the context, the page model, the
 * inflated page view and the owning flow controller, and gives most lifecycle callbacks an empty
 * default so subclasses override only what they need. The in and out animations are chosen by flow
 * direction, attached to the page view and handed to the supplied listener. The animation start
 * callbacks set a flag that subclasses read through isPageInteractionDenied to ignore input during
 * a transition. A subclass must call setPageView before either animation method runs, because both
 * call methods on getPageView().
 */
package com.solbera.page;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solbera.R;
import com.solbera.page.PageFlowController.PageFlowDirection;
import com.solbera.page.flow.AnimationsListener;

public abstract class BasePageController<P extends Page, Input, Output> implements PageController {
	
	private Context context;
	private View pageView;
	private P page;
	private PageFlowController<Input, Output> pageFlowController;
	
	/**
	 * Raised by the animation start callbacks and also settable from outside through
	 * setPageInteractionDenied; subclasses check it in their input handlers.
	 */
	private boolean pageInteractionDenied;
	
	public BasePageController(Context context, P page, PageFlowController<Input, Output> pageFlowController) {
		this.context = context;
		this.page = page;
		this.pageFlowController = pageFlowController;
	}
	
	protected Context getContext() {
		return context;
	}
	
	@Override
	public P getPage() {
		return page;
	}
	
	@Override
	public View getPageView() {
		return pageView;
	}
	
	@Override
	public Animation getInAnimation(PageFlowDirection pageFlowDirection, AnimationsListener pageFlowListener) {
		Animation pageAnimation = null;
		
		switch (pageFlowDirection) {
		case BACK:
			pageAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_from_left);
			break;
		default:
			pageAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_from_right);
			break;
		}
		
		getPageView().setAnimation(pageAnimation);
		pageFlowListener.registerAnimation(pageAnimation);
		
		return pageAnimation;
	}
	
	@Override
	public Animation getOutAnimation(PageFlowDirection pageFlowDirection, AnimationsListener pageFlowListener) {
		Animation pageAnimation = null;

		switch (pageFlowDirection) {
		case BACK:
			pageAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right);
			break;
		default:
			pageAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left);
			break;
		}
		
		getPageView().setAnimation(pageAnimation);
		pageFlowListener.registerAnimation(pageAnimation);
		
		return pageAnimation;
	}
	
	@Override
	public void refreshPage() {
	}
	
	@Override
	public void recyclePage() {
	}
	
	@Override
	public void onPageFlowPaused() {
	}
	
	@Override
	public void onPageFlowResumed() {
	}
	
	@Override
	public void onPageFlowInterrupted() {
	}
	
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStartPage() {
	}
	
	@Override
	public void onEndPage() {
	}

	@Override
	public void onStartFlow() {
	}

	@Override
	public void onEndFlow() {
	}
	
	@Override
	public void onStartInAnimation(PageFlowDirection pageFlowDirection) {
		// Blocks page input until onEndInAnimation clears the flag.
		pageInteractionDenied = true;
	}
	
	@Override
	public void onEndInAnimation(PageFlowDirection pageFlowDirection) {
		pageInteractionDenied = false;
	}
	
	@Override
	public void onStartOutAnimation(PageFlowDirection pageFlowDirection) {
		pageInteractionDenied = true;
	}
	
	@Override
	public void onEndOutAnimation(PageFlowDirection pageFlowDirection) {
		pageInteractionDenied = true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
	
	protected boolean isPageInteractionDenied() {
		return pageInteractionDenied;
	}
	
	@Override
	public void setPageInteractionDenied(boolean pageInteractionDenied) {
		this.pageInteractionDenied = pageInteractionDenied;
	}
	
	/**
	 * Must run before the animation methods, and before any subclass getter that looks up child
	 * views.
	 */
	protected void setPageView(View pageView) {
		this.pageView = pageView;
	}
	
	protected PageFlowController<Input, Output> getPageFlowController() {
		return pageFlowController;
	}
	
	@Override
	public void onConfigurationChanged(ViewGroup pageHost) {
	}
}
