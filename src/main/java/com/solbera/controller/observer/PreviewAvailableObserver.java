package com.solbera.controller.observer;

import com.solbera.model.domain.Preview;

/**
 * The loaded Preview is handed over directly as the argument.
 */
public interface PreviewAvailableObserver {

	/**
	 * This method will we called to signal the observer that a preview has
	 * been loaded.
	 */
	void onPreviewAvailable(Preview preview);
}
