/*
 * Loads a klip's other thumbnails from FrameService into the klip's reference in the background.
 * Afterwards, if an observer was given, it notifies that observer with the klip through
 * AsyncController.
 */
package com.solbera.controller.async.tasks;

import com.solbera.controller.AsyncController;
import com.solbera.controller.async.AbstractAsyncExecutable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.AsyncOperationCompletedObserver;
import com.solbera.model.domain.Klip;
import com.solbera.model.service.FrameService;

public class OtherThumbnailsRetriever extends AbstractAsyncExecutable<Void, Void, Void> {

	private FrameService frameService;
	private Klip klip;
	private AsyncOperationCompletedHandlerableObserver<Klip> observer;
	private AsyncController asyncController;
	
	public OtherThumbnailsRetriever(AsyncController asyncController, FrameService frameService, Klip klip, AsyncOperationCompletedHandlerableObserver<Klip> observer) {
		this.asyncController = asyncController;
		this.frameService = frameService;
		this.klip = klip;
		this.observer = observer;
		this.asyncController = asyncController;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		try {
			// When this returns false, no fetch is made and the reference is left as it is, yet
			// the observer still receives the klip.
			if (klip.getOtherThumbnails().attemptMarkAsLoading()) {
				klip.getOtherThumbnails().setReference(frameService.getOtherThumbnails(klip.getKlipId()));
				klip.getOtherThumbnails().markAsLoaded();
			}
		} catch (Exception e) {
			// The exception is caught and passed to the controller, so onPostExecute runs even
			// after a failed fetch.
			asyncController.handleException(e);
		} finally {
			// Runs whether the load succeeded, failed or was skipped.
			klip.getOtherThumbnails().attemptCancelLoading();
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
		// With a null observer the task only preloads and gives no callback.
		if (observer != null) {
			asyncController.executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, klip);
		}
	}
}
