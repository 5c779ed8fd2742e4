package com.solbera.view;

/**
 * Implemented by views that update their own elements when the device orientation changes.
 */
public interface RotationAwareView {
	/**
	 * The view should update the UI elements to reflect rotation that is specific to that area of
	 * the app.
	 * @param orientation the new orientation
	 */
	abstract void onOrientationChanged(int orientation);

}
