/*
 * Exposes AsyncTask's protected publishProgress so that code outside the task subclass, such as
 * AbstractAsyncExecutable, can report progress.
 */
package com.solbera.controller.async;

import android.os.AsyncTask;

public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public void doPublishProgress(Progress... values) {
		publishProgress(values);
	}
}
