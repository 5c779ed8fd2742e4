package com.solbera.model.service.impl;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.inject.Injector;
import com.solbera.model.service.NotificationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.ContextScope;
import roboguice.inject.InjectorProvider;

/**
 * The app's GCM push service (started by KlipGCMBroadcastReceiver). It lives in this package
 * because the work is done by package-private methods of the singleton NotificationServiceImpl:
 * a new registration id is sent to the Klip server, and messages are dispatched to its
 * listeners. The callbacks run on the IntentService worker thread.
 */
public class GCMNotificationService extends GCMBaseIntentService {

	private static Logger logger = LoggerFactory.getLogger(GCMNotificationService.class);

	private NotificationServiceImpl notificationService;

	/**
	 * The sender id is a configuration value that is only known to the injector, and
	 * NotificationServiceImpl checks the sender of every message itself.
	 */
	public GCMNotificationService() {
		super();
	}

	/**
	 * The singleton is looked up here, on the main thread, inside this service's context scope,
	 * because RoboGuice keeps the scope per thread.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Injector injector = ((InjectorProvider) getApplication()).getInjector();
		ContextScope scope = injector.getInstance(ContextScope.class);
		scope.enter(this);
		try {
			notificationService = (NotificationServiceImpl) injector.getInstance(NotificationService.class);
		} finally {
			scope.exit(this);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		logger.debug("GCM registration id received: " + registrationId);
		notificationService.sendGCMRegistrationIdToKlip(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		logger.info("Unregistered from GCM: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		notificationService.onMessage(context, intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		logger.warn("GCM error: " + errorId);
	}
}
