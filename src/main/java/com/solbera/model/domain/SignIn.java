/*
 * Carries the fields of a sign-in or account request: email and password login, an email-less
 * option, several third-party token sets and a password change. No field has @JsonProperty, so
 * JSON keys must match the bean names, for example "fbtoken", "noEmail" and "newPassword". Unknown
 * keys are ignored. No setter validates its input or checks it against other fields.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Signin request model class.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SignIn implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String email;
	private String fbtoken;
	private String firstname;
	private String lastname;
	private String password;
	/**
	 * False unless the request sets it; as a primitive it never reads as null.
	 */
	private boolean noEmail = false;
	private String handle;
	/**
	 * Null when absent from the request, unlike noEmail and twfollow, which fall back to false.
	 */
	private String confirm = null;
	private String newPassword = null;
    private String tempsecret;
    private String twsecret;
    private String twtoken;
    /**
     * Zero when absent, since a long field cannot hold null.
     */
    private long twid;
    private boolean twfollow;
    private String gtoken;
	
    public String getEmail() { return this.email; }
	public void setEmail(String email) { this.email=email; }

	public String getFbtoken() { return this.fbtoken; }
	public void setFbtoken(String token) { this.fbtoken=token; }

	public String getFirstname() { return this.firstname; }
	public void setFirstname(String firstname) { this.firstname=firstname; }

	public String getHandle() { return this.handle; }
	public void setHandle(String handle) { this.handle=handle; }

	public String getLastname() { return this.lastname; }
	public void setLastname(String lastname) { this.lastname=lastname; }
	
	public String getTempsecret() { return this.tempsecret; }
	public void setTempsecret(String secret) { this.tempsecret=secret; }

	public String getTwsecret() { return this.twsecret; }
	public void setTwsecret(String secret) { this.twsecret=secret; }

	public String getTwtoken() { return this.twtoken; }
	public void setTwtoken(String token) { this.twtoken=token; }

	public long getTwid() { return this.twid; }
	public void setTwid(long id) { this.twid=id; }

	/**
	 * The "get" prefix on a boolean still forms the bean property "twfollow" for Jackson.
	 */
	public boolean getTwfollow() { return this.twfollow; }
	public void setTwfollow(boolean follow) { this.twfollow=follow; }

	public String getGtoken() { return this.gtoken; }
	public void setGtoken(String token) { this.gtoken=token; }

	public String getPassword() { return this.password; }
	public void setPassword(String password) { this.password=password; }

	public boolean getNoEmail() { return this.noEmail; }
	public void setNoEmail(boolean noemail) { this.noEmail = noemail; }
	
	public String getConfirm() { return confirm; }
	public void setConfirm(String confirm) { this.confirm = confirm; }
	
	public String getNewPassword() { return newPassword; }
	public void setNewPassword(String password) { this.newPassword = password; }
}
