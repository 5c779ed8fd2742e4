package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the thumbnail-and-avatar callback into one listener type.
 */
public interface ThumbnailAndAvatarAvailableHandlerableObserver extends Handlerable,
		ThumbnailAndAvatarAvailableObserver {
}
