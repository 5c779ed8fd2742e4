/*
 * A single no-argument action that AsyncUtils handlers run when it arrives as a message object.
 */
package com.solbera.controller.async;

public interface AsyncCallable {

	public void call();
	
}
