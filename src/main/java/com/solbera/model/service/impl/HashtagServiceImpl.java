package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Hashtag;
import com.solbera.model.domain.Hashtags;
import com.solbera.model.service.HashtagService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

/**
 * Calls the REST api and caches the responses.
 * 
 * Any cached API calls involving a session (marked with a '*' below) will be prefixed
 * in the cache with the loggedInUserId. This way when the session user changes,
 * we do not have to clear the cache.
 * 
 * Tags:
 * *GET /gettags/{hashtag}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}
*/
public class HashtagServiceImpl implements HashtagService {
    private static Logger logger = LoggerFactory.getLogger(HashtagServiceImpl.class);

    private static final String GET_CONTRIBUTORS_TO_TAG_NO_USER = "/getcontributorstotag/{hashtag}?start={start}&count={count}";
    private static final String GET_CONTRIBUTORS_TO_TAG_WITH_USER = "/getcontributorstotag/{hashtag}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_FOLLOWERS_OF_TAG_NO_USER = "/getfollowersoftag/{hashtag}?start={start}&count={count}";
    private static final String GET_FOLLOWERS_OF_TAG_WITH_USER = "/getfollowersoftag/{hashtag}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_KLIPS_WITH_TAG_NO_USER = "/getklipswithtag/{hashtag}?start={start}&count={count}";
    private static final String GET_KLIPS_WITH_TAG_WITH_USER = "/getklipswithtag/{hashtag}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_TAGS = "/gettags/{hashtag}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String FOLLOW = "/followtag/{hashtag}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UNFOLLOW = "/unfollowtag/{hashtag}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final Map<String, String> CACHE_PREFIX = new HashMap<String, String>();

    private String apiUrl;
    private RestOperations restTemplate;
    private UserSessionService userSessionService;
    private UsersServiceImpl usersService;
    private Cache<Hashtag> hashtagCache;
    private Cache<Hashtags> hashtagsCache; //hashtags filtered by a search text
    private Cache<Map> hashtagContributorsCache;
    private Cache<Map> hashtagFollowersCache;

    @Inject
    public void setApiUrl(@Named("apiUrl") String apiUrl) {
        this.apiUrl = apiUrl;
        initCachePrefix();
    }

    @Inject
    public void setRestTemplate(RestOperations restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Inject
    public void setUserSessionService(UserSessionService userSessionService) {
        this.userSessionService = userSessionService;
    }

    @Inject
    public void setUsersService(UsersServiceImpl usersService) {
        this.usersService = usersService;
    }

    @Inject
    public void setHashtagCache(@Named("hashtagCache") Cache hashtagCache) {
        this.hashtagCache = hashtagCache;
    }

    @Inject
    public void setHashtagsCache(@Named("hashtagsCache") Cache hashtagsCache) {
        this.hashtagsCache = hashtagsCache;
    }

    @Inject
    public void setHashtagContributorsCache(@Named("hashtagContributorsCache") Cache hashtagContributorsCache) {
        this.hashtagContributorsCache = hashtagContributorsCache;
    }

    @Inject
    public void setHashtagFollowersCache(@Named("hashtagFollowersCache") Cache hashtagFollowersCache) {
        this.hashtagFollowersCache = hashtagFollowersCache;
    }

    /**
     * Build the mapping of full URL to constant URL so that we don't have to 
     * perform a String replace on every query for a session user, and so that
     * the api-url may vary.
     **/
    private void initCachePrefix() {
        if (CACHE_PREFIX.isEmpty()) {
            CACHE_PREFIX.put(apiUrl + GET_KLIPS_WITH_TAG_NO_USER, "GET_KLIPS_WITH_TAG_NO_USER");
            CACHE_PREFIX.put(apiUrl + GET_KLIPS_WITH_TAG_WITH_USER, "GET_KLIPS_WITH_TAG_WITH_USER");
            CACHE_PREFIX.put(apiUrl + GET_CONTRIBUTORS_TO_TAG_NO_USER, "GET_CONTRIBUTORS_TO_TAG_NO_USER");
            CACHE_PREFIX.put(apiUrl + GET_CONTRIBUTORS_TO_TAG_WITH_USER, "GET_CONTRIBUTORS_TO_TAG_WITH_USER");
            CACHE_PREFIX.put(apiUrl + GET_FOLLOWERS_OF_TAG_NO_USER, "GET_FOLLOWERS_OF_TAG_NO_USER");
            CACHE_PREFIX.put(apiUrl + GET_FOLLOWERS_OF_TAG_WITH_USER, "GET_FOLLOWERS_OF_TAG_WITH_USER");
            CACHE_PREFIX.put(apiUrl + GET_TAGS, "GET_TAGS");
        }
    }

    /**
     * Build the cache prefix.  This is all of the api calls with the exception of call specific parameters. 
     * The prefix contains the session loggedInUserId and the hashtag name. 
     **/
    private String toCachePrefix(String url, String hashtagName) {
        return new StringBuilder().append(CACHE_PREFIX.containsKey(url) ? CACHE_PREFIX.get(url) : url.replace("/", "|"))
                .append(userSessionService.getLoggedInUserId()).append(",").append(hashtagName).toString();
    }

    /**
     * Attempt to lookup the hashtag from our cache, otherwise request it from the 
     * backend and store the result in our cache.  This will handle the user/guest 
     * session automatically based on current state.
    */
    @Override
    public Hashtag getHashtag(final String hashtagName, final int start, final int count, boolean forceRefresh) {
        final String url = apiUrl
                + (userSessionService.isUserLoggedIn() ? GET_KLIPS_WITH_TAG_WITH_USER : GET_KLIPS_WITH_TAG_NO_USER);
        // populate all call parameters.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("hashtag", hashtagName);
        params.put("start", start);
        params.put("count", count);

        if (userSessionService.isUserLoggedIn()) {
            userSessionService.getCurrentUserSession().putAll(params); // adds sign & hash values
        }

        CacheEntryLoader<Hashtag> cacheLoader = new CacheEntryLoader<Hashtag>() {
            @Override
            public String getKey() {
                return toCachePrefix(url, hashtagName) + "," + start + "," + count;
            }

            @Override
            public CacheEntry<Hashtag> loadCacheEntry() {
                ResponseEntity<Hashtag> reponseEntity = restTemplate.exchange(url, HttpMethod.GET, null, Hashtag.class,
                        params);
                return CacheUtils.buildCacheEntry(reponseEntity);
            }
        };

        return forceRefresh ? hashtagCache.load(cacheLoader) : hashtagCache.get(cacheLoader);
    }

    @Override
    public List<BasicUser> getContributors(final String hashtagName, final int start, final int count) {
        final String url = apiUrl
                + (userSessionService.isUserLoggedIn() ? GET_CONTRIBUTORS_TO_TAG_WITH_USER
                        : GET_CONTRIBUTORS_TO_TAG_NO_USER);
        // populate all call parameters.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("hashtag", hashtagName);
        params.put("start", start);
        params.put("count", count);

        if (userSessionService.isUserLoggedIn()) {
            userSessionService.getCurrentUserSession().putAll(params);
        }

        return (List<BasicUser>) hashtagContributorsCache.get(new CacheEntryLoader<Map>() {
            @Override
            public String getKey() {
                return toCachePrefix(url, hashtagName) + "," + start + "," + count;
            }

            @Override
            public CacheEntry<Map> loadCacheEntry() {
                ResponseEntity<Map> reponseEntity = restTemplate.exchange(url, HttpMethod.GET, null, Map.class, params);
                return CacheUtils.buildCacheEntry(reponseEntity);
            }
        }).get("contributors");
    }

    @Override
    public List<BasicUser> getFollowers(final String hashtagName, final int start, final int count) {
        final String url = apiUrl
                + (userSessionService.isUserLoggedIn() ? GET_FOLLOWERS_OF_TAG_WITH_USER : GET_FOLLOWERS_OF_TAG_NO_USER);
        // populate all call parameters.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("hashtag", hashtagName);
        params.put("start", start);
        params.put("count", count);

        if (userSessionService.isUserLoggedIn()) {
            userSessionService.getCurrentUserSession().putAll(params);
        }

        return (List<BasicUser>) hashtagFollowersCache.get(new CacheEntryLoader<Map>() {
            @Override
            public String getKey() {
                return toCachePrefix(url, hashtagName) + "," + start + "," + count;
            }

            @Override
            public CacheEntry<Map> loadCacheEntry() {
                ResponseEntity<Map> reponseEntity = restTemplate.exchange(url, HttpMethod.GET, null, Map.class, params);
                return CacheUtils.buildCacheEntry(reponseEntity);
            }
        }).get("followers");
    }

    @Override
    public boolean follow(String uid, String hashtagName) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("hashtag", hashtagName);
        params.put("uid", uid);
        if (userSessionService.isUserLoggedIn())
            userSessionService.getCurrentUserSession().putAll(params);
        Boolean success = (Boolean) restTemplate.postForObject(apiUrl + FOLLOW, null, Map.class, params).get("success");
        if (success) {
            // clear hashtag caches and the user cache.
            clearHashtagCaches(hashtagName);
            usersService.clearUserCache(uid);
        }
        return success;
    }

    @Override
    public boolean unfollow(String uid, String hashtagName) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("hashtag", hashtagName);
        params.put("uid", uid);
        if (userSessionService.isUserLoggedIn())
            userSessionService.getCurrentUserSession().putAll(params);
        Boolean success = (Boolean) restTemplate.postForObject(apiUrl + UNFOLLOW, null, Map.class, params).get("success");
        if (success) {
            // clear hashtag caches and the user cache.
            clearHashtagCaches(hashtagName);
            usersService.clearUserCache(uid);
        }
        return success;
    }

    private void clearHashtagCaches(String hashtagName) {
        // klips-with-tag, followers-of-tag, contributors-to-tag for the hashtagName. 
        hashtagCache.deleteMatching("(" + toCachePrefix(apiUrl + GET_KLIPS_WITH_TAG_WITH_USER, hashtagName) + ")");
        hashtagFollowersCache
                .deleteMatching("(" + toCachePrefix(apiUrl + GET_FOLLOWERS_OF_TAG_WITH_USER, hashtagName) + ")");
        hashtagContributorsCache
                .deleteMatching("(" + toCachePrefix(apiUrl + GET_CONTRIBUTORS_TO_TAG_WITH_USER, hashtagName) + ")");
    }

    /**
     * Find the hashtags matching the search string.  Results are cached 
     * per session user, search string and page.
     */
    @Override
    public Hashtags findHashtags(final String startingWith, final int start, final int count) {
        // populate all call parameters.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("hashtag", startingWith);
        params.put("start", start);
        params.put("count", count);

        if (userSessionService.isUserLoggedIn()) {
            userSessionService.getCurrentUserSession().putAll(params); // adds sign & hash values
        }

        return hashtagsCache.get(new CacheEntryLoader<Hashtags>() {
            @Override
            public String getKey() {
                return userSessionService.getLoggedInUserId() + "," + startingWith + "," + start + "," + count;
            }

            @Override
            public CacheEntry<Hashtags> loadCacheEntry() {
                ResponseEntity<Hashtags> responseEntity = restTemplate.exchange(apiUrl + GET_TAGS, HttpMethod.GET, null,
                        Hashtags.class, params);
                return CacheUtils.buildCacheEntry(responseEntity);
            }
        });
    }
}
