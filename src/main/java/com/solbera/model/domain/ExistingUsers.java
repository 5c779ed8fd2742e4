/*
 * Jackson-mapped page of ExistingUser entries together with the count and total_count values that
 * come with it. Unknown JSON keys are ignored.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExistingUsers implements Serializable {
	private static final long serialVersionUID = 1L;

	private int count;
	private int total_count;

	private ArrayList<ExistingUser> users;

	/**
	 * Starting with an empty list keeps getUsers non-null for a new object, until setUsers is
	 * given null.
	 */
	public ExistingUsers() {
		users = new ArrayList<ExistingUser>();
	}

	public int getCount() {
		return count;
	}

	@JsonProperty("count")
	public void setCount(int count) {
		this.count = count;
	}

	public int getTotalCount() {
		return total_count;
	}

	@JsonProperty("total_count")
	public void setTotalCount(int total_count) {
		this.total_count = total_count;
	}

	public ArrayList<ExistingUser> getUsers() {
		return users;
	}

	@JsonProperty("users")
	public void setUsers(ArrayList<ExistingUser> users) {
		this.users = users;
	}

	/**
	 * Prints both counters and the list using the list's own toString, so each ExistingUser
	 * appears as its toString renders it.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ExistingUsers{");
		sb.append(" count = ").append(count);
		sb.append(", total_count = ").append(total_count);
		sb.append(", users = ").append(users);
		sb.append('}');
		return sb.toString();
	}
}
