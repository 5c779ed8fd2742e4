package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the thumbnail-available callback, which carries a Bitmap avatar.
 */
public interface ThumbnailAvailableHandlerableObserver extends Handlerable, ThumbnailAvailableObserver {
}
