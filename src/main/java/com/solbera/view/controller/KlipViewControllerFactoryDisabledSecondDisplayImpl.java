/*
 * Factory used when no second screen is wanted. It picks the klip view controller by activity type
 * and always takes the video view from inside the list row, while each second-display method is a
 * no-op or returns false.
 */
package com.solbera.view.controller;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.solbera.R;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipVideoView;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.KlipViewActivity;

public class KlipViewControllerFactoryDisabledSecondDisplayImpl implements KlipViewControllerFactory {

	@Override
	public KlipViewController createKlipViewController(BaseKlipActivity activity,
			KlipAnimationLayout klipAnimationLayout, ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper) {
		// Only a KlipViewActivity gets the dedicated controller; every other activity, including
		// null, gets the main one.
		if (activity instanceof KlipViewActivity) {
			return new KlipViewActivityKlipViewController(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, this);
		}
		
		return new MainActivityKlipViewController(activity, klipAnimationLayout, zoomingImageView, navBarFlipper, this);
	}
	
	@Override
	public KlipVideoView createKlipVideoView(Context context, View row, boolean vertical_swipe_to_next) {
		// Expects the row layout to contain a view with id klipVideo of type KlipVideoView; a view
		// of another type makes this cast throw.
		return (KlipVideoView) row.findViewById(R.id.klipVideo);
	}
	
	@Override
	public void hideSecondDisplay() {
	}

	@Override
	public void showSecondDisplay() {
	}
	
	@Override
	public boolean hasSecondDisplay() {
		return false;
	}
	
	@Override
	public boolean isVideoPlayingOnSecondDisplay() {
		return false;
	}

}
