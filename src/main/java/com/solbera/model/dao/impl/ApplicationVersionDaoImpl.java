/*
 * Keeps one application version as a name and code pair in an injected SharedPreferences file.
 */
package com.solbera.model.dao.impl;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.dao.ApplicationVersionDao;
import com.solbera.model.domain.ApplicationVersion;

public class ApplicationVersionDaoImpl implements ApplicationVersionDao {

	private static final String CODE = "code";
	private static final String NAME = "name";
	private SharedPreferences sharedPreferences;

	/**
	 * Setter injection; every method reads sharedPreferences, so calls before this runs fail.
	 */
	@Inject
	public void setSharedPreferences(@Named("applicationVersionDao.preferences") SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public ApplicationVersion getApplicationVersion() {
		String name = sharedPreferences.getString(NAME, null);
		int code = sharedPreferences.getInt(CODE, 0);

		// A missing name means nothing was saved, so the result is null; a missing code reads as
		// 0.
		return name != null ? new ApplicationVersion(name, code) : null;
	}

	public void save(ApplicationVersion applicationVersion) {
		Editor editor = sharedPreferences.edit();
		editor.putString(NAME, applicationVersion.getName());
		editor.putInt(CODE, applicationVersion.getCode());
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();
	}

}
