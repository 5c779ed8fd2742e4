/*
 * Factory that shows video on an EmulatedSecondDisplay instead of in the list row. The controller
 * choice matches the other factories. Each createKlipVideoView call builds a new emulated display,
 * sizes its video view and stores the display in secondDisplay, which the show, hide and playing
 * queries then use.
 */
package com.solbera.view.controller;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.solbera.view.EmulatedSecondDisplay;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipVideoView;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.KlipViewActivity;

public class KlipViewControllerFactoryEmulatedSecondDisplayImpl implements KlipViewControllerFactory {

	/**
	 * Set only by createKlipVideoView; hide and show dereference it and so need that call first,
	 * while the playing query returns false while it is null.
	 */
	private EmulatedSecondDisplay secondDisplay;
	
	public KlipViewControllerFactoryEmulatedSecondDisplayImpl() {
	}

	@Override
	public KlipViewController createKlipViewController(BaseKlipActivity activity,
			KlipAnimationLayout klipAnimationLayout, ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper) {
		
		if (activity instanceof KlipViewActivity) {
			return new KlipViewActivityKlipViewController(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, this);
		}
		
		return new MainActivityKlipViewController(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, this);
	}
	
	@Override
	public KlipVideoView createKlipVideoView(Context context, View row, boolean vertical_swipe_to_next) {
		secondDisplay = new EmulatedSecondDisplay(context);
		final KlipVideoView klipVideo = secondDisplay.getVideoView();
	
		final Point size = secondDisplay.getSize();
		int h, w;
		
		h = size.y;
		// Width follows height at 4:3, or at 3:4 for vertical swiping, using integer division: a
		// height of 1080 gives 1440 or 810.
		w = (h * 4) / 3;
		
		if (vertical_swipe_to_next) {
			w = (h * 3) / 4;
		}
		
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        
        // Equal side margins center the video: a 1920-wide display with width 1440 gives 240 per
        // side, and a width larger than the display makes them negative.
        int outerMargin = (size.x - w) / 2;
		layoutParams.setMargins(outerMargin, 0, outerMargin, 0);
    
        klipVideo.setLayoutParams(layoutParams);
        
		return klipVideo;
	}
	
	@Override
	public void hideSecondDisplay() {
		secondDisplay.hide();
	}

	@Override
	public void showSecondDisplay() {
		secondDisplay.show();
	}
	
	@Override
	public boolean hasSecondDisplay() {
		return true;
	}
	
	@Override
	public boolean isVideoPlayingOnSecondDisplay() {
		return secondDisplay != null ? secondDisplay.isViewDisplayed() : false;
	}

}
