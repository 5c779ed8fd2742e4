/*
 * Contract for work run by PooledAsyncTask: getParams supplies the arguments, doInBackground runs
 * off the main thread, and the other callbacks follow the AsyncTask lifecycle around it.
 */
package com.solbera.controller.async;

public interface AsyncExecutable<Params, Progress, Result> {

	public Params[] getParams();
	
	public Result doInBackground(Params... params);
	
	public void onPreExecute();

	public void onProgressUpdate(Progress... values);

	public void onPostExecute(Result result);
	
	public void onCancelled(Result result);
	
	public void onCancelled();

	public void onTaskAssigned(CustomAsyncTask<Params, Progress, Result> customAsyncTask);
	
	public void cancel(boolean mayInterruptIfRunning);
	
	public boolean isCancelled();
	
}
