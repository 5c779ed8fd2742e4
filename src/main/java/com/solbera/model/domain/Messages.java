/*
 * Carries one page of a conversation as received from JSON: delivered messages, pending messages,
 * and unread and total counts. The counts are stored exactly as sent and are never recalculated
 * from the lists. getAllMessages builds a fresh merged list sorted newest first through
 * Message.compareTo, and getAllCount is derived from that merged list.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Messages implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(Messages.class);

	private int callerUnreadCount;

	private int otherUnreadCount;

	private int count;

	private int totalCount;

	private List<Message> messages;

	private List<Message> pendingMessages;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Creates the list on first use, so messages stays null until either this method or
	 * setMessages is called.
	 */
	public void addMessage(Message message) {
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(message);
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getAllCount() {
		// Builds and sorts the whole merged list on every call. It returns 0 when both lists are
		// null, and it is independent of the server-supplied totalCount.
		return getAllMessages().size();
	}

	@JsonProperty(value = "total_count")
	public void setTotalCount(int total_count) {
		this.totalCount = total_count;
	}

	public int getCallerUnreadCount() {
		return callerUnreadCount;
	}

	@JsonProperty(value = "caller_unread_count")
	public void setCallerUnreadCount(int callerUnreadCount) {
		this.callerUnreadCount = callerUnreadCount;
	}

	public int getOtherUnreadCount() {
		return otherUnreadCount;
	}

	@JsonProperty(value = "other_unread_count")
	public void setOtherUnreadCount(int otherUnreadCount) {
		this.otherUnreadCount = otherUnreadCount;
	}

	public List<Message> getPendingMessages() {
		return pendingMessages;
	}

	public void setPendingMessages(List<Message> pendingMessages) {
		this.pendingMessages = pendingMessages;
	}

	/**
	 * Utility method to merge pending messages and finished messages
	 * 
	 * @return Sorted list of all messages
	 */
	public List<Message> getAllMessages() {
		// A new list is used, so sorting never reorders the caller's lists. The result is empty,
		// not null, when both sources are null.
		List<Message> allMessages = new ArrayList<>();
		if (pendingMessages != null) {
			// Pending messages are added first. Collections.sort is stable, so a pending and a
			// finished message with equal dates keep pending before finished.
			allMessages.addAll(pendingMessages);
		}

		if (messages != null) {
			allMessages.addAll(messages);
		}
		Collections.sort(allMessages);
		return allMessages;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Messages [");
		builder.append("callerUnreadCount=").append(callerUnreadCount);
		builder.append(", count=").append(count);
		// Pending messages are not included in this output.
		builder.append(", messages=").append(messages);
		builder.append(", otherUnreadCount=").append(otherUnreadCount);
		builder.append(", totalCount=").append(totalCount);
		builder.append("]");
		return builder.toString();
	}

}
