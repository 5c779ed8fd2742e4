/*
 * Reads and changes klips, reklips and their comments through a REST API, and keeps fetched
 * results in injected caches. Each read builds a URL from apiUrl plus a template, picking the
 * signed template when a user is logged in. It then hands the cache a CacheEntryLoader whose key
 * is the id plus the session uid. Each write posts to a signed template, counts a response map
 * with success true as done, and then drops the cache entries whose keys begin with the affected
 * id; updates also reload the entry asynchronously. All dependencies come in through Guice setters
 * before use, and the instance registers itself for notifications, force-refreshing klips named in
 * new-klip notifications.
 */
package com.solbera.model.service.impl;

import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.application.KlipApplication;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipComments;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.ReklipWrapper;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.KlipService;
import com.solbera.model.service.NotificationListener;
import com.solbera.model.service.NotificationService;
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

/**
 * Guice keeps one shared instance, so every caller shares the caches. Each call keeps its request
 * state in local maps and builders, and the fields are only written by the setters.
 */
@Singleton
public class KlipServiceImpl implements KlipService, NotificationListener {

    private RestOperations restOperations;

    private UserSessionService userSessionService;

    /**
     * Base of every request. The templates below begin with a slash and are joined to it by plain
     * concatenation.
     */
    private String apiUrl;

    /**
     * Keys are "klipId,uid", with the uid left empty for anonymous reads. getKlip and
     * reloadKlipCache fill this cache, and clearKlipCache and clearReklipCache prune it by id
     * prefix.
     */
    private Cache<Klip> klipCache;

    /**
     * Keys are "reklipId,uid", the same shape as klipCache, so clearReklipCache's prefix pattern
     * covers every session's entry.
     */
    private Cache<ReklipWrapper> reklipWrapperCache;

    /**
     * This class only ever removes entries from this cache, keyed by the session uid, after a
     * successful delete or update of one of that user's own klips or reklips.
     */
    private Cache<User> usersCache;

    /**
     * Keys are "klipId,start,count", so each page window is a separate entry, and a prefix clear
     * on the id drops every page.
     */
    private Cache<KlipComments> klipCommentsCache;

    /**
     * Base for the fallback video URL that getKlip builds when a klip has no URL.
     */
    private String klipsUrl;

    private static Logger logger = LoggerFactory.getLogger(KlipServiceImpl.class);

    /**
     * RestOperations fills the braced placeholders from the params map, and any name missing from
     * the map makes the expansion fail. Each write hands params to userSession.putAll before
     * posting, because the templates also ask for caller, ts, sign and hash.
     */
    private static final String DELETE_KLIP_URI = "/deleteklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String DELETE_REKLIP_URI = "/deletereklip/{reklipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String UPDATE_KLIP_URI = "/updateklip/{klipid}?comment={comment}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String UPDATE_REKLIP_URI = "/updatereklip/{reklipid}?comment={comment}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String SHARE_URI = "/share/{klipid}?comments={comments}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String REKLIP_URI = "/reklip/{klipid}?comment={comment}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String REPORT_KLIP_URI = "/reportabusiveklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    /**
     * Needs no session values. Only the paging values and hash are asked for, and getKlipComments
     * adds those through DeviceIdUtils.putDeviceIdHash.
     */
    private static final String GET_KLIP_COMMENTS_URI = "/getklipcomments/{klipId}?start={start}&count={count}&h={hash}";

    private static final String ADD_KLIP_COMMENT_URI = "/addcomment/{klipid}?comment={comment}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String DELETE_KLIP_COMMENT_URI = "/deletecomment/{commentid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    /**
     * The anonymous templates carry no query string, which is why the force-refresh suffix has to
     * start with "?" for them.
     */
    private static final String GET_KLIP_URI = "/getklip/{klipId}";

    private static final String GET_KLIP_LOGGED_IN_URI = "/getklip/{klipId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static final String GET_REKLIP_URI = "/getreklip/{reklipId}";

    private static final String GET_REKLIP_LOGGED_IN_URI = "/getreklip/{reklipId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    /**
     * Begins with "&" so it can extend an existing query. For the query-less templates, callers
     * replace the "&" with "?", giving "/getklip/{klipId}?forcerefresh={forceRefresh}".
     */
    private static final String FORCE_REFRESH = "&forcerefresh={forceRefresh}";


    @Inject
    public void setUserSessionService(UserSessionService userSessionService) {
        this.userSessionService = userSessionService;
    }

    @Inject
    public void setRestOperations(RestOperations restOperations) {
        this.restOperations = restOperations;
    }

    @Inject
    public void setApiUrl(@Named("apiUrl") String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @Inject
    public void setKlipCache(@Named("klipCache") Cache klipCache) {
        this.klipCache = klipCache;
    }

    @Inject
    public void setReklipWrapperCache(@Named("reklipWrapperCache") Cache reklipWrapperCache) {
        this.reklipWrapperCache = reklipWrapperCache;
    }

    @Inject
    public void setKlipCommentsCache(@Named("klipCommentsCache") Cache klipCommentsCache) {
        this.klipCommentsCache = klipCommentsCache;
    }

    @Inject
    public void setUsersCache(@Named("usersCache") Cache usersCache) {
        this.usersCache = usersCache;
    }

    @Inject
    public void setKlipsUrl(@Named("klipsUrl") String klipsUrl) {
        this.klipsUrl = klipsUrl;
    }

    @Inject
    public void setNotificationService(NotificationService notificationService) {
        // The service reference is not kept. Registering at injection time is what routes
        // onNewKlipNotification calls to this instance.
        notificationService.addNotificationListener(this);
    }

    @Override
    public Klip getKlip(String klipId) {
        // Passes false, so the cache is read through rather than bypassed.
        return getKlip(klipId, false);
    }

    @Override
    public Klip getKlip(String klipId, boolean forceRefresh) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("klipId", klipId);
        final UserSession userSession;
        // A session is only used when a logged-in user id exists. Otherwise the anonymous template
        // is used, and the cache key gets an empty uid.
        if (userSessionService.getLoggedInUserId() != null) {
            userSession = userSessionService.getCurrentUserSession();
        } else {
            userSession = null;
        }
        StringBuilder url = new StringBuilder(apiUrl);
        if (userSession != null) {
            // The session is given params before the signed template is chosen. Its caller, ts,
            // sign and hash values must be in the map by the time the loader runs.
            userSession.putAll(params);
            url.append(GET_KLIP_LOGGED_IN_URI);
        } else {
            url.append(GET_KLIP_URI);
        }

        // The loader captures this same StringBuilder and params map, not copies. So the
        // force-refresh text and value added below still reach the request even though they are
        // added after the loader is built.
        CacheEntryLoader<Klip> cacheLoader = buildKlipCacheEntryLoader(klipId, userSession, url, params);
        Klip klip;
        // force refresh the entry in the cache from the server
        if (forceRefresh) {
            params.put("forceRefresh", 1);
            // Logged in gives "...&h={hash}&forcerefresh={forceRefresh}"; anonymous gives
            // "/getklip/{klipId}?forcerefresh={forceRefresh}". The cache key stays unchanged, so
            // the refreshed result replaces the normal entry.
            url.append(userSession != null ? FORCE_REFRESH : "?" + FORCE_REFRESH.substring(1));
            logger.debug("FORCE_REFRESH!!!");
            // call server and load entry in the cache
            klip = klipCache.load(cacheLoader);
        } else {
            // Reads through the cache under the loader's key. The loader is only needed if that
            // entry has to be fetched.
            klip = klipCache.get(cacheLoader);
        }
        if (klip != null && klip.isYoutube()) {
            // YouTube klips get an embed URL with autoplay=1. getReKlip builds the same URL
            // without autoplay.
            klip.setUrl("http://www.youtube.com/embed/" + klip.getYoutubeId() + "?showinfo=0&autoplay=1");
        }

        // overrite the url in case it's empty and put the conventional one
        if (klip != null && (klip.getUrl() == null || klip.getUrl().trim().length() == 0)) {
            // With klipsUrl "base" and id "k1", this yields "base/k1_web2.mp4". It runs after the
            // YouTube rewrite, so it only fires for non-YouTube klips or an empty embed.
            klip.setUrl(klipsUrl + "/" + klip.getKlipId() + "_web2.mp4");
        }

        // on devices older than Ice Cream Sandwich, use http instead of https
        if (klip != null && Build.VERSION.SDK_INT < 14 && klip.getUrl().toLowerCase().startsWith("https")) {
            klip.setUrl("http" + klip.getUrl().substring(5));
        }

        return klip;
    }

    /**
     * getKlip and reloadKlipCache both use this builder, so both produce the key shape that
     * clearKlipCache's prefix pattern depends on.
     */
    private CacheEntryLoader<Klip> buildKlipCacheEntryLoader(final String klipId, final UserSession userSession, final StringBuilder url, final Map<String, Object> params) {
        return new CacheEntryLoader<Klip>() {
            @Override
            public String getKey() {
                // For example, "k1,u42" when logged in and "k1," when anonymous, so each user's
                // view of a klip is cached separately.
                return klipId + "," + (userSession != null ? userSession.getUid() : "");
            }

            @Override
            public CacheEntry<Klip> loadCacheEntry() {
                // Reads url at call time, so text appended to the builder after the loader was
                // made is included. CacheUtils turns the response into the stored entry.
                ResponseEntity<Klip> response = restOperations.exchange(url.toString(), HttpMethod.GET, null, Klip.class, params);
                return CacheUtils.buildCacheEntry(response);
            }
        };
    }

    @Override
    public Klip getReKlip(String reklipId) {
        // Passes false, so a cached wrapper may be returned.
        return getReKlip(reklipId, false);
    }

    @Override
    public Klip getReKlip(String reklipId, boolean forceRefresh) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reklipId", reklipId);
        final UserSession userSession;
        if (userSessionService.getLoggedInUserId() != null) {
            userSession = userSessionService.getCurrentUserSession();
        } else {
            userSession = null;
        }
        StringBuilder url = new StringBuilder(apiUrl);
        if (userSession != null) {
            userSession.putAll(params);
            url.append(GET_REKLIP_LOGGED_IN_URI);
        } else {
            url.append(GET_REKLIP_URI);
        }

        // Same sharing as in getKlip: the loader sees the forceRefresh text and value added after
        // it is built.
        CacheEntryLoader<ReklipWrapper> cacheLoader = buildReklipWrapperCacheEntryLoader(reklipId, userSession, url, params);

        ReklipWrapper wrappedKlip;
        // force refresh the entry in the cache from the server
        if (forceRefresh) {
            params.put("forceRefresh", 1);
            url.append(userSession != null ? FORCE_REFRESH : "?" + FORCE_REFRESH.substring(1));
            logger.debug("FORCE_REFRESH!!!");
            // call server and load entry in the cache
            wrappedKlip = reklipWrapperCache.load(cacheLoader);
        } else {
            wrappedKlip = reklipWrapperCache.get(cacheLoader);
        }
        Klip klip;
        if (wrappedKlip != null) {
            // The wrapped klip is decorated with the reklip's comment, id and reklipper, so
            // callers get a Klip carrying the reklip details. Unlike getKlip, there is no
            // empty-URL fallback and no http downgrade here.
            klip = wrappedKlip.getKlip();
            klip.setReKlipComment(wrappedKlip.getReklipComment());
            klip.setReKlipId(wrappedKlip.getReklip().getReklipId());
            klip.setReklipper(wrappedKlip.getReklipper());
            if (klip != null && klip.isYoutube()) {
                // This embed URL has no autoplay, unlike the one getKlip builds.
                klip.setUrl("http://www.youtube.com/embed/" + klip.getYoutubeId() + "?showinfo=0");
            }
        } else {
            klip = null;
        }

        return klip;
    }

    private CacheEntryLoader<ReklipWrapper> buildReklipWrapperCacheEntryLoader(final String reklipId, final UserSession userSession, final StringBuilder url, final Map<String, Object> params) {
        return new CacheEntryLoader<ReklipWrapper>() {
            @Override
            public String getKey() {
                // For example, "r7,u42". clearReklipCache matches keys of this shape by their
                // leading id.
                return reklipId + "," + (userSession != null ? userSession.getUid() : "");
            }

            @Override
            public CacheEntry<ReklipWrapper> loadCacheEntry() {
                ResponseEntity<ReklipWrapper> response = restOperations.exchange(url.toString(), HttpMethod.GET, null, ReklipWrapper.class, params);
                return CacheUtils.buildCacheEntry(response);
            }
        };

    }

    @Override
    public KlipComments getKlipComments(final String klipId, final int start, final int count) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("klipId", klipId);
        params.put("start", start);
        params.put("count", count);
        // Adds the device hash used for the hash placeholder. No session values go in, so the
        // comments cache key and request are the same whoever is logged in.
        DeviceIdUtils.putDeviceIdHash(KlipApplication.getAppContext(), params);

        KlipComments klipComments = klipCommentsCache.get(new CacheEntryLoader<KlipComments>() {
            @Override
            public String getKey() {
                // For example, "k1,0,20". Another page such as "k1,20,20" is a separate entry, and
                // addComment and deleteComment clear all of them by the klipId prefix.
                return klipId + "," + start + "," + count;
            }

            @Override
            public CacheEntry<KlipComments> loadCacheEntry() {
                // Uses the fixed template directly, since nothing is appended to this URL.
                ResponseEntity<KlipComments> responseEntity = restOperations.exchange(apiUrl + GET_KLIP_COMMENTS_URI, HttpMethod.GET, null, KlipComments.class, params);
                return CacheUtils.buildCacheEntry(responseEntity);

            }
        });

        return klipComments;

    }

    @Override
    public String addComment(final String klipId, String comment) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Writes use the current session without the logged-in check that reads make, so a session
        // must exist before any write is called.
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        // These go in after the session values, so they replace any session entry with the same
        // name.
        params.put("klipid", klipId);
        params.put("comment", comment);

        Map<String, Object> result = restOperations.postForObject(apiUrl + ADD_KLIP_COMMENT_URI, null, Map.class, params);
        String commentid = null;
        // Counts as success only when the map holds a success entry that is Boolean true. Then the
        // new comment id is returned if the server sent one; in every other case null is returned.
        if (!result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success")) {
            if (result.containsKey("commentid")) {
                commentid = (String) result.get("commentid");
            }

            // clear the comments list cache and load in background
            clearAndReloadKlipCache(klipId);
        }
        return commentid;
    }

    @Override
    public void deleteComment(String commentId, String klipId) {
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("commentid", commentId);
        // klipId is not sent to the server. It only selects which cache entries to clear after a
        // successful delete.
        Map<String, Object> result = restOperations.postForObject(apiUrl + DELETE_KLIP_COMMENT_URI, null, Map.class, params);
        if (!result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success")) {
            // clear the comments list cache and load in background
            clearAndReloadKlipCache(klipId);
        }
    }

    /**
     * Drops the cached comments and klips for the id, then queues a fresh klip load. Comment pages
     * are not reloaded and are fetched again on the next getKlipComments.
     */
    void clearAndReloadKlipCache(String klipId) {
        clearKlipCache(klipId);
        reloadKlipCache(klipId);
    }

    void clearKlipCache(String klipId) {
        // The pattern is anchored at the start, and keys begin with the id followed by a comma or
        // paging values. So the entries for this id under any uid or page window are covered.
        klipCommentsCache.deleteMatching("^(" + klipId + ")");
        klipCache.deleteMatching("^(" + klipId + ")");
    }

    void reloadKlipCache(String klipId) {
        // Rebuilds the same URL and params as a non-forced getKlip, so the reloaded entry goes
        // under the key a later getKlip reads.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("klipId", klipId);
        final UserSession userSession;
        if (userSessionService.getLoggedInUserId() != null) {
            userSession = userSessionService.getCurrentUserSession();
        } else {
            userSession = null;
        }
        StringBuilder url = new StringBuilder(apiUrl);
        if (userSession != null) {
            userSession.putAll(params);
            url.append(GET_KLIP_LOGGED_IN_URI);
        } else {
            url.append(GET_KLIP_URI);
        }

        CacheEntryLoader<Klip> cacheLoader = buildKlipCacheEntryLoader(klipId, userSession, url, params);
        // Uses loadAsync and ignores its result, so the write that triggered this gets nothing
        // back from the reload.
        klipCache.loadAsync(cacheLoader);

    }

    void clearAndReloadReklipCache(String reklipId) {
        clearReklipCache(reklipId);
        reloadReklipCache(reklipId);
    }

    void clearReklipCache(String reklipId) {
        logger.debug(" clearing for " + reklipId);
        // Clears all three caches with the reklip id as the prefix: comments, wrappers, and klips
        // keyed by that id.
        klipCommentsCache.deleteMatching("^(" + reklipId + ")");
        reklipWrapperCache.deleteMatching("^(" + reklipId + ")");
        klipCache.deleteMatching("^(" + reklipId + ")");
    }

    void reloadReklipCache(String reklipId) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("reklipId", reklipId);
        final UserSession userSession;
        if (userSessionService.getLoggedInUserId() != null) {
            userSession = userSessionService.getCurrentUserSession();
        } else {
            userSession = null;
        }
        StringBuilder url = new StringBuilder(apiUrl);
        if (userSession != null) {
            userSession.putAll(params);
            url.append(GET_REKLIP_LOGGED_IN_URI);
        } else {
            url.append(GET_REKLIP_URI);
        }
        CacheEntryLoader<ReklipWrapper> cacheLoader = buildReklipWrapperCacheEntryLoader(reklipId, userSession, url, params);
        // Only the wrapper is reloaded. Comment and klip entries cleared under this id stay empty
        // until they are next read.
        reklipWrapperCache.loadAsync(cacheLoader);
    }

    @Override
    public void reportAbusiveKlip(String klipId) {
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("klipid", klipId);
        // The response is not checked and no cache is touched, so the caller learns nothing about
        // the outcome.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = restOperations.postForObject(apiUrl + REPORT_KLIP_URI, null, Map.class, params);
    }

    @Override
    public boolean reklip(String klipId, String comment) {
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("klipid", klipId);
        // Null or blank comments are sent as "", and others are trimmed, so "  nice " is sent as
        // "nice". Nothing is cleared from the cache after a reklip.
        if (comment != null && !comment.trim().isEmpty()) {
            params.put("comment", comment.trim());
        } else {
            params.put("comment", "");
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> result = restOperations.postForObject(apiUrl + REKLIP_URI, null, Map.class, params);
        return !result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success");
    }

    @Override
    public boolean share(String klipId, String comment, Map<String, String> sharingChannelParams) {

        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("klipid", klipId);
        // A blank comment is sent empty, and a present one is trimmed.
        if (comment != null && !comment.trim().isEmpty()) {
            params.put("comments", comment.trim());
        } else {
            params.put("comments", "");
        }
        String updatesUri = apiUrl + SHARE_URI;
        // Each channel entry is appended as a literal "&key=value" after the template's query, and
        // null values are sent empty, so {fb=1} adds "&fb=1". These entries are not placeholders
        // and are not taken from params.
        for (String key : sharingChannelParams.keySet()) {
            String value = sharingChannelParams.get(key);
            if (value == null) {
                value = "";
            }
            updatesUri += "&" + key + "=" + value;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> result = restOperations.postForObject(updatesUri, null, Map.class, params);
        return !result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success");
    }

    @Override
    public boolean deleteKlip(String klipId) {
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("klipid", klipId);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = restOperations.postForObject(apiUrl + DELETE_KLIP_URI, null, Map.class, params);
        boolean success = (!result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success"));
        if (success) {
            // Clears without reloading, because the klip is gone. The user's cached entry is
            // dropped under the session uid.
            clearKlipCache(klipId);
            usersCache.delete(userSession.getUid());
        }
        return success;
    }

    @Override
    public boolean deleteReklip(String reklipId) {
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("reklipid", reklipId);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = restOperations.postForObject(apiUrl + DELETE_REKLIP_URI, null, Map.class, params);
        boolean success = (!result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success"));
        if (success) {
            // Same as deleteKlip, but the reklip prefix also clears the wrapper cache.
            clearReklipCache(reklipId);
            usersCache.delete(userSession.getUid());
        }
        return success;
    }

    @Override
    public boolean updateKlip(String klipId, String title) {
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("klipid", klipId);
        params.put("comment", title);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = restOperations.postForObject(apiUrl + UPDATE_KLIP_URI, null, Map.class, params);
        boolean success = (!result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success"));
        if (success) {
            // Clears and then reloads asynchronously, so the next getKlip can find the new title
            // already fetched.
            clearAndReloadKlipCache(klipId);
            usersCache.delete(userSession.getUid());
        }
        return success;
    }

    @Override
    public boolean updateReklip(String reklipId, String title) {
        logger.debug("reklipId = " + reklipId + ", title = " + title);
        Map<String, Object> params = new HashMap<String, Object>();
        UserSession userSession = userSessionService.getCurrentUserSession();
        userSession.putAll(params);
        params.put("reklipid", reklipId);
        params.put("comment", title);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = restOperations.postForObject(apiUrl + UPDATE_REKLIP_URI, null, Map.class, params);
        boolean success = (!result.isEmpty() && result.containsKey("success") && (Boolean) result.get("success"));
        if (success) {
            // Reloads only the wrapper. Klip and comment entries keyed by this reklip id stay
            // cleared.
            clearAndReloadReklipCache(reklipId);
            usersCache.delete(userSession.getUid());
        }
        return success;
    }

    @Override
    public void onNotification(Notification notification) {
        // nothing to do
    }

    @Override
    public void onGenericNotification() {
        // nothing to do
    }

    @Override
    public void onNewKlipNotification(String senderId, String klipId) {
        // force refresh the klip (and its parent) and clear the related reklip cache entries
        final Klip klip = getKlip(klipId, true);
        if (klip == null) {
            return;
        }
        // getKlip never sets reKlipId itself, so this value comes from the server's klip. Clearing
        // it drops stale wrapper, klip and comment entries for that reklip.
        if (klip.getReKlipId() != null) {
            clearReklipCache(klip.getReKlipId());
        }
        if (klip.getParentKlipId() != null) {
            // The parent is force refreshed one level up only, and the parent's own parent is not
            // followed.
            final Klip parentKlip = getKlip(klip.getParentKlipId(), true);
            if (parentKlip != null && parentKlip.getReKlipId() != null) {
                clearReklipCache(parentKlip.getReKlipId());
            }
        }
    }

}
