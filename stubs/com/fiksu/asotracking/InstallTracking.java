// Stand-in for the Fiksu app-store tracking SDK (not served by Maven Central): logs the install referrer.
package com.fiksu.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallTracking extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(FiksuTrackingManager.TAG, "install " + intent.getAction() + " referrer " + intent.getStringExtra("referrer"));
    }
}
