package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.solbera.model.domain.UserSession;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.SocialService;
import com.solbera.model.service.UsersService;
import com.solbera.view.activities.ErrorHandlerActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the background jobs rest on: signed calls for the stored session, and the disk caches' expiry. */
public class RequestRulesTest extends KlipTestCase {

    /** Signing: a call carries caller, ts in Unix seconds and the lower-case SHA-256 hex over both with the user's and the partner secret; the server accepts it. */
    @Test
    public void callsAreSignedForTheStoredSession() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        signIn("ann@example.com", "secret99");

        UserSession session = session();
        assertEquals(ann.uid + "-android", session.getCaller());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - session.getTs()) <= 5);
        assertEquals(sha256Hex("caller=" + ann.uid + "-android&ts=" + session.getTs() + ann.secret + inject(String.class, "partnerSecret")),
                session.getSign());
        assertTrue(inject(SocialService.class).follow(bob.uid));
        assertTrue(store.follows(ann.uid, bob.uid));
    }

    /** Signing: a session the server no longer accepts is refused at sign-out; the app still signs out locally and opens the error screen with the refused-request message. */
    @Test
    public void staleSessionIsRefusedAtSignOut() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        Activity main = launchApp();
        await(() -> !ann.devices.isEmpty());
        ann.secret = "0123456789abcdef0123456789abcdef";

        assertTrue(main.findViewById(R.id.menu_signout_button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertFalse(inject(UserSessionService.class).isUserLoggedIn());
        Intent[] error = new Intent[1];
        await(() -> {
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                error[0] = ErrorHandlerActivity.class.getName().equals(next.getComponent().getClassName()) ? next : error[0];
            }
            return error[0] != null;
        });
        assertEquals(R.string.error_403_INVALID_SIGNATURE, error[0].getIntExtra("message_id", 0));
        assertFalse(error[0].getBooleanExtra("sign_out_on_back", true));
        assertFalse(ann.devices.isEmpty());
    }

    /** Cache expiry: a fetched user is served from the cache while fresh (no Expires: the default period); past the server's Expires it is served once more and reloaded. */
    @Test
    public void cachedUserIsServedUntilItExpires() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        UsersService users = inject(UsersService.class);

        assertEquals("Bob", users.getUser(bob.uid, false, session()).getFirstName());
        bob.firstName = "Robert";
        assertEquals("Bob", users.getUser(bob.uid, false, session()).getFirstName());

        store.expiresAfterSeconds = 5;
        assertEquals("Robert", users.getUser(bob.uid, true, session()).getFirstName());
        bob.firstName = "Rob";
        assertEquals("Robert", users.getUser(bob.uid, false, session()).getFirstName());
        await(() -> "Rob".equals(users.getUser(bob.uid, false, session()).getFirstName()));
    }

    private UserSession session() {
        return inject(UserSessionService.class).getCurrentUserSession();
    }

    private static String sha256Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
