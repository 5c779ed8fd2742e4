package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

/**
 * Joins Handlerable with the model-changed callback into one listener type.
 */
public interface ModelChangedHandlerableObserver extends Handlerable, ModelChangedObserver {
}
