/*
 * Jackson binds a JSON page of followees through the setters below: "count" by the setter's own
 * name, and "total_count" and "followees" by their annotations. Unknown keys are ignored, so extra
 * server fields do not break parsing.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of the users a user follows.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Followees implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	/**
	 * Filled from "total_count" and left at 0 when the key is missing.
	 */
	private int totalCount;

	private List<Followee> followees;

	public Followees() {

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

	public List<Followee> getFollowees() {
		// Null when the JSON has no "followees" key.
		return followees;
	}

	@JsonProperty("followees")
	public void setFollowees(List<Followee> followees) {
		this.followees = followees;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Followees{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", followees = ").append(followees)
			.append('}');
		return sb.toString();
	}

}
