/*
 * Carries the two flags of an update answer, which Jackson binds from "success" and "newuser" by
 * the setter names, so both keys must match exactly. A missing key leaves its flag false, and
 * unknown keys are skipped.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Result of an update of the user's data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUserResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;

	private boolean newuser;

	public UpdateUserResult() {

	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isNewuser() {
		return newuser;
	}

	public void setNewuser(boolean newuser) {
		this.newuser = newuser;
	}

	@Override
	public String toString() {
		return "UpdateUserResult{ success = " + success + ", newuser = " + newuser + '}';
	}
}
