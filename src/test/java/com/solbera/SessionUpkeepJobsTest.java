/*
 * Tests for work the running screens do while a user is signed in, plus playback on an external
 * display. Each test first seeds the KlipStore, then signs in, launches the app and polls with
 * await until the server store, the account manager or the views show the expected result.
 * facebookSignIn gets a token through the Facebook authorize flow, signs in with it and records an
 * active Facebook KlipAccount with a caller-chosen expiry. processedPush sends a GCM "processed"
 * message through the app's receiver and runs the service it starts until that service stops
 * itself.
 */
package com.solbera;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.solbera.controller.KlipController;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.SignIn;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.impl.GCMNotificationService;
import com.solbera.view.SecondDisplay;
import com.solbera.view.controller.KlipViewControllerFactory;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Work the screens do on their own while a user is signed in: Facebook token upkeep and own-profile polling. */
public class SessionUpkeepJobsTest extends KlipTestCase {

    /** On resume the Facebook token the stand-in extends is sent with /updateuser?facebooktoken= and stored. */
    @Test
    public void resumeSendsExtendedFacebookToken() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        // An expiry one hour (3600000 ms) ahead keeps the login valid, so resume takes the
        // token-extension path rather than the sign-out path.
        String first = facebookSignIn(ann, System.currentTimeMillis() + 3600000L);

        launchApp();

        // The server's stored fbToken changing away from the sign-in token shows that the update
        // call arrived.
        await(() -> !first.equals(store.user(ann.uid).fbToken));
        String extended = store.user(ann.uid).fbToken;
        assertNotNull(extended);
        KlipAccount account = inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
        // The account is fetched once and then polled, so this passes only if that same object's
        // authorization key becomes the new token.
        await(() -> extended.equals(account.getAuthorizationKey()));
    }

    /** A Facebook login whose token has expired is NEEDS_LOGOUT on resume, which signs the user out. */
    @Test
    public void expiredFacebookLoginSignsOut() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        // An expiry one second in the past makes the stored Facebook login already expired at
        // launch.
        facebookSignIn(ann, System.currentTimeMillis() - 1000);

        launchApp();

        KlipController controller = inject(KlipController.class);
        await(() -> !controller.isUserLoggedIn());
        assertFalse(inject(AccountManagerService.class).getAccounts(AccountManagerService.ACCOUNT_TYPE_FACEBOOK).get(0).isActive());
    }

    /** While the own profile shows, a klip count changed on the server refreshes it at the next check. */
    @Test
    public void ownProfileRefreshesWhenKlipCountChanges() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        // One klip before launch, so the profile count starts at 1.
        store.addKlip(ann.uid, "first", new byte[] { 1 });
        signIn("ann@example.com", "secret99");
        Activity main = launchApp();
        main.findViewById(R.id.profileButton).performClick();
        TextView klips = (TextView) main.findViewById(R.id.profileKlipsCount);
        await(() -> "1".equals(klips.getText().toString()));

        String second = store.addKlip(ann.uid, "second", new byte[] { 2 }).id;
        // The push is delivered before the clock moves, so the next check sees the server count of
        // 2.
        processedPush(ann.uid, second);
        // Advances the main looper 60 seconds so that delayed checks become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        await(() -> "2".equals(klips.getText().toString()));
    }

    /** With an external display attached, pressing play on a klip plays it on the SecondDisplay presentation. */
    @Test
    public void klipPlaysOnAttachedDisplay() throws Exception {
        // Adds a second display; the test expects the presentation to use it with display id 1.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        String klipId = store.addKlip(ann.uid, "sunset", new byte[] { 1, 2, 3 }).id;
        signIn("ann@example.com", "secret99");
        launchApp();

        Activity view = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.solbera.provider.klip/klip-view?klipId=" + klipId)));
        await(() -> view.findViewById(R.id.klipPlay) != null);
        view.findViewById(R.id.klipPlay).performClick();

        KlipViewControllerFactory displays = inject(KlipViewControllerFactory.class);
        // Polls until the controller factory reports video playing on the second display.
        await(displays::isVideoPlayingOnSecondDisplay);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof SecondDisplay && shown.isShowing());
        assertEquals(1, ((SecondDisplay) shown).getDisplay().getDisplayId());
    }

    /** Signs in with Facebook as the sign-up screen does: a stand-in token, /signin?fbtoken=, and the stored Facebook login. */
    private String facebookSignIn(KlipStore.UserRec user, long expires) throws Exception {
        // The Facebook id is derived from the uid, e.g. uid "7" gives "fb7".
        user.fbId = "fb" + user.uid;
        Facebook.setLocalIdentity(user.fbId, user.firstName + " " + user.lastName, user.email);
        Bundle[] values = new Bundle[1];
        new Facebook(inject(String.class, "facebookAppId")).authorize(null, new String[] { "email" }, new Facebook.DialogListener() {
            public void onComplete(Bundle v) { values[0] = v; }
            public void onFacebookError(FacebookError e) { }
            public void onError(DialogError e) { }
            public void onCancel() { }
        });
        // Runs the pending main-thread work so the authorize callback has fired before the token
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = values[0].getString("access_token");

        // Sign-in sends only the Facebook token, then the result becomes the current session.
        SignIn signIn = new SignIn();
        signIn.setFbtoken(token);
        SignInResult result = inject(UsersService.class).signIn(signIn);
        inject(UserSessionService.class).createUserSession(result);
        AccountManagerService accounts = inject(AccountManagerService.class);
        // The account holds the email as username and the token as authorization key, plus the
        // caller's expiry in milliseconds.
        KlipAccount account = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
        account.setUsername(user.email);
        account.setAuthorizationKey(token);
        account.setExpires(expires);
        account.setSocialId(user.fbId);
        account.setActive(true);
        accounts.addAccount(account);
        accounts.writeAccountDefinitions();
        // Returns the sign-in token so callers can tell when a different one is stored.
        return token;
    }

    /** The server's "klip processed" push for that owner's klip, through the app's GCM receiver and service. */
    private void processedPush(String owner, String klipId) throws Exception {
        // A GCM RECEIVE intent in the app's package category, from the configured sender id, whose
        // n_ extras name the klip owner and the klip.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("from", inject(String.class, "gcmSenderId"))
                .putExtra("action", "processed").putExtra("n_senderId", owner).putExtra("n_klipId", klipId);
        app().sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // Skips started services without a component or with another action; if none matches,
        // getNextStartedService yields null and the loop throws.
        do {
            start = shadowOf(app()).getNextStartedService();
        } while (start.getComponent() == null || !message.getAction().equals(start.getAction()));
        // Builds the service with the intercepted intent and delivers one start command (flags 0,
        // startId 1).
        GCMNotificationService service = Robolectric.buildService(GCMNotificationService.class, start).create().startCommand(0, 1).get();
        // The service stopping itself marks the push as fully handled.
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
