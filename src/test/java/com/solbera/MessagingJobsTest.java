/*
 * Drives the direct-message screens under Robolectric against an in-process store, always acting
 * as ann talking to bob. Each test seeds follows, blocks or messages in the store, opens the
 * thread or compose activity, waits until the views reflect the store, and then checks both the
 * views and what the store recorded. Tests that need to leave the thread and come back build it
 * with an ActivityController, so they can stop it while the editor runs and restart it to make it
 * reload. Pushes are simulated by push, which broadcasts a GCM receive intent, finds the service
 * the receiver started and runs that service by hand.
 */
package com.solbera;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solbera.model.domain.Message;
import com.solbera.view.activities.MessagingActivity;
import com.solbera.view.activities.PostTextMessageActivity;
import com.solbera.view.activities.UserProfileActivity;

import localserver.KlipStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Direct messages. */
public class MessagingJobsTest extends KlipTestCase {

    /**
     * Both records are recreated before every test; their uid fields are the ids passed to the
     * store and put in intents.
     */
    private KlipStore.UserRec ann, bob;

    @Before
    public void users() {
        ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        // Signing in with the password given to addUser makes ann the current user for every test
        // in this class.
        signIn("ann@example.com", "secret99");
    }

    /** The thread shows the messages; its header names the user and opens the profile. */
    @Test
    public void readConversation() throws Exception {
        // follow(a, b) records a following b. Without any follow edge, bob is not messageable and
        // the thread shows the follow-me prompt instead, as notMessageableOffersFollowMe shows.
        store.follow(bob.uid, ann.uid);
        store.sendMessage(bob.uid, ann.uid, "Hi Ann");
        store.sendMessage(ann.uid, bob.uid, "Hi Bob");
        Activity thread = launch(thread(bob));
        ListView messages = thread.findViewById(R.id.messagesList);
        // The adapter is set and filled asynchronously, so the wait checks for null before
        // counting rows. Rows come in send order, so bob's message is item 0.
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        assertEquals("Hi Ann", ((Message) messages.getAdapter().getItem(0)).getText());
        assertEquals("Hi Bob", ((Message) messages.getAdapter().getItem(1)).getText());
        // The header shows the other user's handle with a leading @.
        await(() -> "@bob".equals(((TextView) thread.findViewById(R.id.messaging_header)).getText().toString()));

        thread.findViewById(R.id.profileButton).performClick();
        // getNextStartedActivity pops the intent the click recorded; Robolectric records it but
        // does not start the profile.
        Intent profile = shadowOf(thread).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    /** A user who can't be messaged offers the follow-me prompt; yes sends the request. */
    @Test
    public void notMessageableOffersFollowMe() throws Exception {
        Activity thread = launch(thread(bob));
        // With no follow between the two users, loading the thread ends in an alert dialog, and
        // the reply view is left with no click listener.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(thread.findViewById(R.id.replyMessage).hasOnClickListeners());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button sends a follow-me request, kept in store.followMeRequests under the
        // recipient bob, with ann as the requester.
        await(() -> store.followMeRequests.containsKey(bob.uid) && store.followMeRequests.get(bob.uid).contains(ann.uid));
    }

    /** A text message: typing status while the editor is open, then sent; it shows in the thread and on the server. */
    @Test
    public void sendTextMessage() throws Exception {
        store.follow(ann.uid, bob.uid);
        ActivityController<MessagingActivity> threadController = Robolectric.buildActivity(MessagingActivity.class, thread(bob)).setup();
        Activity thread = threadController.get();
        // The reply listener is attached only once the thread has loaded and found bob
        // messageable, so clicking it any earlier would start nothing.
        await(() -> thread.findViewById(R.id.replyMessage).hasOnClickListeners());
        thread.findViewById(R.id.replyMessage).performClick();
        Intent compose = shadowOf(thread).getNextStartedActivity();
        assertEquals(PostTextMessageActivity.class.getName(), compose.getComponent().getClassName());
        // Pausing and stopping the thread stands for the editor covering it; the later restart is
        // what makes the thread reload.
        threadController.pause().stop();

        Activity editor = launch(compose);
        // Opening the editor reports typing: store.typing maps the user who is typing (ann) to the
        // user she is typing to (bob).
        await(() -> bob.uid.equals(store.typing.get(ann.uid)));
        ((EditText) editor.findViewById(R.id.commentEditor)).setText("See you at 5");
        editor.findViewById(R.id.commentNextButton).performClick();
        await(editor::isFinishing);
        // Once the editor finishes, the store holds exactly this one message, addressed to bob,
        // and ann's typing entry has been cleared.
        assertEquals(1, store.messages.size());
        assertEquals("See you at 5", store.messages.get(0).text);
        assertEquals(bob.uid, store.messages.get(0).to);
        assertNull(store.typing.get(ann.uid));

        threadController.restart().resume();
        ListView messages = thread.findViewById(R.id.messagesList);
        // After restart and resume the thread reloads, and the sent message is its only row.
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1
                && "See you at 5".equals(((Message) messages.getAdapter().getItem(0)).getText()));
    }

    /** A message that failed shows an error icon; tapping it resends the message. */
    @Test
    public void retryFailedMessage() throws Exception {
        store.follow(ann.uid, bob.uid);
        ActivityController<MessagingActivity> threadController = Robolectric.buildActivity(MessagingActivity.class, thread(bob)).setup();
        Activity thread = threadController.get();
        await(() -> thread.findViewById(R.id.replyMessage).hasOnClickListeners());
        thread.findViewById(R.id.replyMessage).performClick();
        Intent compose = shadowOf(thread).getNextStartedActivity();
        threadController.pause().stop();
        Activity editor = launch(compose);
        // Bob blocks ann after the editor is open, so the send fails on the server and
        // store.messages stays empty, yet the editor still finishes.
        store.block(bob.uid, ann.uid);
        ((EditText) editor.findViewById(R.id.commentEditor)).setText("Are you there?");
        editor.findViewById(R.id.commentNextButton).performClick();
        await(editor::isFinishing);
        assertTrue(store.messages.isEmpty());

        threadController.restart().resume();
        ListView messages = thread.findViewById(R.id.messagesList);
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // The thread keeps the failed message itself as its one row, with status ERROR.
        assertEquals(Message.Status.ERROR, ((Message) messages.getAdapter().getItem(0)).getStatus());

        // The block set is edited directly while holding the store's lock, and the follow is set
        // again because blocking can drop it, as the profile block test asserts.
        synchronized (store) {
            store.blocks.get(bob.uid).remove(ann.uid);
        }
        store.follow(ann.uid, bob.uid);
        // The row is built fresh from the adapter, so its status view has the click handler bound
        // to position 0.
        View row = messages.getAdapter().getView(0, null, messages);
        row.findViewById(R.id.messageStatus).performClick();
        // The retry goes through now, and the store holds the one message with the original text.
        await(() -> store.messages.size() == 1);
        assertEquals("Are you there?", store.messages.get(0).text);
    }

    /** Push klipdm messages update the open thread (typing, new message, read marks), else post a notification. */
    @Test
    public void liveUpdates() throws Exception {
        store.follow(ann.uid, bob.uid);
        Activity thread = launch(thread(bob));
        ListView messages = thread.findViewById(R.id.messagesList);
        TextView typing = thread.findViewById(R.id.typing_status);
        await(() -> messages.getAdapter() != null);

        // The sts value typing shows the status line with the typing string; nottyping hides it as
        // INVISIBLE rather than GONE.
        push(bob.uid, "sts", "typing");
        await(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals(thread.getString(R.string.message_typing), typing.getText().toString());
        push(bob.uid, "sts", "nottyping");
        await(() -> typing.getVisibility() == View.INVISIBLE);

        // The alert push carries only display text, so the message is put in the store first and
        // the thread's reload can find it.
        store.sendMessage(bob.uid, ann.uid, "Just arrived");
        push(bob.uid, "alert", "Bob: Just arrived");
        await(() -> messages.getAdapter().getCount() == 1);
        assertEquals("Just arrived", ((Message) messages.getAdapter().getItem(0)).getText());

        thread.finish();
        KlipStore.UserRec cid = store.addUser("cid", "Cid", "Moe", "cid@example.com", "pw");
        // With the thread finished and cid's profile in front, no open thread matches cid, so the
        // alert must become a notification instead.
        launch(new Intent(app(), UserProfileActivity.class).putExtra("sender_id", cid.uid));
        store.sendMessage(cid.uid, ann.uid, "Hello from Cid");
        push(cid.uid, "alert", "Cid: Hello from Cid");
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with cid's uid as its tag and that uid's hashCode as its id.
        await(() -> shadowOf(notifications).getNotification(cid.uid, cid.uid.hashCode()) != null);
    }

    /**
     * Opens the thread with the given user, passing their uid under MessagingActivity.SENDER_ID.
     */
    private Intent thread(KlipStore.UserRec other) {
        return new Intent(app(), MessagingActivity.class).putExtra(MessagingActivity.SENDER_ID, other.uid);
    }

    /** A GCM message as the push service delivers it: the app's receiver starts its GCM service, which is run. */
    private void push(String senderId, String key, String value) {
        // Setting the package and adding the app's package as a category aims the broadcast at the
        // app's own GCM receiver. The extras carry action klipdm, the sender's uid, and one key
        // and value, either sts for typing status or alert for a new message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .addCategory(app().getPackageName())
                .putExtra("from", "000000000000").putExtra("action", "klipdm").putExtra("senderid", senderId).putExtra(key, value);
        app().sendBroadcast(push);
        // Idling the main looper lets the receiver run, and the receiver then starts its service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service;
        // Services started earlier in the test may still be queued, so intents are popped until
        // the one carrying the RECEIVE action comes up.
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (!push.getAction().equals(service.getAction()));
        // Robolectric does not run started services, so the service is built from that intent and
        // sent one start command with flags 0 and start id 1.
        Robolectric.buildService(com.solbera.model.service.impl.GCMNotificationService.class, service).create().startCommand(0, 1);
    }
}
