package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.solbera.view.Follower;

/**
 * <p>A page of the followers of a user, or of the users reachable by a user (findreachable).</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Followers implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	private int totalCount;

	private List<Follower> followers;

	public Followers() {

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

	public List<Follower> getFollowers() {
		// Null when the JSON has no "followers" key.
		return followers;
	}

	@JsonProperty("followers")
	public void setFollowers(List<Follower> followers) {
		this.followers = followers;
	}

	/**
	 * findreachable may name its list "users"; it fills the same list.
	 */
	@JsonProperty("users")
	public void setUsers(List<Follower> users) {
		this.followers = users;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Followers{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", followers = ").append(followers)
			.append('}');
		return sb.toString();
	}

}
