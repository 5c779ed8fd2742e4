/*
 * End-to-end tests that run the app under Robolectric against the in-process KlipStore server and
 * check push handling, central error handling and network loss. Push tests broadcast a GCM message
 * with push(), which returns the service start the app's receiver made; run() then executes
 * GCMNotificationService until it stops itself, and the tests read the posted notifications by
 * ticker text. Error tests either delete the signed-in account on the server or hand failures to
 * KlipController.handleException, then check the alert dialog or the ErrorHandlerActivity start
 * and its message id. Network tests change ShadowConnectivityManager's active network, send
 * connectivity broadcasts and advance the main looper to check the delayed network alert and the
 * reload.
 */
package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solbera.controller.KlipController;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipModel;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.impl.GCMNotificationService;
import com.solbera.view.activities.ErrorHandlerActivity;
import com.solbera.view.activities.MessagingActivity;
import com.solbera.view.activities.UserProfileActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.springframework.web.client.ResourceAccessException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and central error handling. */
public class PushAndErrorJobsTest extends KlipTestCase {

    /** A "processed" push reaches the app's GCM receiver and service and shows the new-klip notification. */
    @Test
    public void processedPushShowsNewKlipNotification() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        launchApp();
        signIn("ann@example.com", "secret99");
        // The push's n_klipId has to name a klip the store actually holds, so the sender's klip is
        // added before the push is built.
        KlipStore.KlipRec klip = store.addKlip(bob.uid, "sunset", new byte[] { 1, 2, 3 });

        // push() only delivers the broadcast and returns the service start. run() executes the
        // service until it stops itself, so the notification has been posted by the time the next
        // line reads it.
        run(push("action", "processed", "n_senderId", bob.uid, "n_klipId", klip.id));

        // shown() matches on tickerText, so the notification is checked by the app's localized
        // title string.
        shown(app().getString(R.string.new_klip_notification_title));
    }

    /** Klipdm, follow_me_request and nid pushes each show their own notification, opening the matching screen. */
    @Test
    public void pushesAreRoutedByAction() throws Exception {
        KlipStore.UserRec bob = signedInWithFriend();

        // A klipdm push with alert text is a message. The sender id extra ends up in the content
        // intent as sender_id, which the next assertion reads back from the saved pending intent.
        run(push("action", "klipdm", "senderid", bob.uid, "alert", "hi there"));
        Notification message = shown("New message from bob");
        assertEquals(bob.uid, shadowOf(message.contentIntent).getSavedIntent().getStringExtra("sender_id"));

        // This push uses the n_senderId key, and the content intent carries the sender id under
        // follow_me_request_notification.
        run(push("action", "follow_me_request", "n_senderId", bob.uid, "alert", "bob asks to follow you"));
        Notification request = shown("bob asks to follow you");
        assertEquals(bob.uid, shadowOf(request.contentIntent).getSavedIntent().getStringExtra("follow_me_request_notification"));

        // This push has no action key; it is routed by nid and n_action. The ${sender_name}
        // placeholder in n_subject is expected to be filled from n_senderhandle, which gives the
        // ticker the next line looks up.
        run(push("nid", "n77", "n_action", "like", "n_senderhandle", "bob", "n_klipid", "5",
                "n_subject", "${sender_name} liked your klip"));
        Notification news = shown("bob liked your klip");
        // The content intent carries the app's own Notification domain object as a Serializable
        // extra, not android.app.Notification, so the fully qualified name is needed.
        com.solbera.model.domain.Notification carried = (com.solbera.model.domain.Notification)
                shadowOf(news.contentIntent).getSavedIntent().getSerializableExtra("notification");
        assertEquals("n77", carried.getId());
        assertEquals("like", carried.getAction());
    }

    /** On the open conversation a typing push shows the typing line and a message push shows no notification. */
    @Test
    public void pushesUpdateOpenConversationLive() throws Exception {
        KlipStore.UserRec bob = signedInWithFriend();
        // The conversation is opened on the sender's id, so klipdm pushes from that sender count
        // as live updates for this screen.
        Activity chat = launch(new Intent(app(), MessagingActivity.class).putExtra("sender_id", bob.uid));
        View typing = chat.findViewById(R.id.typing_status);
        // Only checks that the view is not VISIBLE, so either GONE or INVISIBLE passes here.
        assertTrue(typing.getVisibility() != View.VISIBLE);

        // The sts key with no alert is a status update, not a message.
        run(push("action", "klipdm", "senderid", bob.uid, "sts", "typing"));
        // The view change can be posted from the service's background work, so the check polls
        // instead of asserting once.
        await(() -> typing.getVisibility() == View.VISIBLE);

        // Both starts run in order in one call: the message push first, then the stopped status.
        run(push("action", "klipdm", "senderid", bob.uid, "alert", "hi there"),
                push("action", "klipdm", "senderid", bob.uid, "sts", "stopped"));
        // The stopped status hides the line as INVISIBLE specifically; GONE would fail.
        await(() -> typing.getVisibility() == View.INVISIBLE);
        // The message push was for the open conversation, so it must not post a notification.
        assertTrue(notifications().isEmpty());
    }

    /** A push from another sender id is dropped. */
    @Test
    public void pushFromForeignSenderIsDropped() throws Exception {
        KlipStore.UserRec bob = signedInWithFriend();
        String klipId = store.addKlip(bob.uid, "sunset", new byte[] { 1 }).id;
        // push() has already broadcast with the configured sender id. Only the returned service
        // intent gets a different from, so the drop has to happen inside the service.
        Intent foreign = push("action", "processed", "n_senderId", bob.uid, "n_klipId", klipId);
        foreign.putExtra("from", "123456789");

        run(foreign);
        assertTrue(notifications().isEmpty());
        // The same push with the configured sender posts exactly one notification. That shows the
        // first start was dropped only because of its sender id.
        run(push("action", "processed", "n_senderId", bob.uid, "n_klipId", klipId));
        assertEquals(1, notifications().size());
    }

    /** With no screen current, opening a new-user notification starts that user's profile from the app in a new task. */
    @Test
    public void notificationOpensProfileWithNoScreen() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        // No launchApp here, so no activity is current when the notification is opened.
        signIn("ann@example.com", "secret99");
        com.solbera.model.domain.Notification joined = new com.solbera.model.domain.Notification();
        joined.setId("n78");
        joined.setAction("newjoineduser");
        joined.setSenderId(bob.uid);
        joined.setSenderHandle("bob");

        // The newjoineduser action routes to the sender's profile.
        inject(KlipController.class).openNotification(joined);

        Intent profile = awaitStarted(UserProfileActivity.class);
        // The profile screen is addressed by a data URI whose userId query parameter holds the
        // uid.
        assertEquals(bob.uid, profile.getData().getQueryParameter("userId"));
        // With no current activity the start comes from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The own-user fetch of a deleted account fails; the screen shows that error's message and signs the user out. */
    @Test
    public void deletedUserIsToldAndSignedOut() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        // The account is removed before launch, so the app's start-up fetch of the own user fails.
        deleteSignedInUser(ann);

        launchApp();

        KlipController controller = inject(KlipController.class);
        // Sign-out happens after background work, so the test waits for it before reading the
        // latest dialog.
        await(() -> !controller.isUserLoggedIn());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app().getString(R.string.error_getuser_404_DELETED), shadowOf(dialog).getMessage().toString());
    }

    /** With no screen to show it, a deleted user's failed fetch opens ErrorHandlerActivity with that message; back signs out. */
    @Test
    public void errorScreenShowsMessageAndSignsOutOnBack() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        deleteSignedInUser(ann);
        KlipController controller = inject(KlipController.class);

        // No activity has been launched, so the failure has no screen to show a dialog on and goes
        // to the error screen.
        controller.getUserAsync(ann.uid, true, false, null);

        Intent error = awaitStarted(ErrorHandlerActivity.class);
        // The start carries a string resource id rather than text; 0 is the default and means the
        // extra is missing.
        assertEquals(R.string.error_getuser_404_DELETED, error.getIntExtra("message_id", 0));
        Activity screen = launch(error);
        assertEquals(app().getString(R.string.error_getuser_404_DELETED),
                ((TextView) screen.findViewById(R.id.errorMessage)).getText().toString());
        // The user stays signed in while the error screen is shown; only back signs out.
        assertTrue(controller.isUserLoggedIn());
        screen.onBackPressed();
        assertTrue(!controller.isUserLoggedIn());
    }

    /** With the screen gone, a network failure and an unknown failure open the error screen with their messages. */
    @Test
    public void errorScreenMessageFollowsFailureKind() throws Exception {
        // Finishing the launched screen leaves no current activity, so handleException has to
        // start ErrorHandlerActivity.
        launchApp().finish();
        KlipController controller = inject(KlipController.class);

        // Spring's ResourceAccessException maps to the network message; the IllegalStateException
        // below falls to the generic message.
        controller.handleException(new ResourceAccessException("connection refused"));
        assertEquals(R.string.error_network_unavailable, awaitStarted(ErrorHandlerActivity.class).getIntExtra("message_id", 0));
        controller.handleException(new IllegalStateException("bug"));
        assertEquals(R.string.error_generic, awaitStarted(ErrorHandlerActivity.class).getIntExtra("message_id", 0));
    }

    /** Deletes the account on the server; a forced refresh (as the inbox badge makes) finds it gone and drops the cached copy. */
    private void deleteSignedInUser(KlipStore.UserRec user) {
        store.deleteUser(user.uid);
        UserSessionService sessions = inject(UserSessionService.class);
        // Passing true forces a server fetch. The null result confirms the server no longer has
        // the account before the app is exercised.
        assertNull(inject(UsersService.class).getUser(user.uid, true, sessions.getCurrentUserSession()));
    }

    /** The next start of that activity, waiting for background work to make it. */
    private Intent awaitStarted(Class<? extends Activity> type) throws Exception {
        // One-element array, because the lambda can only write to captured state, not reassign a
        // local.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains the started-activity queue and discards starts of other classes. Each call
            // consumes what it reads, so a later awaitStarted never sees the same start twice.
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Losing the network shows the screen's network-unavailable message; a network coming back reloads the screen's list. */
    @Test
    public void networkLossIsShownAndReturnReloads() throws Exception {
        Activity main = signedInOnMainScreen();
        // The store holds only the second user's klip, so the first key is that klip.
        String klipId = store.klips.keySet().iterator().next();
        KlipModel model = inject(KlipController.class).getKlipModel();
        // The popular list has to be loaded first; otherwise the later reload check would prove
        // nothing.
        await(() -> ids(model.getPopularKlips()).contains(klipId));

        // A null active network means no connection at all.
        network().setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Five seconds of looper time is enough for the alert to appear, while
        // briefNetworkDropShowsNothing shows a four-second drop stays silent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.error_network_unavailable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A different network type (wifi) comes back, not the mobile one that was lost.
        network().setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, "WIFI"));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> ids(model.getPopularKlips()).contains(klipId));
        assertEquals(View.GONE, main.findViewById(R.id.error).getVisibility());
        // The latest dialog is still the dismissed one, so the network's return showed no new
        // alert.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A drop that is over within five seconds shows nothing. */
    @Test
    public void briefNetworkDropShowsNothing() throws Exception {
        signedInOnMainScreen();
        // Keeps the mobile network that signedInOnMainScreen set, so the same one can be restored.
        NetworkInfo mobile = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network().setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Four seconds stays under the delay that networkLossIsShownAndReturnReloads needs for its
        // alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        network().setActiveNetworkInfo(mobile);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Six more seconds means any timer started by the drop would have fired by now, so a
        // missing dialog shows the drop was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Ann signed in on the main screen with Bob's klip, on a mobile network the app has seen (Android's sticky connectivity broadcast). */
    private Activity signedInOnMainScreen() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        store.addKlip(bob.uid, "sunset", new byte[] { 1 });
        signIn("ann@example.com", "secret99");
        // Set before launch, so the app starts on a mobile connection.
        network().setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        Activity main = launchApp();
        // Broadcast after launch, so the app's receiver hears the current network as its starting
        // state.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ShadowConnectivityManager network() {
        // The shadow of the app's connectivity service. Tests change the active network through it
        // before sending CONNECTIVITY_ACTION.
        return shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static NetworkInfo connected(int type, String name) {
        // Arguments are: detailed state CONNECTED, the given type, subtype 0, available true,
        // state CONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the private type name through reflection so that getTypeName() reports the given
        // name, e.g. "WIFI".
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    private static List<String> ids(List<Klip> klips) {
        List<String> ids = new java.util.ArrayList<String>();
        // Iterates a snapshot of the model's list, which background loading can change while await
        // polls.
        for (Klip k : new java.util.ArrayList<Klip>(klips)) {
            ids.add(k.getKlipId());
        }
        return ids;
    }

    private KlipStore.UserRec signedInWithFriend() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        launchApp();
        signIn("ann@example.com", "secret99");
        return bob;
    }

    /** Sends a GCM message broadcast from the configured sender; returns the push service start the receiver made. */
    private Intent push(String... extras) throws Exception {
        // The GCM message action, with the app package as category, which is what the app's
        // receiver filters for.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(app().getPackageName());
        // Uses the sender id the app has configured under "gcmSenderId", so the push passes the
        // sender check.
        message.putExtra("from", inject(String.class, "gcmSenderId"));
        // Extras come as key/value pairs; for example push("action", "processed") puts
        // action=processed.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips unrelated service starts until it finds the GCMNotificationService start with the
        // RECEIVE action. It fails if the queue runs out first.
        do {
            started = shadowOf(app()).getNextStartedService();
            assertNotNull("the push service was not started", started);
        } while (started.getComponent() == null || !message.getAction().equals(started.getAction())
                || !GCMNotificationService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Runs the push service on each start in turn, each until it stops itself. */
    private void run(Intent... starts) throws Exception {
        for (Intent start : starts) {
            // create() then startCommand(flags 0, startId 1) runs onStartCommand; the work may go
            // on in the background.
            GCMNotificationService service = Robolectric.buildService(GCMNotificationService.class, start).create().startCommand(0, 1).get();
            // The service signals completion with stopSelf, so this waits for that instead of
            // returning straight after startCommand.
            await(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The shown notification of that title. */
    private Notification shown(String title) {
        for (Notification n : notifications()) {
            // String.valueOf turns a null tickerText into "null", so notifications without a
            // ticker are skipped rather than throwing.
            if (title.equals(String.valueOf(n.tickerText))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }
}
