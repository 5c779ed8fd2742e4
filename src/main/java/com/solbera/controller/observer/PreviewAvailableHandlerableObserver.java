package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the preview-available callback into one listener type.
 */
public interface PreviewAvailableHandlerableObserver extends PreviewAvailableObserver, Handlerable {
}
