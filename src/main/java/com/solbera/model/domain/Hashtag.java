/*
 * Holds a hashtag's list of klips with its total count, plus its creator, contributors and
 * followers. Each user list is paired with a total count read from its own JSON key, and unknown
 * keys are ignored. The creation time arrives as seconds under createdat, and getCreatedAt turns
 * it into a Date.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Hashtag implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Read from total_count and kept apart from klips.size(); nothing here ties the two together.
	 */
	private int totalCount;
	private List<Klip> klips;
	private BasicUser creator;
	private List<BasicUser> contributors;
	private int contributorsTotalCount;
	private List<BasicUser> followers;
	private int followersTotalCount;
	/**
	 * Whole seconds since the Unix epoch, stored as an int.
	 */
	private int createdAtUnixTimestamp;
	
	public List<Klip> getKlips() {
		return klips;
	}
	public void setKlips(List<Klip> klips) {
		this.klips = klips;
	}
	public int getTotalCount() {
		return totalCount;
	}
	
	@JsonProperty("total_count")
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	public BasicUser getCreator() {
		return creator;
	}
	public void setCreator(BasicUser creator) {
		this.creator = creator;
	}
	public List<BasicUser> getContributors() {
		return contributors;
	}
	public void setContributors(List<BasicUser> contributors) {
		this.contributors = contributors;
	}
	public int getContributorsTotalCount() {
		return contributorsTotalCount;
	}
	
	@JsonProperty("contributors_total_count")
	public void setContributorsTotalCount(int contributorsTotalCount) {
		this.contributorsTotalCount = contributorsTotalCount;
	}
	public List<BasicUser> getFollowers() {
		return followers;
	}
	public void setFollowers(List<BasicUser> followers) {
		this.followers = followers;
	}
	public int getFollowersTotalCount() {
		return followersTotalCount;
	}
	
	@JsonProperty("followers_total_count")
	public void setFollowersTotalCount(int followersTotalCount) {
		this.followersTotalCount = followersTotalCount;
	}
	public int getCreatedAtUnixTimestamp() {
		return createdAtUnixTimestamp;
	}
	
	@JsonProperty("createdat")
	public void setCreatedAtUnixTimestamp(int createdAtUnixTimestamp) {
		this.createdAtUnixTimestamp = createdAtUnixTimestamp;
	}
	
	public Date getCreatedAt(){
		// The 1000L makes the multiplication run in long, so 2000000000 seconds gives
		// 2000000000000 milliseconds instead of overflowing int.
		return new Date(createdAtUnixTimestamp * 1000L);
	}
	
	
}
