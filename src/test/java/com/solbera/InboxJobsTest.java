/*
 * Checks Ann's inbox on the main screen and in a message thread against a local store seeded with
 * three users. Tests seed follows and messages in the store, open screens, and then wait on what
 * the views show: recipient names, the badge count, the status icon of a message. Server-side
 * changes the app is not polling for are announced through push, which sends a GCM broadcast and
 * runs the service it starts by hand. The idle helper only moves the clock on, so debounced work
 * can run inside an await.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbera.model.service.impl.GCMNotificationService;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.MessagingActivity;

import localserver.KlipStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New messages and live updates from the inbox (MainActivity's messages tab) and the unread-count rules. */
public class InboxJobsTest extends KlipTestCase {

    /**
     * Fresh records each test; ann is the signed-in user, bob and cid are her contacts.
     */
    private KlipStore.UserRec ann, bob, cid;

    @Before
    public void users() {
        ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw123456");
        cid = store.addUser("cid", "Cid", "Moe", "cid@example.com", "pw123456");
        // Signs in before any test launches an activity, so every screen opens as Ann.
        signIn("ann@example.com", "secret99");
    }

    /** "new message" lists the users Ann can reach; a search narrows them; the message button opens that conversation. */
    @Test
    public void newMessagePicksRecipient() throws Exception {
        // Ann follows bob and cid follows Ann, while dan has no follow either way. The picker is
        // expected to list bob and cid only, so a follow in either direction makes a user
        // reachable.
        store.follow(ann.uid, bob.uid);
        store.follow(cid.uid, ann.uid);
        store.addUser("dan", "Dan", "Fox", "dan@example.com", "pw123456");
        MainActivity main = (MainActivity) launchApp();
        main.findViewById(R.id.messageButton).performClick();
        main.findViewById(R.id.new_conversation_button).performClick();
        ViewGroup list = main.findViewById(R.id.friendsList);
        await(() -> names(list).size() == 2);
        assertEquals(List.of("bob", "cid"), names(list));

        ((EditText) main.findViewById(R.id.search_box)).setText("ci");
        // idle always returns true and first moves the clock on by 400 ms, so the debounced search
        // can run before the names are compared.
        await(() -> idle(400) && names(list).equals(List.of("cid")));
        row(list, "cid").findViewById(R.id.itemActionButton).performClick();
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), thread.getComponent().getClassName());
        // The started thread is addressed by the chosen user's uid in SENDER_ID.
        assertEquals(cid.uid, thread.getStringExtra(MessagingActivity.SENDER_ID));
    }

    /** A message pushed by klipdm while the main screen shows counts on the inbox badge. */
    @Test
    public void pushCountsOnInboxBadge() throws Exception {
        store.follow(bob.uid, ann.uid);
        store.sendMessage(bob.uid, ann.uid, "Hi Ann");
        MainActivity main = (MainActivity) launchApp();
        TextView badge = badge(main);
        // The stored unread message shows as 1 once the main screen has loaded.
        await(() -> badge.isShown() && "1".equals(badge.getText().toString()));
        store.sendMessage(bob.uid, ann.uid, "Still there?");
        // The second message is stored first, then announced by push, so the badge's 2 comes from
        // the reload the push triggers.
        push(bob.uid, "alert", "bob: Still there?");
        await(() -> "2".equals(badge.getText().toString()));
    }

    /** Ann's message shows one check until Bob reads it; his read receipt turns it into two checks in the open thread. */
    @Test
    public void readReceiptMarksThread() throws Exception {
        store.follow(ann.uid, bob.uid);
        KlipStore.MessageRec hi = store.sendMessage(ann.uid, bob.uid, "Hi Bob");
        MessagingActivity thread = (MessagingActivity) launch(new Intent(app(), MessagingActivity.class).putExtra(MessagingActivity.SENDER_ID, bob.uid));
        ListView rows = thread.findViewById(R.id.messagesList);
        await(() -> statusIcon(rows) == R.drawable.chat_single_checkmark);
        // Flips the read flag while holding the store's monitor, since the app's requests read the
        // same record on other threads.
        synchronized (store) {
            hi.read = true; // Bob opened the conversation
        }
        // A "cnt" push from Bob makes the open thread refresh, and its only row then shows the
        // double check.
        push(bob.uid, "cnt", "1");
        await(() -> statusIcon(rows) == R.drawable.chat_double_checkmark);
    }

    /** Unread counts: reading a conversation clears its messages' unread marks on the server, and the badge then counts only the rest. */
    @Test
    public void readingConversationClearsItsUnreadCount() throws Exception {
        store.follow(bob.uid, ann.uid);
        store.follow(cid.uid, ann.uid);
        store.sendMessage(bob.uid, ann.uid, "one");
        store.sendMessage(bob.uid, ann.uid, "two");
        store.sendMessage(cid.uid, ann.uid, "three");
        // Built through a controller so the main screen can be paused and resumed around the
        // thread, as when the user leaves and returns.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        MainActivity main = mainController.get();
        TextView badge = badge(main);
        // Three unread: two from bob and one from cid.
        await(() -> "3".equals(badge.getText().toString()));
        main.findViewById(R.id.messageButton).performClick();
        ListView conversations = main.findViewById(R.id.conversationsList);
        await(() -> conversations.getChildCount() == 2);
        conversations.getChildAt(1).performClick(); // the older conversation, Bob's
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(bob.uid, open.getStringExtra(MessagingActivity.SENDER_ID));
        mainController.pause().stop();
        Activity thread = launch(open);
        ListView messages = thread.findViewById(R.id.messagesList);
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        // Loading Bob's two messages marks them read on the server, while cid's message stays
        // unread.
        assertTrue(store.messages.stream().filter(m -> m.from.equals(bob.uid)).allMatch(m -> m.read));
        assertFalse(store.messages.stream().filter(m -> m.from.equals(cid.uid)).anyMatch(m -> m.read));
        thread.finish();
        mainController.restart().resume();
        // After the main screen resumes, the badge counts only cid's remaining message: 3 - 2 = 1.
        await(() -> "1".equals(badge(main).getText().toString()));
    }

    /** The icon shown by the status of the thread's only row. */
    private static int statusIcon(ListView rows) {
        // Returns 0 until the thread shows exactly one row, and also when its status icon is
        // hidden; otherwise it returns the drawable's source resource id.
        if (rows.getChildCount() != 1) {
            return 0;
        }
        ImageView status = rows.getChildAt(0).findViewById(R.id.messageStatus);
        return status.isShown() ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    private static TextView badge(MainActivity main) {
        // The badge is a BadgeView placed beside the message button in the same parent; the first
        // one found there is returned.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.messageButton).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof com.solbera.view.BadgeView) {
                return (TextView) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no badge");
    }

    /** A GCM klipdm message as the push service delivers it: the app's receiver starts its GCM service, which is run. */
    private void push(String senderId, String key, String value) {
        // Aimed at the app's own package and category, with action "klipdm", the sender and one
        // extra key and value for the service to act on.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .addCategory(app().getPackageName())
                .putExtra("from", "000000000000").putExtra("action", "klipdm").putExtra("senderid", senderId).putExtra(key, value);
        app().sendBroadcast(push);
        // Running the main looper delivers the broadcast to the app's receiver, which starts the
        // GCM service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Started services are taken off the queue until one carries the RECEIVE action; others
        // started earlier are skipped.
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (!push.getAction().equals(service.getAction()));
        // Runs the service directly, with flags 0 and start id 1, because starting it is only
        // recorded, never run.
        Robolectric.buildService(GCMNotificationService.class, service).create().startCommand(0, 1);
    }

    /** The names on the shown user rows. */
    private static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_text);
            // Only name views that are visible are counted, so rows hidden by a search filter drop
            // out.
            if (name != null && name.isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_text);
            // Returns the first row whose name matches exactly, or fails the test.
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }
}
