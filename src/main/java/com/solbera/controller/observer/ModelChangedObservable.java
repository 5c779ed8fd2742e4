/*
 * Lets model-changed listeners register and unregister; only the Handlerable-combined observer
 * type is accepted.
 */
package com.solbera.controller.observer;

public interface ModelChangedObservable {
	void registerModelChangedObserver(ModelChangedHandlerableObserver observer);

	void unregisterModelChangedObserver(ModelChangedHandlerableObserver observer);
}
