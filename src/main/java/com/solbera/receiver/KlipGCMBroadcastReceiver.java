package com.solbera.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.solbera.model.service.impl.GCMNotificationService;

/**
 * GCM push notification receiver. This receiver is pointed to the actual
 * implementation of the service which will handle the GCM push message.
 */
public class KlipGCMBroadcastReceiver extends GCMBroadcastReceiver  {

	/**
	 * GCMBroadcastReceiver starts the service named here, so GCMNotificationService handles the
	 * push messages.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMNotificationService.class.getName();
	}

}
