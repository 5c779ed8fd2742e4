/*
 * Runs call() as the background step of an AsyncExecutable that has no parameters, progress or
 * result.
 */
package com.solbera.controller.async;

public abstract class SimpleAsyncExecutable extends AbstractAsyncExecutable<Void, Void, Void> implements AsyncCallable {
	
	@Override
	public final Void doInBackground(Void... params) {
		call();
		return null;
	}

}
