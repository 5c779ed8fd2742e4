/*
 * Seeds a user after the app is running, signs them in with email and password, and checks the
 * result's success flag and uid; it then fetches that user's profile through UsersService with the
 * session UserSessionService now holds and checks the returned handle.
 */
package com.solbera;

import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.User;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;

import localserver.KlipStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sign-in stores a session whose signed calls the server accepts. */
public class SessionTest extends KlipTestCase {

    @Test
    public void signedInUserFetchesOwnProfile() throws Exception {
        launchApp();
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        SignInResult result = signIn("ann@example.com", "secret99");
        assertTrue(result.isSuccess());
        assertEquals(ann.uid, result.getUid());

        UserSessionService sessions = inject(UserSessionService.class);
        // Passing false lets the lookup be served from the disk cache; a true flag forces a
        // reload, as the cache-expiry test relies on.
        User user = inject(UsersService.class).getUser(ann.uid, false, sessions.getCurrentUserSession());
        assertEquals("ann", user.getHandle());
    }
}
