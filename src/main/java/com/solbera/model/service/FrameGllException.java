/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.solbera.model.service;

public class FrameGllException extends RuntimeException {

	public FrameGllException() {
		super();
	}

	public FrameGllException(String detailMessage) {
		super(detailMessage);
	}

	public FrameGllException(Throwable throwable) {
		super(throwable);
	}

	public FrameGllException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
