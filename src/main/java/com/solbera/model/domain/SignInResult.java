/*
 * Holds the reply of a sign-in call: a success flag, the user id and secret, new-user and
 * new-email flags, whether mail was sent, an app id and a password flag. It can be built empty for
 * JSON binding or with the five-argument constructor. equals and hashCode cover the same seven
 * fields, with null-safe string checks, so they stay consistent with each other. toString prints
 * the flags, uid and fbappid but leaves out secret and password.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Signin result returned from web service.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SignInResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public SignInResult() {
	}
	
	/**
	 * Sets only five fields, so newuser and password stay false and fbappid stays null.
	 */
	public SignInResult(boolean success, String uid, String secret, boolean newemail, boolean emailsent) {
		this.success = success;
		this.uid = uid;
		this.secret = secret;
		this.newemail = newemail;
		this.emailsent = emailsent;
	}

	private boolean success;
	private boolean newuser;
	private String uid;
	private String secret;
	private boolean newemail;
	private boolean emailsent;
	private String fbappid;
	/**
	 * Read through getPassword, and not part of equals or hashCode.
	 */
	private boolean password;
	
	public String getSecret() { return secret; }
	public void setSecret(String secret) { this.secret = secret; }
	
	public boolean isSuccess() { return success; }
	public void setSuccess(boolean success) { this.success = success; }
	
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	
	public boolean isEmailsent() { return emailsent; }
	public void setEmailsent(boolean emailsent) { this.emailsent = emailsent; }
	
	public boolean isNewemail() { return newemail; }
	public void setNewemail(boolean newemail) { this.newemail = newemail; }
	
	public String getFbappid() { return fbappid; }
	public void setFbappid(String fbappid) { this.fbappid = fbappid; }

	public void setNewuser(boolean newuser) { this.newuser = newuser; }
	public boolean isNewuser() { return this.newuser; }
	
	public void setPassword(boolean password) { this.password = password; }
	public boolean getPassword() { return this.password; }
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) { return false; }
		// Compares exact classes, so a subclass instance never equals a SignInResult with the same
		// fields.
		if (getClass() != obj.getClass()) { return false; }
		final SignInResult other = (SignInResult) obj;
		if (this.success != other.success) { return false; }
		// Two null uids count as equal, while a null and a non-null uid do not; secret and fbappid
		// use the same pattern.
		if ((this.uid == null) ? (other.uid != null) : !this.uid.equals(other.uid)) { return false; }
		if ((this.secret == null) ? (other.secret != null) : !this.secret.equals(other.secret)) { return false; }
		if (this.newemail != other.newemail) { return false; }
		if (this.emailsent != other.emailsent) { return false; }
		if ((this.fbappid == null) ? (other.fbappid != null) : !this.fbappid.equals(other.fbappid)) { return false; }
		if (this.newuser != other.newuser) { return false; }
		return true;
	}
	@Override
	public int hashCode() {
		// Folds in each field as hash = 79 * hash + value, with booleans as 1 or 0 and null
		// strings as 0. Int overflow wraps silently, which does not matter for a hash.
		int hash = 5;
		hash = 79 * hash + (this.success ? 1 : 0);
		hash = 79 * hash + (this.uid != null ? this.uid.hashCode() : 0);
		hash = 79 * hash + (this.secret != null ? this.secret.hashCode() : 0);
		hash = 79 * hash + (this.newemail ? 1 : 0);
		hash = 79 * hash + (this.emailsent ? 1 : 0);
		hash = 79 * hash + (this.fbappid != null ? this.fbappid.hashCode() : 0);
		hash = 79 * hash + (this.newuser ? 1 : 0);
		
	        return hash;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SignInResult{ success = ");
		sb.append(success).append(", uid = ").append(uid);
		sb.append(", newemail = ").append(newemail).append(", emailsent = ").append(emailsent).append(", newuser = ").append(newuser);
		sb.append(", fbappid = ").append(fbappid);
		sb.append('}');
		return sb.toString();
	}
}
