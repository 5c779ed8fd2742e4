/*
 * Keeps the user id in an injected SharedPreferences store under one key, so it persists across
 * restarts; getUserId returns null until saveUserId has run.
 */
package com.solbera.model.dao.impl;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.dao.GCMRegistrationDao;

public class GCMRegistrationDaoImpl implements GCMRegistrationDao {

	private static final String UID = "uid";

	private SharedPreferences sharedPreferences;
	
	@Inject
	public void setSharedPreferences(final @Named("klip-GCMRegistrationDaoImpl.preferences") SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
	
	@Override
	public void saveUserId(String uid) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(UID, uid);
		// commit writes synchronously; its success flag is ignored.
		editor.commit();
	}

	@Override
	public String getUserId() {
		return sharedPreferences.getString(UID, null);
	}

}
