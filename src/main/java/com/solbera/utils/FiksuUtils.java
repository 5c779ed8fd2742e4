package com.solbera.utils;

import android.content.Context;

import com.fiksu.asotracking.FiksuTrackingManager;

public class FiksuUtils {

	private static final String UPLOAD_EVENT_STRING = "Upload-in-first-week";
	
	/**
	 * Reports a first-week upload to Fiksu as a purchase event.
	 * @param context context
	 */
	public static void sendFirstWeekUploadEvent(final Context context)
	{
		// Every call records one event with a fixed value of 1.0 USD. The caller decides whether
		// the upload falls in the first week.
		FiksuTrackingManager.uploadPurchaseEvent(context, UPLOAD_EVENT_STRING, 1.0, "USD");
	}
}
