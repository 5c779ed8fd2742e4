/*
 * Holds one comment on a klip as read from server JSON. Jackson maps the lowercase server keys
 * onto the annotated accessors and skips unknown keys. Display helpers derive values from the raw
 * fields: getCommenterName prefers the handle over first and last names, isCommenterHavingPicture
 * parses the text picture flag, and getCommenter copies the commenter fields into a new BasicUser.
 */
package com.solbera.model.domain;

import com.solbera.utils.EmojiFilter;

import java.io.Serializable;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KlipComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String commentId;

	private String commenterUid;

	private String commenterHandle;

	private int createdAt;

	private String firstName;

	private String lastName;

	/**
	 * Kept as the raw string from JSON; isCommenterHavingPicture turns it into a boolean.
	 */
	private String hasPicture;

	private String comment;

	private Set<String> mentioned;
	
	/**
	 * Has no mapping annotation and is not printed by toString; only its setter fills it.
	 */
	private EmojiFilter.OneTapCommentId oneTapMatched;

	public KlipComment() {

	}

	public KlipComment(String commenterUid, String firstName, String lastName, String comment, int createdAt) {
		this.commenterUid = commenterUid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.comment = comment;
		this.createdAt = createdAt;
	}

	public String getCommentId() {
		return commentId;
	}

	@JsonProperty("commentid")
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	/**
	 * Over JSONProperty has retrieved uid of commenting user from server, rename "commenterUid" -> "commenter".
	 */
	@JsonProperty("commenter")
	public String getCommenterUid() {
		return commenterUid;
	}

	public void setCommenterUid(String commenterUid) {
		this.commenterUid = commenterUid;
	}

	public String getCommenterHandle() {
		return commenterHandle;
	}

	/**
	 * The trimmed handle wins whenever it has non-blank text; otherwise the trimmed first and last
	 * names are joined with one space. Handle "  " with first " Ana " and last "Lee" gives "Ana
	 * Lee". A blank first name with last "Lee" gives " Lee", because the space is added before the
	 * last name either way. All three blank or null gives "".
	 */
	public String getCommenterName() {
		String name;
		if (commenterHandle != null && commenterHandle.trim().length() != 0) 
			name = commenterHandle.trim();
		else {

			StringBuilder nameBuilder = new StringBuilder();
			if (firstName != null && firstName.trim().length() != 0) 
				nameBuilder.append(firstName.trim());				
			if (lastName != null && lastName.trim().length() != 0) 
				nameBuilder.append(" ").append(lastName.trim());

			name = nameBuilder.toString();
		}
		return name;
	}

	/**
	 * Over JSONProperty has retrieved commenter's 'handle' from server, rename "commenterHandle" -> handle. 
	 */
	@JsonProperty("handle")
	public void setCommenterHandle(String commenterHandle) {
		this.commenterHandle = commenterHandle;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Maps the JSON key "createdat" to 'createdAt'.
	 */
	@JsonProperty("createdat")
	public int getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(int createdAt) {
		this.createdAt = createdAt;
	}

	public String getFirstName() {
		return firstName;
	}

	@JsonProperty(value="firstname")
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	@JsonProperty(value="lastname")
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Only "true" in any letter case, or "1", counts as a picture after trimming, so " TRUE " is
	 * true while "yes", "0" and null are false.
	 */
	public boolean isCommenterHavingPicture() {
		boolean hasPic = false;
		if (hasPicture != null && ("true".equalsIgnoreCase(hasPicture.trim()) || "1".equals(hasPicture.trim()))) {
			hasPic = true;
		}
		return hasPic;		
	}

	public String getHasPicture() {
		return hasPicture;
	}

	@JsonProperty("haspicture")
	public void setHasPicture(String hasPicture) {
		this.hasPicture = hasPicture;
	}

	/**
	 * Builds a new BasicUser on every call, so changes to the returned object never reach this
	 * comment. Its photo is a newly created AsyncLoadableReference.
	 */
	public BasicUser getCommenter() {
		BasicUser commenter = new BasicUser();
		commenter.setUserId(getCommenterUid());
		commenter.setFirstName(getFirstName());
		commenter.setLastName(getLastName());
		commenter.setHandle(getCommenterHandle());
		commenter.setUserPhoto(new AsyncLoadableReference<>());
		return commenter;
	}

	public Set<String> getMentioned() {
		return mentioned;
	}

	public void setMentioned(Set<String> mentioned) {
		this.mentioned = mentioned;
	}

	public EmojiFilter.OneTapCommentId getOneTapMatched() {
		return oneTapMatched;
	}

	public void setOneTapMatched(EmojiFilter.OneTapCommentId oneTapMatched) {
		this.oneTapMatched = oneTapMatched;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KlipComment [");
		sb.append("commentId=").append(commentId);
		sb.append(", commenterHandle=").append(commenterHandle);
		sb.append(", commenterUid=").append(commenterUid);
		sb.append(", createdAt=").append(createdAt);
		sb.append(", firstName=").append(firstName);
		sb.append(", hasPicture=").append(hasPicture);
		sb.append(", lastName=").append(lastName);
		sb.append(", mentioned=").append(mentioned);
		sb.append("]");
		return sb.toString();
	}

}
