/*
 * Wraps an AsyncExecutable in a CustomAsyncTask that forwards each lifecycle step to it and gives
 * the controller's task slot back when the task ends, is cancelled or throws. On API level 14 and
 * above, tasks from all instances share one static cached thread pool and can run in parallel;
 * older devices use AsyncTask's default execute. The executable learns its task before execution
 * starts, so cancel and progress work from onPreExecute on.
 */
package com.solbera.controller.async;

import android.os.Build;

import com.solbera.controller.AsyncController;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledAsyncTask {

	private AsyncController	asyncController;
	private static Executor executor;
	private static final Object mutex = new Object();
	
	private static Logger logger = LoggerFactory.getLogger(PooledAsyncTask.class);
	
	public PooledAsyncTask(AsyncController asyncController) {
		this.asyncController = asyncController;
	}

	
	public <Params, Progress, Result> void startAsyncTask(final AsyncExecutable<Params, Progress, Result> asyncExecutable) {

		CustomAsyncTask<Params, Progress, Result> asyncTask = new CustomAsyncTask<Params, Progress, Result>() {
			
			@Override
			protected Result doInBackground(Params... params) {
				try {
					return asyncExecutable.doInBackground(params);
				} catch (Throwable t) {
					// The slot is given back before rethrowing, because this path returns no
					// result.
					asyncController.releaseAsyncTaskSlot(PooledAsyncTask.this);
					throw new RuntimeException(t);
				}
			}
			
			@Override
			protected void onProgressUpdate(Progress... values) {
				asyncExecutable.onProgressUpdate(values);
			}
			
			@Override
			protected void onCancelled(Result result) {
				// In each finishing callback, the slot is released before the executable's own
				// callback runs.
				asyncController.releaseAsyncTaskSlot(PooledAsyncTask.this);
				asyncExecutable.onCancelled(result);
			}
			
			@Override
			protected void onCancelled() {
				asyncController.releaseAsyncTaskSlot(PooledAsyncTask.this);
				asyncExecutable.onCancelled();
			}
			
			@Override
			protected void onPostExecute(Result result) {
				asyncController.releaseAsyncTaskSlot(PooledAsyncTask.this);
				asyncExecutable.onPostExecute(result);
			}
			
			@Override
			protected void onPreExecute() {
				asyncExecutable.onPreExecute();
			}
		};
		
		asyncExecutable.onTaskAssigned(asyncTask);

		if (Build.VERSION.SDK_INT >= 14) {
			lazyInitExecutor();
			asyncTask.executeOnExecutor(executor, asyncExecutable.getParams());
		} else {
			asyncTask.execute(asyncExecutable.getParams());
		}
	}

	/**
	 * Double-checked: the first test skips locking once the pool exists, and the second test under
	 * the mutex stops two racing callers from each creating a pool.
	 */
	private static void lazyInitExecutor() {
		if (executor == null) {
			synchronized (mutex) {
				if (executor == null) {
					logger.debug("Initializing Executors.newCachedThreadPool()");
					executor = Executors.newCachedThreadPool();
				}
			}
		}
	}

}
