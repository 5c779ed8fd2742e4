package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A place a klip can be posted from; a place typed by the user has a name only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Place implements Serializable {

	private static final long serialVersionUID = 1L;

	private String foursquareId;

	private String name;

	public Place() {

	}

	public String getFoursquareId() {
		return foursquareId;
	}

	@JsonProperty("foursquareid")
	public void setFoursquareId(String foursquareId) {
		this.foursquareId = foursquareId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Place{ foursquareId = " + foursquareId + ", name = " + name + '}';
	}
}
