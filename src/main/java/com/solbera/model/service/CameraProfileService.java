package com.solbera.model.service;

import android.hardware.Camera;

/**
 * Service to be called when the camera had succesfully been accessed and video settings has been calculated.
 *
 */
public interface CameraProfileService {

	/**
	 * Reports the camera parameters once they are known. wasFront says which camera they came
	 * from.
	 */
	void reportCameraProfile(Camera.Parameters profile, boolean wasFront);

}
