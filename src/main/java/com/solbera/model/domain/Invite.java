/*
 * Holds a list of friends, an optional message and a request id, and renders them through toString
 * as JSON-like object text built by hand.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Invite implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Friend> friends;

	private String message; // Optional

	private String requestId;

	@JsonProperty("message")
	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	public List getFriends() {
		return friends;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// With no friend list set, this returns null instead of text. Otherwise the message comes
		// first only if it is set. Friends are joined with " , " using each Friend's
		// getInviteJson, and requestid is appended last only if it is set. Example: message "hi",
		// two friends a and b, and no request id give {"message":"hi","friends":[a , b]}.
		if (friends == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		buf.append("{");
		if (message != null) {
			buf.append("\"message\"").append(":").append("\"").append(message).append("\",");
		}

		buf.append("\"friends\":[");
		boolean first = true;
		for (Friend f : friends) {
			if (!first) {
				buf.append(" , ");
			}
			buf.append(f.getInviteJson());
			if (first == true) {
				first = false;
			}
		}
		buf.append("]");
		if (requestId != null) {
			buf.append(", \"requestid\":\"").append(requestId).append("\"");
		}
		buf.append("}");
		return buf.toString();
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

}
