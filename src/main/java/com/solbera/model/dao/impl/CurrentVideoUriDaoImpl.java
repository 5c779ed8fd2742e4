/*
 * Keeps at most one video Uri as a string under the videoUri key in its own preferences file.
 */
package com.solbera.model.dao.impl;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.dao.CurrentVideoUriDao;

public class CurrentVideoUriDaoImpl implements CurrentVideoUriDao {

	private SharedPreferences sharedPreferences;

	@Inject
	public void setSharedPreferences(
			@Named("klip-currentVideoUriDao.preferences") SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public void save(Uri uri) {
		Editor editor = sharedPreferences.edit();
		// Storing null removes the key, so a later get returns null.
		editor.putString("videoUri", uri != null ? uri.toString() : null);
		editor.commit();
	}

	public Uri get() {
	    String videoUriString = sharedPreferences.getString("videoUri", null);
	    // Round-trips through toString and Uri.parse; an absent key yields null.
	    return videoUriString != null ? Uri.parse(videoUriString) : null; 
	}

}
