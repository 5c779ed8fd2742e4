/*
 * Wraps the single "klipid" key of a JSON object, which Jackson fills through the annotated setter
 * while skipping any other key.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The klip last opened from a link (null klip id: none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LastAccessed implements Serializable {

	private static final long serialVersionUID = 1L;

	private String klipId;

	public LastAccessed() {

	}

	public String getKlipId() {
		return klipId;
	}

	/**
	 * The JSON key is all lower case, so the bean name "klipId" alone would not match it.
	 */
	@JsonProperty("klipid")
	public void setKlipId(String klipId) {
		this.klipId = klipId;
	}

	@Override
	public String toString() {
		return "LastAccessed{ klipId = " + klipId + '}';
	}
}
