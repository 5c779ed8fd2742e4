/*
 * Thrown when a session is requested without a user id and secret; its message points to
 * createUserSession().
 */
package com.solbera.model.service;

public class UserNotLoggedInException extends IllegalStateException {
  public UserNotLoggedInException() {
    super("Can not create a user session without a userid and secret. "
        + "You should call createUserSession() before.");
  }
}
