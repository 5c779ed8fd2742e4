package com.solbera.model.service;

/**
 * Every callback carries a userId, so one listener can serve several users.
 */
public interface MessageListener {
  /** Deliver the text message */
  void onMessage(String messageText, String userId);

  /** Deliver message that indicates that user has read msgCount items up till now. */
  void onReadMessages(String userId, int msgCount);

  /** Update the UI with the typing status of the users on the http page. */
  void onTypingStatusUpdate(String userId, boolean isTyping);

}
