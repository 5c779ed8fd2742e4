package com.solbera.utils;

import android.content.Context;

import com.talravik.android.ad.helper.DeviceDetails;

/**
 * This class allows 3rd party libraries dependencies to be shielded.
 */
public class TalravikUtils {
  /**
   * Get device id
   * 
   * @param ctx
   *          The context
   * @return The device id
   */
  public static String getTalravikDeviceId(Context ctx) {
    // This is the only call into the Talravik library, so its return value is passed through
    // unchanged.
    return DeviceDetails.getDeviceId(ctx);
  }
}
