/*
 * Holds one page of a suggestion category's klips as Jackson maps it from JSON. "count" binds by
 * bean name, and "total_count" and "klips" bind through the annotated setters, with each element
 * becoming a Klip. Keys without a setter are skipped rather than failing the read.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>A page of suggested klips of a suggestion category.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuggestedKlips implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;

	/**
	 * Stays 0 when "total_count" is absent, since Jackson calls setters only for keys that are
	 * present.
	 */
	private int totalCount;

	private List<Klip> klips;

	public SuggestedKlips() {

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

	public List<Klip> getKlips() {
		// Null when the JSON has no "klips" key.
		return klips;
	}

	@JsonProperty("klips")
	public void setKlips(List<Klip> klips) {
		this.klips = klips;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SuggestedKlips{ ")
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", klips = ").append(klips)
			.append('}');
		return sb.toString();
	}

}
