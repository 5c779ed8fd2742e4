/*
 * Stores and returns one string; saveUserId takes it as regId.
 */
package com.solbera.model.dao;

public interface GCMRegistrationDao {
	void saveUserId(String regId);

	String getUserId();
}
