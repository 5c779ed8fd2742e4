package com.solbera.controller.observer;

import android.graphics.Bitmap;

import com.solbera.model.domain.Thumbnail;

/**
 * Here the avatar arrives as a decoded Bitmap, not a Photo.
 */
public interface ThumbnailAvailableObserver {

	/**
	 * This method will we called to signal the observer that a thumbnail has
	 * been loaded.
	 */
	void onThumbnailAvailable(Thumbnail thumbnail, Bitmap avatar);
}
