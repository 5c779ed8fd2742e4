// Stand-in for the Flurry Analytics SDK (not served by Maven Central): logs sessions, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + context + " key " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context);
    }
}
