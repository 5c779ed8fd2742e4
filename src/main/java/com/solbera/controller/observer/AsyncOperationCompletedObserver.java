package com.solbera.controller.observer;

/**
 * Callback for one finished asynchronous operation, typed by its result.
 */
public interface AsyncOperationCompletedObserver<Result> {

	/**
	 * This method will we called when the async operation is completed.
	 * 
	 * @param result
	 *            The result of the asynchronous operation.
	 */
	void onAsyncOperationCompleted(Result result);
}
