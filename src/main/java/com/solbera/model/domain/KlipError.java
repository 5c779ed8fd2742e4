/*
 * Carries one error from a Klip error response as the at, message and name strings that Jackson
 * fills through the setters. Equality and hashing cover all three fields, so errors can be
 * compared or used as set and map keys.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * <p>Class that represents a Klip response to a erroneous request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KlipError implements Serializable {
	
	/** Holds the serial version UID of this serializable class. */
	private static final long serialVersionUID = 1L;
	

	/**
	 * Holds the details of the error
	 */
	private String at, message, name;
	
	public KlipError() {
	}
	
	public String getAt() {
		return at;
	}

	public void setAt(String at) {
		this.at = at;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		// The exact-class check means an instance of a subclass never equals a KlipError, which
		// keeps equals symmetric.
		if (obj != null && getClass() == obj.getClass()) {
			KlipError rhs = (KlipError) obj;
			equals = (message == null ? rhs.message == null : message.equals(rhs.message))
					&& (name == null ? rhs.name == null : name.equals(rhs.name))
					&& (at == null ? rhs.at == null : at.equals(rhs.at));
		}
		return equals;
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals and counts a null field as 0. With all three null
		// the result is (0 + 265) * 53 * 53 = 744385.
		return ((((message != null ? message.hashCode() : 0) + 265) * 53 
				+ (name != null ? name.hashCode() : 0)) * 53
				+ (at != null ? at.hashCode() : 0)); 
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("KlipError { ")
			.append("message = ").append(message)
			.append(", name = ").append(name)
			.append(", at = ").append(at)
			.append('}');
		return sb.toString();	
	}

}
