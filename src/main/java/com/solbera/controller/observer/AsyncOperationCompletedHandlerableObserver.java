/*
 * Joins Handlerable with the async completion callback, keeping that callback's Result type
 * parameter.
 */
package com.solbera.controller.observer;

import com.solbera.controller.async.callback.Handlerable;

public interface AsyncOperationCompletedHandlerableObserver<Result> extends Handlerable, AsyncOperationCompletedObserver<Result> {
}
