package com.solbera.view.controller;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipVideoView;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;

/**
 * Creates the klip view controller for an activity and decides where klip video renders: inside
 * the list row or on a second display.
 */
public interface KlipViewControllerFactory {
	
	// Main klip view controller factory method
	KlipViewController createKlipViewController(BaseKlipActivity activity, KlipAnimationLayout klipAnimationLayout,
			ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper);
	
	// This method creates the KlipVideoView, which for 2nd Display implementations
	// is suppose to create the second display and then return the emulated KlipVideoView
	KlipVideoView createKlipVideoView(Context context, View row, boolean vertical_swipe_to_next);
	
	boolean hasSecondDisplay();
	
	boolean isVideoPlayingOnSecondDisplay();
	
	void hideSecondDisplay();
	
	void showSecondDisplay();
	
}
