/*
 * Handles exceptions that no thread caught: constructing it installs it as the default handler and
 * keeps the handler it replaced. Each exception is logged, then its type, or that of its direct
 * cause, is matched. Spring HTTP client or server errors go to showErrorDialog, and
 * resource-access errors are matched with no further step. The exception then goes on to the saved
 * handler when one exists.
 */
package com.solbera.application;

import android.util.Log;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class KlipErrorHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public KlipErrorHandler() {
		// The old handler is read before the set below; in the other order the saved handler would
		// be this object and forwarding would recurse.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

	    Log.e(getClass().getName(), ex.getMessage(), ex);
	    
	    if (ex instanceof HttpClientErrorException) {
	    	showErrorDialog((HttpClientErrorException) ex);
	    } else if (ex instanceof HttpServerErrorException) {
	    	showErrorDialog((HttpServerErrorException) ex);
	    } else if (ex instanceof ResourceAccessException) {
	    } else if ((ex.getCause() != null) && (ex.getCause() instanceof HttpClientErrorException)) {
	    	showErrorDialog((HttpClientErrorException) ex.getCause());
	    } else if ((ex.getCause() != null) && (ex.getCause() instanceof HttpServerErrorException)) {
	    	showErrorDialog((HttpServerErrorException) ex.getCause());
	    } else if ((ex.getCause() != null) && (ex.getCause() instanceof ResourceAccessException)) {
	    } 

	    if (defaultUEH != null) {
			// pass the exception on to the default uncaught exception handler
			defaultUEH.uncaughtException(thread, ex);
		}
	}
	
	private void showErrorDialog(HttpStatusCodeException ex) {
    }	
}
