/*
 * Overlay layout that animates a copy of a thumbnail between its place in containerView and a
 * larger target rect, both when opening (pop out) and when closing (push in). One hidden child
 * ImageView is placed with margins at the start rect and given a scale-and-move set, which is also
 * added to the caller's AnimationSet, while containerView fades out or in. setContainerView must
 * be called first, and the context must be a BaseKlipActivity; it receives each set together with
 * a listener that toggles animationRunning. Below API 11 the view is not moved: it is shown at its
 * end state and only faded.
 */
package com.solbera.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.view.activities.BaseKlipActivity;

/**
 * It is used to animate Klip pop out and push in into Klip thumbnail.
 *
 */
public class ZoomingImageView extends RelativeLayout {
	private ImageView animatedView;
	private ViewGroup containerView;
	private boolean animationRunning;
	private int animationDuration = 500;
	/**
	 * Set to true in init on API level 11 and up.
	 */
	private boolean useFullAnimations = false;
	
	public ZoomingImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
	private void init(Context context) {
    	if (Build.VERSION.SDK_INT >= 11) {
    		useFullAnimations = true;
    	}
    	
    	animatedView = new ImageView(context);
    	animatedView.setAdjustViewBounds(false);
    	animatedView.setId(R.id.mosaicAnimatedView);
    	addView(animatedView);
    	animationRunning = false;
    	animatedView.setVisibility(GONE);
    }
    
    @Override
    public void setVisibility(int visibility) {
    	if (visibility == View.GONE || visibility == View.INVISIBLE) {
    		// Hiding the view clears the flag, so isAnimationRunning reads false even if
    		// onAnimationEnd never arrives.
    		animationRunning = false;
    	}
    	super.setVisibility(visibility);
    }
    
    public void setContainerView(ViewGroup containerView) {
    	this.containerView = containerView;
    }
    
    public View getContainerView() {
    	return containerView;
    }

    public boolean isAnimationRunning() {
		return animationRunning;
	}
    
    public void releaseBitmap() {
    	animatedView.setImageDrawable(null);
    }
    
    public void initPushInAnimations(AnimationSet animationSet, Rect animationStartRect, Rect animationEndRect) {
    	// The start rect is in this layout's coordinates; the right and bottom margins pin the far
    	// edges so the view keeps the rect's size.
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(animationStartRect.width(), animationStartRect.height());
    	layoutParams.leftMargin = animationStartRect.left;
    	layoutParams.topMargin = animationStartRect.top;
    	layoutParams.bottomMargin = getHeight() - animationStartRect.top - animationStartRect.height();
    	layoutParams.rightMargin = getMeasuredWidth() - animationStartRect.left - animationStartRect.width();
    	animatedView.setLayoutParams(layoutParams);
    	animatedView.setAdjustViewBounds(false);
    	appendPushInAnimations(animationSet, animationStartRect, animationEndRect);
    }
    
    public void initPopOutAnimations(AnimationSet popOutAnimation, ImageView thumbnail, Rect animationStartRect, Rect animationEndRect) {
    	// The thumbnail's tag must be a KlipThumbViewMetadata whose container lies inside
    	// containerView, or the cast or offsetDescendantRectToMyCoords throws. The caller's start
    	// rect is changed in place into containerView's coordinates.
    	KlipThumbViewMetadata metadata = (KlipThumbViewMetadata) thumbnail.getTag();
		containerView.offsetDescendantRectToMyCoords(metadata.getContainer(), animationStartRect);
    	// Without a drawable nothing is positioned and the caller's set is left unchanged.
    	if (thumbnail.getDrawable() != null) {
    		// A new drawable from the constant state means animating it does not alter the
    		// thumbnail's own drawable instance.
    		animatedView.setImageDrawable(thumbnail.getDrawable().getConstantState().newDrawable());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(animationStartRect.width(), animationStartRect.height());
			layoutParams.leftMargin = animationStartRect.left;
			layoutParams.topMargin = animationStartRect.top;
			layoutParams.bottomMargin = getMeasuredHeight() - animationStartRect.top - animationStartRect.height();
			layoutParams.rightMargin = getMeasuredWidth() - animationStartRect.left - animationStartRect.width();
			animatedView.setLayoutParams(layoutParams);
			animatedView.setAdjustViewBounds(false);
			appendPopOutAnimations(popOutAnimation, animationStartRect, animationEndRect);
		}
    }
    
    private void appendPopOutAnimations(AnimationSet transitions, Rect startRect, Rect finalRect) {
		AnimationSet animationSet1 = createPopOutScaleAndMoveAnimation(startRect, finalRect);
		
		if (!useFullAnimations) {
			animationSet1.addAnimation(createThumbFadeInAnimation());	
		}	
		
		// Brought to front so it draws over the other children.
		animatedView.bringToFront();
		animatedView.setVisibility(View.VISIBLE);
		animatedView.setAnimation(animationSet1);
		transitions.addAnimation(animationSet1);

		Animation.AnimationListener animationListener = createAnimationListener();
		// use listener that manages when animation starts / stops
		((BaseKlipActivity)getContext()).setShowKlipAnimationListener(animationSet1, animationListener);
		
		// fade out the container view
		if (Build.VERSION.SDK_INT >= 14) {
			// On API 14 and up, the container's alpha is animated right away and is not part of
			// the caller's set.
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(containerView, View.ALPHA, 0f);
			fadeOut.setDuration(animationDuration);
			fadeOut.start();
		} else {
			// fading with objectAnimator is unsupported, use fading with animation
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			// Below API 14, the fade goes into the caller's set with no listener of its own.
			fadeOutAnimation.setDuration(animationDuration);
			((BaseKlipActivity)getContext()).setShowKlipAnimationListener(fadeOutAnimation, null);
			containerView.setAnimation(fadeOutAnimation);
			transitions.addAnimation(fadeOutAnimation);
		}
    }
    
    private void appendPushInAnimations(AnimationSet transitions, Rect startRect, Rect finalRect) {
		AnimationSet animationSet1 = createPushInScaleAndMoveAnimation(startRect, finalRect);
		
		if (!useFullAnimations) {	
			animationSet1.addAnimation(createThumbFadeOutAnimation());			
		}	
		
		animatedView.bringToFront();
		animatedView.setVisibility(View.VISIBLE);
		animatedView.setAnimation(animationSet1);
		transitions.addAnimation(animationSet1);

		Animation.AnimationListener animationListener = createAnimationListener();
		// use listener that manages when animation starts / stops
		((BaseKlipActivity)getContext()).setHideKlipAnimationListener(animationSet1, animationListener);
		
		// fade in the container view
		if (Build.VERSION.SDK_INT >= 14) {
			// Same split as the pop-out fade, this time back to full opacity.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(containerView, View.ALPHA, 1f);
			fadeIn.setDuration(animationDuration);
			fadeIn.start();
		} else {
			// fading with objectAnimator is unsupported, use fading with animation
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(animationDuration);
			((BaseKlipActivity)getContext()).setHideKlipAnimationListener(fadeInAnimation, null);
			containerView.setAnimation(fadeInAnimation);
			transitions.addAnimation(fadeInAnimation);
		}
    }
    
	private AnimationSet createPopOutScaleAndMoveAnimation(Rect startRect, Rect finalRect) {
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		AnimationSet animationSet = new AnimationSet(true);
    	animationSet.setFillEnabled(true);
    	animationSet.setFillAfter(true);
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
    	// finalRect is in the parent's coordinates, so subtracting this layout's margins moves it
    	// into the coordinates the animated view is placed in.
    	Rect adjustedMosaicRect = new Rect(finalRect.left - lp.leftMargin, finalRect.top - lp.topMargin, finalRect.right - lp.leftMargin, finalRect.bottom - lp.topMargin);
    	float difXRatio = adjustedMosaicRect.left - startRect.left;
    	float difYRatio = adjustedMosaicRect.top - startRect.top;
    	// The offset is divided by the scale factor so that, once the view is scaled about its
    	// top-left corner, that corner lands on the target. Example: start left 100 and width 100,
    	// target left 20 and width 400 give (20-100)/4 = -20, which becomes -80 after scaling.
    	difXRatio /= (float)adjustedMosaicRect.width()/(float)startRect.width();
    	difYRatio /= (float)adjustedMosaicRect.height()/(float)startRect.height();
        // With full animations both move and scale run from identity; otherwise they start at
        // their end values, so only the fade is seen.
        Animation move = new TranslateAnimation(useFullAnimations ? 0 : difXRatio, difXRatio, useFullAnimations ? 0 : difYRatio, difYRatio);
        move.setDuration(animationDuration);
        move.setStartOffset(0);
        move.setInterpolator(interpolator);
		animationSet.addAnimation(move);
        // The ABSOLUTE 0,0 pivot scales about the view's top-left corner, which the divided offset
        // above relies on.
        Animation scale = new ScaleAnimation(
        		useFullAnimations ? 1 : (float)adjustedMosaicRect.width()/startRect.width(), (float)adjustedMosaicRect.width()/startRect.width(), 
        		useFullAnimations ? 1 : (float)adjustedMosaicRect.height()/startRect.height(), (float)adjustedMosaicRect.height()/startRect.height(),
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        scale.setDuration(animationDuration);
        scale.setStartOffset(0);
		animationSet.addAnimation(scale);
		return animationSet;
	}
	
	private AnimationSet createPushInScaleAndMoveAnimation(Rect startRect, Rect finalRect) {
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		AnimationSet animationSet2 = new AnimationSet(true);
    	animationSet2.setFillEnabled(true);
    	animationSet2.setFillAfter(true);
    	// Unlike pop out, finalRect is used as given, with no margin adjustment.
    	float difXRatio = finalRect.left - startRect.left;
    	float difYRatio = finalRect.top - startRect.top;
    	difXRatio /= (float)finalRect.width()/(float)startRect.width();
    	difYRatio /= (float)finalRect.height()/(float)startRect.height();
        // Below API 11, move and scale stay at identity and only the fade-out changes the view.
        Animation move2 = new TranslateAnimation(0, useFullAnimations ? difXRatio : 0, 0, useFullAnimations ? difYRatio : 0);
        move2.setDuration(animationDuration);
        move2.setStartOffset(0);
        move2.setFillAfter(true);
        move2.setInterpolator(interpolator);
		animationSet2.addAnimation(move2);
        Animation scale2 = new ScaleAnimation(
				1, useFullAnimations ? (float)finalRect.width()/startRect.width() : 1, 
				1, useFullAnimations ? (float)finalRect.height()/startRect.height() : 1, 
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        scale2.setDuration(animationDuration);
        scale2.setStartOffset(0);
        scale2.setFillAfter(true);
    	animationSet2.addAnimation(scale2);
		return animationSet2;
	}
	
	private Animation createThumbFadeInAnimation() {
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setFillAfter(true);
		// With the 500 ms duration, the fade-in waits 250 ms and then lasts 250 ms.
		fadeInAnimation.setStartOffset(animationDuration / 2);
		fadeInAnimation.setDuration(animationDuration / 2);
		return fadeInAnimation;
	}
	
	private Animation createThumbFadeOutAnimation() {
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setStartOffset(0);
		// Fades out during the first half of the move.
		fadeOutAnimation.setDuration(animationDuration / 2);
		return fadeOutAnimation;
	}	
	
	private Animation.AnimationListener createAnimationListener() {
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// This flag is what isAnimationRunning returns; setVisibility also clears it.
				animationRunning = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animationRunning = false;
			}
		};
		return animationListener;
	}
}
