package com.talravik.android.ad.helper;

import java.util.logging.Logger;

/**
 * Loggers of the Talravik conversion code, taken from java.util.logging by tag.
 */
public final class CustomLogger {

	private CustomLogger() {
	}

	public static Logger getLogger(String tag) {
		return Logger.getLogger(tag);
	}
}
