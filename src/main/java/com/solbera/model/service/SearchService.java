package com.solbera.model.service;

import com.solbera.model.domain.Klips;

import java.util.List;

/**
 * clearSearchQueries removes every stored query; there is no call that removes a single one.
 * searchKlips pages with start and count.
 */
public interface SearchService {

	/**
	 * Gets the most recent search queries
	 * @return  The list of strings specifying each of the last search terms
	 */
	List<String> getSearchQueries();

	/**
	 * Clear all of the stored search queries.
	 */
	void clearSearchQueries();

	/**
	 * @param queryText - The Text to be queried for.
	 * @param start - When paginating, this is the start index for the klips we are searching for.
	 * @param count - The number of results be pulled down
	 * @param includeDetails - Whether to include details of the klips found 
	 * @return Klips type response containing all of the klips containing the term queryText
	 */
	Klips searchKlips(String queryText, int start, int count, boolean includeDetails);

}
