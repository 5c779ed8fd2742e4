/*
 * Holds one page of hashtag names as Jackson maps it from a JSON object. "count" binds through
 * setCount by its bean name, while "total_count" and "tags" bind through the annotated setters.
 * The class annotation makes keys without a setter get skipped instead of failing the read.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of hashtag names.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hashtags implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	/**
	 * Stays 0 when the JSON has no "total_count" key, since Jackson calls setters only for keys
	 * that are present.
	 */
	private int totalCount;

	private List<String> tags;

	public Hashtags() {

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

	public List<String> getTags() {
		// Null when the JSON has no "tags" key.
		return tags;
	}

	@JsonProperty("tags")
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Hashtags{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", tags = ").append(tags)
			.append('}');
		return sb.toString();
	}

}
