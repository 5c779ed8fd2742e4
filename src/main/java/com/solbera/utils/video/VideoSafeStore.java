package com.solbera.utils.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbera.application.KlipApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Names of recorded video files that were neither kept, posted nor deleted yet, so they can be
 * offered for recovery after the process died. Kept in the private "klip-VideoSafeStore.preferences"
 * file under the key "files".
 */
public class VideoSafeStore {

	private static final String PREFS_NAME = "klip-VideoSafeStore.preferences";
	private static final String FILES_KEY = "files";

	private VideoSafeStore() {
	}

	private static SharedPreferences getPreferences() {
		return KlipApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A copy, because the set returned by SharedPreferences must not be modified.
	 */
	private static Set<String> readFiles(SharedPreferences prefs) {
		return new HashSet<String>(prefs.getStringSet(FILES_KEY, new HashSet<String>()));
	}

	public static synchronized void addToSafeStore(String fileName) {
		SharedPreferences prefs = getPreferences();
		Set<String> files = readFiles(prefs);
		if (files.add(fileName)) {
			prefs.edit().putStringSet(FILES_KEY, files).commit();
		}
	}

	public static synchronized void removeFromSafeStore(String fileName) {
		SharedPreferences prefs = getPreferences();
		Set<String> files = readFiles(prefs);
		if (files.remove(fileName)) {
			prefs.edit().putStringSet(FILES_KEY, files).commit();
		}
	}

	/**
	 * An empty array when nothing is pending.
	 */
	public static synchronized String[] getSafeStoreList() {
		Set<String> files = readFiles(getPreferences());
		return files.toArray(new String[files.size()]);
	}

	public static synchronized void clearSafeStore() {
		getPreferences().edit().remove(FILES_KEY).commit();
	}
}
