/*
 * Loads and stores per-camera video recording settings as JSON files in a "presets" folder inside
 * the app's private files directory. getPreset reads and validates the file for a camera, deletes
 * the file when validation fails, and keeps the result in a static cache. savePreset writes a
 * preset, given as a JSONObject or as an instance, to the file chosen by its facing value. The
 * getters and Jackson-annotated setters let the same fields be filled by parseAndValidate or by
 * Jackson mapping, which ignores unknown properties.
 */
package com.solbera.utils.video;

import com.solbera.application.KlipApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoRecordingPreset implements Serializable {

	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = 1l;
	private static final Logger logger = LoggerFactory.getLogger(VideoRecordingPreset.class);
	/**
	 * Maps a camera number to the last preset read for it; holds null for a camera whose file
	 * failed validation.
	 */
	private static HashMap<Integer, VideoRecordingPreset> presetCache = new HashMap<Integer, VideoRecordingPreset>();
	
	public static final int DEFAULT_ROTATION = -1;
	public static final String DEFAULT_ORIENTATION = "default";

	private int facing;
	private int recordingFormat;
	private int videoHeight;
	private int videoWidth;
	private int quality;
	private int maxVideoBitrate;
	private int videoFrameRate;
	/**
	 * zoomEnabled starts as true and landscapeLocked as false only for instances built by the
	 * constructor; parseAndValidate overwrites both from the file.
	 */
	private boolean zoomEnabled = true;
	private boolean landscapeLocked = false;
	private String orientation;
	/**
	 * Boxed so that an absent rotation stays null and is left out of the saved JSON.
	 */
	private Integer rotation;

	protected VideoRecordingPreset() {
	}
	
	/**
	 * When a preset file exists it is always reparsed and the cache entry replaced, so the cached
	 * value is returned only when no file exists for that camera. If the file fails validation it
	 * is deleted and null is cached and returned; if that delete succeeded, the next call finds no
	 * file and returns the cached null.
	 */
	public static VideoRecordingPreset getPreset(int numCamera) {
		VideoRecordingPreset result = null;
		if (presetCache.containsKey(numCamera)) {
			result = presetCache.get(numCamera);
		}
		if (hasPreset(numCamera)) {
			String presetPath = getCameraPresetPath(numCamera);
			result = parseAndValidate(presetPath);

			if (result == null) {	
				/* 
				 * The preset could not be parsed or validated, so delete it.
				 */
				deletePreset(presetPath);
			}
			presetCache.put(numCamera, result);
		}
		return result;
	}
	
	/**
	 * Returns null unless all nine required keys, facing through landscapeLocked, are present;
	 * checking stops at the first missing key. orientation and rotation are optional and are
	 * skipped when absent or JSON null. Any read or JSON error, such as a missing file or a value
	 * of the wrong type, also yields null.
	 */
	private static VideoRecordingPreset parseAndValidate(String presetPath) {
		VideoRecordingPreset preset = null;
		VideoRecordingPreset parsedPreset = new VideoRecordingPreset();
		try {
			String json = readFileAsString(presetPath);
			JSONTokener tokener = new JSONTokener(json);
			
			JSONObject jsonPreset = new JSONObject(tokener);
			
			if (jsonPreset.has("facing")) {
				parsedPreset.setFacing(jsonPreset.getInt("facing"));
			} else return preset;
				
			if (jsonPreset.has("recordingFormat")) {
				parsedPreset.setRecordingFormat(jsonPreset.getInt("recordingFormat"));
			} else return preset;
			
			if (jsonPreset.has("videoHeight")) {
				parsedPreset.setVideoHeight(jsonPreset.getInt("videoHeight"));
			} else return preset;
			
			if (jsonPreset.has("videoWidth")) {
				parsedPreset.setVideoWidth(jsonPreset.getInt("videoWidth"));
			} else return preset;
			
			if (jsonPreset.has("quality")) {
				parsedPreset.setQuality(jsonPreset.getInt("quality"));
			} else return preset;
			
			if (jsonPreset.has("maxVideoBitrate")) {
				parsedPreset.setMaxVideoBitrate(jsonPreset.getInt("maxVideoBitrate"));
			} else return preset;
			
			if (jsonPreset.has("videoFrameRate")) {
				parsedPreset.setVideoFrameRate(jsonPreset.getInt("videoFrameRate"));
			} else return preset;
			
			if (jsonPreset.has("zoomEnabled")) {
				parsedPreset.setZoomEnabled(jsonPreset.getBoolean("zoomEnabled"));
			} else return preset;
			
			if (jsonPreset.has("landscapeLocked")) {
				parsedPreset.setLandscapeLocked(jsonPreset.getBoolean("landscapeLocked"));
			} else return preset;
			
			if (!jsonPreset.isNull("orientation")) {
				parsedPreset.setOrientation(jsonPreset.getString("orientation"));
			}
			
			if (!jsonPreset.isNull("rotation")) {
				parsedPreset.setRotation(jsonPreset.getInt("rotation"));
			}
			
			// Reached only after every required key was read, so a partly filled object is never
			// returned.
			preset = parsedPreset;
		} catch (IOException e) { //Includes FileNotFoundException
		} catch (JSONException e1) {
		}
		return preset;
	}
	
	private static String readFileAsString(String filePath) throws IOException {
	    // Reads in 1024-character chunks until read returns -1, so a file of any length is read
	    // whole; 1000 is only the buffer's starting capacity.
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead = 0;
	    while ((numRead = reader.read(buf)) != -1) {
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	    }
	    reader.close();
	    return fileData.toString();
	}
	
	/**
	 * Returns false for null input, a missing required key, or a facing that is not an int. The
	 * file name comes from facing, so a preset saved with facing 1 is the one getPreset(1) later
	 * reads. The old file is deleted before writing, so a failed write leaves no preset for that
	 * camera; saved is set true first and cleared if writing or closing throws.
	 */
	public static boolean savePreset(JSONObject jsonPreset) {
		boolean saved = false;
		if (jsonPreset != null && jsonPreset.has("facing") && 
				jsonPreset.has("recordingFormat") &&
				jsonPreset.has("videoHeight") && 
				jsonPreset.has("videoWidth") &&
				jsonPreset.has("quality") &&
				jsonPreset.has("maxVideoBitrate") &&
				jsonPreset.has("videoFrameRate") &&
				jsonPreset.has("zoomEnabled") && 
				jsonPreset.has("landscapeLocked")) {
		
			String serialized = jsonPreset.toString();
			int facing;
			
			try {
				facing = jsonPreset.getInt("facing");
			} catch (JSONException e1) {
				return saved;
			}
			
			String presetPath = getCameraPresetPath(facing);
			deletePreset(presetPath);
			saved = true;
			
			Writer output = null;
			File file = new File(presetPath);
			try {
				output = new BufferedWriter(new FileWriter(file));
				output.write(serialized);
			} catch (IOException e) {
				saved = false;
			} finally {
				try {
					if (output != null)
						output.close();
				} catch (IOException e) {
					saved = false;
				}
			}
		}
		return saved;
	}
	
	private static void deletePreset(String presetPath) {
		File f = new File(presetPath);
		if (!f.delete()) {
			logger.error("Unable to remove preset file " + presetPath);
		}
	}
	
	private static boolean hasPreset(int numCamera) {
		String presetPath = getCameraPresetPath(numCamera);
		File presetFile = new File(presetPath);
		return presetFile.exists();
	}
	
	/**
	 * Creates the presets directory on demand; for numCamera 1 the path ends in
	 * "presets/preset_1.vid".
	 */
	private static String getCameraPresetPath(int numCamera) {
		File cacheDir = new File(KlipApplication.getAppContext().getFilesDir().getAbsolutePath() + File.separatorChar + "presets");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File presetFile = new File(cacheDir, String.format("preset_%d.vid", numCamera));
		return presetFile.getAbsolutePath();
	}
		
	public int getFacing() {
		return facing;
	}

	@JsonProperty("facing")
	public void setFacing(int facing) {
		this.facing = facing;
	}

	public int getRecordingFormat() {
		return recordingFormat;
	}

	@JsonProperty("recordingFormat")
	public void setRecordingFormat(int recordingFormat) {
		this.recordingFormat = recordingFormat;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@JsonProperty("videoHeight")
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	@JsonProperty("videoWidth")
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getQuality() {
		return quality;
	}

	@JsonProperty("quality")
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getMaxVideoBitrate() {
		return maxVideoBitrate;
	}

	@JsonProperty("maxVideoBitrate")
	public void setMaxVideoBitrate(int maxVideoBitrate) {
		this.maxVideoBitrate = maxVideoBitrate;
	}

	public int getVideoFrameRate() {
		return videoFrameRate;
	}

	@JsonProperty("videoFrameRate")
	public void setVideoFrameRate(int videoFrameRate) {
		this.videoFrameRate = videoFrameRate;
	}

	public boolean isZoomEnabled() {
		return zoomEnabled;
	}

	@JsonProperty("zoomEnabled")
	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public boolean isLandscapeLocked() {
		return landscapeLocked;
	}

	@JsonProperty("landscapeLocked")
	public void setLandscapeLocked(boolean landscapeLocked) {
		this.landscapeLocked = landscapeLocked;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}

	/**
	 * Copies the fields into a JSONObject, leaving out orientation and rotation when they are
	 * null, then saves through the JSONObject overload, which writes to the file for
	 * preset.facing. A JSONException is logged, not thrown.
	 */
	public static void savePreset(VideoRecordingPreset preset) {
		JSONObject presetJSonObject = new JSONObject();
		try {
			presetJSonObject.put("facing", preset.facing);
			presetJSonObject.put("recordingFormat", preset.recordingFormat);
			presetJSonObject.put("videoHeight", preset.videoHeight);
			presetJSonObject.put("videoWidth", preset.videoWidth);
			presetJSonObject.put("quality", preset.quality);
			presetJSonObject.put("maxVideoBitrate", preset.maxVideoBitrate);
			presetJSonObject.put("videoFrameRate", preset.videoFrameRate);
			presetJSonObject.put("zoomEnabled", preset.zoomEnabled);
			presetJSonObject.put("landscapeLocked", preset.landscapeLocked);
			if (preset.orientation != null) {
				presetJSonObject.put("orientation", preset.orientation);
			}
			if (preset.rotation != null) {
				presetJSonObject.put("rotation", preset.rotation);
			}
			savePreset(presetJSonObject);
		} catch (JSONException ex) {
			logger.error("There was an error serializing the preset received from server.", ex);
		}
	}
}
