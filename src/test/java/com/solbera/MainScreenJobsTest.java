/*
 * Robolectric tests that drive MainActivity against an in-memory server store. Each test seeds
 * users, klips, likes, follows or messages through `store`, signs in, launches the app, and then
 * polls with `await` until the views or the controller's state show what the server holds. The ann
 * and bob fields are shared state, created lazily by ann(); addKlips and signedInMain call it, so
 * both users exist before any klip is added. The helpers read list adapters rather than drawn
 * pixels, build raw touch events, and drain the intents of started activities.
 */
package com.solbera;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solbera.controller.KlipController;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Conversation;
import com.solbera.utils.video.VideoSafeStore;
import com.solbera.view.HorizontalListView;
import com.solbera.view.MosaicListView;
import com.solbera.view.activities.FindFriendsActivityEx;
import com.solbera.view.activities.FollowMeRequestsActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.VideoRecordingFlowActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (tabs, sliding menu, overflow menu) against the server replacement. */
public class MainScreenJobsTest extends KlipTestCase {

    /**
     * Null until ann() runs, which creates both users at once. A test that uses bob.uid must first
     * call ann(), directly or through addKlips or signedInMain.
     */
    private KlipStore.UserRec ann;
    private KlipStore.UserRec bob;

    /** Popular, latest, week and all-time list the server's klips in the mosaic; scrolling and pulling load more. */
    @Test
    public void trendingListsPageAndRefresh() throws Exception {
        // addKlips returns the oldest of the 40 klips. Giving it 500 views and a like makes it
        // rank first in popular, week and all-time, while latest puts it behind newer klips.
        KlipStore.KlipRec top = addKlips(40);
        top.views = 500;
        store.like(ann().uid, top.id);
        MainActivity main = signedInMain();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);

        // popular: the first page of 8 is followed at once by one of 26; scrolling to the end loads the rest
        await(() -> shown(mosaic) == 34);
        assertEquals(top.id, item(mosaic, 0).getKlipId());
        // 40 is every seeded klip, so all pages have loaded.
        await(() -> scrolledToEnd(mosaic) == 40);

        main.findViewById(R.id.main_header_latest_button).performClick();
        // The oldest klip is not first on latest, which tells this list apart from popular.
        await(() -> shown(mosaic) == 34 && !item(mosaic, 0).getKlipId().equals(top.id));
        // This klip is added after the list has loaded, so it can only appear at the top after the
        // pull below.
        KlipStore.KlipRec fresh = store.addKlip(bob.uid, "fresh", null);
        pull(main.findViewById(R.id.mosaicListViewPullToRefresh));
        await(() -> shown(mosaic) > 0 && item(mosaic, 0).getKlipId().equals(fresh.id));

        main.findViewById(R.id.main_header_week_button).performClick();
        await(() -> shown(mosaic) == 34 && item(mosaic, 0).getKlipId().equals(top.id));

        main.findViewById(R.id.main_header_all_time_button).performClick();
        // The test waits on both the model's list and the adapter, because the adapter can still
        // hold the previous list's 34 items.
        await(() -> controller().getKlipModel().getAllTimeKlips().size() == 34 && shown(mosaic) == 34);
        assertEquals(top.id, item(mosaic, 0).getKlipId());
        // 41 is the 40 seeded klips plus "fresh".
        await(() -> scrolledToEnd(mosaic) == 41);
    }

    /** The klips tab shows the feed of followed users, or the empty-feed message. */
    @Test
    public void followingFeedOrEmptyMessage() throws Exception {
        addKlips(3);
        // Carl follows nobody, so his following feed is empty.
        store.addUser("carl", "Carl", "Moe", "carl@example.com", "secret99");
        signIn("carl@example.com", "secret99");
        MainActivity main = (MainActivity) launchApp();
        TextView noResults = main.findViewById(R.id.no_results_found);
        main.findViewById(R.id.klipsButton).performClick();
        await(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.following_page_no_results), noResults.getText().toString());

        // Ann now follows bob, who owns all three klips. signedInMain signs ann in and launches a
        // fresh MainActivity.
        store.follow(ann.uid, bob.uid);
        main = signedInMain();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);
        main.findViewById(R.id.klipsButton).performClick();
        // The state alone can flip before the feed arrives, so the test also waits for the 3
        // items.
        await(() -> controller().getApplicationState() == ApplicationState.FOLLOWING_KLIPS && shown(mosaic) == 3);
        assertEquals(bob.uid, item(mosaic, 0).getOwnerUid());
        assertEquals(View.GONE, main.findViewById(R.id.no_results_found).getVisibility());
    }

    /** The likes entry lists the klips the user liked. */
    @Test
    public void likedKlips() throws Exception {
        KlipStore.KlipRec liked = addKlips(5);
        // Only one klip is liked, so the list is expected to hold exactly 1.
        store.like(ann().uid, liked.id);
        MainActivity main = signedInMain();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);

        main.findViewById(R.id.klipsButton).performClick();
        main.findViewById(R.id.main_header_favorite).performClick();
        await(() -> controller().getApplicationState() == ApplicationState.FAVORITE_KLIPS && shown(mosaic) == 1);
        assertEquals(liked.id, item(mosaic, 0).getKlipId());
    }

    /** Suggestions show a row per category from /suggestions (users and klips; tags skipped). */
    @Test
    public void suggestionRows() throws Exception {
        KlipStore.KlipRec klip = addKlips(2);
        MainActivity main = signedInMain();
        ViewGroup rows = main.findViewById(R.id.suggestedContainerView);

        main.findViewById(R.id.klipsButton).performClick();
        main.findViewById(R.id.main_header_suggested).performClick();
        // The row counts must be above zero as well, because the rows exist before their adapters
        // are set.
        await(() -> rows.getChildCount() == 2 && rowCount(rows, 0) > 0 && rowCount(rows, 1) > 0);
        assertEquals("People to follow", ((TextView) rows.getChildAt(0).findViewById(R.id.suggestedTitle)).getText().toString());
        assertEquals(bob.uid, ((com.solbera.model.domain.BasicUser) row(rows, 0).getListAdapter().getItem(0)).getUserId());
        assertEquals("Klips to watch", ((TextView) rows.getChildAt(1).findViewById(R.id.suggestedTitle)).getText().toString());
        // 2 matches the two klips from addKlips(2).
        assertEquals(2, rowCount(rows, 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.suggestedView).getVisibility());
    }

    /** A query of three or more characters lists the matching klips with their count and is stored in the history. */
    @Test
    public void searchListsMatchesWithCount() throws Exception {
        addKlips(3);
        store.addKlip(bob.uid, "sunset at the beach", null);
        store.addKlip(bob.uid, "beach volley", null);
        MainActivity main = signedInMain();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);

        main.findViewById(R.id.search_button).performClick();
        TextView box = main.findViewById(R.id.search_box);
        // "be" is only two characters, so a dialog shows instead of a search. It is dismissed so
        // that it does not hide the search results that follow.
        box.setText("be");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        box.setText("beach");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Only the two "beach" klips match; the seeded "klip i" comments do not.
        await(() -> mosaic.getListAdapter() != null && shown(mosaic) == 2);
        assertTrue(item(mosaic, 0).getComment().contains("beach"));
        // The plural string is formatted with the count as the text "2".
        assertEquals(main.getString(R.string.searchKlipResultsPlural, "2"), ((TextView) main.findViewById(R.id.klipResultsCount)).getText().toString());
        // The newest query sits at index 0 of the history.
        assertEquals("beach", inject(com.solbera.model.service.SearchService.class).getSearchQueries().get(0));
    }

    /** Touching the search box shows the history; "clear" asks and clears it. A tall screen fits every row. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h800dp")
    public void searchHistoryShownAndCleared() throws Exception {
        MainActivity main = signedInMain();
        // These are saved straight into the DAO, so "dogs", saved later, is listed before "cats".
        inject(com.solbera.model.dao.SearchHistoryDao.class).saveSearchQuery("cats", ann.uid);
        inject(com.solbera.model.dao.SearchHistoryDao.class).saveSearchQuery("dogs", ann.uid);
        main.findViewById(R.id.search_button).performClick();
        ListView history = main.findViewById(R.id.search_history);
        // The list is hidden first so that only the touch below can make it visible.
        history.setVisibility(View.GONE);

        touch(main.findViewById(R.id.search_box), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.VISIBLE, history.getVisibility());
        // laid out as the screen shows it: its rows, with the adapter's padding rows past the last
        idle(100);
        assertTrue(history.getChildCount() > 0);
        assertEquals("dogs", history.getAdapter().getItem(0));
        assertEquals("cats", history.getAdapter().getItem(1));
        // The clear entry follows the two saved queries, at position 2.
        int clear = 2;
        assertEquals(main.getString(R.string.clear_search_history), history.getAdapter().getItem(clear));

        // No row view is passed; the list acts on the position and id alone.
        history.performItemClick(null, clear, clear);
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(confirm.isShowing());
        assertFalse(inject(com.solbera.model.service.SearchService.class).getSearchQueries().contains("cats"));
        // After clearing, the list is either empty or no longer starts with "dogs".
        assertFalse(history.getAdapter().getCount() > 0 && "dogs".equals(history.getAdapter().getItem(0)));
    }

    /** The sliding menu opens by button and swipe; its entries lead to messages, follow-me requests (badge), home and trending lists. */
    @Test
    public void slidingMenuNavigation() throws Exception {
        KlipStore.UserRec carl = store.addUser("carl", "Carl", "Moe", "carl@example.com", "secret99");
        MainActivity main = signedInMain();
        // The request is put straight into the store after launch. The badge reflects it only once
        // the count is refreshed below.
        store.followMeRequests.computeIfAbsent(ann.uid, k -> new java.util.LinkedHashSet<String>()).add(carl.uid);
        com.slidingmenu.lib.SlidingMenu menu = main.findViewById(R.id.slidingMenu);
        ListView list = main.findViewById(R.id.slidingMenuList);

        // The logo button opens the menu, showAbove closes it, and a swipe from x=5 to x=200 opens
        // it again.
        main.findViewById(R.id.back_button_logo).performClick();
        assertTrue(menu.isBehindShowing());
        menu.showAbove();
        await(() -> !menu.isBehindShowing());
        swipe(menu, 5, 200);
        await(menu::isBehindShowing);

        // the follow-me entry shows with its count once requests wait
        main.updateFollowMeRequestsCount();
        // The entry at position 2 is the follow-me requests entry; its badge should count carl's
        // one request.
        await(() -> ((com.solbera.view.SlidingMenuAdapter.SlidingMenuEntry) list.getItemAtPosition(2)).getBadgeNumber() == 1);
        // getView builds a fresh row view for the click, since the list's own children may not be
        // laid out.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertNotNull(started(main, FollowMeRequestsActivity.class));

        // Positions 9, 4 and 1 are checked against the latest, following and conversations states,
        // in that order.
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
        assertEquals(ApplicationState.LATEST_KLIPS, controller().getApplicationState());
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        assertEquals(ApplicationState.FOLLOWING_KLIPS, controller().getApplicationState());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(ApplicationState.CONVERSATIONS, controller().getApplicationState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.conversationsView).getVisibility());
    }

    /** The inbox lists the conversations from /getklipmessages and the unread badge counts the unread messages. */
    @Test
    public void inboxConversationsAndUnreadBadge() throws Exception {
        // Called only to create ann and bob before the messages are sent.
        ann();
        store.sendMessage(bob.uid, ann.uid, "hi ann");
        store.sendMessage(bob.uid, ann.uid, "are you there?");
        MainActivity main = signedInMain();
        ViewGroup bar = main.findViewById(R.id.ControlBarLayout);
        TextView badge = badge(main);
        await(() -> badge.getVisibility() == View.VISIBLE);
        // Both messages are unread, so the badge reads "2".
        assertEquals("2", badge.getText().toString());

        main.findViewById(R.id.messageButton).performClick();
        ListView conversations = main.findViewById(R.id.conversationsList);
        // Both messages come from bob, so they form a single conversation whose last message is
        // the one sent second.
        await(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() == 1);
        Conversation c = (Conversation) conversations.getAdapter().getItem(0);
        assertEquals("are you there?", c.getLastMessage().getText());
    }

    /** Logged in, the record button opens the recording flow. */
    @Test
    public void recordButton() throws Exception {
        MainActivity main = signedInMain();
        main.findViewById(R.id.record_button).performClick();
        assertNotNull(started(main, VideoRecordingFlowActivity.class));
    }

    /** Recordings left in the safe store are offered once and cleared. */
    @Test
    public void recoverInterruptedRecording() throws Exception {
        signIn(ann().email, "secret99");
        // The path is stored before launch, so the recovery dialog is already showing once
        // launchApp returns.
        VideoSafeStore.addToSafeStore("/sdcard/DCIM/klip_1.mp4");
        MainActivity main = (MainActivity) launchApp();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogText(dialog).contains(main.getString(R.string.VIDEO_RECOVERY_MESSAGE)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Accepting the dialog empties the safe store.
        assertEquals(0, VideoSafeStore.getSafeStoreList().length);
    }

    /** The first resume after login opens Find Friends once. */
    @Test
    public void firstRunOpensFindFriendsOnce() throws Exception {
        MainActivity main = signedInMain();
        // Advances the main looper 1100 ms so that delayed work posted at resume can run.
        idle(1100);
        assertNotNull(started(main, FindFriendsActivityEx.class));
        // The second launch must not start Find Friends again.
        MainActivity again = (MainActivity) launchApp();
        idle(1100);
        assertNull(started(again, FindFriendsActivityEx.class));
    }

    // ----- helpers -----

    private KlipStore.UserRec ann() {
        // Runs once per test instance; later calls return the same users.
        if (ann == null) {
            ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
            bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        }
        return ann;
    }

    /** Klips by bob, oldest first; returns the first one. */
    private KlipStore.KlipRec addKlips(int n) {
        ann();
        KlipStore.KlipRec first = null;
        for (int i = 0; i < n; i++) {
            KlipStore.KlipRec k = store.addKlip(bob.uid, "klip " + i, null);
            // Each klip's creation time is moved back by 1000*(n-i) ms. For n=40, klip 0 ends up
            // 40000 ms older and klip 39 only 1000 ms older, so the order is strict even when the
            // store gave them equal timestamps.
            k.createdAt -= 1000 * (n - i);
            // Keeps the first klip created, which is the oldest after the shift above.
            first = first == null ? k : first;
        }
        return first;
    }

    private MainActivity signedInMain() throws Exception {
        signIn(ann().email, "secret99");
        MainActivity main = (MainActivity) launchApp();
        // POPULAR_KLIPS is the state the test waits for after a signed-in launch.
        await(() -> controller().getApplicationState() == ApplicationState.POPULAR_KLIPS);
        return main;
    }

    private KlipController controller() {
        return inject(KlipController.class);
    }

    private static int shown(MosaicListView mosaic) {
        // Returns -1 when there is no adapter yet, so a wait for a count, 0 included, cannot pass
        // before the list is first filled.
        return mosaic.getListAdapter() == null ? -1 : mosaic.getListAdapter().getCount();
    }

    /**
     * Scrolls from the top to the end, as a user does again while the list has not grown: a page
     * asked for while the last one is still being stored is dropped. Returns the item count.
     */
    private static int scrolledToEnd(MosaicListView mosaic) {
        // Scrolls to the top first so that the move to 100000 is a fresh scroll to past the end on
        // every poll of await.
        mosaic.scrollTo(0, 0);
        mosaic.scrollTo(0, 100000);
        return shown(mosaic);
    }

    private static Klip item(MosaicListView mosaic, int i) {
        // The cast assumes that the mosaic holds Klip items, as the feed lists do.
        return (Klip) mosaic.getListAdapter().getItem(i);
    }

    private static HorizontalListView row(ViewGroup rows, int i) {
        return rows.getChildAt(i).findViewById(R.id.suggestedContent);
    }

    private static int rowCount(ViewGroup rows, int i) {
        HorizontalListView row = row(rows, i);
        // Returns 0 until the row's adapter is set.
        return row.getListAdapter() == null ? 0 : row.getListAdapter().getCount();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down and event times are both taken as now, with no meta state. The event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Pulls the view down past its header and lets go. */
    private static void pull(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 10);
        // Moves run at y = 30, 50, … 390 in steps of 20, and the finger is lifted at y = 400.
        for (int y = 30; y <= 400; y += 20) {
            touch(view, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(view, MotionEvent.ACTION_UP, 100, 400);
    }

    /** A swipe from the left edge to the right. */
    private static void swipe(View view, int from, int to) {
        touch(view, MotionEvent.ACTION_DOWN, from, 200);
        // Moves run at x = 5, 25, … 185 when from is 5, and the finger is lifted at `to`.
        for (int x = from; x <= to; x += 20) {
            touch(view, MotionEvent.ACTION_MOVE, x, 200);
        }
        touch(view, MotionEvent.ACTION_UP, to, 200);
    }

    private static TextView badge(MainActivity main) {
        // The badge is looked up among the siblings of the message button inside its parent.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.messageButton).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof com.solbera.view.BadgeView) {
                return (TextView) frame.getChildAt(i);
            }
        }
        // Fails the test when no badge view sits beside the button.
        throw new AssertionError("no badge");
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // Walks the whole decor view, so the title, message and button texts are all collected.
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            // Each TextView's text, buttons included, goes on its own line.
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The next started activity of that class, skipping others. */
    private static Intent started(Activity activity, Class<?> type) {
        Intent next;
        // getNextStartedActivity removes each intent it returns, so intents of other classes
        // skipped here are gone for later calls.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs the tasks that fall due; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
