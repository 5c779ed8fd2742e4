package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of friends found for the caller; <code>order</code> gives the order of the friend sections (by origin), null to keep the current one.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Friends implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	private int totalCount;

	private List<Friend> friends;

	private List<String> order;

	public Friends() {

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

	public List<Friend> getFriends() {
		// Null when the JSON has no "friends" key.
		return friends;
	}

	@JsonProperty("friends")
	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	public List<String> getOrder() {
		return order;
	}

	public void setOrder(List<String> order) {
		this.order = order;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Friends{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", friends = ").append(friends)
			.append(", order = ").append(order)
			.append('}');
		return sb.toString();
	}

}
