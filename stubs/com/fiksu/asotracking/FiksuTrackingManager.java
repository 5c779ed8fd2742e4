// Stand-in for the Fiksu app-store tracking SDK (not served by Maven Central): logs, sends nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class FiksuTrackingManager {

    static final String TAG = "FiksuTracking";

    private static Application application;

    private FiksuTrackingManager() {
    }

    public static synchronized void initialize(Application app) {
        if (app == null) {
            throw new FiksuIntegrationError("initialize needs the Application");
        }
        application = app;
        Log.i(TAG, "initialized for " + app.getPackageName());
    }

    public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
        Log.i(TAG, "purchase event " + username + " " + price + " " + currency + (application == null ? " (not initialized)" : ""));
    }
}
