/*
 * Holds one caller's session values and copies them into a parameter map through putAll, whose
 * keys cover the placeholders of COMMON_URI_FRAGMENT. The constructors fill either the first three
 * values or all five. equals compares all five values, while hashCode uses only caller, ts and
 * sign.
 */
package com.solbera.model.domain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSession {

	private String caller;
	private String sign;
	private String uid;
	private int ts;
	private String deviceIdHash;
	
	private Map<String, Object> superProperties;
	
	/**
	 * Its placeholders caller, ts, sign and hash match keys that putAll writes; uid is written too
	 * but has no placeholder here.
	 */
	public static final String COMMON_URI_FRAGMENT = "caller={caller}&ts={ts}&sign={sign}&h={hash}";
	
	public UserSession(){}
	
	/**
	 * Leaves uid and deviceIdHash null, so putAll then stores null for uid, h and hash.
	 */
	public UserSession(String caller, int ts, String sign) {
		this.caller = caller;
		this.ts = ts;
		this.sign = sign;
	}
	
	public UserSession(String caller, int ts, String sign, String uid,
			String deviceIdHash) {
		super();
		this.caller = caller;
		this.ts = ts;
		this.sign = sign;
		this.uid = uid;
		this.deviceIdHash = deviceIdHash;
	}
	
	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getTs() {
		return ts;
	}

	public void setTs(int ts) {
		this.ts = ts;
	}

	public String getDeviceIdHash() {
		return deviceIdHash;
	}

	public void setDeviceIdHash(String deviceIdHash) {
		this.deviceIdHash = deviceIdHash;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public Map<String, Object> getSuperProperties() {
		return superProperties;
	}

	public void setSuperProperties(Map<String, Object> superProperties) {
		this.superProperties = superProperties;
	}

	public void putAll(Map<String, Object> params) {
		// A null map is ignored. Existing entries under these keys are overwritten, and null
		// fields are stored as null values, which a map that rejects nulls would refuse with an
		// exception.
		if (params != null) {
			params.put("caller", this.caller);
			params.put("ts", this.ts);
			params.put("sign", this.sign);
			params.put("uid", this.uid);
			params.put("h", this.deviceIdHash);
			// The device hash goes under both "h" and "hash", so a template can use either name;
			// COMMON_URI_FRAGMENT sends {hash} as the query parameter h.
			params.put("hash", this.deviceIdHash);
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (obj != null && getClass() == obj.getClass()) {
			final UserSession other = (UserSession) obj;
			if ( ((this.caller == null) ? other.caller == null : this.caller.equals(other.caller)) &&
					this.ts == other.ts && 
					((this.sign == null) ? other.sign == null : this.sign.equals(other.sign)) &&
					((this.uid == null) ? other.uid == null : this.uid.equals(other.uid)) &&
					((this.deviceIdHash == null) ? other.deviceIdHash == null : this.deviceIdHash.equals(other.deviceIdHash)) ) 
			{
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Uses caller, ts and sign, a subset of the fields equals compares, so equal sessions
		// share a hash. With all three null or zero: 7 * 19 = 133, 133 * 19 = 2527, 2527 * 19 =
		// 48013.
		int hash = 7;
		hash = 19 * hash + (this.caller != null ? this.caller.hashCode() : 0);
		hash = 19 * hash + this.ts;
		hash = 19 * hash + (this.sign != null ? this.sign.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		// Prints only caller, ts and sign; uid and deviceIdHash are left out.
		return "UserSession{" + " caller = " + this.caller + ", ts = "
				+ this.ts + ", sign = " + this.sign + '}';
	}
	
}
