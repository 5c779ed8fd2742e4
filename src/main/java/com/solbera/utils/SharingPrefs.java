/*
 * Keeps per-app sharing, run-count, Facebook prompt, upload segment, recording length and contact
 * settings in one private preferences file, reached through a lazily created singleton. Each
 * getter reads a fixed key with its own default. Each setter goes through the writeOption overload
 * picked by the value's static type, and that overload commits the value. Several keys end in a
 * user id or network type, so each user or network keeps its own value.
 */
package com.solbera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbera.application.KlipApplication;

public class SharingPrefs {
	public static final String PREFS_NAME = "KlipSharing.prefs";
	private static SharingPrefs theInstance;
	private SharedPreferences settings = null;
	/**
	 * Needs KlipApplication.getAppContext() to return a context already, so instance() must not
	 * run before the application has set it up.
	 */
	private SharingPrefs() {
		settings = KlipApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * Synchronized so two threads calling at once cannot both see null and build two instances.
	 */
	public synchronized static SharingPrefs instance() {
		if (theInstance == null) {
			theInstance = new SharingPrefs();
		}
		return theInstance;
	}
	
	/**
	 * All three sharing options read as true until a setter writes another value.
	 */
	public boolean getUseFacebookSharingOption() {
		return settings.getBoolean("useFacebookSharing", true);
	}
	public boolean getUseTwitterSharingOption() {
		return settings.getBoolean("useTwitterSharing", true);
	}
	public boolean getUseReklipSharingOption() {
		return settings.getBoolean("useReklipSharing", true);
	}
	public void setUseFacebookSharingOption(boolean newValue){
		writeOption("useFacebookSharing", newValue);
	}
	public void setUseTwitterSharingOption(boolean newValue){
		writeOption("useTwitterSharing", newValue);
	}
	public void setUseReklipSharingOption(boolean newValue){
		writeOption("useReklipSharing", newValue);
	}
	/**
	 * The key is built per user, e.g. uid "42" gives "appRunCount-42"; a null uid gives
	 * "appRunCount-null".
	 */
	public void setAppRunCount(int newValue, String uid) {
		writeOption("appRunCount-"+uid, newValue);
	}
	public int getAppRunCount(String uid) {
		return settings.getInt("appRunCount-"+uid, 0);
	}
	/**
	 * Returns an int, not a boolean; 1 is returned until setHardwalled writes another value.
	 */
	public int isHardwalled() {
		return settings.getInt("hardwall", 1);
	}
	public void setHardwalled(int newValue) {
		writeOption("hardwall", newValue);
	}
	/**
	 * Defaults are 4 for the frequency and 3 for the maximum runs; unlike the per-user counters
	 * below, these two keys are shared by all users.
	 */
	public int getFbIrFrequency() {
		return settings.getInt("fb-irfreq", 4);
	}
	public void setFbIrFrequency(int newValue) {
		writeOption("fb-irfreq", newValue);
	}
	public int getFbMaxNumRuns() {
		return settings.getInt("fb-maxnumruns", 3);
	}
	public void setFbMaxNumRuns(int newValue) {
		writeOption("fb-maxnumruns", newValue);
	}
	public int getFbCurrentNumRuns(String uid) {
		return settings.getInt("fb-current-numruns-"+uid, 0);
	}
	public int getFbForegroundCount(String uid) {
		return settings.getInt("fb-foreground-count-"+uid, 0);
	}
	public void setFbForegroundCount(String uid, int newValue) {
		writeOption("fb-foreground-count-"+uid, newValue);
	}
	public void setFbCurrentNumRuns(String uid, int newValue) {
		writeOption("fb-current-numruns-"+uid, newValue);
	}
	public void setUseFemaleProfileIcon(boolean newValue, String uid) {
		writeOption("female-"+uid, newValue);
	}
	/**
	 * Written through the long overload; SharedPreferences throws ClassCastException when a key is
	 * read as a different type than it was written. Returns 0 when nothing was saved for that
	 * network type.
	 */
	public long getUploadSegmentSize(String networkType) {
		return settings.getLong("segmentSize-" + networkType, 0);
	}
	public void setUploadSegmentSize(String networkType, long newValue) {
		writeOption("segmentSize-" + networkType, newValue);
	}
	public boolean getUseFemaleProfileIcon(String uid) {
		return settings.getBoolean("female-"+uid,false);// false by default for males
	}
	public String getEmailAddressForHockey() {
		return settings.getString("hockeyContact", "");
	}
	public void setEmailAddressForHockey(String newValue) {
		writeOption("hockeyContact", newValue);
	}
	public void setFirstWeekUploaderEventSent(String userId, boolean optionValue) {
		writeOption("fiksuFirstWeekUploader-" + userId, optionValue);
	}
	public boolean getFirstWeekUploaderEventSent(String userId) {
		return settings.getBoolean("fiksuFirstWeekUploader-" + userId, false);
	}
	public int getSecondsToRecord(String userId) {
		return settings.getInt("secondsToRecord-" + userId, 60);
	}
	public void setSecondsToRecord(String userId, int newValue) {
		writeOption("secondsToRecord-" + userId, newValue);
	}	
	
	/**
	 * commit() writes to disk before returning, so each setter call blocks the calling thread; the
	 * four overloads differ only in which put method they call.
	 */
	private void writeOption(String optionName, boolean optionValue) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(optionName, optionValue);
		editor.commit();
	}
	private void writeOption(String optionName, int optionValue) {
		SharedPreferences.Editor editor= settings.edit();
		editor.putInt(optionName, optionValue);
		editor.commit();
	}
	private void writeOption(String optionName, long optionValue) {
		SharedPreferences.Editor editor= settings.edit();
		editor.putLong(optionName, optionValue);
		editor.commit();
	}
	private void writeOption(String optionName, String optionValue) {
		SharedPreferences.Editor editor= settings.edit();
		editor.putString(optionName, optionValue);
		editor.commit();
	}
}
