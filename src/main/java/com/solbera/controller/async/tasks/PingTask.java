/*
 * Calls PingService in the background and stores what the ping returns: each video preset, the
 * upload segment sizes for wifi and 3G, and two Facebook social mode settings. It then sends a
 * "Ping" event through KlipController. Each setting is read and saved under its own try, so a bad
 * value is skipped without stopping the others. Errors from the ping itself go to handleException,
 * and the exception tag is cleared in every case. No result or callback is produced.
 */
package com.solbera.controller.async.tasks;

import com.solbera.controller.KlipController;
import com.solbera.controller.async.AbstractAsyncExecutable;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.PingResult;
import com.solbera.model.service.PingService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.video.VideoRecordingPreset;

import java.util.List;
import java.util.Map;

public class PingTask extends AbstractAsyncExecutable<Void, Void, Void> {
	
	private PingService pingService;
	private KlipController asyncController;
	
	public PingTask(PingService pingService, KlipController asyncController) {
		this.pingService = pingService;
		this.asyncController = asyncController;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		try {
			ExceptionUtils.setTag("ping");
			PingResult pingResult = pingService.ping();
			// A null result skips both the storing and the event.
			if (pingResult != null) {
				List<VideoRecordingPreset> presets = pingResult.getVideoPresets();
				// Null entries in the list are skipped, and an empty list saves nothing.
				if (presets != null && presets.size() > 0) {
					for (VideoRecordingPreset p : presets) {
						if (p != null) {
							VideoRecordingPreset.savePreset(p);
						}
					}
				}
				if (pingResult.getUploadSegmentSizes() != null) {
					Map<String, Object> segmentSizes = pingResult.getUploadSegmentSizes();
					if (segmentSizes.containsKey("wifi")) {
						try {
							// The value is read through toString, so both an Integer 524288 and
							// the text "524288" give 524288L. A non-numeric text, or a key mapped
							// to null, throws, and nothing is stored for that key.
							Long val =  Long.parseLong(segmentSizes.get("wifi").toString());
							SharingPrefs.instance().setUploadSegmentSize("wifi", val);
						} catch (Exception ex) {}
					}
					
					if (segmentSizes.containsKey("3G")) {
						try {
							Long val =  Long.parseLong(segmentSizes.get("3G").toString());
							SharingPrefs.instance().setUploadSegmentSize("3G", val);
						} catch (Exception ex) {}
					}
				}
				
				if (pingResult.getFacebookSocialModeSettings() != null) {
					Map<String, Object> fbSettings = pingResult.getFacebookSocialModeSettings();
					if (fbSettings.containsKey("irfrequency")) {
						try {
							// This is a direct cast, so a value that is not an Integer, such as a
							// Long or a Double, throws ClassCastException and is dropped.
							Integer irFreq = (Integer)fbSettings.get("irfrequency");
							SharingPrefs.instance().setFbIrFrequency(irFreq);
						} catch (Exception ex) {}
					}
					
					if (fbSettings.containsKey("maxnumruns")) {
						try {
							Integer irFreq = (Integer)fbSettings.get("maxnumruns");
							SharingPrefs.instance().setFbMaxNumRuns(irFreq);
						} catch (Exception ex) {}
					}
				}
				
				// The event is sent only after the ping has returned a result and its settings
				// have been processed.
				Event event = new Event("Ping");
				asyncController.sendEvent(event);
			}
		} catch (Exception e) {
			asyncController.handleException(e);
		} finally {
			ExceptionUtils.setTag(null);
		}
		return null;
	}
	
}
