package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A user found by handle or name (element of {@link ExistingUsers}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExistingUser extends BasicUser {

	private static final long serialVersionUID = 1L;

	public ExistingUser() {

	}

	/**
	 * Same as {@link #getUserId()} (JSON "uid").
	 */
	@JsonIgnore
	public String getUid() {
		return getUserId();
	}
}
