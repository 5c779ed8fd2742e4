/*
 * Connects the signed-in user to push notifications and to the server's news endpoints.
 * registerForNotifications obtains a GCM registration id, and sendGCMRegistrationIdToKlip uploads
 * that id once per user. onMessage turns each incoming GCM intent into callbacks on three
 * synchronized listener lists, choosing the callback from the action extra. The REST methods fill
 * a URI-variable map from the current UserSession and their own parameters, then expand it into
 * templates prefixed with apiUrl. Most entry points do nothing, or return null, when no user is
 * logged in.
 */
package com.solbera.model.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.GCMRegistrationDao;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.Notifications;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.FollowMeRequestListener;
import com.solbera.model.service.MessageListener;
import com.solbera.model.service.NotificationListener;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

@Singleton
public class NotificationServiceImpl implements NotificationService {

    private UsersService usersService;

    private UserSessionService userSessionService;

    /**
     * URI templates appended to apiUrl; each {name} placeholder is expanded from the map handed to
     * RestOperations, so every placeholder needs a matching key in that map or Spring rejects the
     * expansion.
     */
    private static final String GET_MYNEWS_URI = "/getmynews?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_MYNEWS_TARGETED_URI = "/getmynews?start={start}&count={count}&target={target}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

    /**
     * Single-notification lookups by nid, tried in this order (news first, then feed) by
     * getNotification(String).
     */
    private static final String GET_NOTIFICATION_GETMYNEWS_URI = "/getmynews?nid={nid}&bg=1&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    private static final String GET_NOTIFICATION_GETMYFEED_URI = "/getfeed?nid={nid}&bg=1&caller={caller}&ts={ts}&sign={sign}&h={hash}";
    /**
     * {idsList} receives the comma-joined id string built in setReadNotifications.
     */
    private static final String POST_READ_MESSAGES_URI = "/readmessages/{idsList}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

    private static Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);

    private RestOperations restOperations;
    private Context context;
    private String apiUrl;
    private String gcmSenderId;
    private GCMRegistrationDao gcmRegistrationDao;
    /**
     * Collections.synchronizedList makes each add or remove atomic from any thread, but iterating
     * still requires holding the list's own monitor, which every send helper below does.
     */
    private final List<NotificationListener> notificationListeners = Collections.synchronizedList(new ArrayList<NotificationListener>());
    private final List<MessageListener> messageListeners = Collections.synchronizedList(new ArrayList<MessageListener>());

    private final List<FollowMeRequestListener> followMeRequestListeners = Collections.synchronizedList(new ArrayList<FollowMeRequestListener>());

    /**
     * Dependencies arrive through setter injection, so these fields stay unset until the injector
     * has called every setter; the methods below expect all of them to be present.
     */
    @Inject
    public void setGcmSenderId(@Named("gcmSenderId") String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    @Inject
    public void setGcmRegistrationDao(GCMRegistrationDao gcmRegistrationDao) {
        this.gcmRegistrationDao = gcmRegistrationDao;
    }

    @Inject
    public void setContext(Context context) {
        this.context = context;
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
    public void setUserSessionService(UserSessionService userSessionService) {
        this.userSessionService = userSessionService;
    }

    @Inject
    public void setUsersService(UsersService usersService) {
        this.usersService = usersService;
    }

    /**
     * GCMRegistrar returns an empty id when this device has no registration yet, so the method
     * asks GCM to register with the configured sender id. The new id then arrives asynchronously
     * from GCM rather than as a return value here. An id that already exists is passed straight to
     * sendGCMRegistrationIdToKlip.
     */
    @Override
    public void registerForNotifications() {
        if (this.userSessionService.isUserLoggedIn()) {
            // checkDevice throws if the device cannot use GCM, and the rest of the method is
            // skipped in that case.
            GCMRegistrar.checkDevice(context);
            final String registrationId = GCMRegistrar.getRegistrationId(context);
            if (registrationId.equals("")) {
                GCMRegistrar.register(context, this.gcmSenderId);
            } else {
                this.sendGCMRegistrationIdToKlip(registrationId);
            }
        }
    }

    /**
     * Uploads the id as the user's gphonetoken only when the user id stored in the DAO differs
     * from the logged-in one. For example, a stored null or u1 with u2 logged in triggers an
     * update, while a stored u2 skips the network call. The uid is saved only after updateUser
     * succeeds, so a RestClientException leaves the old value and the next call tries again.
     */
    void sendGCMRegistrationIdToKlip(final String registrationId) {
        if (this.userSessionService.isUserLoggedIn()) {
            final String registeredUid = this.gcmRegistrationDao.getUserId();
            if (registeredUid == null || !registeredUid.equals(this.userSessionService.getLoggedInUserId())) {
                try {
                    usersService.updateUser(Collections.singletonMap("gphonetoken", registrationId), this.userSessionService.getCurrentUserSession());
                    this.gcmRegistrationDao.saveUserId(this.userSessionService.getLoggedInUserId());
                } catch (RestClientException e) {
                    logger.warn("Got an error while updating user with gphonetoken, ignoring since we have retry.", e);
                }
            }
        }
    }

    /**
     * Dispatches one GCM intent; messages whose from extra differs from gcmSenderId are logged and
     * dropped. The action extra is tested in a fixed order: processed, klipdm, follow_me_request,
     * and only after those a non-blank nid. An intent that has both a known action and an nid is
     * therefore handled by its action alone.
     */
    void onMessage(Context context, Intent intent) {
        logger.debug("Received notification = " + intent.getExtras());
        if (this.userSessionService.isUserLoggedIn()) {
            if (this.gcmSenderId.equals(intent.getExtras().getString("from"))) {
                final String notificationId = intent.getExtras().getString("nid");
                final String action = intent.getStringExtra("action");
                final String alert = intent.getExtras().getString("alert");
                if ("processed".equals(action)) {
                    final String senderId = intent.getStringExtra("n_senderId");
                    final String klipId = intent.getStringExtra("n_klipId");
                    logger.debug("Received a 'newklip' notification from Klip server for klipId = " + klipId + ", senderId = " + senderId);
                    sendNewKlipNotifications(senderId, klipId);
                } else if ("klipdm".equals(action)) {
                    final String senderId = intent.getExtras().getString("senderid");
                    // A present sts extra means a typing update, and only the exact value typing
                    // maps to true. Otherwise a non-blank alert is delivered as a message, and a
                    // blank or missing alert becomes a read notice whose count comes from cnt,
                    // defaulting to 0.
                    String typingStatus = intent.getStringExtra("sts");
                    if (typingStatus != null) {
                        sendTypingStatusUpdateNotifications(senderId, "typing".equals(typingStatus));
                    } else {
                        if (alert != null && alert.trim().length() > 0) {
                            sendMessageNotifications(senderId, alert);
                        } else {
                            sendReadMessage(senderId, intent.getIntExtra("cnt", 0));
                        }
                    }
                } else if ("follow_me_request".equals(action)) {
                    final String senderId = intent.getStringExtra("n_senderId");
                    sendFollowMeRequest(senderId, alert);
                } else if (notificationId != null && notificationId.trim().length() > 0) {
                    try {
                        final Notification notification = this.getNotification(intent.getExtras());
                        // A null here means the bundle could not be turned into a Notification,
                        // and no listener is called.
                        if (notification == null) {
                            logger.warn("Could not find any notification for nid = " + notificationId + ".");
                        } else {
                            notification.setId(notificationId);
                            sendNotifications(notification);
                        }
                    } catch (RestClientException e) {
                        // On a REST failure, listeners receive onGenericNotification instead of a
                        // detailed notification.
                        logger.warn("Error while reading notification details from Klip server. Showing a generic notification message.", e);
                        sendGenericNotifications();
                    }
                } else {
                    logger.info("Received a notification where nid is null and action is not 'processed' or 'klipdm', intent.getExtras() = " + intent.getExtras());
                }
            } else {
                logger.warn("Received message with from = " + intent.getExtras().getString("from") + " while the configured SENDER_ID = " + this.gcmSenderId);
            }
        }
    }

    /**
     * Every send helper follows one pattern: a quick isEmpty check skips locking when nobody
     * listens, then iteration runs inside synchronized on the list. Callbacks run on the caller's
     * thread while that lock is held, so add and remove calls from other threads wait until
     * dispatch finishes.
     */
    private void sendNotifications(final Notification notification) {
        if (!this.notificationListeners.isEmpty()) {
            synchronized (this.notificationListeners) {
                for (NotificationListener notificationListener : this.notificationListeners) {
                    notificationListener.onNotification(notification);
                }
            }
        }
    }

    private void sendGenericNotifications() {
        if (!this.notificationListeners.isEmpty()) {
            synchronized (this.notificationListeners) {
                for (NotificationListener notificationListener : this.notificationListeners) {
                    notificationListener.onGenericNotification();
                }
            }
        }
    }

    private void sendNewKlipNotifications(final String senderId, final String klipId) {
        if (!this.notificationListeners.isEmpty()) {
            synchronized (this.notificationListeners) {
                for (NotificationListener notificationListener : this.notificationListeners) {
                    notificationListener.onNewKlipNotification(senderId, klipId);
                }
            }
        }
    }

    /**
     * Typing, message and read events all go to messageListeners, never to notificationListeners.
     */
    private void sendTypingStatusUpdateNotifications(final String senderId, final boolean isTyping) {
        if (!this.messageListeners.isEmpty()) {
            synchronized (this.messageListeners) {
                for (MessageListener messageListener : this.messageListeners) {
                    messageListener.onTypingStatusUpdate(senderId, isTyping);
                }
            }
        }
    }

    private void sendMessageNotifications(final String senderId, final String message) {
        if (!this.messageListeners.isEmpty()) {
            synchronized (this.messageListeners) {
                for (MessageListener messageListener : this.messageListeners) {
                    messageListener.onMessage(senderId, message);
                }
            }
        }
    }

    private void sendReadMessage(String senderId, int cnt) {
        if (!this.messageListeners.isEmpty()) {
            synchronized (this.messageListeners) {
                for (MessageListener messageListener : this.messageListeners) {
                    messageListener.onReadMessages(senderId, cnt);
                }
            }
        }
    }

    /**
     * Follow-me requests use their own list, so a listener registered only for notifications or
     * messages never receives them.
     */
    private void sendFollowMeRequest(final String senderId, final String message) {
        if (!this.followMeRequestListeners.isEmpty()) {
            synchronized (this.followMeRequestListeners) {
                for (final FollowMeRequestListener followMeRequestListener : this.followMeRequestListeners) {
                    followMeRequestListener.onFollowMeRequest(senderId, message);
                }
            }
        }
    }

    /**
     * Requests a page of a single item only to read getTotalCount. A logged-out user, a null
     * response or a total of 0 all give false.
     */
    @Override
    public boolean hasNotifications() {
        boolean result = false;
        if (this.userSessionService.isUserLoggedIn()) {
            // We're just interested in the total, so we fetch a single notification
            final Notifications notifications = this.getNotifications(0, 1);
            if (notifications != null && notifications.getTotalCount() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null when logged out. Only start and count are set here, so the caller, ts, sign and
     * hash variables the template needs have to come from userSession.putAll. For example, start 0
     * and count 20 expand to /getmynews?start=0&count=20 followed by the session values.
     */
    @Override
    public Notifications getNotifications(final int start, final int count) {
        Notifications result = null;
        if (this.userSessionService.isUserLoggedIn()) {
            Map<String, Object> positionalValuesMap = new HashMap<String, Object>();
            final UserSession userSession = this.userSessionService.getCurrentUserSession();
            userSession.putAll(positionalValuesMap);
            positionalValuesMap.put("start", start);
            positionalValuesMap.put("count", count);
            result = this.restOperations.getForObject(this.apiUrl + GET_MYNEWS_URI, Notifications.class, positionalValuesMap);
        }
        return result;
    }

    /**
     * Same flow as getNotifications, with an extra target variable for the targeted template.
     */
    @Override
    public Notifications getNotificationsForTarget(final int start, final int count, final int target) {
        Notifications result = null;
        if (this.userSessionService.isUserLoggedIn()) {
            Map<String, Object> positionalValuesMap = new HashMap<String, Object>();
            final UserSession userSession = this.userSessionService.getCurrentUserSession();
            userSession.putAll(positionalValuesMap);
            positionalValuesMap.put("start", start);
            positionalValuesMap.put("count", count);
            positionalValuesMap.put("target", target);
            result = this.restOperations.getForObject(this.apiUrl + GET_MYNEWS_TARGETED_URI, Notifications.class, positionalValuesMap);
        }
        return result;
    }

    /**
     * Rebuilds a Notification from push extras without a server call. Every key starting with n_
     * becomes a JSON field with the prefix removed and its value turned into a string. For
     * example, n_text=Hi and n_senderId=7 give {"text" : "Hi", "senderId" : "7"}, while keys such
     * as from or action are ignored. A null or empty bundle returns null at once, and any parsing
     * failure is logged and also yields null.
     */
    private Notification getNotification(final Bundle messageBundle) {
        Notification result = null;
        if (messageBundle != null && !messageBundle.isEmpty()) {
            try {
                StringBuilder notificationBuilder = new StringBuilder(50);
                boolean fieldPresent = false;
                notificationBuilder.append("{");
                for (final String key : messageBundle.keySet()) {
                    if (key.startsWith("n_")) {
                        // fieldPresent places the comma separator before every field except the
                        // first, so a bundle without n_ keys produces {}.
                        if (fieldPresent) {
                            notificationBuilder.append(", ");
                        }
                        fieldPresent = true;
                        final String originalField = key.substring(2);
                        final Object value = messageBundle.get(key);
                        // Both the field name and the value pass through escapeJson, so quotes or
                        // control characters in push data stay inside the JSON string literals.
                        notificationBuilder.append("\"").append(escapeJson(originalField)).append("\" ").append(":").append(" \"").append(escapeJson(String.valueOf(value))).append("\"");
                    }
                }
                notificationBuilder.append("}");
                // Jackson maps the quoted values onto Notification; a field it cannot map throws,
                // which the catch below turns into a null result.
                ObjectMapper objectMapper = new ObjectMapper();
                result = objectMapper.readValue(notificationBuilder.toString(), Notification.class);
            } catch (Exception e) {
                logger.warn("Exception thrown while deserializing Notification from GCM bundle.", e);
            }
        }
        return result;
    }

    // Escapes a text so that it can be embedded in a JSON string literal
    private static String escapeJson(final String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote or backslash gets a backslash prefix, and other characters below 0x20 become
            // six-character hex escapes; a newline (0x0A), for example, ends in 000a. Every other
            // character, including non-ASCII, is copied unchanged, which JSON string literals
            // allow.
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Looks up one notification by id: it tries the news endpoint first and, only if that yields
     * no entries, the feed endpoint with the same variables. The first element of the first
     * non-empty list wins. The result is null when the user is logged out or when neither list has
     * an entry.
     */
    private Notification getNotification(final String notificationId) {
        Notification result = null;
        if (this.userSessionService.isUserLoggedIn()) {
            Map<String, Object> positionalValuesMap = new HashMap<String, Object>();
            final UserSession userSession = this.userSessionService.getCurrentUserSession();
            userSession.putAll(positionalValuesMap);
            positionalValuesMap.put("nid", notificationId);
            // First we use getmynews
            final Notifications notificationsFromMyNews = this.restOperations.getForObject(this.apiUrl + GET_NOTIFICATION_GETMYNEWS_URI, Notifications.class, positionalValuesMap);
            if (notificationsFromMyNews != null && notificationsFromMyNews.getNotifications() != null && !notificationsFromMyNews.getNotifications().isEmpty()) {
                result = notificationsFromMyNews.getNotifications().get(0);
            }
            if (result == null) {
                logger.debug("Received a null notification using /getmynews for nid = " + notificationId + ". Trying to read it from /getmyfeed ...");
                final Notifications notificationsFromMyFeed = this.restOperations.getForObject(this.apiUrl + GET_NOTIFICATION_GETMYFEED_URI, Notifications.class, positionalValuesMap);
                if (notificationsFromMyFeed != null && notificationsFromMyFeed.getNotifications() != null && !notificationsFromMyFeed.getNotifications().isEmpty()) {
                    result = notificationsFromMyFeed.getNotifications().get(0);
                }
            }
        }
        return result;
    }

    @Override
    public void setReadNotifications(List<String> idList) {
        Map<String, Object> positionalValuesMap = new HashMap<String, Object>();
        final UserSession userSession = this.userSessionService.getCurrentUserSession();
        userSession.putAll(positionalValuesMap);
        String idCodes = "";
        boolean moreThanOne = false;
        // moreThanOne is false only for the first id, so commas appear between ids and never at
        // either end.
        for (String id : idList) {
            if (moreThanOne) {
                idCodes = idCodes + ",";
            } else {
                moreThanOne = true;
            }
            idCodes = idCodes + id;
        }
        positionalValuesMap.put("idsList", idCodes);
        final Map resultsMap = this.restOperations.postForObject(this.apiUrl + POST_READ_MESSAGES_URI, null, Map.class, positionalValuesMap);
    }

    /**
     * Adding the same listener twice registers it twice, so it is called twice per event, and each
     * remove takes out one occurrence.
     */
    @Override
    public void addNotificationListener(final NotificationListener notificationListener) {
        this.notificationListeners.add(notificationListener);
    }

    @Override
    public void removeNotificationListener(final NotificationListener notificationListener) {
        this.notificationListeners.remove(notificationListener);
    }

    @Override
    public void addMessageListener(final MessageListener messageListener) {
        this.messageListeners.add(messageListener);
    }

    @Override
    public void removeMessageListener(final MessageListener messageListener) {
        this.messageListeners.remove(messageListener);
    }

    @Override
    public void addFollowMeRequestListener(final FollowMeRequestListener followMeRequestListener) {
        this.followMeRequestListeners.add(followMeRequestListener);
    }

    @Override
    public void removeFollowMeRequestListener(final FollowMeRequestListener followMeRequestListener) {
        this.followMeRequestListeners.remove(followMeRequestListener);
    }

}
