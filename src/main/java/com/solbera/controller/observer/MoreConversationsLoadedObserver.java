package com.solbera.controller.observer;

/**
 * Signal only; the loaded conversations are not passed as an argument.
 */
public interface MoreConversationsLoadedObserver {

	/**
	 * This method is called to signal the observer that more conversations have
	 * been loaded.
	 */
	void onMoreConversationsLoaded();
}
