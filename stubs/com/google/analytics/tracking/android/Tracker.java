// Stand-in for Google Analytics for Android v2 (not served by Maven Central): logs what it is given, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private final Map<Integer, String> customDimensions = new HashMap<Integer, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event " + category + "/" + action + "/" + label + "/" + value + " " + customDimensions);
    }

    public void sendView(String appScreen) {
        Log.i(TAG, trackingId + " view " + appScreen + " " + customDimensions);
    }

    public void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }
}
