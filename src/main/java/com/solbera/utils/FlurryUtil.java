/*
 * Starts and ends Flurry analytics sessions for a given context; each startSession is meant to be
 * paired with a stopSession for the same context.
 */
package com.solbera.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryUtil {

	/**
	 * Passed to Flurry to identify the application when a session starts.
	 */
	private static final String FLURRY_APP_ID = "YOUR_FLURRY_API_KEY";

	public static void startSession(Context context) {
		FlurryAgent.onStartSession(context, FLURRY_APP_ID);
	}
	
	public static void stopSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

}
