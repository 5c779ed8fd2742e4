package com.solbera.controller.observer;

/**
 * Carries no data, so observers read the changed model state themselves.
 */
public interface ModelChangedObserver {
	/**
	 * This method is called to signal the observer that the model has been
	 * changed.
	 */
	void onModelChanged();
}
