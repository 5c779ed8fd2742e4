/*
 * Serves pages of klips from the REST API through a shared cache, one public method per list.
 * Public lists go through getKlips, keyed by a fixed name per URI template plus start and count.
 * The following and favorite lists go through getSocialKlips, which also passes the current user
 * session and puts the user id at the front of the key. Each loader runs only when the cache calls
 * it: it sends a GET to apiUrl plus the template and wraps the response with the expiry looked up
 * for that template. Guice calls every setter, and all must have run before any fetch.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.application.KlipApplication;
import com.solbera.model.domain.Klips;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.NewContentService;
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
public class NewContentServiceImpl implements NewContentService {
	private static final String GET_FOLLOWING_KLIPS_URI = "/getfeed?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String GET_FAVORITE_KLIPS_URI = "/getklips/recentlyliked?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String GET_POPULAR_KLIPS_URI = "/getpopularklips?start={start}&count={count}&h={hash}"; 
	private static final String GET_RECENT_KLIPS_URI = "/getrecentklips?start={start}&count={count}&h={hash}";
	private static final String GET_RECENTLY_LIKED_DAY_KLIPS_URI = "/getklips/recentlyliked?start={start}&count={count}&h={hash}";
	private static final String GET_MOST_VIEWED_LAST_DAY_KLIPS_URI = "/getklips/mostviewed1day?start={start}&count={count}&h={hash}";
	private static final String GET_MOST_VIEWED_LAST_WEEK_KLIPS_URI = "/getklips/mostviewed1week?start={start}&count={count}&h={hash}";
	private static final String GET_MOST_VIEWED_LAST_MONTH_KLIPS_URI = "/getklips/mostviewed1month?start={start}&count={count}&h={hash}";
	private static final String GET_MOST_VIEWED_EVER_KLIPS_URI = "/getklips/mostviewedever?start={start}&count={count}&h={hash}";

	private static final Map<String, String> CACHE_PREFIX = new HashMap<String, String>(9);
	private static final long DEFAULT_EXPIRES = 5 * 60 * 1000;
	/**
	 * Milliseconds per template; the popular list has no entry and gets DEFAULT_EXPIRES through
	 * toCacheExpire, while last month and ever get six hours (21,600,000 ms).
	 */
	private static final Map<String, Long> CACHE_EXPIRE = new HashMap<String, Long>(9);
	static {
		CACHE_PREFIX.put(GET_POPULAR_KLIPS_URI, "GET_POPULAR_KLIPS_URI");
		CACHE_PREFIX.put(GET_RECENT_KLIPS_URI, "GET_RECENT_KLIPS_URI");
		CACHE_PREFIX.put(GET_RECENTLY_LIKED_DAY_KLIPS_URI, "GET_RECENTLY_LIKED_DAY_KLIPS_URI");
		CACHE_PREFIX.put(GET_MOST_VIEWED_LAST_DAY_KLIPS_URI, "GET_MOST_VIEWED_LAST_DAY_KLIPS_URI");
		CACHE_PREFIX.put(GET_MOST_VIEWED_LAST_WEEK_KLIPS_URI, "GET_MOST_VIEWED_LAST_WEEK_KLIPS_URI");
		CACHE_PREFIX.put(GET_MOST_VIEWED_LAST_MONTH_KLIPS_URI, "GET_MOST_VIEWED_LAST_MONTH_KLIPS_URI");
		CACHE_PREFIX.put(GET_MOST_VIEWED_EVER_KLIPS_URI, "GET_MOST_VIEWED_EVER_KLIPS_URI");
		CACHE_PREFIX.put(GET_FOLLOWING_KLIPS_URI, "GET_FOLLOWING_KLIPS_URI");
		CACHE_PREFIX.put(GET_FAVORITE_KLIPS_URI, "GET_FAVORITE_KLIPS_URI");
		
		CACHE_EXPIRE.put(GET_FAVORITE_KLIPS_URI, 10 * 60 * 1000L);
		CACHE_EXPIRE.put(GET_RECENT_KLIPS_URI, DEFAULT_EXPIRES);
		CACHE_EXPIRE.put(GET_RECENTLY_LIKED_DAY_KLIPS_URI, DEFAULT_EXPIRES);
		CACHE_EXPIRE.put(GET_MOST_VIEWED_LAST_DAY_KLIPS_URI, 10 * 60 * 1000L);
		CACHE_EXPIRE.put(GET_MOST_VIEWED_LAST_WEEK_KLIPS_URI, 60 * 60 * 1000L);
		CACHE_EXPIRE.put(GET_MOST_VIEWED_LAST_MONTH_KLIPS_URI, 6 * 60 * 60 * 1000L);
		CACHE_EXPIRE.put(GET_MOST_VIEWED_EVER_KLIPS_URI, 6 * 60 * 60 * 1000L);
		CACHE_EXPIRE.put(GET_FOLLOWING_KLIPS_URI, DEFAULT_EXPIRES);
		// Overwrites the ten-minute value put above, so favorite entries expire after five minutes
		// (300,000 ms).
		CACHE_EXPIRE.put(GET_FAVORITE_KLIPS_URI, DEFAULT_EXPIRES);
	}
	
	private static Logger logger = LoggerFactory.getLogger(NewContentServiceImpl.class);

	private String apiUrl;
	private UserSessionService userSessionService;
	private RestOperations restOperations;
	private Cache<Klips> klipsCache;

	@Inject
	public void setApiUrl(@Named("apiUrl") String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}

	@Inject
	public void setKlipsCache(@Named("klipsCache") Cache klipsCache) {
		this.klipsCache = klipsCache;
	}
	
	/**
	 * A listed template maps to its constant's name; an unlisted one such as /a/b?x={x} becomes
	 * |a|b?x={x}.
	 */
	private String toCachePrefix(String uri) {
		return CACHE_PREFIX.containsKey(uri) ? CACHE_PREFIX.get(uri) : uri.replace("/", "|");
	}
	
	private long toCacheExpire(String uri) {
		return CACHE_EXPIRE.containsKey(uri) ? CACHE_EXPIRE.get(uri) : DEFAULT_EXPIRES;
	}

	private Klips getKlips(String uri, int start, int count) {
		return getKlips(uri, start, count, false);
	}

	private Klips getKlips(final String uri, final int start, final int count, boolean forceRefresh) {
		// RestTemplate fills each {name} in the template from this map by name, and a variable
		// with no entry makes the request fail; DeviceIdUtils gets the map before the request.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("start", start);
		params.put("count", count);
		DeviceIdUtils.putDeviceIdHash(KlipApplication.getAppContext(), params);
		
		CacheEntryLoader<Klips> cacheLoader = new CacheEntryLoader<Klips>() {
			@Override
			public String getKey() {
				// Example: getPopularKlips(20, 10) gives GET_POPULAR_KLIPS_URI,20,10, so each page
				// is cached on its own.
				return toCachePrefix(uri) + "," + start + "," + count;
			}
			
			@Override
			public CacheEntry<Klips> loadCacheEntry() {
				ResponseEntity<Klips> response = restOperations.exchange(apiUrl + uri, HttpMethod.GET, null, Klips.class, params);
				
				return CacheUtils.buildCacheEntry(response, toCacheExpire(uri));
			}
		};
		Klips klips;
		
		// Drops entries matched by the list's prefix, which every page key of the list contains,
		// then loads anew instead of reading the cache.
		if (forceRefresh) {
			klipsCache.deleteMatching("(" + toCachePrefix(uri) + ")");
			klips = klipsCache.load(cacheLoader);
		} else {
			klips = klipsCache.get(cacheLoader);
		}
		
		return klips;
	}

	private Klips getSocialKlips(final String uri, final int start, final int count) {
		Map<String, Object> params = new HashMap<String, Object>();
		final UserSession userSession = userSessionService.getCurrentUserSession();
		// start and count are put after the session call, so those two entries always hold the
		// arguments.
		userSession.putAll(params);
		params.put("start", start);
		params.put("count", count);
				
		// Social lists have no forced refresh; stale pages go through the clear methods below.
		return klipsCache.get(new CacheEntryLoader<Klips>() {
			@Override
			public String getKey() {
				// The user id leads the key so users are cached apart, e.g. uid 7 reading page
				// 0,20 of following uses 7,GET_FOLLOWING_KLIPS_URI,0,20.
				return userSession.getUid() + "," + toCachePrefix(uri) + "," + start + "," + count;
			}
			
			@Override
			public CacheEntry<Klips> loadCacheEntry() {
				ResponseEntity<Klips> response = restOperations.exchange(apiUrl + uri, HttpMethod.GET, null, Klips.class, params);
				
				return CacheUtils.buildCacheEntry(response, toCacheExpire(uri));
			}
		});
	}

	@Override
	public Klips getPopularKlips(int start, int count) {
		return getKlips(GET_POPULAR_KLIPS_URI, start, count);
	}

	/**
	 * Only the recent list passes forceRefresh through; the other public lists pass false.
	 */
	@Override
	public Klips getRecentKlips(int start, int count, boolean forceRefresh) {
		return getKlips(GET_RECENT_KLIPS_URI, start, count, forceRefresh);
	}

	@Override
	public Klips getRecentlyLikedKlips(int start, int count) {
		return getKlips(GET_RECENTLY_LIKED_DAY_KLIPS_URI, start, count);
	}
	
	@Override
	public Klips getMostViewedEverKlips(int start, int count) {
		return getKlips(GET_MOST_VIEWED_EVER_KLIPS_URI, start, count);
	}

	@Override
	public Klips getMostViewedLastDayKlips(int start, int count) {
		return getKlips(GET_MOST_VIEWED_LAST_DAY_KLIPS_URI, start, count);
	}

	@Override
	public Klips getMostViewedLastWeekKlips(int start, int count) {
		return getKlips(GET_MOST_VIEWED_LAST_WEEK_KLIPS_URI, start, count);
	}
	
	@Override
	public Klips getMostViewedLastMonthKlips(int start, int count) {
		return getKlips(GET_MOST_VIEWED_LAST_MONTH_KLIPS_URI, start, count);
	}

	@Override
	public Klips getFollowingKlips(int start, int count) {
		return getSocialKlips(GET_FOLLOWING_KLIPS_URI, start, count);
	}

	/**
	 * Matches on the list prefix without a user id, so entries of any user can match.
	 */
	void clearFollowingKlipsCache() {
		klipsCache.deleteMatching(toCachePrefix(GET_FOLLOWING_KLIPS_URI));
	}
	
	@Override
	public Klips getFavoriteKlips(int start, int count) {
		return getSocialKlips(GET_FAVORITE_KLIPS_URI, start, count);
	}

	/**
	 * Same as clearFollowingKlipsCache, for the favorite list's prefix.
	 */
	void clearFavoriteKlipsCache() {
		klipsCache.deleteMatching(toCachePrefix(GET_FAVORITE_KLIPS_URI));
	}
}
