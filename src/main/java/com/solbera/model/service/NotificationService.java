package com.solbera.model.service;

import com.solbera.model.domain.Notifications;

import java.util.List;

public interface NotificationService {

  /**
   * target is a plain int with no named constants here. start and count page the results as in
   * getNotifications.
   */
  Notifications getNotificationsForTarget(int target, int start, int count);

  Notifications getNotifications(int start, int count);

  /**
   * Takes notification ids, not Notification objects. Callers must keep each id to mark that
   * notification read.
   */
  void setReadNotifications(List<String> notificationIds);

  /**
   * Only a yes or no answer. Use getNotifications to fetch the items.
   */
  boolean hasNotifications();

  void registerForNotifications();

  /** Register a message listener with the notification service. */
  void addMessageListener(MessageListener messageListener);

  /**
   * Remove a message event listener from the list of listeners that receive messages from the
   * notification service.
   */
  void removeMessageListener(MessageListener messageListener);

  /** Register a notification listener with the notification service. */
  void addNotificationListener(NotificationListener notificationListener);

  /**
   * Remove a notification listener from the list of listeners that receive messages from the
   * notification service.
   */
  void removeNotificationListener(NotificationListener notificationListener);

  /** Register a listener for followme requests with the notification service. */
  void addFollowMeRequestListener(FollowMeRequestListener followMeRequestListener);

  /**
   * Remove a followme request event listener from the list of listeners that receive messages from
   * the notification service.
   */
  void removeFollowMeRequestListener(FollowMeRequestListener followMeRequestListener);

}
