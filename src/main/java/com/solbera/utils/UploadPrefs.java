/*
 * Reads and writes three boolean flags in the default shared preferences of the given context: a
 * Wi-Fi-only upload option and whether the front and back camera hardware has been reported. Each
 * flag reads as false until written, and each write is committed by writeOption.
 */
package com.solbera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UploadPrefs {
	
	private UploadPrefs() {
		
	}
	
	public static boolean getUseWifiOnlyOption(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean("useWifiOnly", false);
		
	}
	
	public static void setUseWifiOnlyOption(Context ctx, boolean newValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		writeOption(settings, "useWifiOnly", newValue);
	}
	
	/**
	 * The front and back flags use separate keys, so reporting one camera does not mark the other
	 * as reported.
	 */
	public static void setFrontCameraHwReported(Context ctx, boolean newValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		writeOption(settings, "frontCameraReport", newValue);
	}
	
	public static boolean getFrontCameraHwReported(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean("frontCameraReport", false);
	}
	
	public static void setBackCameraHwReported(Context ctx, boolean newValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		writeOption(settings, "backCameraReport", newValue);
	}
	
	public static boolean getBackCameraHwReported(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean("backCameraReport", false);
	}
	
	
	/**
	 * commit() writes to disk before returning, so a caller on the main thread waits for the
	 * write.
	 */
	private static void writeOption(SharedPreferences settings, String optionName, boolean optionValue) {
		SharedPreferences.Editor editor= settings.edit();
		editor.putBoolean(optionName, optionValue);
		editor.commit();
	}
}
