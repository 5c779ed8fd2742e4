package com.solbera.controller.observer;

/**
 * Signal only; the loaded suggested klips are not passed along.
 */
public interface MoreSuggestedLoadedObserver {

	/**
	 * This method is called to signal the observer that more suggested klips
	 * have been loaded.
	 */
	void onMoreSuggestedLoaded();
}
