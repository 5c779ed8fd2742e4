package com.solbera.view;

import android.app.Notification;

import com.solbera.model.domain.User;

/**
 * Each method returns a platform Notification ready to post. The domain Notification type is
 * written out in full because its simple name clashes with android.app.Notification.
 */
public interface KlipNotificationBuilder {

	/** 
	 * Builds a default notification with a generic title.
	 */
	public Notification buildGeneric();
	
	/**
	 * Builds a notification whose title is taken from the subject of
	 * the specified notification.
	 */
	public Notification build(com.solbera.model.domain.Notification notif);
	
	/**
	 * Builds a notification reporting to the user that there is a new Klip.
	 */
	public Notification buildNewKlip();
	
	/**
	 * Builds a notification that is used to notify the user
	 * about a new message.
	 * @param sender Sender of the message
	 * @param message The message rendered inside the notification bubble
	 */
	public Notification buildNewMessage(User sender, String message);

	/**
	 * Builds a notification for a follow-me request.
	 * 
	 * @param senderId the ID of the request sender
	 * @param text the text displayed in the notification bubble 
	 */
	public Notification buildFollowMeRequest(String senderId, String text);
	
}
