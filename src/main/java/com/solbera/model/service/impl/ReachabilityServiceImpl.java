/*
 * Calls the server's REST API for two things: a paged list of users reachable from a given user,
 * and an app-launch check-in. Both build a parameter map that fills a URI template, and the
 * current user session adds its own values to that map first. findReachable hands its request to
 * reachableCache as a loader, while launch sends its request directly and reduces the reply to a
 * flag.
 */
package com.solbera.model.service.impl;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.domain.Followers;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.ReachabilityService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;
import com.solbera.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

@Singleton
public class ReachabilityServiceImpl implements ReachabilityService {

	private static final String LAUNCH_URI_AUTH = "/users/{uid}/launch?v={version}&p=android&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String LAUNCH_URI_ANONYMOUS = "/users/launch?v={version}&p=android&h={deviceHash}";

	private static final String GET_REACHABILITY_FOR_USER = "/users/{userId}/findreachable?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static Logger logger = LoggerFactory.getLogger(UsersServiceImpl.class);

	private RestOperations restOperations;
	private String apiUrl;
	private Context context;
    private String secureApiUrl;
	
	private UserSessionService userSessionService;
	private Cache<Followers> reachableCache;
	private ApplicationVersionService applicationVersionService;

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;	
	}
	
	@Inject
	public void setApiUrl(@Named("apiUrl") String apiUrl) {
		this.apiUrl = apiUrl;	
	}
	
    @Inject
    public void setSecureApiUrl(@Named("secureApiUrl") String secureApiUrl) {
        this.secureApiUrl = secureApiUrl;	
    }
	
	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;	
	}
	
	@Inject
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Inject
	public void setReachableCache(@Named("reachableCache") Cache reachableCache) {
		this.reachableCache = reachableCache;
	}
		
	@Inject
	public void setApplicationVersionService(
			ApplicationVersionService applicationVersionService) {
		this.applicationVersionService = applicationVersionService;
	}

	/**
	 * Builds the request and gives reachableCache a loader. The key joins uid, session uid, start
	 * and count with commas and appends the query directly after count. Example: uid "42", session
	 * "7", start 0, count 20, query "ann" gives "42,7,0,20ann"; with no session, the second part
	 * is empty.
	 */
	@Override
	public Followers findReachable(String uid, int start, int count, final String query) {
		
		String path;
		final UserSession userSession = userSessionService.getCurrentUserSession();			

		final Map<String, Object> params = new HashMap<String, Object>();
		
		// Session values go in first, so the hash, start, count and userId put afterwards replace
		// any session entries with the same names.
		if (userSession != null) {
			userSession.putAll(params);
		}
		
		params.put("hash", DeviceIdUtils.getDeviceIdHash(context));	
		params.put("start", start);
		params.put("count", count);
		params.put("userId", uid);
		
		path = GET_REACHABILITY_FOR_USER;
		
		// The q template variable is appended only for a non-null query, so a null query sends no
		// q parameter.
		if(query != null) {
			path += "&q={query}";
			params.put("query", query);
		}
		
		final String requestPath = path;
			
		return reachableCache.get(new CacheEntryLoader<Followers>() {

			@Override
			public String getKey() {
				return uid + "," + (userSession != null ? userSession.getUid() : "") + "," + start + "," + count + (query == null ? "" : query);
			}

			@Override
			public CacheEntry<Followers> loadCacheEntry() {
				// Expands the template with params and sends a GET to apiUrl plus the path;
				// CacheUtils turns the response into a cache entry.
				ResponseEntity<Followers> reponseEntity = restOperations.exchange(apiUrl + requestPath, HttpMethod.GET, null, Followers.class, params);					
				return CacheUtils.buildCacheEntry(reponseEntity);
			}
		});	
	}
	
	
	void clearReachabilityCache(String userId)
	{
		reachableCache.deleteMatching("(" + userId + ")");
	}
	
	/**
	 * Runs only with a signed-in session; without one, no request is sent and false is returned. A
	 * true result needs a non-empty reply whose "success" key holds Boolean true.
	 */
	@Override
	public boolean launch() {
		
		String path;
		boolean status = false;
		Map<String, Object> params = new HashMap<String, Object>();
		final UserSession userSession = userSessionService.getCurrentUserSession();
		if (userSession != null) {
			path = LAUNCH_URI_AUTH;
		
			userSession.putAll(params);			
			params.put("version", applicationVersionService.getCurrentApplicationVersion().getName());
		
			Map<String, Object> result = restOperations.getForObject(apiUrl + path, Map.class, params);
			status = !result.isEmpty() && result.containsKey("success") && (Boolean)result.get("success");
		}

		return status;
	}
	
}
