/*
 * Checked base exception for the application; each of its four constructors hands the message and
 * cause unchanged to Exception.
 */
package com.solbera.exceptions;

/**
 * Base checked exception of the Klip application.
 */
public class KlipException extends Exception {

	public KlipException() {
		super();
	}

	public KlipException(String detailMessage) {
		super(detailMessage);
	}

	public KlipException(Throwable throwable) {
		super(throwable);
	}

	public KlipException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
