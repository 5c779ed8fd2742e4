package com.solbera.model.service;

import com.solbera.model.domain.ApplicationVersion;

/**
 * Events for applications version changed
 */
public interface ApplicationVersionListener {
	/**
	 * The application version changed and the app must respond appropriately.
	 * @param oldVersion
	 * @param newVersion
	 */
	void onApplicationVersionChanged(ApplicationVersion oldVersion, ApplicationVersion newVersion);
}
