/*
 * Declares the token operations that FacebookTokenHelper provides. It also holds the request code
 * that ties the authorize activity result back to the SDK, and the states reported to
 * FacebookTokenStateListener.
 */
package com.solbera.utils;

import android.app.Activity;
import android.content.Intent;

import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;

public interface FacebookTokenService {

	/**
	 * Passed both to authorize and to authorizeCallback; the two values must match for the SDK to
	 * accept the result.
	 */
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_CODE = 741852;

	/**
	 * FacebookTokenHelper starts at NO_ACCOUNT and sets NEEDS_LOGOUT or NEEDS_AUTH by account
	 * type.
	 */
	public static enum FacebookTokenState {
		NO_ACCOUNT,
		NEEDS_AUTH,
		NEEDS_LOGOUT,
		VALID
	}
	
	public boolean refreshToken(Handlerable callback);
	public void processNewFacebookToken(final String newToken, final long newExpiration, final Handlerable handlerable);
	public void requestPermissions(final Activity activity, final String extraPermissions, final AsyncOperationCompletedHandlerableObserver<Void> observer);
	public void authorizeCallback(final int resultCode, final Intent data);
	public void registerListener(FacebookTokenStateListener listener);
	public void unregisterListener(FacebookTokenStateListener listener);
	public FacebookTokenState getTokenState();
}
