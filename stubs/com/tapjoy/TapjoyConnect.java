// Stand-in for the Tapjoy SDK (not served by Maven Central): logs the connect and actions, sends nothing.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {

    private static final String TAG = "TapjoyConnect";

    private static TapjoyConnect instance;

    private final String appId;

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static synchronized boolean requestTapjoyConnect(Context context, String appId, String secretKey) {
        TapjoyConnectCore.setContext(context);
        instance = new TapjoyConnect(appId);
        Log.i(TAG, "connect app " + appId + " device " + TapjoyConnectCore.getDeviceID());
        return true;
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void actionComplete(String actionId) {
        Log.i(TAG, "app " + appId + " action complete " + actionId);
    }
}
