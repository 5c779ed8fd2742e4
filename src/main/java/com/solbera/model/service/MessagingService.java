package com.solbera.model.service;

import com.solbera.model.domain.Conversations;
import com.solbera.model.domain.Message;
import com.solbera.model.domain.Messages;

public interface MessagingService {

  Conversations getKlipConversations(int start, int count);

  Messages getKlipMessages(String userId, int start, int count);

  /** This is the user id of the sender's user id ie. the user that is on the other end of the 
   * communication, not the logged in user. 
   */
  boolean sendKlipMessage(String userId, String videoPath);

  /** This is the user id of the sender's user id ie. the user that is on the other end of the 
   * communication, not the logged in user. 
   */
  boolean setTypingStatus(String userId, boolean isTyping);

  /**
   * videoPath and path are both Strings separated only by a boolean. Swapped arguments still
   * compile, so keep the order straight.
   */
  void addPendingVideoMessage(String klipId, String userId, String videoPath,
      boolean fastVideo, String path);

  /**
   * Resends an existing Message. The boolean reports whether the resend worked.
   */
  boolean retrySend(Message message);

  /** Clear the displaying of loading icons */
  void clearLoadingMessages();

}
