package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the suggestions-loaded callback into one listener type.
 */
public interface SuggestionsLoadedHandlerableObserver extends Handlerable, SuggestionsLoadedObserver {
}
