/*
 * Maps each service to the lowercase code string returned by getCode.
 */
package com.solbera.model.domain;

public enum FilterService {
	FACEBOOK("facebook"),
	TWITTER("twitter"),
	KLIP("klip"),
	WEBMAIL("webmail");
	
	private String code;
	FilterService(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
}
