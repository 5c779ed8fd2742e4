/*
 * Holds a comment added to a klip, together with the comment id and klip id, in final fields set
 * once by the constructor.
 */
package com.solbera.model.domain;

import java.io.Serializable;

/**
 * A comment just added to a klip, with the id the server gave it.
 */
public class AddCommentResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String commentId;

	private final String klipId;

	private final String comment;

	public AddCommentResult(String commentId, String klipId, String comment) {
		this.commentId = commentId;
		this.klipId = klipId;
		this.comment = comment;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getKlipId() {
		return klipId;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		// The comment text is included in full.
		return "AddCommentResult{ commentId = " + commentId + ", klipId = " + klipId + ", comment = " + comment + '}';
	}
}
