package com.solbera.model.domain;

/**
 * Login status with a fixed numeric code for each value; UNKNOWN is the starting state.
 */
public enum LoggedInState {
	UNKNOWN(0),
	LOGGED_OUT(1), 
	LOGGED_IN(2);
	
	private int code;
	private LoggedInState(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}
