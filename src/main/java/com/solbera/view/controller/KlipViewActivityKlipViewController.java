/*
 * Handles the klip view inside its dedicated activity: state changes go through the activity's
 * klip controller, and the back key is resolved against the current application state.
 * onBackPressed takes one case per state, may hide the klip view, and steps the state back. In
 * KLIP_VIEW it also sends a page-view analytics event built from fields shared with the base
 * controller. The factories create this controller only when the activity is a KlipViewActivity.
 */
package com.solbera.view.controller;

import android.widget.ViewFlipper;

import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.Event;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipMediaPlayer;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;

public class KlipViewActivityKlipViewController extends KlipViewControllerBase implements KlipViewController {
	
	KlipViewActivityKlipViewController(BaseKlipActivity activity, KlipAnimationLayout klipAnimationLayout,
			ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper, KlipViewControllerFactory klipViewControllerFactory) {
		super(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, klipViewControllerFactory);
	}
	
	@Override
	protected void transitionToKlipView() {
		activity.getKlipController().transitionApplicationState(ApplicationState.KLIP_VIEW);	
	}
	
	@Override
	protected boolean isShowKlipViewTransitionAllowed() {
		// Asking whether the show transition is allowed already requests the
		// TRANSITION_TO_KLIP_VIEW state, so a true return leaves the state changed.
		return activity.getKlipController().transitionApplicationState(ApplicationState.TRANSITION_TO_KLIP_VIEW);
	}
	
	@Override
	public boolean onBackPressed(boolean backLogicHandled) {
		boolean handled = false;
		
		// With no current state (null), nothing is done and false is returned.
		final ApplicationState applicationState = activity.getKlipController().getApplicationState();
		if (applicationState != null) {
			switch (applicationState) {
				case HASHTAG:
				case PROFILE:
					if (backLogicHandled) {
						// In these states the result is whatever hiding the klip view reports, and
						// only when the caller says back logic was handled; otherwise it stays
						// false.
						handled = toggleKlipViewVisibility(false);
					}
					break;
				case KLIP_VIEW:
					if (showKlipViewExecutable != null) {
						showKlipViewExecutable.cancel(false);
						showKlipViewExecutable = null;
					}
					
					if (backLogicHandled) {
						toggleKlipViewVisibility(false);
					}
					
					// Unlike the fullscreen and transition cases, handled stays false here, so the
					// caller sees this back press as unhandled.
					activity.getKlipController().transitionApplicationStateToPreviousState();
					
					// Send Klip Visit event
					Event event = new Event("Discovery-page-view");
					event.addProperty("Page", "KlipView");
					// Whole seconds since visitStartTimestamp, truncated by long division: 12,900
					// ms gives 12.
					event.addProperty("Visit-duration", (System.currentTimeMillis() - visitStartTimestamp) / 1000);
					event.addProperty("Refresh-count", 0);
					KlipMediaPlayer klipMediaPlayer;
					if (klipListViewAdapter != null  && (klipMediaPlayer = klipListViewAdapter.getKlipMediaPlayer()) != null) {
						event.addProperty("Video-preview-scrub-count", klipMediaPlayer.getScrubCount());
					} else {
						event.addProperty("Video-preview-scrub-count", 0);
					}
					activity.getKlipController().sendEvent(event);
					break;
				case KLIP_VIEW_FULLSCREEN:
					// Set video back to non full screen
					if (klipListViewAdapter != null) {
						KlipMediaPlayer klipMediaPlayer2 = klipListViewAdapter.getKlipMediaPlayer();
						if (klipMediaPlayer2 != null) {
							klipMediaPlayer2.setFullscreen(false);
						}
					}
					activity.getKlipController().transitionApplicationStateToPreviousState();
					handled = true;
					break;
				case TRANSITION_TO_KLIP_VIEW:
					activity.getKlipController().transitionApplicationStateToPreviousState();
					hideKlipView();
					handled = true;
					break;
				default:
					break;
				}
		}
		
		return handled;
	}
}
