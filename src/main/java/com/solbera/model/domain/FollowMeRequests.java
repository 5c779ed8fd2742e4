/*
 * Holds one page of follow requests read from JSON: success and end flags, a page count, a total
 * count, and the requesting users under the key requests. When both counts are zero but users is
 * non-empty, setCount and getTotalCount fall back to the list size.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FollowMeRequests implements Serializable{
	private static final long serialVersionUID = 1L;

	private boolean success;
	private boolean end;
	private int count, totalCount;
	private List<BasicUser> users;
	
	
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean isEnd() {
		return end;
	}
	public void setEnd(boolean end) {
		this.end = end;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		// Here count is the parameter, so the fallback replaces the incoming zero. It fires only
		// if users was set first; for example, 3 users with count 0 and totalCount 0 store count 3
		// and totalCount 3.
		if (totalCount == 0 && count == 0
				&& users != null && !users.isEmpty()) {
			totalCount = users.size();
			count = users.size();
		}
		this.count = count;
	}
	public int getTotalCount() {
		// Repeats the fallback for the case where requests arrived after count. This writes both
		// fields, so reading the total also fixes what getCount returns.
		if (totalCount == 0 && count == 0
				&& users != null && !users.isEmpty()) {
			totalCount = users.size();
			count = users.size();
		}
		return totalCount;
	}
	
	@JsonProperty("total_count")
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List<BasicUser> getUsers() {
		return users;
	}
	
	@JsonProperty("requests")
	public void setUsers(List<BasicUser> users) {
		this.users = users;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FollowMeRequests [");
		builder.append("count=").append(count);
		builder.append(", totalCount=").append(totalCount);
		builder.append(", success=").append(success);
		builder.append(", end=").append(end);
		builder.append(", users=").append(users);
		builder.append("]");
		return builder.toString();
	}
}
