/*
 * Holds one reklip as read from JSON. Setters annotated with @JsonProperty map incoming keys, such
 * as "_id" and lowercase keys like "klipid" and "reklipperhandle", onto camel-case fields, and the
 * getters return those fields unchanged. Keys not listed here are skipped because ignoreUnknown is
 * set, so they do not make the read fail. No setter checks its value.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reklip model class.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Reklip implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the JSON "_id" key rather than from a key named after the field.
	 */
	private String reklipId;
	/**
	 * Identifier of the klip this reklip points to, read from "klipid".
	 */
	private String klipId;
	private String reklipperHandle;
	private String reklipperFirstName;
	private String reklipperLastName;
	/**
	 * Stays false when the JSON has no "reklipperhaspicture" key, since a primitive boolean cannot
	 * be unset.
	 */
	private boolean reklipperHasPicture;
	private String comment;
	
	public String getReklipId() { return this.reklipId; }
	@JsonProperty("_id")
	public void setReklipId(String id) { this.reklipId = id; }
	
	public String getComment() { return this.comment; }
	@JsonProperty("comment")
	public void setComment(String comment) { this.comment = comment; }

	public String getReklipperFirstName() { return reklipperFirstName; }
	@JsonProperty("reklipperfirstname")
	public void setReklipperFirstName(String reklipperfirstname) { this.reklipperFirstName = reklipperfirstname; }

	public String getReklipperLastName() { return reklipperLastName; }
	@JsonProperty("reklipperlastname")
	public void setReklipperLastName(String reklipperlastname) { this.reklipperLastName = reklipperlastname; }

	public boolean getReklipperHasPicture() { return reklipperHasPicture; }
	@JsonProperty("reklipperhaspicture")
	public void setReklipperHasPicture(boolean reklipperhaspicture) { this.reklipperHasPicture = reklipperhaspicture; }

	public String getReklipperHandle() { return reklipperHandle; }
	@JsonProperty("reklipperhandle")
	public void setReklipperHandle(String reklipperhandle) { this.reklipperHandle = reklipperhandle; }
	
	public String getKlipId() { return klipId; }
	@JsonProperty("klipid")
	public void setKlipId(String klipid) { this.klipId = klipid; }
}
