/*
 * Loads a klip's first thumbnail from FrameService into the klip's own reference on a background
 * thread. When that step is done, it reports the klip to the observer through AsyncController.
 */
package com.solbera.controller.async.tasks;

import com.solbera.controller.AsyncController;
import com.solbera.controller.async.AbstractAsyncExecutable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.AsyncOperationCompletedObserver;
import com.solbera.model.domain.Klip;
import com.solbera.model.service.FrameService;

public class FirstThumbnailRetriever extends AbstractAsyncExecutable<Void, Void, Void> {

	private FrameService frameService;
	private Klip klip;
	private AsyncOperationCompletedHandlerableObserver<Klip> observer;
	private AsyncController asyncController;
	
	public FirstThumbnailRetriever(AsyncController asyncController, FrameService frameService, Klip klip, AsyncOperationCompletedHandlerableObserver<Klip> observer) {
		this.asyncController = asyncController;
		this.frameService = frameService;
		this.klip = klip;
		this.observer = observer;
		this.asyncController = asyncController;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		try {
			// The fetch happens only when attemptMarkAsLoading returns true; otherwise nothing is
			// loaded, but the observer is still called.
			if (klip.getFirstThumbnail().attemptMarkAsLoading()) {
				klip.getFirstThumbnail().setReference(frameService.getFirstThumbnail(klip.getKlipId()));
				klip.getFirstThumbnail().markAsLoaded();
			}
		} catch (Exception e) {
			// Failures go to the controller instead of being thrown, so the task ends normally and
			// onPostExecute still runs.
			asyncController.handleException(e);
		} finally {
			// Called on every path: after success, after a failure and after a skipped fetch.
			klip.getFirstThumbnail().attemptCancelLoading();
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
		asyncController.executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, klip);
	}
}
