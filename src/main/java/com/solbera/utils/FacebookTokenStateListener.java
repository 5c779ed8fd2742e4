/*
 * Callback that receives FacebookTokenHelper's state after a failed token refresh.
 */
package com.solbera.utils;

public interface FacebookTokenStateListener {

	public void onTokenStatusChanged(FacebookTokenService.FacebookTokenState newState);
}
