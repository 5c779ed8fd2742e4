/*
 * Extends BasicUser with two flags for the follow relationship between this user and the signed-in
 * caller. Jackson fills them from the JSON keys circledbycaller and circlescaller through the
 * setters, and unknown keys in the incoming JSON are skipped rather than causing a failure.
 */
package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CircleAwareUser extends BasicUser {
	private static final long serialVersionUID = 1L;

	private boolean circledByCaller; // signed-in user is following this one
	private boolean circlingCaller; // this one is following sign in user

	public boolean isCircledByCaller() {
		return circledByCaller;
	}

	@JsonProperty("circledbycaller")
	public void setCircledByCaller(final boolean circledByCaller) {
		this.circledByCaller = circledByCaller;
	}

	public boolean isCirclingCaller() {
		return circlingCaller;
	}

	@JsonProperty("circlescaller")
	public void setCirclingCaller(final boolean circlingCaller) {
		this.circlingCaller = circlingCaller;
	}
}
