package com.solbera.model.service;

/**
 * Interface for class that checks that the connectivity is appropriate for round tripping video clips.
 * <p>
 * The idea is that this service checks that the current type of connectivity matches the user's connectivity upload
 * preferences (ie. does the user endorse uploading over GPRS/EDGE/3G/4G/Ethernet/Wireless connections, ...)
 *  
 */
public interface ConnectivityPolicyService {

	/**
	 * Returns true if the current connectivity type is something the user wants for clip round tripping
	 */
	boolean connectivityTypeAllowedForUploads();
}
