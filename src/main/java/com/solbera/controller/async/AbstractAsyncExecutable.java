/*
 * Gives AsyncExecutable a base with empty lifecycle callbacks, so a subclass only has to supply
 * doInBackground. It keeps the CustomAsyncTask handed over through onTaskAssigned, so that cancel
 * and publishProgress can reach the running task.
 */
package com.solbera.controller.async;

public abstract class AbstractAsyncExecutable<Params, Progress, Result> implements
		AsyncExecutable<Params, Progress, Result> {
	
	private CustomAsyncTask<Params, Progress, Result> task;
	/**
	 * Volatile so that a cancel made on one thread is seen by isCancelled on another; it is set
	 * even when no task has been assigned yet.
	 */
	private volatile boolean cancelled;
	
	public Params[] getParams() {
		return null;
	}

	public abstract Result doInBackground(Params... params);
	
	public void onPreExecute() {	}

	public void onProgressUpdate(Progress... values) {	}

	public void onPostExecute(Result result) {	}
	
	public void onCancelled(Result result) { }
	
	public void onCancelled() { }
    	
	@Override
	public void onTaskAssigned(CustomAsyncTask<Params, Progress, Result> task) {
		this.task = task;
	}
	
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (task != null) {
			task.cancel(mayInterruptIfRunning);
		}
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
    /**
     * Values are dropped when no task has been assigned.
     */
    protected void publishProgress(Progress... values) {
    	if (task != null) {
    		task.doPublishProgress(values);
    	}
    }
    
}
