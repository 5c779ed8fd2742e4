package com.solbera.model.service;

import com.solbera.model.domain.Achievement;
import com.solbera.model.domain.PingResult;

import java.util.Map;

/**
 * Interface to figure out if the backend server supports the version of the client.
 *
 */
public interface PingService {
	
	/**
	 * The function to call to talk to the backend to figure out if this is a supported version.
	 * @return the PingResult of this call... null if unable to reach the backend service
	 */
	PingResult ping();
	
	/**
	 * This overload lets the caller choose whether to start the connectivity service. ping() is
	 * documented to return null when the backend is unreachable, so check for null here too.
	 */
	PingResult ping(boolean startConnectivityService);

	/**
	 * Gets you the PingResult if the last Ping was successful... The PingService keeps track of
	 * the last PingResult received
	 * @return The PingResult that the PingService pinged if pinged ever, null if Ping was never legit
	 */
	PingResult getLatestPingResult();

	/**
	 * Get the defaultAchievements out
	 * @return
	 */
	Achievement[] getDefaultAchievements();

	/**
	 * Get super properties to use in logging metrics
	 * @return
	 */
	Map<String, Object> getDefaultSuperProperties();

}
