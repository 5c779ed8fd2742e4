/*
 * Holds one page of a suggestion category's users as Jackson maps it from JSON. "count" binds by
 * bean name and "total_count" through its annotated setter. The list is read from the "users" key,
 * which differs from the field and getter name, and keys without a setter are skipped.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of suggested users of a suggestion category.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuggestedUsers implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	private int totalCount;

	private List<SuggestedUser> suggestedUsers;

	public SuggestedUsers() {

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

	@JsonProperty("total_count")
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List<SuggestedUser> getSuggestedUsers() {
		// Null when the JSON has no "users" key.
		return suggestedUsers;
	}

	/**
	 * The annotation ties the JSON key "users" to this setter; without it, Jackson would look for
	 * "suggestedUsers".
	 */
	@JsonProperty("users")
	public void setSuggestedUsers(List<SuggestedUser> suggestedUsers) {
		this.suggestedUsers = suggestedUsers;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SuggestedUsers{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", suggestedUsers = ").append(suggestedUsers)
			.append('}');
		return sb.toString();
	}

}
