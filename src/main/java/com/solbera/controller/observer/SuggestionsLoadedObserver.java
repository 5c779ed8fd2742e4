package com.solbera.controller.observer;

/**
 * Signal only; the loaded suggestions are not passed as an argument.
 */
public interface SuggestionsLoadedObserver {
	
	/**
	 * This method is called to signal the observer that suggestions have been
	 * loaded.
	 */
	void onSuggestionsLoaded();
}
