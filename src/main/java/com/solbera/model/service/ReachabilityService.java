package com.solbera.model.service;

import com.solbera.model.domain.Followers;

/**
 * findReachable pages with start and count. It also needs a passcode and the finder's email.
 */
public interface ReachabilityService {

	/**
	 * Launch the reachability services
	 */
	boolean launch();

	/**
	 * Find reachable is the API that will create a resource that can be pinged for a list of reachable
	 * @param passcode
	 * @param start
	 * @param count
	 * @param email - the email of the user doing the finding
	 * @return
	 */
	Followers findReachable(String passcode, int start, int count, String email);

}
