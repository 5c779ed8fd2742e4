/*
 * Lists three categories of profile data: klips, following and followers.
 */
package com.solbera.model.domain;

public enum ProfileDataCategory {
	KLIPS,
	FOLLOWING,
	FOLLOWERS;
}
