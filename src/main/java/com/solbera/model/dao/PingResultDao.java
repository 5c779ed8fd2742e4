/*
 * Saves and returns one stored ping result, replacing any earlier one.
 */
package com.solbera.model.dao;

import com.solbera.model.domain.PingResult;

public interface PingResultDao {
	void save(PingResult pingResult);

	PingResult get();
}
