/*
 * Holds one page of a klip's comments as Jackson maps it from a JSON object. "count" binds by bean
 * name, and "total_count" and "comments" bind through the annotated setters, with each comment
 * element becoming a KlipComment. Keys with no setter are skipped instead of failing the read.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of the comments of a klip.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KlipComments implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	/**
	 * Stays 0 when "total_count" is absent, since Jackson calls setters only for keys that are
	 * present.
	 */
	private int totalCount;

	private List<KlipComment> comments;

	public KlipComments() {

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

	public List<KlipComment> getComments() {
		// Null when the JSON has no "comments" key.
		return comments;
	}

	@JsonProperty("comments")
	public void setComments(List<KlipComment> comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("KlipComments{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", comments = ").append(comments)
			.append('}');
		return sb.toString();
	}

}
