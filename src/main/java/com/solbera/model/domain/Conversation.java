/*
 * Data object for one conversation entry, filled by Jackson from JSON. Each setter is bound to its
 * own key, such as user, date, last_message or unread_count, and unknown keys are ignored. It
 * carries a BasicUser, the last Message with its date, an unread flag and four counters. It is
 * Serializable, so it can be stored or passed along as a whole.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Conversation implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private BasicUser basicUser;
	private long timestamp; // timestamp of last message
	private Message lastMessage;
	private boolean unread; // is last message unread
	/**
	 * All four counters are taken as they arrive in the JSON; nothing here keeps them consistent
	 * with one another or with unread.
	 */
	private int unreadCount;
	private int otherUnreadCount;
	private int readCount;
	private int deliveredCount;

	public BasicUser getBasicUser() {
		return basicUser;
	}

	@JsonProperty("user")
	public void setBasicUser(BasicUser basicUser) {
		this.basicUser = basicUser;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@JsonProperty("date")
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Message getLastMessage() {
		return lastMessage;
	}

	@JsonProperty("last_message")
	public void setLastMessage(Message lastMessage) {
		this.lastMessage = lastMessage;
	}

	public boolean isUnread() {
		return unread;
	}

	@JsonProperty("is_unread")
	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	@JsonProperty("unread_count")
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getOtherUnreadCount() {
		return otherUnreadCount;
	}

	@JsonProperty("other_unread_count")
	public void setOtherUnreadCount(int otherUnreadCount) {
		this.otherUnreadCount = otherUnreadCount;
	}

	public int getReadCount() {
		return readCount;
	}

	@JsonProperty("read_count")
	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getDeliveredCount() {
		return deliveredCount;
	}

	@JsonProperty("delivered_count")
	public void setDeliveredCount(int deliveredCount) {
		this.deliveredCount = deliveredCount;
	}

}
