// Stand-in for the Facebook Android SDK (not served by Maven Central): its debug switch, set by the app.
package com.facebook.android;

public final class BuildConfig {

    public static boolean DEBUG = false;
}
