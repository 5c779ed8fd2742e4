package com.talravik.android.ad.conversion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talravik.android.ad.helper.CustomLogger;

import java.util.logging.Logger;

/**
 * Receives the install referrer broadcast (directly or forwarded by the app's own referral
 * receiver) and reports the install conversion through ConversionTrackerDID, which sends it
 * only once per installation.
 */
public class InstallReceiver extends BroadcastReceiver {

	private static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
	private final static Logger log = CustomLogger.getLogger("LSMDEBUG");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !INSTALL_REFERRER_ACTION.equals(intent.getAction())) {
			return;
		}
		log.fine("InstallReceiver.onReceive referrer = " + intent.getStringExtra("referrer"));
		new ConversionTrackerDID(context.getApplicationContext()).execute(intent.getStringExtra("referrer"));
	}
}
