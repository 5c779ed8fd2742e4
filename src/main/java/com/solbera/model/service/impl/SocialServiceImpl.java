/*
 * Sends the user's social actions to a remote HTTP API and maps the replies into domain objects.
 * The actions are following, circling, blocking, liking klips, inviting, searching friends and
 * reading or updating Facebook settings. Most calls copy the current UserSession into a parameter
 * map with putAll, then let the injected RestOperations expand one of the URI templates below from
 * that map. The invite and login-permission calls build Apache HttpClient requests and parse the
 * JSON reply by hand. When a change succeeds, the code clears caches held by
 * NewContentServiceImpl, UsersServiceImpl or KlipServiceImpl so that later reads fetch fresh data.
 * All collaborators and both base URLs arrive through Guice setter injection, so every setter must
 * have run before any public method is called.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.application.KlipApplication;
import com.solbera.model.domain.FacebookPermissions;
import com.solbera.model.domain.FollowMeRequests;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.domain.Invite;
import com.solbera.model.domain.LastAccessed;
import com.solbera.model.domain.SocialModeSettings;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.SocialService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.DeviceIdUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriTemplate;

/**
 * Guice keeps one instance, so the injected collaborators and base URLs are shared by every
 * caller; the methods keep no other per-call state in fields.
 */
@Singleton
public class SocialServiceImpl<T> implements SocialService {

    private static Logger logger = LoggerFactory.getLogger(SocialServiceImpl.class);
    /**
     * Every template holds only a path and query with no host; it is joined to apiUrl or queueUrl
     * at call time. The caller, ts, sign and hash placeholders can only be filled from the map
     * that UserSession.putAll fills, because no method here sets those keys itself.
     */
    private static final String FIND_FRIENDS_URI = "/findfriends?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String FIND_ALLFRIENDS_URI = "/findfriends?featured=1&grouped={grouped}&start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String INVITE_URI = "/invite?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String FOLLOW_URI = "/follow/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UNFOLLOW_URI = "/unfollow/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String CIRCLE_URI = "/circle/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UNCIRCLE_URI = "/uncircle/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String BLOCK_USER_URI = "/blockuser/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UNBLOCK_USER_URI = "/unblockuser/{userId}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_FACEBOOK_ACTION_URI = "/app/getfbaction/{uid}?first=false&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UNLIKE_KLIP_URI = "/unlikeklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String LIKE_KLIP_URI = "/likeklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_WEBMAIL_FRIENDS_URI = "/app/getwebmailfriends/{userId}?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String UPDATE_FACEBOOK_ACTION_URI = "/app/updatefbaction/{uid}?actions={actions}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_LATEST_ACCESSED_KLIP_URI = "/app/latestklipaccessed/{requestid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String FOLLOW_MANY_URI = "/followmany?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    /**
     * Unlike the other constants this is not a template: the device hash is appended straight
     * after "h=", and no caller, ts or sign values are sent.
     */
    private static final String NEEDPERMISSIONS_FOR_LOGIN_URI = "/needpermissions?h=";
    private final static String NEEDPERMISSIONS_URI = "/needpermissions?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String FOLLOW_ME = "/user/{userId}/followme?caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_FOLLOW_ME_REQUESTS = "/user/{userId}/getfollowmerequests?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    /**
     * Performs the template-based GET and POST calls and expands the placeholders from the params
     * map passed to it.
     */
    private RestOperations restOperations;
    /**
     * Base URL for most endpoints, set from the Guice binding named "apiUrl".
     */
    private String apiUrl;
    /**
     * Base URL used only for the webmail friends, Facebook action read and update, and
     * latest-accessed-klip calls.
     */
    private String queueUrl;
    private UserSessionService userSessionService;
    private NewContentServiceImpl newContentServiceImpl;
    private UsersServiceImpl usersServiceImpl;
    private KlipServiceImpl klipServiceImpl;
    /**
     * @param klipServiceImpl the klipServiceImpl to set
     */
    @Inject
    public void setKlipServiceImpl(KlipServiceImpl klipServiceImpl) {
        // Used by likeKlip and unlikeKlip to reload a single klip or reklip after the call.
        this.klipServiceImpl = klipServiceImpl;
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
    public void setApiUrl(@Named("apiUrl") String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @Inject
    public void setQueueUrl(@Named("queueUrl") String queueUrl) {
        this.queueUrl = queueUrl;
    }
    /**
     * @param newContentServiceImpl the newContentServiceImpl to set
     */
    @Inject
    public void setNewContentServiceImpl(NewContentServiceImpl newContentServiceImpl) {
        // Its following-klips and favorite-klips caches are cleared after social changes so feeds
        // refetch.
        this.newContentServiceImpl = newContentServiceImpl;
    }
    /**
     * @param usersServiceImpl the usersServiceImpl to set
     */
    @Inject
    public void setUsersServiceImpl(UsersServiceImpl usersServiceImpl) {
        // Its per-user cache for the logged-in user is cleared after a follow-type change, since
        // counts or lists for that user may differ.
        this.usersServiceImpl = usersServiceImpl;
    }
    /**
     * Posts with no body to a user-scoped template, filling {userId} with uid. It returns true
     * only when the reply map is non-empty and holds a "success" entry equal to true; a missing
     * key or false gives false.
     */
    private boolean postUserCall(String uri, String uid) {
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("userId", uid);
        Map<String, Object> result = restOperations.postForObject(apiUrl + uri, null, Map.class, params);
        return !result.isEmpty() && result.containsKey("success") && ((Boolean) result.get("success"));
    }

    /**
     * Same contract as postUserCall, but the template placeholder is {klipid} instead of {userId}.
     */
    private boolean postKlipCall(String uri, String klipid) {
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("klipid", klipid);
        Map<String, Object> result = restOperations.postForObject(apiUrl + uri, null, Map.class, params);
        return !result.isEmpty() && result.containsKey("success") && ((Boolean) result.get("success"));
    }

    @Override
    public boolean sendRequestToFollow(String uid) {
        logger.debug("TODO: implement this call when the sever side support will be ready");
        // The change itself is made by a FOLLOW_ME post; like the other follow-type methods,
        // caches are cleared only when the server reports success.
        boolean success=postUserCall(FOLLOW_ME, uid);
        if (success){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return success;
        
    }
    @Override
    public FollowMeRequests getFollowMeRequests(int start, int count) {
        // The userId comes from the logged-in id rather than the session uid; start and count page
        // through the requests.
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("userId",userSessionService.getLoggedInUserId());
        params.put("start", start);
        params.put("count", count);
        // This expansion exists only for the debug log; getForObject below expands the same
        // template again from the same map to make the real request.
        UriTemplate uriTemplate = new UriTemplate(apiUrl + GET_FOLLOW_ME_REQUESTS);
        URI expanded = uriTemplate.expand(params);
        logger.debug("-- follow me requests: "+expanded);
        return restOperations.getForObject(apiUrl + GET_FOLLOW_ME_REQUESTS, FollowMeRequests.class, params);
    }

    @Override
    public boolean unfollow(String uid) {
        // Following, circling and blocking all use this pattern: one post, then on success the
        // following-klips cache and the logged-in user's cache are cleared. On failure the caches
        // are left as they were.
        boolean result= postUserCall(UNFOLLOW_URI, uid);
        if (result){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return result;
    }

    @Override
    public boolean follow(String uid) {
        boolean result= postUserCall(FOLLOW_URI, uid);
        if (result){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return result;
    }

    @Override
    public boolean circle(String uid) {
        boolean result=postUserCall(CIRCLE_URI, uid);
        if (result){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return result;
    }

    @Override
    public boolean uncircle(String uid) {
        boolean result= postUserCall(UNCIRCLE_URI, uid);
        if (result){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return result;
    }

    @Override
    public boolean block(String uid) {
        boolean result=postUserCall(BLOCK_USER_URI, uid);
        if (result){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return result;
    }

    @Override
    public boolean unblock(String uid) {
         boolean result=postUserCall(UNBLOCK_USER_URI, uid);
        if (result){
            newContentServiceImpl.clearFollowingKlipsCache();
            usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
        }
        return result;
    }

    @Override
    public Friends getWebmailFriends(int start, int count,String search) {
        // The request goes to queueUrl, not apiUrl, and uses the session uid as {userId}.
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("start", start);
        params.put("count", count);
        params.put("userId", userSession.getUid());
        String callUrl = queueUrl + GET_WEBMAIL_FRIENDS_URI;
        // The search parameter is added only for non-blank text; for example, search "  " trims to
        // empty, so no search parameter is sent and the results are unfiltered.
        if (search!=null && !search.trim().isEmpty()){
            callUrl+="&search={search}";
            params.put("search", search);
        }
        Friends friends = restOperations.getForObject(callUrl, Friends.class, params);

        // Each non-null friend is marked with origin "webmail" so later code can tell these
        // entries apart from other friend lists; null entries in the list are skipped.
        if (friends != null && friends.getFriends().size()>0)
            for (Friend friend : friends.getFriends()) {
                if (friend != null) {
                    friend.setOrigin("webmail");
                }
            }

        return friends;
    }

    @Override
    public Friends findFriends(FriendFilter filter,int start, int count) {
        // Builds the query in steps. Each filter option appends its own placeholder to the URL and
        // adds the value with the same key to the map, so URL and map must change together or
        // expansion fails.
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        String callUrl = apiUrl+FIND_FRIENDS_URI;
        // A null filter means featured friends with no other filtering. For example, a filter with
        // featured false, grouped true and search "ann" yields the base template plus
        // "&grouped={grouped}&search={search}".
        if (filter==null || filter.isFeatured())
        {
            callUrl+="&featured=1";
        }
        if (filter!=null)
        {
            if (filter.getFilterService()!=null){
                callUrl+="&filterservice={filterservice}";
                params.put("filterservice", filter.getFilterService().getCode());
            }
            if (filter.isFilterFollowees()){
                callUrl+="&filterfollowees={filterfollowees}";
                params.put("filterfollowees", "1");
            }
            if (filter.isFilterNonKlippers()){
                callUrl+="&filternonklippers={filternonklippers}";
                params.put("filternonklippers", "1");
            }
            if (filter.isFilterKlippers()){
                callUrl+="&filterklippers={filterklippers}";
                params.put("filterklippers", "1");
            }
            if (filter.isFilterNonFriends()){
                callUrl+="&filternonfriends={filternonfriends}";
                params.put("filternonfriends", "1");
            }
            if (filter.isFilterFbNonKlippers()){
                callUrl+="&filterfbnonklippers={filterfbnonklippers}";
                params.put("filterfbnonklippers", "1");
            }
            if (filter.isFilterKlippersFirst()){
                callUrl+="&filterklippersfirst={filterklippersfirst}";
                params.put("filterklippersfirst", "1");
            }
            if (filter.isGrouped()){
                callUrl+="&grouped={grouped}";
                params.put("grouped", "1");
            }
            if (filter.getFbToken()!=null){
                callUrl+="&fbtoken={fbtoken}";
                params.put("fbtoken", filter.getFbToken());
            }
            // Twitter credentials are sent only as a full set; if any of id, secret or token is
            // null, none of the three is sent.
            if (filter.getTwId()!=null && filter.getTwSecret()!=null && filter.getTwToken()!=null){
                callUrl+="&twtoken={twtoken}&twsecret={twsecret}&twid={twid}";
                params.put("twtoken", filter.getTwToken());
                params.put("twsecret", filter.getTwSecret());
                params.put("twid", filter.getTwId());
            }
            if (filter.getSearch()!=null && !filter.getSearch().trim().isEmpty()){
                callUrl+="&search={search}";
                params.put("search", filter.getSearch());
            }
        }
        // start and count are put last, but every path needs them because the base template always
        // holds both placeholders.
        params.put("start", start);
        params.put("count", count);
        Friends friends= restOperations.getForObject(callUrl, Friends.class, params);
        // Friends with a Facebook id get a square profile picture URL built from the Graph API
        // picture endpoint; any URL the server returned for them is replaced.
        for (Friend f:friends.getFriends()){
            if (f.getFacebookId()!=null)
                f.setProfilePhotoUrl("http://graph.facebook.com/" + f.getFacebookId() + "/picture?type=square");
        }
        return friends;

    }

    @Override
    public Friends findAllFriends(int start, int count) {
        // The template itself fixes featured=1, and grouped is always "1" here, so this is a
        // featured, grouped listing paged by start and count.
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("start", start);
        params.put("count", count);
        params.put("grouped", "1");
        Friends friends= restOperations.getForObject(apiUrl+FIND_ALLFRIENDS_URI, Friends.class, params);
        return friends;
    }

    @Override
    public SocialModeSettings getFacebookAction() {
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("uid", userSession.getUid());
        // Reads the current user's social-mode settings from queueUrl, keyed by the session uid.
        SocialModeSettings settings = restOperations.getForObject(queueUrl+GET_FACEBOOK_ACTION_URI, SocialModeSettings.class, params);
        return settings;
    }

    @Override
    public LastAccessed getLatestKlipAccessed(String requestId) {
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        params.put("requestid", requestId);
        // requestId fills the {requestid} path segment; the reply is mapped directly into
        // LastAccessed.
        LastAccessed lastAccessed= restOperations.getForObject(queueUrl+GET_LATEST_ACCESSED_KLIP_URI, LastAccessed.class, params);
        return lastAccessed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFacebookAction(SocialModeSettings settings) {
        //Create the request head to accept every type of response
        final HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "*/*");
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);

        params.put("uid", userSession.getUid());
        // The enabled actions fill the {actions} query value. The update is sent as a GET,
        // matching the queue endpoint's template.
        params.put("actions", settings.getEnabledActions());
        HttpEntity entity = new HttpEntity(headers);
        //Execute the call to http
        restOperations.exchange(queueUrl+UPDATE_FACEBOOK_ACTION_URI, HttpMethod.GET, entity, String.class, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFacebookActions(Set<String> actions) {
        // Every call throws, so callers must use updateFacebookAction with a SocialModeSettings
        // instead.
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public boolean likeKlip(String klipid, boolean isReklip) {
        logger.debug("like "+klipid);
        boolean result=postKlipCall(LIKE_KLIP_URI, klipid);
        // Unlike the follow-type methods, caches are cleared and reloaded whether or not the like
        // succeeded, so the local view is refreshed from the server either way.
        newContentServiceImpl.clearFavoriteKlipsCache();
        //clear and reload one klip object
        if (isReklip){
            klipServiceImpl.clearAndReloadReklipCache(klipid);
            logger.debug(" afer clearAndReloadReklipCache("+klipid+")");
        }
        else{
            klipServiceImpl.clearAndReloadKlipCache(klipid);
            logger.debug(" afer clearAndReloadKlipCache("+klipid+")");
        }
        return result;
    }

    @Override
    public boolean unlikeKlip(String klipid, boolean isReklip) {
        logger.debug("unlike "+klipid);
        boolean result=postKlipCall(UNLIKE_KLIP_URI, klipid);
        // Mirrors likeKlip: the favorites cache is cleared and the klip or reklip reloaded
        // regardless of the server's answer.
        newContentServiceImpl.clearFavoriteKlipsCache();
        if (isReklip){
            klipServiceImpl.clearAndReloadReklipCache(klipid);
            logger.debug(" afer clearAndReloadReklipCache("+klipid+")");
        }
        else{
            klipServiceImpl.clearAndReloadKlipCache(klipid);
            logger.debug(" afer clearAndReloadKlipCache("+klipid+")");
        }
        return result;
    }

    @Override
    public boolean inviteFriends(String message, List<Friend> friends) {
        // A new HttpClient is built for each call and its connection manager is shut down in the
        // finally block below, so no connections are shared between calls.
        HttpClient httpClient = new DefaultHttpClient();

        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        // The relative INVITE_URI template is expanded from the session map first and only then
        // prefixed with apiUrl, because HttpPost needs a complete URI string.
        UriTemplate template = new UriTemplate(INVITE_URI);
        final String inviteUri = apiUrl + template.expand(params).toString();
        Invite invite = new Invite();
        invite.setMessage(message);
        invite.setFriends(friends);
        HttpPost postRequest = new HttpPost(inviteUri);

        boolean success=false;// assume failure
        StringEntity entity;

        try {
            // The body is the Invite's toString output, encoded as UTF-8; if the entity cannot be
            // built, the method returns false without sending anything.
            entity = new StringEntity(invite.toString(), HTTP.UTF_8);
        } catch (Exception ex) {
            return success;
        }
        postRequest.setEntity(entity);

        HttpResponse response;
        try {

            response = httpClient.execute(postRequest);
            // A non-200 status is only logged; the body is still read, and the "success" flag
            // alone decides the result.
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("Error:" + response.getStatusLine());
            }

            org.apache.http.HttpEntity resEntity = response.getEntity();
            if (resEntity == null) {
                logger.error("Error: No Response");
                return false;
            }

            // The whole reply is read line by line into one string, with newlines restored, before
            // it is parsed as a single JSON object.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resEntity.getContent(), HTTP.UTF_8));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);

            // Returns true only when the object has "success" and it is true; a reply without the
            // key counts as failure.
            if (finalResult.has("success") && finalResult.getBoolean("success")) {
                return true;
            }
            return false;

        } catch (Exception ex) {
            logger.error("Error:" + ex.getMessage(), ex);
            return false;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }
    
    @Override
    public boolean inviteAll(String type) {
        HttpClient httpClient = new DefaultHttpClient();

        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        UriTemplate template = new UriTemplate(INVITE_URI);
        final String inviteUri = apiUrl + template.expand(params).toString();
        
        HttpPost postRequest = new HttpPost(inviteUri);

        boolean success=false;// assume failure
        StringEntity entity;

        try {
            // Builds the optional JSON tail from type. Null adds nothing. Any of the four webmail
            // provider names adds category "webmail" plus a "webmail" field with that name. Any
            // other value becomes just the category; for example, "phone" gives
            // {"friends":["inviteall"],"category":"phone"}.
            String extra = type == null
                ? ""
                : (type.equals("Hotmail") || type.equals("Yahoo") || type.equals("Gmail") || type.equals("Aol"))
                    ? ",\"category\" : \"webmail\",\"webmail\" : \"" + type + "\""
                    : ",\"category\":\"" + type + "\"";
            
            // The "inviteall" marker in the friends array stands in place of a real list of
            // friends; the body is written by hand rather than through Invite.
            entity = new StringEntity("{\"friends\":[\"inviteall\"]" + extra + "}");
        } catch (UnsupportedEncodingException ex) {
            return success;
        }
        postRequest.setEntity(entity);

        HttpResponse response;
        try {

            // From here on the flow matches inviteFriends: non-200 is logged, the reply is read in
            // full and parsed, and any error yields false.
            response = httpClient.execute(postRequest);
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("Error:" + response.getStatusLine());
            }

            org.apache.http.HttpEntity resEntity = response.getEntity();
            if (resEntity == null) {
                logger.error("Error: No Response");
                return false;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resEntity.getContent(), HTTP.UTF_8));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);

            if (finalResult.has("success") && finalResult.getBoolean("success")) {
                return true;
            }
            return false;

        } catch (Exception ex) {
            logger.error("Error:" + ex.getMessage(), ex);
            return false;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }

    @Override
    public boolean inviteFacebookFriends(String requestId, List<Friend> friends) {

        HttpClient httpClient = new DefaultHttpClient();
        // The outer try starts right after the client is created, so its finally shuts the
        // connection manager down on every exit, including the early return when the entity cannot
        // be built.
        try {
            
        UserSession userSession = userSessionService.getCurrentUserSession();
        Map<String, Object> params = new HashMap<String, Object>();
        userSession.putAll(params);
        UriTemplate template = new UriTemplate(INVITE_URI);
        final String inviteUri = apiUrl + template.expand(params).toString();
        Invite invite = new Invite();
        // Facebook invites carry the request id instead of a message; the Invite object is
        // serialized by its toString.
        invite.setRequestId(requestId);
        invite.setFriends(friends);
        HttpPost postRequest = new HttpPost(inviteUri);

        boolean success=false;// assume failure
        StringEntity entity;

        try {
            entity = new StringEntity(invite.toString(), HTTP.UTF_8);
        } catch (Exception ex) {
            return success;
        }
        postRequest.setEntity(entity);

        HttpResponse response;
        try {

            response = httpClient.execute(postRequest);
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("Error:" + response.getStatusLine());
            }

            org.apache.http.HttpEntity resEntity = response.getEntity();
            if (resEntity == null) {
                logger.error("Error: No Response");
                return false;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resEntity.getContent(), HTTP.UTF_8));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);

            // success is assigned rather than returned here, and the catch resets it to false, so
            // the single return below reports the parsed flag or failure.
            success = finalResult.has("success") && finalResult.getBoolean("success");

        } catch (Exception ex) {
            logger.error("Error:" + ex.getMessage(), ex);
            success = false;
        }
        return success;
        }
        finally{
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    public FacebookPermissions getFacebookPermissions() {
        UserSession userSession = userSessionService.getCurrentUserSession();
        // Without a current session no signing values exist, so the method returns null without
        // making any request.
        if (userSession != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            userSession.putAll(params);
            FacebookPermissions response = restOperations.getForObject(apiUrl+NEEDPERMISSIONS_URI, FacebookPermissions.class, params);
            return response;
        }
        return null;
    }

    @Override
    public String[] getFacebookPermissionsForLogin() {
        HttpClient httpClient = new DefaultHttpClient();

        // This call runs before login, so it is not signed; only the device id hash from the
        // application context identifies the caller.
        final String inviteUri = apiUrl + NEEDPERMISSIONS_FOR_LOGIN_URI+DeviceIdUtils.getDeviceIdHash(KlipApplication.getAppContext());
        HttpGet getRequest = new HttpGet(inviteUri);
        HttpResponse response;
        try {

            response = httpClient.execute(getRequest);
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("Error:" + response.getStatusLine());
            }

            org.apache.http.HttpEntity resEntity = response.getEntity();
            if (resEntity == null) {
                logger.error("Error: No Response");
                return null;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resEntity.getContent(), HTTP.UTF_8));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);
            // The reply must hold exactly one key, and its string value is split on commas with
            // optional spaces after them. For example, {"p":"email, user_likes"} gives ["email",
            // "user_likes"]. Any other number of keys returns null.
            JSONArray arr = finalResult.names();
            if (arr.length()==1)
            {
                String[] permissions=finalResult.getString(arr.getString(0)).split(",\\s*");
                return permissions;

            }
            return null;

        } catch (Exception ex) {
            logger.error("Error:" + ex.getMessage(), ex);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
    
     @Override
    public boolean followMany(List<Friend> selectedFriends) {
        boolean success=false;
        // An empty list returns false at once, with no request and no cache change.
        if (selectedFriends.size() >= 1) {
            UserSession userSession = userSessionService.getCurrentUserSession();
            Map<String, Object> params = new HashMap<String, Object>();
            userSession.putAll(params);
            String payload;
            ArrayList<String> uids=new ArrayList<String>();
            // Only each friend's uid is sent; for uids "a" and "b" the posted body is
            // {"uids":["a","b"]}.
            for (Friend f:selectedFriends){
                uids.add(f.getUid());
            }
            JSONObject uidsObject;
            try{
                uidsObject=new JSONObject();
                uidsObject.put("uids", new JSONArray(uids));
            }
            catch (Exception e){
                logger.error("Exception thrown while serializing data for followMany: " + e.getMessage(), e);
                return success;
            }
            payload=uidsObject.toString();
            // The JSON text is posted as the request body through RestOperations, unlike the
            // single-user calls, which post no body.
            Map<String, Object> result = restOperations.postForObject(apiUrl + FOLLOW_MANY_URI, payload, Map.class, params);
            if ((!result.isEmpty()) && result.containsKey("success") && ((Boolean) result.get("success"))) {
                success=true;
            }
            else{
                success=false;
            }
            
            // As with follow, both the following-klips cache and the logged-in user's cache are
            // cleared only after a reported success.
            if (success){               
                newContentServiceImpl.clearFollowingKlipsCache();
                usersServiceImpl.clearUserCache(userSessionService.getLoggedInUserId());
            }
        }
        return success;

    }
}
