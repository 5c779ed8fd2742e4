package com.solbera.model.service;

import com.solbera.model.domain.ApplicationVersion;

/**
 * Methods to get access to the application version and react on filed changes
 */
public interface ApplicationVersionService {

	/**
	 * Get the current application Version
	 * @return ApplicationVersion object with the current version
	 */
	ApplicationVersion getCurrentApplicationVersion();
	
	/**
	 * Get the current application version as string
	 * @return the current application version as string
	 */
	String getCurrentApplicationVersionString();

	/**
	 * Update the current application version.... Will send events to trigger anybody
	 * that wants to react on fields being updates.
	 */
	void updateCurrentApplicationVersion();

	/**
	 * Add a listener that wants to be notified when the application version changes.
	 * @param listener
	 */
	void addApplicationVersionListener(ApplicationVersionListener listener);

	/**
	 * Remove a previously added application version listener.
	 * @param listener
	 */
	void removeApplicationVersionListener(ApplicationVersionListener listener);
}
