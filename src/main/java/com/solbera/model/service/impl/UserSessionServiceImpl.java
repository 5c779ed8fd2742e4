/*
 * Builds signed API sessions from the sign-in result stored by the DAO. Each call to
 * createUserSession or getCurrentUserSession signs a fresh timestamp with the user's and the
 * partner's secrets and attaches a device hash. The user's super properties are fetched once
 * through the users service and then kept in memory until the session is deleted. As a
 * notification listener, it clears cached user data for the signed-in user and the sender when a
 * new klip or a follow-me request arrives.
 */
package com.solbera.model.service.impl;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.SignInResultDao;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.FollowMeRequestListener;
import com.solbera.model.service.NotificationListener;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.UserNotLoggedInException;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.DeviceIdUtils;
import com.solbera.utils.HexCodec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton()
public class UserSessionServiceImpl implements UserSessionService, NotificationListener,
        FollowMeRequestListener {

    private static final String PARTNER_ID = "android";

    private static Logger logger = LoggerFactory.getLogger(UserSessionServiceImpl.class);

    /**
     * Mixed into every signature after the user's own secret.
     */
    private String partnerSecret;

    private SignInResultDao signInResultDao;

    private UsersServiceImpl usersService;

    private Context context;

    // We store super properties in memory.
    private Map<String, Object> superProperties;

    @Inject
    public void setPartnerSecret(@Named("partnerSecret") String partnerSecret) {
        this.partnerSecret = partnerSecret;
    }

    @Inject
    public void setUsersService(UsersServiceImpl usersService) {
        this.usersService = usersService;
    }

    @Inject
    public void setSignInResultDao(SignInResultDao signInResultDao) {
        this.signInResultDao = signInResultDao;
    }

    @Inject
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Registration happens as a side effect of injection, so listener callbacks start only once
     * this setter has run.
     */
    @Inject
    public void setNotificationService(NotificationService notificationService) {
        notificationService.addNotificationListener(this);
        notificationService.addFollowMeRequestListener(this);
    }

    @Override
    public boolean isUserLoggedIn() {
        // Only checks that a sign-in result is stored; it does not check its uid or secret.
        return signInResultDao.get() != null;
    }
    
    @Override
    public UserSession createUserSession(SignInResult signInResult) {
        signInResultDao.save(signInResult);
        return buildUserSession(signInResult.getUid(), signInResult.getSecret());
    }

    @Override
    public UserSession getCurrentUserSession() throws UserNotLoggedInException {
        SignInResult signInResult = signInResultDao.get();
        return signInResult != null ? buildUserSession(signInResult.getUid(), signInResult.getSecret()) 
                : null;
    }

    private UserSession buildUserSession(final String userId, String secret) {
        if (userId == null || secret == null) {
            throw new UserNotLoggedInException();
        }
        // For example, user 42 at ts 1000 gets caller 42-android and signs the text
        // caller=42-android&ts=1000 followed by the user secret and the partner secret.
        String caller = userId + "-" + PARTNER_ID;
        // Seconds since the epoch, so sessions built within the same second share ts and
        // signature.
        int ts = (int) (System.currentTimeMillis() / 1000);
        String signature = sha256("caller=" + caller + "&ts=" + ts + secret + partnerSecret);
        String hash = DeviceIdUtils.getDeviceIdHash(context);
        final UserSession userSession = new UserSession(caller, ts, signature, userId, hash);

        // Runs the lookup on a new thread but joins it at once, so the caller blocks until the
        // user has been fetched or the fetch has failed.
        if (superProperties == null) {
            try {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            User user = usersService.getUser(userId, false, userSession);
                            if (user != null && user.getSuperProperties() != null
                                    && !user.getSuperProperties().isEmpty()) {
                                // Only a non-empty map is kept, so a null or empty result leaves
                                // the field null and the next session build tries again.
                                superProperties = user.getSuperProperties();
                            }
                        } catch (Exception e) {
                            // Failures are swallowed so session building still succeeds, just
                            // without super properties.
                            logger.error("Error retrieving superprops: " + e.getMessage(), e);
                        }
                    }
                };

                t.start();
                t.join();
            } catch (InterruptedException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        // May be null when loading failed or was interrupted.
        userSession.setSuperProperties(superProperties);

        return userSession;
    }

    private String sha256(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Hashes the UTF-8 bytes; the result is the hex text of the 32-byte digest.
            byte[] digestedBytes = digest.digest(s.getBytes("UTF-8"));
            digest.reset();

            return new String(HexCodec.bytesToHex(digestedBytes));

        } catch (NoSuchAlgorithmException ex) {
            logger.error(ex.getMessage(), ex);
            // SHA-256 and UTF-8 must be supported on every Java platform, so these checked
            // exceptions are only rethrown unchecked.
            throw new IllegalStateException(ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

	@Override
	public String getLoggedInUserId() {
		SignInResult signInResult = signInResultDao.get();
		return signInResult != null ? signInResult.getUid() : null;
	}

    @Override
    public void deleteUserSession() {
        // Resetting the field makes the next login fetch its own super properties.
        superProperties = null;
        signInResultDao.delete();
    }

    @Override
    public void onNotification(Notification notification) {
    }
    
    @Override
    public void onGenericNotification() {
    }

    @Override
    public void onNewKlipNotification(String senderId, String klipId) {
        // Nothing happens when no sign-in result is stored.
        if (isUserLoggedIn()) {
            // Clears the logged-in user's cache
            usersService.clearUserCache(getLoggedInUserId());
            // Clears the sender's cache
            usersService.clearUserCache(senderId);
        }
    }

    @Override
    public void onFollowMeRequest(String senderId, String alert) {
        if (isUserLoggedIn()) {
            // Clears the logged-in user's cache
            usersService.clearUserCache(getLoggedInUserId());
            // Clears the sender's cache
            usersService.clearUserCache(senderId);
        }
    }
    
}
