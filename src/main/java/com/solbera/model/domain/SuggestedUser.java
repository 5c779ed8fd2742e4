/*
 * Extends CircleAwareUser with a follower count read from the JSON key "followercount", which
 * differs from the getter's name "followersCount".
 */
package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SuggestedUser extends CircleAwareUser {
	
	private static final long serialVersionUID = 1L;
	
	private int followersCount;
	
	public int getFollowersCount() { return this.followersCount; }
	
	@JsonProperty("followercount")
	public void setFollowersCount(int count) { this.followersCount = count; }

}
