// Stand-in for the Facebook Android SDK (not served by Maven Central): error a dialog reports.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
