package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * <p>Class that represents a Klip response to a erroneous request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KlipErrors implements Serializable {
	
	/** Holds the serial version UID of this serializable class. */
	private static final long serialVersionUID = 1L;
	

	/**
	 * Holds the possible validation errors
	 */
	private List<KlipError> errors;


	public KlipErrors() {
	}
	

	public List<KlipError> getErrors() {
		return errors;
	}

	public void setErrors(List<KlipError> errors) {
		this.errors = errors;
	}

	/**
	 * Only the first entry is read. Returns null for a null or empty list, and also when that
	 * first error has no message.
	 */
	public String getFirstErrorMessage() {
		return errors != null && !errors.isEmpty() ? errors.get(0).getMessage() : null;
	}

	public String getFirstErrorName() {
		return errors != null && !errors.isEmpty() ? errors.get(0).getName() : null;
	}

}
