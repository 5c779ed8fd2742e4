package com.solbera.model.service;

import com.solbera.model.domain.Notification;

/**
 * onGenericNotification carries no payload, only the signal. The other two callbacks deliver
 * content.
 */
public interface NotificationListener {
  /** Deliver notifications for a list of klips that are available. */
  void onNotification(Notification notifications);

  /** Signal that there are notifications. */
  void onGenericNotification();

  /** Deliver a notification that a new klip is available with this klipId and short uri */
  void onNewKlipNotification(String klipId, String shortUri);

}
