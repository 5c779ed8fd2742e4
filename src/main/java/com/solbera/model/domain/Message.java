/*
 * Holds one chat message deserialized by Jackson, with each JSON key bound through an annotated
 * setter, plus local state such as status and a nested message. A status change is pushed to every
 * registered StatusListener, but only when the value actually differs. The date arrives in seconds
 * and is turned into milliseconds wherever a Date or the clock is involved. compareTo orders
 * messages newest first, and Messages relies on that ordering.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable, Comparable<Message> {
	private static final long serialVersionUID = 1L;

	/**
	 * Equals 86,400,000 ms, which still fits in int arithmetic before being widened to long.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Transient, so after Java deserialization this is null again. addStatusListener re-creates it
	 * lazily, and every other method treats null as having no listeners.
	 */
	private transient List<StatusListener> listeners;

	public enum Status {
		PENDING,
		SENT,
		ERROR,
		PROCESSED,
		READ
	}

	// Simple listener for status change.
	public interface StatusListener {
		void onStatusChange(Message self);
	}

	private boolean sentByMe = false;

	private Set<String> mentionedUsers;
	private String text;
	private Klip klip;
	private String senderId;
	private long unixDate;
	private String klipThumbnailPath;
	/**
	 * Defaults to READ until setStatus is called, so a message never given a status counts as
	 * read.
	 */
	private Status status = Status.READ;
	private Message nestedTextMesssage;

	public Message getNestedTextMesssage() {
		return nestedTextMesssage;
	}

	public void setNestedTextMesssage(Message nestedTextMesssage) {
		this.nestedTextMesssage = nestedTextMesssage;
	}

	public void addStatusListener(StatusListener listener) {
		if (listeners == null)
			listeners = Collections.synchronizedList(new ArrayList<StatusListener>());
		listeners.add(listener);
	}

	public void removeStatusListener(StatusListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	public boolean hasStatusListeners() {
		return listeners != null && !listeners.isEmpty();
	}

	public void clearAllStatusListeners() {
		if (listeners != null)
			listeners.clear();
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		Status oldStatus = this.status;
		this.status = status;

		// Listeners fire only on a real change. Setting READ on a message that is already READ
		// notifies no one.
		if (oldStatus != status && listeners != null && !listeners.isEmpty()) {
			// A synchronizedList must be locked by hand while iterating. Callbacks run inside this
			// lock, so a listener must not add or remove listeners on this message from
			// onStatusChange, since that would change the list mid-iteration.
			synchronized (listeners) {
				Iterator<StatusListener> it = listeners.iterator();
				while (it.hasNext()) {
					StatusListener statusListener = it.next();
					statusListener.onStatusChange(this);
				}
			}
		}
	}

	public boolean isSentByMe() {
		return sentByMe;
	}

	@JsonProperty("is_sent_by_me")
	public void setSentByMe(boolean isSentByMe) {
		this.sentByMe = isSentByMe;
	}

	public long getUnixDate() {
		return unixDate;
	}

	@JsonProperty(value = "date")
	public void setUnixDate(long date) {
		this.unixDate = date;
	}

	public Date getDate() {
		// unixDate is in seconds. For example, 1,700,000 becomes a Date at 1,700,000,000 ms.
		return new Date(unixDate * 1000);
	}

	public String getText() {
		return text;
	}

	@JsonProperty(value = "text")
	public void setText(String text) {
		this.text = text;
	}

	public Set<String> getMentionedUsers() {
		return mentionedUsers;
	}

	@JsonProperty(value = "mentionedUsers")
	public void setMentionedUsers(Set<String> mentionedUserIds) {
		this.mentionedUsers = mentionedUserIds;
	}

	public Klip getKlip() {
		return klip;
	}

	@JsonProperty(value = "klip")
	public void setKlip(Klip klip) {
		this.klip = klip;
	}

	public String getKlipThumbnailPath() {
		return klipThumbnailPath;
	}

	public void setKlipThumbnailPath(String klipThumbnailPath) {
		this.klipThumbnailPath = klipThumbnailPath;
	}

	public String getSenderId() {
		return senderId;
	}

	@JsonProperty(value = "sender")
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public boolean isSentToday() {
		// Checks for within 24 hours either side of now, not the same calendar day. A message sent
		// 23 hours ago gives true and one sent 25 hours ago gives false; abs also accepts
		// timestamps up to a day in the future.
		return Math.abs(System.currentTimeMillis() - unixDate * 1000) <= ONE_DAY_MILLIS;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Message [");
		builder.append("status=").append(getStatus());
		builder.append(", date=").append(getDate());
		builder.append(", isSentByMe=").append(sentByMe);
		// Prints only the klip id, not the whole Klip. The nested message and thumbnail path are
		// left out of the output.
		builder.append(", klip=").append(klip != null ? klip.getKlipId() : null);
		builder.append(", mentionedUsers=").append(mentionedUsers);
		builder.append(", text=").append(text);
		builder.append(", senderId=").append(senderId);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int compareTo(Message o) {
		// The operands are reversed, so a later date sorts first. A message at 200 s sorts before
		// one at 100 s.
		return o.getDate().compareTo(getDate());
	}

}
