/*
 * Reads, appends and clears the stored search queries of one user.
 */
package com.solbera.model.dao;

import java.util.List;

public interface SearchHistoryDao {
	List<String> getSearchQueries(String userId);

	void saveSearchQuery(String username, String searchQuery);

	void clearSearchQueries(String userId);
}
