package com.solbera.controller.async.callback;

import android.os.Handler;

/**
 * Instances of this class are assumed as Handlerables and thus to have a Handler when being called asynchronously.
 * 
 * @see com.solbera.controller.async.AsyncUtils#createHandler()
 */
public interface Handlerable {

	/**
	 * Handler on which async callbacks to this object are delivered.
	 */
	public Handler getHandler();
	
}
