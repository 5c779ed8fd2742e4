/*
 * Fetches four kinds of suggestions from the REST API: general suggestions, followees, klips and
 * tags, each through its own injected cache. Every method follows the same steps. It copies the
 * current session, if any, into a parameter map and adds the request-specific values. It then
 * hands the cache an anonymous loader whose key identifies the request and whose loadCacheEntry
 * performs the GET and wraps the response with CacheUtils. Requests without a session still
 * proceed, using an empty uid in the key.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.domain.SuggestedKlips;
import com.solbera.model.domain.SuggestedTags;
import com.solbera.model.domain.SuggestedUsers;
import com.solbera.model.domain.Suggestions;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.SuggestionsService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

public class SuggestionsServiceImpl implements SuggestionsService {

	private static Logger logger = LoggerFactory.getLogger(SuggestionsServiceImpl.class);

	/**
	 * Besides the values put in each method, the caller, ts, sign and h variables are not set in
	 * this class, so they must come from the session's putAll; with no session they are absent
	 * from the map.
	 */
	private static final String GET_SUGGESTED_TAGS = "/suggesttags?title={title}&start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String GET_SUGGESTED_KLIPS = "/suggestklips?title={title}&start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String GET_SUGGESTED_FOLLOWEES = "/suggestfollowees?title={title}&start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String GET_SUGGESTIONS = "/suggestions?l={language}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

	/**
	 * Separate caches keep identical key strings apart; the followees, klips and tags methods
	 * build keys of the same shape, e.g. u1,cats,0,10.
	 */
	private Cache<Suggestions> suggestionsCache;
	private Cache<SuggestedUsers> suggestedUsersCache;
	private Cache<SuggestedKlips> suggestedKlipsCache;
	private Cache<SuggestedTags> suggestedTagsCache;

    private String apiUrl;
    private RestOperations restOperations;
    private UserSessionService userSessionService;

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
	public void setSuggestionsCache(@Named("suggestionsCache") Cache suggestionsCache) {
	    this.suggestionsCache = suggestionsCache;
	}
	
	@Inject
	public void setSuggestedUsersCache(@Named("suggestedUsersCache") Cache suggestedUsersCache) {
	    this.suggestedUsersCache = suggestedUsersCache;
	}
	
	@Inject
	public void setSuggestedKlipsCache(@Named("suggestedKlipsCache") Cache suggestedKlipsCache) {
	    this.suggestedKlipsCache = suggestedKlipsCache;
	}
	
	@Inject
	public void setSuggestedTagsCache(@Named("suggestedTagsCache") Cache suggestedTagsCache) {
	    this.suggestedTagsCache = suggestedTagsCache;
	}
	
	
	@Override
	public Suggestions getSuggestions() {
		final Map<String, Object> params = new HashMap<String, Object>();
		// May be null here; every use below checks for it.
		final UserSession userSession = userSessionService.getCurrentUserSession();
		
		if(userSession != null) {
			userSession.putAll(params);
		}

		// Fixed language code, sent as the l variable and also used in the cache key.
		params.put("language", "en");

		CacheEntryLoader<Suggestions> cacheLoader = new CacheEntryLoader<Suggestions>() {

		    @Override
		    public String getKey() {
		        // Keyed on uid and language only, not on the per-session ts or signature, so a
		        // session rebuilt on each call still reuses the entry; e.g. uid u1 gives u1,en and
		        // no session gives ,en.
		        return (userSession != null ? userSession.getUid() : "") + 
                        "," + params.get("language");
            }

            @Override
            public CacheEntry<Suggestions> loadCacheEntry() {
                // Reads the params map captured above, so the session values and language must be
                // in it before the cache is asked.
                ResponseEntity<Suggestions> reponseEntity = restOperations.exchange(
                                        apiUrl + GET_SUGGESTIONS, HttpMethod.GET, null, Suggestions.class,
                                        params);
                return CacheUtils.buildCacheEntry(reponseEntity);
            }
		};
		
		Suggestions suggestions = suggestionsCache.get(cacheLoader);
		return suggestions;
	}

	@Override
	public SuggestedUsers getSuggestedFollowees(String title, final int start, final int count) {
	    try {
    		final Map<String, Object> params = new HashMap<String, Object>();
    		final UserSession userSession = userSessionService.getCurrentUserSession();
    		// A null session skips putAll, leaving only title, start and count in params.
    		if (userSession != null) {
    			userSession.putAll(params);
    		}
    
    		// URLEncoder turns spaces into plus signs, so title "new york" with start 0 and count
    		// 10 gives the key u1,new+york,0,10.
    		final String encodedTitle = URLEncoder.encode(title, "utf-8");
    		// The encoded form goes into params as well as into the key.
    		params.put("title", encodedTitle);
    		params.put("start", start);
    		params.put("count", count);
    
            // The loader captures the final locals, so the start, count and encoded title used for
            // the key are the same ones sent in the request.
            CacheEntryLoader<SuggestedUsers> cacheLoader = new CacheEntryLoader<SuggestedUsers>() {

                @Override
                public String getKey() {
                    return (userSession != null ? userSession.getUid() : "") + ","
                            + encodedTitle + "," + start + "," + count;
                }

                @Override
                public CacheEntry<SuggestedUsers> loadCacheEntry() {
                    ResponseEntity<SuggestedUsers> reponseEntity = restOperations.exchange(apiUrl
                            + GET_SUGGESTED_FOLLOWEES, HttpMethod.GET, null, SuggestedUsers.class,
                            params);
                    return CacheUtils.buildCacheEntry(reponseEntity);
                    
                }
            };
            
            SuggestedUsers suggestedUsers = suggestedUsersCache.get(cacheLoader);
    		return suggestedUsers;
	    } catch (UnsupportedEncodingException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
	}

	@Override
	public SuggestedKlips getSuggestedKlips(String title, final int start, final int count) {
	    try {
    		final Map<String, Object> params = new HashMap<String, Object>();
    		// Each call asks the session service anew, so the signing values differ between calls
    		// while the uid-based key stays stable.
    		final UserSession userSession = userSessionService.getCurrentUserSession();
    
    		if (userSession != null) {
    			userSession.putAll(params);
    		}
    
    		final String encodedTitle = URLEncoder.encode(title, "utf-8");
    		params.put("title", title);
    		params.put("start", start);
    		params.put("count", count);
    
    		CacheEntryLoader<SuggestedKlips> cacheLoader = new CacheEntryLoader<SuggestedKlips>() {
    
    		    @Override
    		    public String getKey() {
    		        // Same key shape as the followees and tags keys; the dedicated klips cache
    		        // keeps them from colliding.
    		        return (userSession != null ? userSession.getUid() : "") + ","
                            + encodedTitle + "," + start + "," + count;
    		    }
    
    		    @Override
    		    public CacheEntry<SuggestedKlips> loadCacheEntry() {
    		        ResponseEntity<SuggestedKlips> reponseEntity = restOperations.exchange(apiUrl
                            + GET_SUGGESTED_KLIPS, HttpMethod.GET, null, SuggestedKlips.class, params);
                    return CacheUtils.buildCacheEntry(reponseEntity);
    		    }
    		};
    
    		SuggestedKlips suggestedKlips = suggestedKlipsCache.get(cacheLoader);
    		return suggestedKlips;
	    } catch (UnsupportedEncodingException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
	}

	@Override
	public SuggestedTags getSuggestedTags(String title, final int start, final int count) {
	    try {
    		// A fresh map per call, so values from one request never leak into another's loader.
    		final Map<String, Object> params = new HashMap<String, Object>();
    		final UserSession userSession = userSessionService.getCurrentUserSession();
    		if (userSession != null) {
    			userSession.putAll(params);
    		}
    
    		final String encodedTitle = URLEncoder.encode(title, "utf-8"); 
    		// Tags are keyed and requested with the encoded title, as in the followees method.
    		params.put("title", encodedTitle);
    		params.put("start", start);
    		params.put("count", count);
    		
    		CacheEntryLoader<SuggestedTags> cacheLoader = new CacheEntryLoader<SuggestedTags>() {
    
    		    @Override
    		    public String getKey() {
    		        return (userSession != null ? userSession.getUid() : "") + "," 
                                + encodedTitle + "," + start + "," + count;
    		    }
    
    		    @Override
    		    public CacheEntry<SuggestedTags> loadCacheEntry() {
    		        // Reads the same params map, so it sees title, start and count together with
    		        // any session values.
    		        ResponseEntity<SuggestedTags> reponseEntity = restOperations.exchange(apiUrl
                            + GET_SUGGESTED_TAGS, HttpMethod.GET, null, SuggestedTags.class, params);
                    return CacheUtils.buildCacheEntry(reponseEntity);
    		    }
    		};
    		
    		SuggestedTags suggestedTags = suggestedTagsCache.get(cacheLoader);
    		return suggestedTags;
    		
	    } catch (UnsupportedEncodingException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
	}

}
