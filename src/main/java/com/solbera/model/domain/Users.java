/*
 * Holds a page of BasicUser entries filled in code through its setters. It has no JSON
 * annotations, so its field names need not follow any server key.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A page of users, built locally (e.g. from a page of {@link Followers}).
 */
public class Users implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not tied to the list size: whoever builds the page sets count and totalCount separately from
	 * usersList.
	 */
	private int count;

	private int totalCount;

	private List<BasicUser> usersList;

	public Users() {

	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List<BasicUser> getUsersList() {
		return usersList;
	}

	public void setUsersList(List<BasicUser> usersList) {
		this.usersList = usersList;
	}

	@Override
	public String toString() {
		return new StringBuilder("Users{ count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", usersList = ").append(usersList)
			.append('}').toString();
	}
}
