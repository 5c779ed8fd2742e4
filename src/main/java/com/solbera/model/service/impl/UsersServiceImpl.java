/*
 * Wraps the remote user API behind UsersService. Each call builds a params map from the session
 * and device hash, picks a URI template and expands it through RestOperations. Results for users,
 * klips, followers, followees and user searches are read through per-type caches. Each cache is
 * keyed by a string built in an anonymous CacheEntryLoader that also knows how to fetch the entry.
 * Writes (updateUser, forceReload in getUser) evict the affected entries so later reads refetch.
 * signOut posts to the API and then notifies any registered SignoutListener with the signed-out
 * uid.
 */
package com.solbera.model.service.impl;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.domain.ExistingUser;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.Followees;
import com.solbera.model.domain.Followers;
import com.solbera.model.domain.Klips;
import com.solbera.model.domain.SignIn;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.SignOutResult;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.SignoutListener;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;
import com.solbera.utils.DeviceIdUtils;
import com.solbera.utils.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriTemplate;

/**
 * <p>{@link UsersService} implementation, {@link RestOperations} and {@link Cache} instances injected by Guice</p>.
 * 
 */
@Singleton
public class UsersServiceImpl implements UsersService {

    /**
     * Templates are expanded by placeholder name from each method's params map, so a map key must
     * match its {name} exactly for the value to reach the URL.
     */
    private static final String FIND_USERS = "/getusers/{startingWithPrefix}?start={start}&count={count}&prefixsearch=1&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String ADD_PICTURE = "/addpicture?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static Logger logger = LoggerFactory.getLogger(UsersServiceImpl.class);

    private static final String GET_KLIPS_FROM_USER =
            "/getklipsfromuser/{userId}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_FOLLOWEES_FROM_USER =
            "/getfollowees/{userId}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_FOLLOWERS_FROM_USER =
            "/getfollowers/{userId}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_USER_URI = "/getuser/{userId}?h={hash}";
    private static final String GET_USER_WITH_SESSION_URI = "/getuser/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String SIGN_IN_URI =
            "/signin?email={email}&fbtoken={fbtoken}&tempsecret={tempsecret}&twtoken={twtoken}&twsecret={twsecret}&firstname={firstname}&lastname={lastname}&handle={handle}&h={hash}";
    private static final String GET_USERS =
            "/getusers/{handlePrefix}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String SIGN_OUT_URI = "/signout?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UPDATE_USER = "/updateuser?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private Context context;
    private RestOperations restOperations;
    private String apiUrl;
    private String secureApiUrl;
    /**
     * Setter-injected caches, one per result type; the setters accept a raw Cache, so the element
     * type is only checked when an entry is read.
     */
    private Cache<User> usersCache;
    private Cache<Klips> klipsCache;
    private Cache<ExistingUsers> existingUsersCache;
    private Cache<Followers> followersCache;
    private Cache<Followees> followeesCache;

    /**
     * Registration can happen on any thread, so the list is synchronized; signOut still locks it
     * explicitly while iterating, as a synchronized list requires.
     */
    private final List<SignoutListener> listeners = Collections.synchronizedList(new ArrayList<SignoutListener>());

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
    public void setContext(Context context) {
        this.context = context;
    }

    private HttpClient uploadHttpClient;
    
    @Inject
    public void setUploadHttpClient(@Named("uploadHttpClient") HttpClient uploadHttpClient) {
        this.uploadHttpClient = uploadHttpClient;
    }
    
    @Inject
    public void setUsersCache(@Named("usersCache") Cache usersCache) {
        this.usersCache = usersCache;
    }
    @Inject
    public void setKlipsCache(@Named("klipsCache") Cache klipsCache) {
        this.klipsCache = klipsCache;
    }

    @Inject
    public void setExistingUsersCache(@Named("existingUsersCache") Cache existingUsersCache) {
        this.existingUsersCache = existingUsersCache;
    }

    @Inject
    public void setFollowersCache(@Named("followersCache") Cache followersCache) {
        this.followersCache = followersCache;
    }

    @Inject
    public void setFolloweesCache(@Named("followeesCache") Cache followeesCache) {
        this.followeesCache = followeesCache;
    }

    @Override
    public SignInResult signIn(SignIn signIn) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", signIn.getEmail());
        params.put("fbtoken", signIn.getFbtoken());
        params.put("tempsecret", signIn.getTempsecret());
        params.put("twtoken", signIn.getTwtoken());
        params.put("twsecret", signIn.getTwsecret());
        params.put("firstname", signIn.getFirstname());
        params.put("lastname", signIn.getLastname());
        params.put("handle", signIn.getHandle());
        params.put("gtoken", signIn.getGtoken());
        params.put("password", signIn.getPassword());        
        params.put("noemail", signIn.getNoEmail());
        params.put("confirm", signIn.getConfirm());
        params.put("newpassword", signIn.getNewPassword());
        // No other line here puts "hash", so this call must supply the {hash} value that
        // SIGN_IN_URI requires.
        DeviceIdUtils.putDeviceIdHash(context, params);

        String uri = SIGN_IN_URI;
        // Optional query parts are appended only when present, e.g. a non-null password adds
        // "&password={password}", so absent values are left out of the request.
        if (signIn.getTwfollow()) {
            uri += "&twfollow={twfollow}";
            params.put("twfollow", "true");
        }
        if (signIn.getGtoken() != null) {
            uri += "&gtoken={gtoken}";
        }
        if (signIn.getPassword() != null) {
            uri += "&password={password}";
        }
        if (signIn.getNoEmail()) {
            uri += "&noemail={noemail}";
        }
        if (signIn.getConfirm() != null) {
            uri += "&confirm={confirm}";
        }
        if (signIn.getNewPassword() != null) {
            uri += "&newpassword={newpassword}";
        }
        // Sign-in goes to secureApiUrl rather than apiUrl, like updateUser.
        return restOperations.getForObject(secureApiUrl + uri, SignInResult.class, params);
    }

    @Override
    public SignOutResult signOut(UserSession userSession) {
        Map<String, Object> params = new HashMap<String, Object>();

        userSession.putAll(params);
        // Listeners are notified only after the post returns; if it throws, no listener hears of
        // the sign-out.
        SignOutResult result = restOperations.postForObject(apiUrl + SIGN_OUT_URI, null, SignOutResult.class, params);

        // The unlocked isEmpty check skips taking the lock when nothing is registered; the loop
        // itself runs under the list's own monitor so add or remove cannot interleave with it.
        if (!listeners.isEmpty()) {
            synchronized (listeners) {
                for (SignoutListener signoutListener : listeners) {
                    signoutListener.onSignout(userSession.getUid());
                }
            }
        }
        return result;
    }

    @Override
    public User getUser(final String userId, boolean forceReload, final UserSession userSession) {
        Map<String, Object> params = new HashMap<String, Object>();
        // When ExceptionUtils.getTag() is null or blank, "&bg=1" is appended to the URL; a
        // non-blank tag sends no bg flag.
        final String bgParam = ((ExceptionUtils.getTag() != null) && (ExceptionUtils.getTag().trim().length() != 0))?"":"&bg=1";
        // A session selects the signed template with caller, ts and sign; without one only
        // {userId} and {hash} are needed.
        final String requestUrl = ((userSession != null) ? (apiUrl + GET_USER_WITH_SESSION_URI + bgParam) : (apiUrl + GET_USER_URI + bgParam));
        if (userSession != null) {
            userSession.putAll(params);
        }
        params.put("hash", DeviceIdUtils.getDeviceIdHash(context));
        params.put("userId", userId);

        // The key is the user id alone, so requests with and without a session share one cached
        // entry.
        CacheEntryLoader<User> cacheLoader = new CacheEntryLoader<User>() {
            public String getKey() {
                return userId;
            }

            public CacheEntry<User> loadCacheEntry() {
                ResponseEntity<User> response =
                        restOperations.exchange(requestUrl, HttpMethod.GET, null, User.class, params);

                return CacheUtils.buildCacheEntry(response);
            }
        };

        User user;

        // A forced reload first clears this user and every list cached for them, then loads fresh;
        // otherwise a cached entry may be returned.
        if (forceReload) {
            clearUserCache(userId);
            user = usersCache.load(cacheLoader);
        } else {
            user = usersCache.get(cacheLoader);
        }

        return user;
    }

    /**
     * Evicts the user plus their klips, followee and follower pages. The text in the parentheses
     * is the prefix the klips keys start with ("getUserKlips" + id) and the part the follow keys
     * start with (the id), so each page of that user is targeted.
     */
    void clearUserCache(String userId) {
        usersCache.delete(userId);
        klipsCache.deleteMatching("(" + "getUserKlips" + userId + ")");
        followeesCache.deleteMatching("(" + userId + ")");
        followersCache.deleteMatching("(" + userId + ")");
    }
    
    @Override
    public Klips getUserKlips(final String userId, final UserSession userSession, int start, int count) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (userSession != null) {
            userSession.putAll(params);
        }
        params.put("hash", DeviceIdUtils.getDeviceIdHash(context));
        params.put("start", start);
        params.put("count", count);
        params.put("userId", userId);

        return klipsCache.get(new CacheEntryLoader<Klips>() {

            @Override
            public String getKey() {
                // Key example: user "42", start 0, count 20 gives "getUserKlips42,0,20"; the
                // session uid is not part of the key.
                return "getUserKlips" + userId + "," + start + "," + count;
            }

            @Override
            public CacheEntry<Klips> loadCacheEntry() {
                ResponseEntity<Klips> response =
                        restOperations.exchange(apiUrl + GET_KLIPS_FROM_USER, HttpMethod.GET, null, Klips.class, params);

                return CacheUtils.buildCacheEntry(response);
            }
        });
    }

    @Override
    public Followees getUserFollowees(final String userId, final UserSession userSession, int start, int count) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (userSession != null) {
            userSession.putAll(params);
        }
        params.put("hash", DeviceIdUtils.getDeviceIdHash(context));
        params.put("start", start);
        params.put("count", count);
        params.put("userId", userId);

        return followeesCache.get(new CacheEntryLoader<Followees>() {
            public String getKey() {
                // Key includes the viewer's uid, e.g. "42,7,0,20" with session uid 7 or "42,,0,20"
                // without a session, so different viewers get separate pages.
                return userId + "," + ((userSession != null) ? userSession.getUid() : "") + "," + start + "," + count;
            }

            public CacheEntry<Followees> loadCacheEntry() {
                ResponseEntity<Followees> reponsEntity =
                        restOperations.exchange(apiUrl + GET_FOLLOWEES_FROM_USER, HttpMethod.GET, null,
                                Followees.class, params);

                return CacheUtils.buildCacheEntry(reponsEntity);
            }
        });
    }

    @Override
    public Followers getUserFollowers(final String userId, final UserSession userSession, int start, int count) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (userSession != null) {
            userSession.putAll(params);
        }
        params.put("hash", DeviceIdUtils.getDeviceIdHash(context));
        params.put("start", start);
        params.put("count", count);
        params.put("userId", userId);

        return followersCache.get(new CacheEntryLoader<Followers>() {
            public String getKey() {
                // Same key shape as getUserFollowees, kept in a separate cache, so equal keys do
                // not collide.
                return userId + "," + ((userSession != null) ? userSession.getUid() : "") + "," + start + "," + count;
            }

            public CacheEntry<Followers> loadCacheEntry() {
                ResponseEntity<Followers> reponsEntity =
                        restOperations.exchange(apiUrl + GET_FOLLOWERS_FROM_USER, HttpMethod.GET, null,
                                Followers.class, params);

                return CacheUtils.buildCacheEntry(reponsEntity);
            }
        });
    }

    @Override
    public void addPicture(String imagePath, UserSession userSession) {
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);

        // The upload uses the dedicated uploadHttpClient rather than restOperations, so the file
        // is streamed as a raw JPEG body of a PUT.
        final UriTemplate uriTemplate = new UriTemplate(apiUrl + ADD_PICTURE);
        URI expanded = uriTemplate.expand(params);
        HttpPut putRequest = new HttpPut(expanded);
        putRequest.setHeader("Content-Type", "image/jpeg");
        File file = new File(imagePath);
        FileEntity entity = new FileEntity(file, "image/jpeg");
        putRequest.setEntity(entity);
        
        try {
            HttpResponse httpResponse = uploadHttpClient.execute(putRequest);
            
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 is turned into a RuntimeException carrying the code.
            if (statusCode != HttpStatus.OK.value()) {
                throw new RuntimeException("addPicture failed. StatusCode = " + statusCode);
            }
        } catch (IOException e) {
            // I/O failures are rethrown as ResourceAccessException, the same type RestOperations
            // calls raise for I/O errors, so callers can handle both paths alike.
            throw new ResourceAccessException(e.getMessage(), e);
        }
    }
    
    @Override
    public UpdateUserResult updateUser(Map<String, String> valuesToUpdate, UserSession userSession) {
        // With a null map or a null session nothing is sent and null is returned.
        UpdateUserResult result = null;
        if ((valuesToUpdate != null) && (userSession != null)) {
            Map<String, Object> params = new HashMap<String, Object>();
            userSession.putAll(params);
            String updatesUri = "";
            // Each entry becomes its own placeholder, e.g. {"firstname": "Ann"} appends
            // "&firstname={firstname}" and puts "Ann" under "firstname"; an empty map sends only
            // the session parameters.
            for (String key : valuesToUpdate.keySet()) {
                //null values are sent as empty strings
                String value = valuesToUpdate.get(key);
                if(value == null) {
                    value = "";
                }
                updatesUri += "&" + key + "={" + key + "}";
                params.put(key, value);
            }
            result = restOperations.postForObject(secureApiUrl + UPDATE_USER + updatesUri, null, UpdateUserResult.class, params);
            // Only the signed-in user's cached record is evicted, so the next getUser for that uid
            // refetches; their cached klips and follow lists stay.
            usersCache.delete(userSession.getUid());
        }
        return result;
    }

    @Override
    public ExistingUsers getUsers(final String handlePrefix, final UserSession userSession) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (userSession != null) {
            userSession.putAll(params);
        }
        params.put("handlePrefix", handlePrefix);
        // Shares existingUsersCache with findUsers; the "GET_USERS_" and "FIND_USERS_" key
        // prefixes keep the two kinds of entries apart.
        return existingUsersCache.get(new CacheEntryLoader<ExistingUsers>() {
            public String getKey() {
                // Key example: uid 7 and prefix "ann" give "GET_USERS_7_ann"; without a session it
                // is "GET_USERS__ann".
                return "GET_USERS_" + ((userSession != null) ? userSession.getUid() : "") + "_" + handlePrefix;
            }

            public CacheEntry<ExistingUsers> loadCacheEntry() {
                ResponseEntity<ExistingUsers> reponseEntity =
                        restOperations.exchange(apiUrl + GET_USERS, HttpMethod.GET, null, ExistingUsers.class,
                                params);

                return CacheUtils.buildCacheEntry(reponseEntity);
            }
        });
    }

    @Override
    public ExistingUsers findUsers(final String startingWithPrefix, final int start, final int count,
            final UserSession userSession) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (userSession != null) {
            userSession.putAll(params);
        }
        params.put("startingWithPrefix", startingWithPrefix);
        params.put("start", start);
        params.put("count", count);
        
        return existingUsersCache.get(new CacheEntryLoader<ExistingUsers>() {
            public String getKey() {
                // Key example: uid 7, prefix "an", start 0, count 10 gives "FIND_USERS_7_an,0,
                // 10".
                return "FIND_USERS_" + ((userSession != null) ? userSession.getUid() : "") + "_" + startingWithPrefix + "," + start + ", " + count;
            }

            public CacheEntry<ExistingUsers> loadCacheEntry() {
                ResponseEntity<ExistingUsers> reponseEntity =
                        restOperations.exchange(apiUrl + FIND_USERS, HttpMethod.GET, null, ExistingUsers.class,
                                params);

                return CacheUtils.buildCacheEntry(reponseEntity);
            }
        });
    }

    @Override
    public User getUserByHandle(String handlePrefix, UserSession userSession) {
        String uid;
        User user = null;
        ExistingUsers existingUsers = getUsers(handlePrefix, userSession);
        // Zero or several matches are only logged; null is returned rather than choosing one.
        if (existingUsers.getTotalCount() != 1) {
            logger.warn("Found " + existingUsers.getTotalCount() + " users for handle: " + handlePrefix + ", users: "
                    + existingUsers.getUsers());
        } else {
            uid = ((ExistingUser) existingUsers.getUsers().get(0)).getUid();
            // forceReload is false, so a cached user record may be returned.
            user = getUser(uid, false, userSession);
        }
        return user;
    }

    @Override
    public void addSignoutListener(SignoutListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSignoutListener(SignoutListener listener) {
        // remove drops a single registration of the listener per call.
        listeners.remove(listener);
    }
}
