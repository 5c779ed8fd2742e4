package com.solbera.model.service;

import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.UserSession;

/**
 * Check isUserLoggedIn before getCurrentUserSession, which is declared to throw
 * UserNotLoggedInException. getLoggedInUserId instead returns null when no user is logged in.
 */
public interface UserSessionService {

  /** Return whether the user is currently logged in. */
  boolean isUserLoggedIn();

  /**
   * Creates a user session from the signin result if signin was successful, and returns the
   * current user session.
   */
  UserSession createUserSession(SignInResult signInResult);

  /** Returns the current user session if the user is logged in. */
  UserSession getCurrentUserSession() throws UserNotLoggedInException;

  /**
   * Delete the UserSession for the logged in user. This is useful when signing out, or when
   * determined that the HawkAuthentication (the secret is incorrect)
   */
  void deleteUserSession();

  /**
   * Return the currently logged in user id, or null if no user is logged in, and the
   * UserSession doesn't have the logged in user id
   */
  String getLoggedInUserId();
}
