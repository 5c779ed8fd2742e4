package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>Represents a list of Klips.</p>
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Klips implements Serializable {

	/** Holds the serial version UID of this serializable class. */
	private static final long serialVersionUID = 1L;

	/** Holds the count information. */
	private int count;

	/** Holds the list of Klip stored. */
	private List<Klip> klips;
	
	/** Holds the total count information. */
	private int totalCount;

	/** Creates a new instance of a Klips. */
	public Klips() {

	}

	/**
	 * Holds the count of Klips stored.
	 * @return The count of Klips stored.
	 */
	public int getCount() {
		// Stored as received and never checked against klips.size().
		return count;
	}

	/**
	 * Holds the count of Klips stored.
	 * @param count The count of Klips stored.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Holds the list of Klips stored.
	 * @return The list of Klips stored.
	 */
	public List<Klip> getKlips() {
		// Null when the JSON has no "klips" key.
		return this.klips;
	}

	/**
	 * Holds the list of Klips stored.
	 * @param klips The list of Klips stored.
	 */
	public void setKlips(List<Klip> klips) {
		this.klips = klips;
	}

	public int getTotalCount() {
		// 0 when the JSON has no "total_count" key.
		return totalCount;
	}

	//reads the JSON key "total_count", which does not fit java naming conventions
	@JsonProperty("total_count")
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	@Override
	public String toString() {
		// Every Klip in the list is printed, so the output grows with the list.
		StringBuilder sb = new StringBuilder("Klips{ ")	
			.append("count = ").append(count)
			.append(", totalCount = ").append(totalCount)
			.append(", klips = ").append(klips)
			.append('}');
		return sb.toString();
	}
	
}
