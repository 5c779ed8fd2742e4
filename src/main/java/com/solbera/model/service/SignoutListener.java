package com.solbera.model.service;

/**
 * Receives the username of the user who signed out, not a user id.
 */
public interface SignoutListener {

	// Signal that a user has signed out
	void onSignout(String username);

}
