// Stand-in for the Tapjoy SDK (not served by Maven Central): the device id is ANDROID_ID, or a random id
// kept in the app's preferences where there is none.
package com.tapjoy;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class TapjoyConnectCore {

    private static Context context;
    private static String deviceId;

    static synchronized void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Works before requestTapjoyConnect too, through the process's application. */
    public static synchronized String getDeviceID() {
        if (deviceId == null) {
            Context ctx = context != null ? context : currentApplication();
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() > 0) {
                deviceId = androidId;
            } else {
                SharedPreferences prefs = ctx.getSharedPreferences("tapjoyPrefs", Context.MODE_PRIVATE);
                deviceId = prefs.getString("deviceId", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString("deviceId", deviceId).commit();
                }
            }
        }
        return deviceId;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to read the device id from", e);
        }
    }
}
