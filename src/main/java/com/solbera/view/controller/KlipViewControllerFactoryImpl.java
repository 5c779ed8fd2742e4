/*
 * Factory that sends video to a real second screen when the system reports more than one display,
 * and otherwise uses the view inside the list row. The first controller creation obtains the
 * DisplayManager and registers this object for display events. After that, every hasSecondDisplay
 * call refreshes the display list, and createKlipVideoView wraps the second listed display in a
 * new SecondDisplay, replacing any earlier one. Show, hide and the playing query act on that
 * stored SecondDisplay.
 */
package com.solbera.view.controller;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.inject.Singleton;
import com.solbera.R;
import com.solbera.application.KlipApplication;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipVideoView;
import com.solbera.view.SecondDisplay;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.KlipViewActivity;

/**
 * Guice's Singleton keeps one instance per injector, so the listener registration and the stored
 * SecondDisplay are shared by every controller it creates.
 */
@Singleton
public class KlipViewControllerFactoryImpl implements KlipViewControllerFactory, DisplayManager.DisplayListener {

	private SecondDisplay secondDisplay;
	private Display[] displays;
	private DisplayManager displayManager;
	
	public KlipViewControllerFactoryImpl() {
		secondDisplay = null;
	}
	
	@Override
	public KlipViewController createKlipViewController(BaseKlipActivity activity,
			KlipAnimationLayout klipAnimationLayout, ZoomingImageView zoomingImageView,
			ViewFlipper navBarFlipper) {
		
		initDisplayManager(activity);
			
		if (activity instanceof KlipViewActivity) {
			return new KlipViewActivityKlipViewController(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, this);
		}
		
		return new MainActivityKlipViewController(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, this);
	}
	
	@Override
	public KlipVideoView createKlipVideoView(Context context, View row, boolean vertical_swipe_to_next) {
		KlipVideoView klipVideo = null;
		if (hasSecondDisplay()) {
			// Index 1 is the second entry of the list that hasSecondDisplay has just refreshed,
			// and that call returned true only for two or more entries.
			createSecondDisplay(context, displays[1]);
			
			final Point size = secondDisplay.getSize();
			int h, w;
			
			h = size.y;
			w = (h * 4) / 3;
			
			if (vertical_swipe_to_next) {
				w = (h * 3) / 4;
			}
			
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
	        
	        // Same centring as the emulated factory: width 1440 on a 1920-wide display leaves 240
	        // per side.
	        int outerMargin = (size.x - w) / 2;
			layoutParams.setMargins(outerMargin, 0, outerMargin, 0);
	    
	        klipVideo = secondDisplay.getVideoView();
	        klipVideo.setLayoutParams(layoutParams);
		} else {
			klipVideo = (KlipVideoView) row.findViewById(R.id.klipVideo);
		}
		
		return klipVideo;
	}
	
	@Override
	public void onDisplayAdded(int displayId) {
		updateDisplay();
	}

	@Override
	public void onDisplayChanged(int displayId) {
		updateDisplay();
	}

	@Override
	public void onDisplayRemoved(int displayId) {
		updateDisplay();
	}
	
	
	private void initDisplayManager(BaseKlipActivity activity) {
		if (displayManager == null) {
	    	// The application context is used rather than the passed activity, and the null check
	    	// above makes this run only on the first call.
	    	displayManager = (DisplayManager) KlipApplication.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
	    	
	    	// Register for Display events
	    	displayManager.registerDisplayListener(this, new Handler());
		}
	}
		
	private void updateDisplay() {
	}
	
	@Override
	public boolean hasSecondDisplay() {
		// Before the first controller is created, displayManager and displays are both null, so
		// this returns false.
		if (displayManager != null) {
			// Refresh the display list on every check
			displays = displayManager.getDisplays();
		}
		if (displays != null && displays.length > 1) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isVideoPlayingOnSecondDisplay() {
		return secondDisplay != null && !secondDisplay.isHidden();
	}
	
	@Override
	public void hideSecondDisplay() {
		if (secondDisplay != null && !secondDisplay.isHidden()) {
			secondDisplay.hide();
		}
	}
	
	private void createSecondDisplay(Context context, Display display) {
		// Any earlier presentation is dismissed before a new one replaces it, so only the latest
		// SecondDisplay is stored.
		if (secondDisplay != null) {
			secondDisplay.dismiss();
		}
		
		secondDisplay = new SecondDisplay(context, display);
	}

	@Override
	public void showSecondDisplay() {
		if (secondDisplay != null && secondDisplay.isHidden()) {
			secondDisplay.show();
		}
	}

}
