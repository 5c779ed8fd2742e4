/*
 * Runs a sequence of pages inside one host view and moves between them with paired in and out
 * animations. The host FrameLayout holds a page container and a hidden error view; a
 * PageNavigation stack records pages and currentPageController is the live controller. openNewPage
 * pushes a page and animates FORWARD, while closeCurrentPage pops and rebuilds the previous page
 * with a fresh controller, animating BACK. Subclasses supply controllers through
 * createPageController, each of which is injected before use. Lifecycle and menu calls go to the
 * current controller, and a subclass's startPageFlow must open the first page after calling super.
 */
package com.solbera.page.flow;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import com.google.inject.Injector;
import com.solbera.R;
import com.solbera.page.Page;
import com.solbera.page.PageController;
import com.solbera.page.PageFlowController;
import com.solbera.page.stack.PageNavigation;
import com.solbera.page.stack.StackedPageNavigation;

public abstract class BasePageFlowController<Input, Output> implements PageFlowController<Input, Output> {
	
	private Injector injector;
	private PageNavigation pageNavigation = new StackedPageNavigation();
	private FrameLayout pageHostLayout;
	private FrameLayout pageContainerLayout;
	private PageController currentPageController;
	private Context context;
	/**
	 * Set by startPageFlow and endPageFlow; only pause, resume, refresh and interrupt check it,
	 * and the other forwarding methods need a current controller to exist.
	 */
	private boolean flowEnded;
	
	public BasePageFlowController(Context context, Injector injector){
		// Runs while the subclass constructor is still inside super, so a subclass @Inject field
		// with an initializer would have its injected value overwritten.
		injector.injectMembers(this);
		this.context = context;
		pageHostLayout = new FrameLayout(context);
		pageContainerLayout = new FrameLayout(context);
		// The container goes in first, so the error view added next is drawn above any page when
		// it is made visible.
		pageHostLayout.addView(pageContainerLayout, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
        // Inflated without attaching so it can be added with explicit params; it starts GONE and
        // nothing here shows it.
        View errorLayout = LayoutInflater.from(context).inflate(R.layout.error, pageHostLayout, false);
        errorLayout.setVisibility(View.GONE);
        pageHostLayout.addView(errorLayout, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
		this.injector = injector;
	}
	
	public PageController getCurrentPageController() {
		return currentPageController;
	}
	
	public Context getContext(){
		return context;
	}
	
	@Override
	public ViewGroup getPageHostViewGroup(){
		return pageHostLayout;
	}
	
	@Override
	public void startPageFlow(Input input) {
		// On the first start there is no controller yet, so onStartFlow only reaches a page when
		// the flow is restarted.
		flowEnded = false;
		if(currentPageController != null){
			currentPageController.onStartFlow();
		}
	}

	@Override
	public void endPageFlow(Output output) {
		flowEnded = true;
		if (currentPageController != null) {
			// Interaction is denied before onEndFlow so the page ignores input while it winds
			// down.
			currentPageController.setPageInteractionDenied(true);
			currentPageController.onEndFlow();
		}
	}
	
	@Override
	public void openNewPage(final Page page) {
		
		// Null when opening the first page; then the new view is simply added with no transition.
		final PageController fromPageController = currentPageController;
		final PageController toPageController = createAndWirePageController(page);
		View pageView = toPageController.initContentView(pageContainerLayout);
		// The new view is added before the old one is removed, so both sit in the container during
		// the transition.
		pageContainerLayout.addView(pageView);
		pageNavigation.addPage(page);
		currentPageController = toPageController;
		currentPageController.onStartPage();
		
		if(fromPageController != null){
			// The listener is handed to both controllers' animation getters; the direct-callback
			// branch below runs when nothing was registered with it.
			AnimationSet animationSet = new AnimationSet(true);
			AnimationsListener animationsListener = new AnimationsListener() {

				@Override
				protected void onAnimationsStarted() {
					fromPageController.onStartOutAnimation(PageFlowDirection.FORWARD);
					toPageController.onStartInAnimation(PageFlowDirection.FORWARD);
				}
				
				@Override
				protected void onAnimationsEnded() {
					fromPageController.onEndOutAnimation(PageFlowDirection.FORWARD);
					toPageController.onEndInAnimation(PageFlowDirection.FORWARD);
					pageContainerLayout.removeView(fromPageController.getPageView());
				}
			};
			Animation outAnimation = fromPageController.getOutAnimation(PageFlowDirection.FORWARD, animationsListener);
			if(outAnimation != null){
				animationSet.addAnimation(outAnimation);
			}

			Animation inAnimation = toPageController.getInAnimation(PageFlowDirection.FORWARD, animationsListener);
			if(inAnimation != null){
				animationSet.addAnimation(inAnimation);
			}
			
			// An empty set is not started.
			if(animationSet.getAnimations().size() > 0){
				animationSet.start();
			}
			
			// Example: both getters return null, so the set is empty and the four callbacks run at
			// once in the listener's order, then the old view is removed immediately.
			if(!animationsListener.hasRegisteredAnimations()){
				fromPageController.onStartOutAnimation(PageFlowDirection.FORWARD);
				toPageController.onStartInAnimation(PageFlowDirection.FORWARD);
				fromPageController.onEndOutAnimation(PageFlowDirection.FORWARD);
				toPageController.onEndInAnimation(PageFlowDirection.FORWARD);
				pageContainerLayout.removeView(fromPageController.getPageView());
			}
		}
	}
	
	@Override
	public boolean closeCurrentPage() {
		
		// Requires a current controller; onEndPage runs before the page leaves the stack.
		currentPageController.onEndPage();
		pageNavigation.removeCurrentPage();
		// Null means the stack is now empty: nothing is rebuilt, the ended controller stays
		// current and the method returns true.
		Page page = pageNavigation.getCurrentPage();
		boolean ended = true;
		if (page != null) {
			final PageController fromPageController = currentPageController;
			// The previous page gets a new controller and rebuilt view; the navigation already
			// holds this page, so nothing is pushed.
			final PageController toPageController = createAndWirePageController(page);
			View pageView = toPageController.initContentView(pageContainerLayout);
			pageContainerLayout.addView(pageView);
			currentPageController = toPageController;
			
			if(fromPageController != null){
				AnimationSet animationSet = new AnimationSet(true);
				AnimationsListener animationsListener = new AnimationsListener() {

					@Override
					protected void onAnimationsStarted() {
						fromPageController.onStartOutAnimation(PageFlowDirection.BACK);
						toPageController.onStartInAnimation(PageFlowDirection.BACK);
					}
					
					@Override
					protected void onAnimationsEnded() {
						fromPageController.onEndOutAnimation(PageFlowDirection.BACK);
						toPageController.onEndInAnimation(PageFlowDirection.BACK);
						pageContainerLayout.removeView(fromPageController.getPageView());
					}
				};
				Animation outAnimation = fromPageController.getOutAnimation(PageFlowDirection.BACK, animationsListener);
				if(outAnimation != null){
					animationSet.addAnimation(outAnimation);
				}
				
				Animation inAnimation = toPageController.getInAnimation(PageFlowDirection.BACK, animationsListener);
				if(inAnimation != null){
					animationSet.addAnimation(inAnimation);
				}

				if(animationSet.getAnimations().size() > 0){
					// startNow sets the start time to the current moment, whereas openNewPage uses
					// start, which waits for the first drawn frame.
					animationSet.startNow();
				}
				
				if(!animationsListener.hasRegisteredAnimations()){
					fromPageController.onStartOutAnimation(PageFlowDirection.BACK);
					toPageController.onStartInAnimation(PageFlowDirection.BACK);
					fromPageController.onEndOutAnimation(PageFlowDirection.BACK);
					toPageController.onEndInAnimation(PageFlowDirection.BACK);
					pageContainerLayout.removeView(fromPageController.getPageView());
				}
			}
			ended = false;
		}
		
		// True tells the caller no page is left in the flow.
		return ended;
	}
	
	@Override
	public void pausePageFlow() {
		// Skipped once endPageFlow has run.
		if(!flowEnded){
			currentPageController.onPageFlowPaused();
		}
	}

	@Override
	public void resumePageFlow() {
		if(!flowEnded){
			currentPageController.onPageFlowResumed();
		}
	}

	@Override
	public void refreshPageContent() {
		if(!flowEnded){
			currentPageController.refreshPage();
		}
	}
	
	@Override
	public void interruptPageFlow() {
		if(!flowEnded){
			currentPageController.onPageFlowInterrupted();
		}
	}

	@Override
	public void onBackPressed() {
		// No flowEnded check here, unlike the lifecycle forwarders above.
		currentPageController.onBackPressed();
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		currentPageController.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return currentPageController.onContextItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		currentPageController.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public Page getCurrentPage(){
		return pageNavigation.getCurrentPage();
	}
	
	protected abstract PageController createPageController(Page page);
	
	/**
	 * Every controller passes through here, so the subclass factory never needs to inject its own
	 * controllers.
	 */
	private PageController createAndWirePageController(Page page){
		PageController pageController = createPageController(page);
		injector.injectMembers(pageController);
		return pageController;
	}
	
	@Override
	public void onConfigurationChanged()
	{
		getCurrentPageController().onConfigurationChanged(pageContainerLayout);
	}
	
	/**
	 * Adds the rebuilt view on top of whatever the container holds; nothing is removed here.
	 */
	public View reinitPageView()
	{
		View pageView = getCurrentPageController().initContentView(pageContainerLayout);
		pageContainerLayout.addView(pageView);
		return pageView;
	}	
}
