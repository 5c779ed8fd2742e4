/*
 * Holds, for each of eight actions, the raw status string read from JSON, and turns each one into
 * a yes/no answer. Unknown JSON keys are skipped, so only these fields are filled. Each has*
 * method is true only when its field equals OK exactly.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookPermissions implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The comparison is case-sensitive, so a value such as "OK" or " ok" counts as no permission.
	 */
	public static final String OK = "ok";
	private String follow;
	private String comment;
	private String upload;
	private String like;
	private String watch;
	private String share;
	private String send;
	private String invite;
	public String getFollow() {
		return follow;
	}
	public void setFollow(String follow) {
		this.follow = follow;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getUpload() {
		return upload;
	}
	public void setUpload(String upload) {
		this.upload = upload;
	}
	public String getLike() {
		return like;
	}
	public void setLike(String like) {
		this.like = like;
	}
	public String getWatch() {
		return watch;
	}
	public void setWatch(String watch) {
		this.watch = watch;
	}
	public String getShare() {
		return share;
	}
	public void setShare(String share) {
		this.share = share;
	}
	public String getSend() {
		return send;
	}
	public void setSend(String send) {
		this.send = send;
	}
	public String getInvite() {
		return invite;
	}
	public void setInvite(String invite) {
		this.invite = invite;
	}
	
	/**
	 * OK.equals is called on the constant, so a field left null by a missing JSON key gives false
	 * instead of throwing.
	 */
	public boolean hasFollowPermission() {
		return OK.equals(follow);
	}
	public boolean hasCommentPermission() {
		return OK.equals(comment);
	}
	public boolean hasUploadPermission() {
		return OK.equals(upload);
	}
	public boolean hasLikePermission() {
		return OK.equals(like);
	}
	public boolean hasWatchPermission() {
		return OK.equals(watch);
	}
	public boolean hasSharePermission() {
		return OK.equals(share);
	}
	public boolean hasSendPermission() {
		return OK.equals(send);
	}
	public boolean hasInvitePermission() {
		return OK.equals(invite);
	}
}
