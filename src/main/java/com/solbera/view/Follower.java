package com.solbera.view;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import com.solbera.model.domain.BasicUser;

/**
 * A user following another user (element of {@link com.solbera.model.domain.Followers}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Follower extends BasicUser {

	private static final long serialVersionUID = 1L;

	public Follower() {

	}
}
