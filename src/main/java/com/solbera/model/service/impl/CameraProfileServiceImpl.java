package com.solbera.model.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solbera.model.domain.Event;
import com.solbera.model.service.CameraProfileService;
import com.solbera.model.service.EventsService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the parameters of each camera (front and back) once per device and build as a
 * "Camera-profile" event. Which cameras were reported is kept in the private
 * "klip-CameraProfileServiceImpl.preferences" file, keyed by facing and Build.FINGERPRINT.
 */
@Singleton
public class CameraProfileServiceImpl implements CameraProfileService {

	public static final String CAMERA_PROFILE_EVENT = "Camera-profile";
	private static final String PREFERENCES_NAME = "klip-CameraProfileServiceImpl.preferences";

	private static Logger logger = LoggerFactory.getLogger(CameraProfileServiceImpl.class);

	private EventsService eventsService;
	private Context context;

	@Inject
	public void setEventsService(EventsService eventsService) {
		this.eventsService = eventsService;
	}

	@Inject
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The parameters are read at once, on the caller's thread, while the camera is still open.
	 */
	@Override
	public void reportCameraProfile(Camera.Parameters profile, boolean wasFront) {
		if (profile == null) {
			return;
		}
		final String reportedKey = (wasFront ? "front_" : "back_") + Build.FINGERPRINT;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences.getBoolean(reportedKey, false)) {
			return;
		}

		final Event event = new Event(CAMERA_PROFILE_EVENT);
		event.addProperty("Camera-facing", wasFront ? "Front" : "Back");
		event.addProperty("Device-manufacturer", Build.MANUFACTURER);
		event.addProperty("Device-model", Build.MODEL);
		event.addProperty("Preview-sizes", sizesToString(profile.getSupportedPreviewSizes()));
		event.addProperty("Video-sizes", sizesToString(profile.getSupportedVideoSizes()));
		Camera.Size preferred = profile.getPreferredPreviewSizeForVideo();
		event.addProperty("Preferred-preview-size", preferred == null ? "" : preferred.width + "x" + preferred.height);
		event.addProperty("Zoom-supported", profile.isZoomSupported() ? "Yes" : "No");
		event.addProperty("Max-zoom", profile.isZoomSupported() ? profile.getMaxZoom() : 0);
		event.addProperty("Camera-parameters", profile.flatten());

		// Sending may build a user session over the network, so it runs off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					eventsService.send(event);
					preferences.edit().putBoolean(reportedKey, true).commit();
				} catch (RuntimeException e) {
					logger.warn("Could not report the camera profile", e);
				}
			}
		}, "CameraProfileReport").start();
	}

	private static String sizesToString(List<Camera.Size> sizes) {
		if (sizes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Camera.Size size : sizes) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(size.width).append("x").append(size.height);
		}
		return sb.toString();
	}
}
