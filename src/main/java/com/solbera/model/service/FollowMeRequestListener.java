/*
 * Callback that receives a user id and display name per follow-me request.
 */
package com.solbera.model.service;

public interface FollowMeRequestListener {

  void onFollowMeRequest(String userId, String displayName);

}
