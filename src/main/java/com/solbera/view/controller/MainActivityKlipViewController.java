/*
 * Handles the klip view when it is hosted in any activity other than KlipViewActivity. State
 * changes go through the activity's klip controller. onBackPressed resolves the back key per
 * application state, can hide the klip view, and steps the state back. Leaving KLIP_VIEW always
 * counts as handled and sends a page-view event with the visit seconds and the player's scrub
 * count, or 0 when there is no player.
 */
package com.solbera.view.controller;

import android.widget.ViewFlipper;

import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.Event;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipMediaPlayer;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;

public class MainActivityKlipViewController extends KlipViewControllerBase implements KlipViewController {

	MainActivityKlipViewController(BaseKlipActivity activity, KlipAnimationLayout klipAnimationLayout,
			ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper, KlipViewControllerFactory klipViewControllerFactory) {
		super(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, klipViewControllerFactory);
	}

	@Override
	protected void transitionToKlipView() {
		activity.getKlipController().transitionApplicationState(ApplicationState.KLIP_VIEW);
	}

	@Override
	protected boolean isShowKlipViewTransitionAllowed() {
		// The check itself requests TRANSITION_TO_KLIP_VIEW and returns whether the controller
		// accepted it.
		return activity.getKlipController().transitionApplicationState(ApplicationState.TRANSITION_TO_KLIP_VIEW);
	}
	
	
	@Override
	public boolean onBackPressed(boolean backLogicHandled) {
		boolean handled = false;
		final ApplicationState applicationState = activity.getKlipController().getApplicationState();
		if (applicationState != null) {
			switch (applicationState) {
				case KLIP_VIEW:
					// A still-pending show task is cancelled with false and cleared before leaving
					// the view, so a later back press finds the field null.
					if (showKlipViewExecutable != null) {
						showKlipViewExecutable.cancel(false);
						showKlipViewExecutable = null;
					}
					// Both branches set handled, so this state is consumed whether or not the klip
					// view is hidden here.
					if (backLogicHandled) {
						toggleKlipViewVisibility(false);
						handled = true;
					} else {
						handled = true;
					}
					
					activity.getKlipController().transitionApplicationStateToPreviousState();
					
					// Send Klip Visit event
					final Event event = new Event("Discovery-page-view");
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
					
				case PROFILE:
				case HASHTAG:
					if (backLogicHandled) {
						handled = toggleKlipViewVisibility(false);
					}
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
					// Backing out mid-transition restores the previous state, then hides the view
					// and reports the press as handled.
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
