/*
 * Holds one achievement as read from JSON: an identifier, a name, a klip count and an array of
 * feature strings. The JSON keys "num", "name", "klip_count" and "features" are bound through the
 * annotated setters. Unknown keys are ignored rather than failing the parse.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user achievement.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Achievement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private String name;
	private Integer klipCount;
	private String[] features;

	public String getNumber() {
		return number;
	}

	@JsonProperty("num")
	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	public Integer getKlipCount() {
		return klipCount;
	}

	@JsonProperty("klip_count")
	public void setKlipCount(Integer klipCount) {
		this.klipCount = klipCount;
	}

	public String[] getFeatures() {
		return features;
	}

	@JsonProperty("features")
	public void setFeatures(String[] features) {
		this.features = features;
	}
}
