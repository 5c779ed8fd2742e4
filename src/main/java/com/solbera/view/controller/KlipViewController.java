/*
 * Declares the operations activities use to drive the klip view: showing it with or without
 * animation, back-key handling, comment and title refreshes, pausing playback, and loading or
 * unloading resources.
 */
package com.solbera.view.controller;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.solbera.model.domain.AddCommentResult;
import com.solbera.model.domain.Klip;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;

import org.springframework.web.client.HttpStatusCodeException;

public interface KlipViewController {

	void resetViews(KlipAnimationLayout klipAnimationLayout, ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper);
	
	/**
	 * Returns whether the back press was consumed; the implementations decide from the current
	 * application state and the backLogicHandled flag.
	 */
	boolean onBackPressed(boolean backLogicHandled);

	void setAddingComment(boolean adding);

	boolean isAddingComment();

	boolean areCommentsLoaded();

	View getCommentBar();

	void pausePlaying();

	boolean handleKlipViewHttpStatusCodeException(HttpStatusCodeException e);

	void handleLocalAddComment(AddCommentResult result);

	void refreshAllComments(String klipId);

	void refreshComments(String klipId);

	void refreshTitles(String klipId, boolean searchAllChannels);

	void showKlipView(BaseKlipActivity activity, Klip klip, ImageView thumbnail, Rect startBounds, String klipId);

	/**
	 * Same entry point as showKlipView but without a thumbnail or start bounds, so there is
	 * nothing to animate from.
	 */
	void showKlipViewDontAnimate(BaseKlipActivity activity, Klip klip, String klipId);
	
	void populateViews();
	
	void updateViewWithUserInfo();

	void onShowKlipAnimationEnd();

	void onHideKlipAnimationEnd();

	void reloadResources();
	
	void unloadResources();
}
