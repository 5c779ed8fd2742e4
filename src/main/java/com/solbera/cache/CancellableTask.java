/*
 * A Runnable that callers can also ask to stop through cancel.
 */
package com.solbera.cache;

public interface CancellableTask extends Runnable {
	
	void cancel(boolean mayInterruptIfRunning);
	
}
