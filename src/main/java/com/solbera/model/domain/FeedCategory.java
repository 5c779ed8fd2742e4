/*
 * Groups the Feed constants into the three categories they reference.
 */
package com.solbera.model.domain;

public enum FeedCategory {
	KLIPS, TRENDS, SEARCH,
}
