/*
 * Registers a finished video file with Android's external video MediaStore and broadcasts a
 * new-video intent for the inserted entry, reporting success as a boolean.
 */
package com.solbera.model.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.inject.Singleton;
import com.solbera.model.service.MediaStoreRegistrationService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SimpleMediaStoreRegistrationService implements MediaStoreRegistrationService {

	private static Logger logger = LoggerFactory.getLogger(SimpleMediaStoreRegistrationService.class);
	private static final String MEDIA_STORE_VIDEO_URI = "content://media/external/video/media";

	@Override
	public boolean addVideoToMediaStore(Context context, String outPath, ContentValues values, long durationSecMillis) {
		boolean registeredOk = true;
		
		// With a null path or null values nothing is inserted, and the method still returns true.
		if (outPath != null && values != null) {
			Uri baseUri = Uri.parse(MEDIA_STORE_VIDEO_URI);
			// Adds to the caller's values in place; File.length() yields 0 for a missing file.
			values.put(MediaStore.Video.Media.SIZE, new File(outPath).length());
			// Set the Video Duration with the final video lenth
			if (durationSecMillis > 0) {
				values.put(MediaStore.Video.Media.DURATION, durationSecMillis);
			}
			try {
				Uri videoEntry = context.getContentResolver().insert(baseUri, values);
				context.sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", videoEntry));
			} catch (Exception e) {
				registeredOk = false;
				logger.warn("Exception thrown while registering klip in MediaStore: " + e.getMessage(), e);
			}
		}
		return registeredOk;
	}

}
