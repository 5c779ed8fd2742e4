/*
 * Supplies a device identifier, an MD5 hex hash of it, and a model string joined from Build
 * fields. getDeviceId caches the identifier in a static field, preferring the telephony id and
 * falling back to ANDROID_ID. getDeviceIdHash derives and caches the hash from that id.
 * putDeviceIdHash stores the hash under the key that fills the {hash} placeholder of
 * DEVICE_ID_HASH_URI_PARAMETER.
 */
package com.solbera.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceIdUtils {

    public static final String DEVICE_ID_HASH_URI_PARAMETER = "h={hash}";

    private static Logger logger = LoggerFactory.getLogger(DeviceIdUtils.class);
    private static String deviceId;
    private static String deviceIdHash;

	public static String getDeviceModel() {
		return Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.HARDWARE + "-" + Build.VERSION.SDK_INT;
	}

    /**
     * A null result is not cached, so a later call tries both sources again; a SecurityException
     * or an empty telephony id leads to the ANDROID_ID fallback.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                logger.error(e.getMessage(), e);
                deviceId = null;
            }
        }
        if (deviceId == null || deviceId.length() == 0) {
            if (context != null) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    public static String getDeviceIdHash(Context context) {
        if (deviceIdHash != null) {
            return deviceIdHash;
        }

        String deviceId = getDeviceId(context);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The id is salted with the text -klip before hashing and encoded in the platform
            // default charset; a null id is hashed as the text null-klip.
            byte[] hash = digest.digest((deviceId + "-" + "klip").getBytes());
            deviceIdHash = new String(HexCodec.bytesToHex(hash));
            return deviceIdHash;
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
            // Without MD5 the raw id is returned and nothing is cached.
            return deviceId;
        }
    }
    
    public static void putDeviceIdHash(Context context, Map<String, Object> pathVariables) {
        pathVariables.put("hash", getDeviceIdHash(context));
    } 
}
