/*
 * Carries the options for one friend lookup: the service to query, an optional search string,
 * grouping and ordering switches, five boolean filters, and Facebook and Twitter credentials. It
 * only stores values; no method here combines or checks them, so callers decide how the flags
 * interact.
 */
package com.solbera.model.domain;

import java.io.Serializable;

public class FriendFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The only flag that starts true; every other boolean starts false.
	 */
	private boolean featured = true;
	/**
	 * null means no search text has been set.
	 */
	private String search = null;
	private boolean filterKlippersFirst;
	private boolean grouped;
	/**
	 * The tokens and the secret are ordinary non-transient fields, so they travel with any
	 * serialized copy of this object.
	 */
	private String fbToken;

	private boolean filterNonKlippers;
	private boolean filterFbNonKlippers;
	private boolean filterKlippers;
	private boolean filterFollowees;
	private boolean filterNonFriends;

	//twitter
	private String twId;
	/**
	 * The Twitter id, token and secret are set and read separately; nothing here requires all
	 * three together.
	 */
	private String twToken;
	private String twSecret;

	/**
	 * Stays null until it is set; there is no default service.
	 */
	private FilterService filterService;

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public FilterService getFilterService() {
		return filterService;
	}

	public void setFilterService(FilterService filterService) {
		this.filterService = filterService;
	}

	public boolean isFilterFbNonKlippers() {
		return filterFbNonKlippers;
	}

	public void setFilterFbNonKlippers(boolean filterFbNonKlippers) {
		this.filterFbNonKlippers = filterFbNonKlippers;
	}

	public boolean isFilterFollowees() {
		return filterFollowees;
	}

	public void setFilterFollowees(boolean filterFollowees) {
		this.filterFollowees = filterFollowees;
	}

	public boolean isFilterKlippers() {
		return filterKlippers;
	}

	public void setFilterKlippers(boolean filterKlippers) {
		this.filterKlippers = filterKlippers;
	}

	public boolean isFilterKlippersFirst() {
		return filterKlippersFirst;
	}

	public void setFilterKlippersFirst(boolean filterKlippersFirst) {
		this.filterKlippersFirst = filterKlippersFirst;
	}

	public boolean isFilterNonFriends() {
		return filterNonFriends;
	}

	public void setFilterNonFriends(boolean filterNonFriends) {
		this.filterNonFriends = filterNonFriends;
	}

	public boolean isFilterNonKlippers() {
		return filterNonKlippers;
	}

	public void setFilterNonKlippers(boolean filterNonKlippers) {
		this.filterNonKlippers = filterNonKlippers;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void setGrouped(boolean grouped) {
		this.grouped = grouped;
	}

	public void setFbToken(String fbToken) {
		this.fbToken = fbToken;
	}

	public String getFbToken() {
		return fbToken;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public String getTwToken() {
		return twToken;
	}

	public void setTwToken(String twToken) {
		this.twToken = twToken;
	}

	public String getTwSecret() {
		return twSecret;
	}

	public void setTwSecret(String twSecret) {
		this.twSecret = twSecret;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}
}
