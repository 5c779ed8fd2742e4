/*
 * Wraps a list of suggested Friend entries and a count read from JSON. count is stored as sent and
 * is never derived from the list.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Featured implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Friend> suggestusers;
	private int count;
	
	/**
	 * Maps the lowercase JSON key onto this camel-case setter, whose name would otherwise bind to
	 * suggestUsers.
	 */
	@JsonProperty("suggestusers")
	public void setSuggestUsers(List<Friend> suggestusers) {
		this.suggestusers = suggestusers;
	}
	public List<Friend> getSuggestUsers() {
		return this.suggestusers;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
