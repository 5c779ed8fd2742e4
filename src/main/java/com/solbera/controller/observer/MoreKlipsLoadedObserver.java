package com.solbera.controller.observer;

/**
 * Signal only; the loaded klips are not passed as an argument.
 */
public interface MoreKlipsLoadedObserver {

	/**
	 * This method is called to signal the observer that more klips have been
	 * loaded.
	 */
	void onMoreKlipsLoaded();
}
