/*
 * Wraps the Tapjoy SDK: registerTapjoy opens the connection with the app key and secret, after
 * which the Facebook sign-up action can be reported through the shared Tapjoy instance and the
 * device id can be read.
 */
package com.solbera.utils;

import android.content.Context;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectCore;

public class TapjoyUtils {

	 private static final String TAPJOY_APP_KEY = "YOUR_TAPJOY_APP_KEY"; 
	 private static final String TAPJOY_APP_SECRET = "YOUR_TAPJOY_APP_SECRET";
	 
	 private static final String TAPJOY_ACTION_SIGNUP_WITH_FACEBOOK = "YOUR_TAPJOY_SIGNUP_WITH_FACEBOOK_ACTION_ID";
	 private static final String TAPJOY_ACTION_SIGNUP_GENERIC = "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx";
	
	 public static void registerTapjoy(Context context) {
		 TapjoyConnect.requestTapjoyConnect(context, TAPJOY_APP_KEY, TAPJOY_APP_SECRET);
	 }
	 
	 /**
	  * Uses the connect instance that requestTapjoyConnect sets up, so registerTapjoy must be
	  * called first.
	  */
	 public static void triggerSignUpForKlipWithFacebookAction() {
		 TapjoyConnect.getTapjoyConnectInstance().actionComplete(TAPJOY_ACTION_SIGNUP_WITH_FACEBOOK);
	 }
	 
	 public static void triggerSignUpForKlipGenericAction() {
		 // Only the Facebook sign-up action is reported
	 }
	 
	 public static String getTapjoyDeviceId() {
		 return TapjoyConnectCore.getDeviceID();
	 }
}
