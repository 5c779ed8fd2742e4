/*
 * Saves and reads back a single stored application version record.
 */
package com.solbera.model.dao;

import com.solbera.model.domain.ApplicationVersion;

public interface ApplicationVersionDao {
	void save(ApplicationVersion applicationVersion);

	ApplicationVersion getApplicationVersion();
}
