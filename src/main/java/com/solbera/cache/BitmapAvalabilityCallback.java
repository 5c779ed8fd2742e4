/*
 * Receives a load's outcome: bitmapAvailable and bitmapNotAvailable run on the UI thread, while
 * isStillNeeded is also polled from worker threads.
 */
package com.solbera.cache;

import android.graphics.Bitmap;

public interface BitmapAvalabilityCallback {
    public void bitmapNotYetAvailable();
    public void bitmapAvailable(Bitmap bitmap);
    public void bitmapNotAvailable();
    public boolean isStillNeeded();
}
