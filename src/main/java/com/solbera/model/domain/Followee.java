package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A user followed by another user (element of {@link Followees}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Followee extends BasicUser {

	private static final long serialVersionUID = 1L;

	public Followee() {

	}
}
