/*
 * Thread base for background jobs: run calls doInBackground, then hands its returned exception or
 * null to onPostExecute unless cancelled. Exceptions thrown by either hook are swallowed.
 */
package com.solbera.view.findfriends.tasks;

public class CustomTask extends Thread {
	
	protected static final int PAGESIZE = 26;
	private boolean isCancelled = false;

	public void run() {
		try {
			Exception result = doInBackground();
			if ( !this.isCancelled() ) {
				onPostExecute(result);
			}
		} 
		catch (Exception e) {
			
		}

	}
	
	public void cancel() {
		isCancelled = true;
	}
	
	protected void onPostExecute(Exception result) {
	}
	
	protected Exception doInBackground() {
	    return null;   
	}

	public boolean isCancelled() {
	      return isCancelled;
	}

	public void setCancelled(boolean isCancelled) {
	      this.isCancelled = isCancelled;
	}


}
