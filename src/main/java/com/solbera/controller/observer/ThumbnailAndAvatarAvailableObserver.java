package com.solbera.controller.observer;

import com.solbera.model.domain.Photo;
import com.solbera.model.domain.Thumbnail;

/**
 * Thumbnail and avatar arrive together, keyed by thumbnailId; the avatar is a Photo.
 */
public interface ThumbnailAndAvatarAvailableObserver {

	/**
	 * This method will we called to signal the observer that a thumbnail has
	 * been loaded.
	 */
	void onThumbnailAvailable(String thumbnailId, Thumbnail thumbnail, Photo avatar);
}
