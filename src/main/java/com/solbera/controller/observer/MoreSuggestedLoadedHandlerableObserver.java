package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the more-suggested-loaded callback into one listener type.
 */
public interface MoreSuggestedLoadedHandlerableObserver extends Handlerable, MoreSuggestedLoadedObserver {
}
