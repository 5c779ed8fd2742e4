/*
 * Holds a sign-out reply made of a caller, an integer timestamp and a sign. equals and hashCode
 * both cover all three fields.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SignOutResult implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String caller;
	private int ts;
	private String sign;
	
	public String getCaller() { return this.caller; }
	public void setCaller( String cmt ) { this.caller = cmt; }
	public String getSign() { return this.sign; }
	public void setSign( String sign ) { this.sign = sign; }
	public int getTs() { return this.ts; }
	public void setTs( int ts ) { this.ts = ts; }
	
        @Override
	public boolean equals(Object obj) {
		if (obj == null) { return false; }
		// Checks the exact class, so a subclass never compares equal to this type.
		if (getClass() != obj.getClass()) { return false; }
		final SignOutResult other = (SignOutResult) obj;
		if ((this.caller == null) ? (other.caller != null) : !this.caller.equals(other.caller)) { return false; }
		if (this.ts != other.ts) { return false; }
		if ((this.sign == null) ? (other.sign != null) : !this.sign.equals(other.sign)) { return false; }
		return true;
	}
	@Override
	public int hashCode() {
		// Folds in caller, ts and sign as hash = 29 * hash + value. With a null caller, ts 0 and a
		// null sign, this gives 29 * (29 * (29 * 7)) = 170723.
		int hash = 7;
		hash = 29 * hash + (this.caller != null ? this.caller.hashCode() : 0);
		hash = 29 * hash + this.ts;
		hash = 29 * hash + (this.sign != null ? this.sign.hashCode() : 0);
		return hash;
	}
	@Override	
	public String toString() {
		final StringBuilder sb = new StringBuilder("SignOutResult{");
		sb.append("caller = ").append(caller).append(", ts = ").append(ts).append(", sign = ").append(sign).append('}');
		return sb.toString();
	}
}
