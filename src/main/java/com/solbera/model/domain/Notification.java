/*
 * Holds one notification deserialized from lowercase JSON keys. Some fields accept two keys
 * (authorid/authorId, senderid/senderId, klipid/klipId, read/viewed), and each pair writes the
 * same field, so whichever key Jackson reads last wins. Setting the creation date also fills in
 * age through AgeUtil. getSenderDisplayName chooses between the handle and the joined first and
 * last names.
 */
package com.solbera.model.domain;

import com.solbera.utils.AgeUtil;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification implements Serializable {
	private static final long serialVersionUID = 1L;

	private String action;
	private String authorFirstName;
	private String authorId;
	private String authorHandle;
	private String authorLastName;
	private String id;
	private long createDate;
	private boolean read;
	private String senderId;
	private String senderFirstName;
	private String senderLastName;
	private String senderHandle;
	private String subject;
	private int target;
	private String comments;
	private String klipId;
	private String klipDesc;
	/**
	 * Has no setter of its own. It is written only by setCreateDate, so it stays null when no
	 * createdat key was received.
	 */
	private Age age;

	public String getAction() {
		return action;
	}

	@JsonProperty(value = "action")
	public void setAction(String action) {
		this.action = action;
	}

	public String getAuthorFirstName() {
		return authorFirstName;
	}

	@JsonProperty(value = "authorfirstname")
	public void setAuthorFirstName(String authorName) {
		this.authorFirstName = authorName;
	}

	public String getAuthorId() {
		return authorId;
	}

	@JsonProperty(value = "authorid")
	public void setAuthorId(String authorId) {
		// If both authorid and authorId appear, the later key in the JSON overwrites this value.
		this.authorId = authorId;
	}

	// Also accepts the camelCase key authorId
	@JsonProperty(value = "authorId")
	public void setAuthorIdCompat(String authorId) {
		this.authorId = authorId;
	}

	public long getCreateDate() {
		return createDate;
	}

	@JsonProperty(value = "createdat")
	public void setCreateDate(long createDate) {
		// The raw value is stored first, and age is then derived from the same value. Each later
		// call replaces both.
		this.createDate = createDate;
		// age is computed once here and is not refreshed anywhere else in this class.
		this.age = AgeUtil.computeAge(createDate);
	}

	public String getId() {
		return id;
	}

	@JsonProperty(value = "nid")
	public void setId(String id) {
		this.id = id;
	}

	public boolean isRead() {
		return read;
	}

	@JsonProperty(value = "read")
	public void setRead(boolean read) {
		this.read = read;
	}

	@JsonProperty(value = "viewed")
	public void setViewed(boolean viewed) {
		this.read = viewed;
	}

	public String getSenderFirstName() {
		return senderFirstName;
	}

	@JsonProperty(value = "senderfirstname")
	public void setSenderFirstName(String senderFirstName) {
		this.senderFirstName = senderFirstName;
	}

	public String getSenderHandle() {
		return senderHandle;
	}

	@JsonProperty(value = "senderhandle")
	public void setSenderHandle(String senderHandle) {
		this.senderHandle = senderHandle;
	}

	
	public String getSenderLastName() {
		return senderLastName;
	}

	@JsonProperty(value="senderlastname")
	public void setSenderLastName(String senderLastName) {
		this.senderLastName = senderLastName;
	}

	public String getSenderDisplayName() {
		// A handle containing any non-whitespace wins. Otherwise first and last names are joined
		// with a space, and null parts become empty. With handle "  ", first "Ana" and last null,
		// the result is "Ana " with a trailing space. If all three are null, the result is a
		// single space, so this never returns null.
		return senderHandle != null && senderHandle.trim().length() > 0 ? senderHandle : ((senderFirstName != null ? senderFirstName : "")
				+ " " + (senderLastName != null ? senderLastName : ""));
	}

	public String getSubject() {
		return subject;
	}

	@JsonProperty(value = "subject")
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getTarget() {
		return target;
	}

	@JsonProperty(value = "target")
	public void setTarget(int target) {
		this.target = target;
	}

	public String getSenderId() {
		return senderId;
	}

	@JsonProperty(value = "senderid")
	public void setSenderId(String senderId) {
		// Shares senderId with setSenderIdCompat, so the later of senderid and senderId in the
		// JSON wins.
		this.senderId = senderId;
	}

	// Also accepts the camelCase key senderId
	@JsonProperty(value = "senderId")
	public void setSenderIdCompat(String senderId) {
		this.senderId = senderId;
	}

	public String getAuthorLastName() {
		return authorLastName;
	}

	@JsonProperty(value = "authorlastname")
	public void setAuthorLastName(String authorLastName) {
		this.authorLastName = authorLastName;
	}

	public String getAuthorHandle() {
		return authorHandle;
	}

	@JsonProperty(value = "authorhandle")
	public void setAuthorHandle(String authorHandle) {
		this.authorHandle = authorHandle;
	}

	public String getComments() {
		return comments;
	}

	@JsonProperty(value = "comments")
	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getKlipId() {
		return klipId;
	}
	
	@JsonProperty(value = "klipid")
	public void setKlipId(String klipId) {
		// Shares klipId with setKlipIdCompat, and the later JSON key wins.
		this.klipId = klipId;
	}

	// Also accepts the camelCase key klipId
	@JsonProperty(value = "klipId")
	public void setKlipIdCompat(String klipId) {
		this.klipId = klipId;
	}

	public String getKlipDesc() {
		return klipDesc;
	}

	@JsonProperty(value = "klipdesc")
	public void setKlipDesc(String klipDesc) {
		this.klipDesc = klipDesc;
	}

	public Age getAge() {
		return age;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Notification [");
		builder.append("action=").append(action);
		// Prints the age derived in setCreateDate rather than a fresh value.
		builder.append(", age=").append(age);
		builder.append(", authorFirstName=").append(authorFirstName);
		builder.append(", authorHandle=").append(authorHandle);
		builder.append(", authorId=").append(authorId);
		builder.append(", authorLastName=").append(authorLastName);
		builder.append(", comments=").append(comments);
		builder.append(", createDate=").append(createDate);
		builder.append(", id=").append(id);
		builder.append(", klipDesc=").append(klipDesc);
		builder.append(", klipId=").append(klipId);
		builder.append(", read=").append(read);
		builder.append(", senderFirstName=").append(senderFirstName);
		builder.append(", senderHandle=").append(senderHandle);
		builder.append(", senderId=").append(senderId);
		builder.append(", senderLastName=").append(senderLastName);
		builder.append(", subject=").append(subject);
		builder.append(", target=").append(target);
		builder.append("]");
		return builder.toString();
	}

}
