/*
 * Groups several animations and reports, through two overridable hooks, when all of them have
 * started and when all have ended. Each registered animation gets a wrapping listener that first
 * forwards to an optional per-animation listener and then checks the other registered animations'
 * started or ended flags. Subclasses override onAnimationsStarted and onAnimationsEnded;
 * registration must happen before the animations run.
 */
package com.solbera.page.flow;

import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public abstract class AnimationsListener {

	/**
	 * Only grows: nothing removes entries, so every animation ever registered here takes part in
	 * the all-started and all-ended checks.
	 */
	private List<Animation> animations = new ArrayList<Animation>();
	
	public boolean hasRegisteredAnimations(){
		
		// False when nothing was registered, including when only null animations were passed in.
		return !animations.isEmpty();
	}
	
	public void registerAnimation(Animation animation){
		registerAnimation(animation, null);
	}
	
	public void registerAnimation(Animation animation, final Animation.AnimationListener animationListener){
		if(animation != null){
			animations.add(animation);
			// Android keeps one listener per animation, so this replaces any listener already set;
			// the caller's own listener is chained through the wrapper instead.
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					if(animationListener != null){
						animationListener.onAnimationStart(animation);
					}
					if(areAllAnimationsStarted(animation)){
						onAnimationsStarted();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					if(animationListener != null){
						animationListener.onAnimationRepeat(animation);
					}
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(animationListener != null){
						animationListener.onAnimationEnd(animation);
					}
					if(areAllAnimationsEnded(animation)){
						onAnimationsEnded();
					}
				}
				
				private boolean areAllAnimationsStarted(Animation currentAnimation){
					for(Animation animation : animations){
						// The animation whose callback is firing counts as started without reading
						// its own flag; only the others must report hasStarted.
						if(currentAnimation != animation && !animation.hasStarted()){
							return false;
						}
					}
					return true;
				}

				private boolean areAllAnimationsEnded(Animation currentAnimation){
					for(Animation animation : animations){
						if(currentAnimation != animation && !animation.hasEnded()){
							return false;
						}
					}
					return true;
				}
			});
		}
	}
	
	protected void onAnimationsStarted() {
		
	}
	
	protected void onAnimationsEnded() {
		
	}
}
