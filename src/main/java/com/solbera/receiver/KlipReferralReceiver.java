/*
 * Handles install-referrer broadcasts: each intent is forwarded to two tracking receivers, then
 * the URL-decoded referrer string is parsed into name-value pairs saved to private shared
 * preferences. The static methods read those saved pairs back or clear them, using the same
 * preferences file name.
 */
package com.solbera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fiksu.asotracking.InstallTracking;
import com.talravik.android.ad.conversion.InstallReceiver;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast receiver for INSTALL_REFERRER actions. The intent is forwarded to
 * the tracking receivers and the referral parameters are persisted to shared
 * preferences, from where they can be read or cleared later.
 */
public class KlipReferralReceiver extends BroadcastReceiver {

	private static final String PREFS_FILE_NAME = "KlipReferral.dat";

	private static Logger logger = LoggerFactory
			.getLogger(KlipReferralReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {

		// Touch the extras so a malformed bundle fails here and the broadcast is ignored
		try{
		    Bundle extras = intent.getExtras();
		    if (extras != null) {
		        extras.containsKey(null);
		    }
		} catch (Exception e) {
			return;
		}
		
		//forward intent to other receivers
		forwardToOtherReceivers(context, intent);
		
		Map<String, String> referralParams = new HashMap<String, String>();

		// Forwarding happens before this check, so the tracking receivers get every intent that
		// passes the extras check, whatever its action.
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			String referrer = intent.getStringExtra("referrer");
			logger.info("referrer=" + referrer);

			if (referrer == null || referrer.length() == 0)
				return;
			
			try {
				referrer = URLDecoder.decode(referrer);
			} catch (IllegalArgumentException e) {
				return;
			}

			// The lsm token is stored first, so a plain lsm pair parsed below overwrites it under
			// the same key.
			extractTalravikDataIfAny(referralParams, referrer);

			String[] nameValuePairs = referrer.split("&");
			if (nameValuePairs != null) {
				// Only pairs with a non-empty name and value are kept, e.g. "a=1&b=&=c&d" yields
				// just a=1; a later duplicate name overwrites an earlier one.
				for (String nameValuePair : nameValuePairs) {
					int posOfEquals = nameValuePair.indexOf("=", 0);
					if (posOfEquals > 0) {
						String[] pair = new String[2];
						pair[0] = nameValuePair.substring(0, posOfEquals);
						if (!pair[0].isEmpty()
								&& posOfEquals + 1 <= nameValuePair.length()) {
							pair[1] = nameValuePair.substring(posOfEquals + 1,
									nameValuePair.length());
							if (!pair[1].isEmpty())
								referralParams.put(pair[0], pair[1]);
						}
					}
				}
			}
			
			storeReferralParams(context, referralParams);
		}
		
	}

	private void extractTalravikDataIfAny(Map<String, String> referralParams, String referrerStr) {
		if (referrerStr != null) {
			// Matches, ignoring case, an lsm=[...] pair as plain text or percent-encoded, where
			// the %25 groups allow extra rounds of encoding.
			Pattern p = Pattern.compile("(lsm=\\[.*\\])|(lsm%(25)*3D%(25)*5B.*%(25)*5D)|LSM\\.([-a-zA-Z0-9_]+)\\.LSM", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(referrerStr);

			if (m.find()) {
				String lsmString = m.group();
				String s;
				try {
					// Decoding twice undoes up to two rounds of percent-encoding, e.g.
					// "lsm%253D%255Bx%255D" becomes "lsm=[x]".
					s = URLDecoder.decode(URLDecoder.decode(lsmString));
				} catch (IllegalArgumentException e) {
					return;
				}
				
				String[] parts = s.split("=");
				//Must return: lsm=valueOfLSMTokenIfAny
				if (parts.length == 2) {
					// Exactly one "=" is required, so "lsm=[x]" stores "[x]" and a value
					// containing another "=" is dropped.
					referralParams.put("lsm", parts[1]);
					logger.debug("Detected LSM token with value = " + parts[1]);
				}
			}
		}
	}

	private void forwardToOtherReceivers(Context context, Intent intent) {
		
		// Each forward has its own try block so a failure in one tracking receiver stops neither
		// the other nor the referral parsing.
		try {
			//Forward to all the receivers interested in this event
			InstallReceiver talravikReceiver = new InstallReceiver();
			talravikReceiver.onReceive(context, intent);
		} catch (Exception ex) {
			logger.error("Exception thrown while forwarding to Talravik receiver:", ex);
		}
		
		try {
			InstallTracking fiksuTracking = new InstallTracking();
			fiksuTracking.onReceive(context, intent);
		} catch (Exception ex) {
			logger.error("Exception thrown while forwarding to Fiksu receiver:", ex);
		}
	}

	private void storeReferralParams(Context context, Map<String, String> referralParams) {
		SharedPreferences storage = context.getSharedPreferences(
				PREFS_FILE_NAME, 0);
		SharedPreferences.Editor editor = storage.edit();
		
		// Keys are added to what the file already holds; pairs with other names stay until
		// cleanupReferralParams clears them.
		for(String key : referralParams.keySet()) {
			String value = referralParams.get(key);
			if (value != null)
				editor.putString(key, value);
		}
		
		// commit writes synchronously, so the pairs are saved before onReceive returns.
		editor.commit();
	}

	public static Map<String, String> retrieveReferralParams(Context context) {
		Map<String, String> referralParams = new HashMap<String, String>();
		SharedPreferences storage = context.getSharedPreferences(
				PREFS_FILE_NAME, 0);

		// Only string values are kept, the only kind this class writes.
		for(String key : storage.getAll().keySet()) {
			String referralParam = storage.getString(key, null);
			if (referralParam != null)
				referralParams.put(key, referralParam);
		}
		
		return referralParams;

	}

	public static void cleanupReferralParams(Context context) {
		SharedPreferences storage = context.getSharedPreferences(
				PREFS_FILE_NAME, 0);

		if (storage != null){
			SharedPreferences.Editor editor = storage.edit();
			editor.clear();
			editor.commit();
		}
	}

}
