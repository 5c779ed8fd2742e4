/*
 * Jackson binds a JSON page of conversations through the setters below: "count" by the setter's
 * own name, and "total_count" and "conversations" by their annotations. Keys the class does not
 * know are ignored instead of failing the parse.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of the caller's conversations.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conversations implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the JSON "count" key.
	 */
	private int count;

	/**
	 * Filled from the JSON "total_count" key; it stays 0 when that key is missing.
	 */
	private int totalCount;

	private List<Conversation> conversations;

	public Conversations() {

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

	public List<Conversation> getConversations() {
		// Null when the JSON has no "conversations" key.
		return conversations;
	}

	@JsonProperty("conversations")
	public void setConversations(List<Conversation> conversations) {
		this.conversations = conversations;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Conversations{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", conversations = ").append(conversations)
			.append('}');
		return sb.toString();
	}

}
