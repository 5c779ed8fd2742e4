// Stand-in for the Facebook Android SDK (not served by Maven Central): the install ping is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("FacebookSettings", "install of " + context.getPackageName() + " for app " + applicationId);
    }
}
