package com.talravik.android.ad.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.logging.Logger;

/**
 * Each lookup is cached in static fields for the process lifetime. A status flag records whether
 * it has been attempted.
 */
public class DeviceDetails {
	
	public final static Logger log = CustomLogger.getLogger("LSMDEBUG");
	
	private static String deviceId = null;
	private static String androidId = null;
	private static String serialNumber = null;
	
	/**
	 * UNKNOWN means the value has not yet been queried. OK and ERROR stop any further queries.
	 */
	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_OK = 1;
	private static final int STATUS_ERROR = -1;
	// This status variables are used to track if the values have already been checked
	private static int deviceIdStatus = STATUS_UNKNOWN;
	private static int androidIdStatus = STATUS_UNKNOWN;
	private static int serialNumberStatus = STATUS_UNKNOWN;
	
	/**
	 * This method returns the device ID of the device where the app runs,
	 * or null it it couldn't get it
	 * @param c Context necessary to access the device info.
	 * @return the device ID of the device
	 */
	public static String getDeviceId(Context c) {
		// Only the first call queries the system. After OK or ERROR, the cached value is returned,
		// which is null on error.
		if (deviceIdStatus == STATUS_UNKNOWN) {
			deviceId = null;
			try {
				TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
				// A null device ID makes toLowerCase throw. That ends in ERROR and is not retried.
				deviceId = telephonyManager.getDeviceId().toLowerCase();
				deviceIdStatus = STATUS_OK; // If a value is obtained it is set to OK
			} catch (Exception e) {
				log.warning("Couldn't get the device Id");
				deviceIdStatus = STATUS_ERROR; // If a value is not obtained it is set to ERROR
			}
		}
		return deviceId;
	}
	
	/**
	 * This method returns the Android ID of the device where the app runs, will return
	 * null if it couldn't get it.
	 * @param c Context necessary to access the device info.
	 * @return the Android ID of the device
	 */
	public static String getAndroidId(Context c) {		
		if (androidIdStatus == STATUS_UNKNOWN) {
			androidId = null;
			try {
				androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				// A null ANDROID_ID leaves the status UNKNOWN, so the next call queries again.
				if (androidId != null) {
					androidId = androidId.toLowerCase();
					androidIdStatus = STATUS_OK; // If a value is obtained it is set to OK
				}
			} catch (Exception e) {
				log.warning("Couldn't get the ANDROID_ID");
				androidIdStatus = STATUS_ERROR; // If a value is not obtained it is set to ERROR
			}			
		}
		return androidId;
	}
	
	/**
	 * This method gets the serial number of the device where the app runs and returns it, will
	 * return null if the serial number couldn't be obtained.
	 */
	public static String getSerialNumber() {
		if (serialNumberStatus == STATUS_UNKNOWN) {
			serialNumber = null;
			try {
				// The obtained does not change through multiple calls if it exists, we
				// can check just once.
				if (Build.class.getField("SERIAL") != null) {
					serialNumber = Build.SERIAL;
					serialNumberStatus = STATUS_OK; // If a value is obtained it is set to OK
				}
			} catch (Exception e) {
				log.warning("Can't get the serial number");
				serialNumberStatus = STATUS_ERROR; // If a value is not obtained it is set to ERROR
			}
		}
		return serialNumber;
	}
}
