/*
 * Drives the social screens under Robolectric against an in-process store, signed in as ann:
 * profiles opened through a content URI by id or handle, hashtag pages reached by tapping a link
 * in a motto, the follow-me request list refreshed by a simulated pull, and the news list. Each
 * test calls signInAnn first, seeds users, klips, follows or requests in the store, waits for the
 * screen to load, and then checks both the counts shown and the store's graph. Helpers read view
 * text and the adapters behind the mosaic lists, clear the started-activity queue, and click a
 * list row to capture the intent it starts.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solbera.model.domain.BasicUser;
import com.solbera.view.MosaicListView;

import localserver.KlipStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, hashtags, follow-me requests, news and Find Friends. */
public class PeopleJobsTest extends KlipTestCase {

    /**
     * Ann's record. It is set by signInAnn, so every test must call that before using it.
     */
    private KlipStore.UserRec me;

    private void signInAnn() throws Exception {
        // The app is launched before ann exists in the store; she is added and signed in after
        // that.
        launchApp();
        me = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
    }

    private Activity profile(String query) throws Exception {
        // Profiles open as ACTION_VIEW on a basic-user content URI; the query is either
        // userId=<uid> or handle=<encoded handle>.
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.solbera.provider.user/basic-user?" + query)));
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListAdapter mosaic(Activity a) {
        // The adapter is null until the profile has loaded, which is why the waits check mosaic(a)
        // for null before counting.
        return ((MosaicListView) a.findViewById(R.id.mosaicProfileView)).getListAdapter();
    }

    private static String handleAt(ListAdapter adapter, int i) {
        // Valid only where the rows are users, such as the followers and following tabs; on the
        // klips tab the cast would fail.
        return ((BasicUser) adapter.getItem(i)).getHandle();
    }

    /** A user's profile by id shows klips, followers and following; the tabs list them. */
    @Test
    public void profileShowsKlipsFollowersAndFollowing() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        KlipStore.UserRec carl = store.addUser("carl", "Carl", "Fox", "carl@example.com", "pw");
        store.addKlip(bob.uid, "first", null);
        store.addKlip(bob.uid, "second", null);
        store.follow(carl.uid, bob.uid);
        store.follow(bob.uid, me.uid);
        Activity a = profile("userId=" + bob.uid);
        // Bob has 2 klips and one follower (carl), and follows one user (ann), so the waits and
        // asserts expect 2, 1 and 1.
        await(() -> "2".equals(text(a, R.id.profileKlipsCount)) && mosaic(a) != null && mosaic(a).getCount() == 2);
        assertEquals("1", text(a, R.id.profileFollowersCount));
        assertEquals("1", text(a, R.id.profileFollowingCount));

        ((View) a.findViewById(R.id.profileFollowersCount).getParent()).performClick();
        await(() -> mosaic(a).getCount() == 1 && "carl".equals(handleAt(mosaic(a), 0)));
        ((View) a.findViewById(R.id.profileFollowingCount).getParent()).performClick();
        await(() -> mosaic(a).getCount() == 1 && "ann".equals(handleAt(mosaic(a), 0)));
    }

    /** A profile opened by handle ("@bob") finds the user. */
    @Test
    public void profileByHandle() throws Exception {
        signInAnn();
        store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        store.follow(me.uid, store.userByHandle("bob").uid);
        // %40 is the URL encoding of @, so the handle query decodes to @bob.
        Activity a = profile("handle=%40bob");
        // Ann follows bob, so a followers count of 1 shows that the handle lookup found the right
        // user.
        await(() -> "1".equals(text(a, R.id.profileFollowersCount)));
    }

    /** Follow, then unfollow a user from the profile; the server's graph and the count follow. */
    @Test
    public void followAndUnfollowFromProfile() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        Activity a = profile("userId=" + bob.uid);
        View follow = a.findViewById(R.id.profile_follow_button);
        await(() -> follow.getVisibility() == View.VISIBLE && "0".equals(text(a, R.id.profileFollowersCount)));
        follow.performClick();
        // The count changes as soon as the button is clicked, before the server answers, so it is
        // asserted at once while the store change is awaited.
        assertEquals("1", text(a, R.id.profileFollowersCount));
        await(() -> store.follows(me.uid, bob.uid));
        View unfollow = a.findViewById(R.id.profile_unfollow_button);
        assertEquals(View.VISIBLE, unfollow.getVisibility());
        unfollow.performClick();
        assertEquals("0", text(a, R.id.profileFollowersCount));
        await(() -> !store.follows(me.uid, bob.uid));
        // Unfollowing brings the follow button back, and the profile stays on screen throughout.
        assertEquals(View.VISIBLE, follow.getVisibility());
    }

    /** Block, then unblock a user from the profile. */
    @Test
    public void blockAndUnblockFromProfile() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        // Ann follows bob first, so the test can see that blocking drops the follow.
        store.follow(me.uid, bob.uid);
        Activity a = profile("userId=" + bob.uid);
        View block = a.findViewById(R.id.profile_block);
        await(() -> block.getVisibility() == View.VISIBLE && block.isEnabled()
                && a.getString(R.string.BTN_PROFILE_BLOCK).equals(text(a, R.id.profile_block_text)));
        block.performClick();
        // The block button is enabled again once the request has finished; the wait checks both
        // that and the store.
        await(() -> store.blocks(me.uid, bob.uid) && block.isEnabled());
        assertFalse(store.follows(me.uid, bob.uid));
        assertEquals(a.getString(R.string.BTN_PROFILE_UNBLOCK), text(a, R.id.profile_block_text));
        // While bob is blocked, the label reads unblock and the follow button is disabled.
        assertFalse(a.findViewById(R.id.profile_follow_button).isEnabled());
        block.performClick();
        await(() -> !store.blocks(me.uid, bob.uid) && block.isEnabled());
        assertEquals(a.getString(R.string.BTN_PROFILE_BLOCK), text(a, R.id.profile_block_text));
        assertTrue(a.findViewById(R.id.profile_follow_button).isEnabled());
    }

    /** The ping enables request-to-follow; messaging a user who can't be messaged offers it, and the chat opens once the request makes him messageable. */
    @Test
    public void requestToFollowFromProfile() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        Activity a = profile("userId=" + bob.uid);
        View message = a.findViewById(R.id.profile_message);
        await(() -> message.getVisibility() == View.VISIBLE && "0".equals(text(a, R.id.profileFollowersCount)));
        message.performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The queue is cleared after the dialog appears, so the later peek sees only the chat
        // opened after the request.
        drainStarted(a);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> store.followMeRequests.containsKey(bob.uid) && store.followMeRequests.get(bob.uid).contains(me.uid));
        // the request hands back Bob, now messageable: the chat opens
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The chat intent names bob under sender_id.
        assertEquals(bob.uid, shadowOf(a).getNextStartedActivity().getStringExtra("sender_id"));
    }

    /** Editing the own motto and pressing Done saves it on the server. */
    @Test
    public void editOwnMotto() throws Exception {
        signInAnn();
        Activity a = profile("userId=" + me.uid);
        TextView motto = a.findViewById(R.id.profileMotto);
        // The editable motto is visible with a non-empty hint only on the own profile once it has
        // loaded, so the edit is made only after that.
        await(() -> motto.getVisibility() == View.VISIBLE && motto.getHint() != null && motto.getHint().length() > 0);
        motto.setText("Klipping #daily");
        // Sending IME_ACTION_DONE to the field is what saves the motto, as the wait on the store's
        // user record shows.
        motto.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        await(() -> "Klipping #daily".equals(store.users.get(me.uid).motto));
    }

    /** The #tag link in a profile motto, tapped: the hashtag page it opens. */
    private Activity openTagFromMotto(KlipStore.UserRec owner, String tag) throws Exception {
        // Waits until the read-only motto has been turned into text with at least one URLSpan. It
        // clicks every span whose URL contains tag, then launches the first activity started after
        // the queue was drained.
        Activity p = profile("userId=" + owner.uid);
        TextView motto = p.findViewById(R.id.profileMottoReadOnly);
        await(() -> motto.getText() instanceof android.text.Spanned
                && ((android.text.Spanned) motto.getText()).getSpans(0, motto.length(), android.text.style.URLSpan.class).length > 0);
        drainStarted(p);
        android.text.Spanned spanned = (android.text.Spanned) motto.getText();
        for (android.text.style.URLSpan span : spanned.getSpans(0, spanned.length(), android.text.style.URLSpan.class)) {
            if (span.getURL().contains(tag)) {
                span.onClick(motto);
            }
        }
        return launch(shadowOf(p).getNextStartedActivity());
    }

    private static ListAdapter tagMosaic(Activity a) {
        return ((MosaicListView) a.findViewById(R.id.mosaicHashtagView)).getListAdapter();
    }

    /** A #tag link opens the hashtag page: its klips, contributors and followers. */
    @Test
    public void hashtagPageFromLink() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        KlipStore.UserRec carl = store.addUser("carl", "Carl", "Fox", "carl@example.com", "pw");
        // The motto is set directly on the store record, and the profile builds its links from it.
        bob.motto = "Out and about #travel";
        store.addKlip(bob.uid, "Lisbon #travel", null);
        // The klip tagged #Travel is counted under travel, so tags match without regard to case: 2
        // klips from 2 contributors, and the #food klip is left out.
        store.addKlip(carl.uid, "Rome #Travel", null);
        store.addKlip(carl.uid, "Home #food", null);
        // Ann is seeded as the only follower of travel, so the followers count is 1 and that tab
        // lists ann.
        store.tagFollowers.put("travel", new java.util.LinkedHashSet<>(java.util.Arrays.asList(me.uid)));
        Activity a = openTagFromMotto(bob, "travel");
        assertTrue(a instanceof com.solbera.view.activities.HashtagActivity);
        await(() -> "2".equals(text(a, R.id.hashtagKlipsCount)) && tagMosaic(a) != null && tagMosaic(a).getCount() == 2);
        assertEquals("#travel", text(a, R.id.hashtagName));
        assertEquals("2", text(a, R.id.hashtagContributorsCount));
        assertEquals("1", text(a, R.id.hashtagFollowersCount));

        ((View) a.findViewById(R.id.hashtagContributorsCount).getParent()).performClick();
        // The contributors tab swaps the mosaic's rows from klips to users, here bob and carl.
        await(() -> tagMosaic(a).getCount() == 2 && tagMosaic(a).getItem(0) instanceof BasicUser);
        ((View) a.findViewById(R.id.hashtagFollowersCount).getParent()).performClick();
        await(() -> tagMosaic(a).getCount() == 1 && "ann".equals(handleAt(tagMosaic(a), 0)));
    }

    /** Follow, then unfollow a hashtag from its page. */
    @Test
    public void followAndUnfollowHashtag() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        bob.motto = "#travel";
        store.addKlip(bob.uid, "Lisbon #travel", null);
        Activity a = openTagFromMotto(bob, "travel");
        View follow = a.findViewById(R.id.hashtag_follow_button);
        View unfollow = a.findViewById(R.id.hashtag_unfollow_button);
        // An invisible unfollow button together with a loaded klips count means ann does not
        // follow the tag yet.
        await(() -> unfollow.getVisibility() == View.INVISIBLE && "1".equals(text(a, R.id.hashtagKlipsCount)));
        follow.performClick();
        await(() -> follow.getVisibility() == View.INVISIBLE && "1".equals(text(a, R.id.hashtagFollowersCount)));
        assertTrue(store.users.get(me.uid).followedTags.contains("travel"));
        unfollow.performClick();
        await(() -> unfollow.getVisibility() == View.INVISIBLE && "0".equals(text(a, R.id.hashtagFollowersCount)));
        // Following records the tag in both the user's followedTags and tagFollowers, and
        // unfollowing removes ann from tagFollowers again.
        assertFalse(store.tagFollowers.get("travel").contains(me.uid));
    }

    /** A pull on a pull-to-refresh view: finger down, dragged far down, released. */
    private static void pull(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y=5, moves to 40 and then 900, and lifts at 900, all at x=50,
        // with event times t, t+1, t+2 and t+9 so they increase.
        float[] ys = { 5, 40, 900 };
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, android.view.MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 9, android.view.MotionEvent.ACTION_UP, 50, ys[2], 0));
    }

    /** Forgets the activities started so far (e.g. the start screen's sign-up wall). */
    private static void drainStarted(Activity a) {
        // Each call pops one recorded intent, and the loop stops once the queue is empty; the loop
        // body does nothing.
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** The row at a position, as the list shows it, clicked; returns the intent it started. */
    private Intent clickRow(Activity a, android.widget.ListView list, int position) throws Exception {
        // Clearing first makes the returned intent come from this click only. The row is built
        // fresh by the adapter, so it has the adapter's click handler.
        drainStarted(a);
        list.getAdapter().getView(position, null, list).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private void requestFollow(KlipStore.UserRec from) {
        // Adds the user as a requester in ann's request set, creating the set on the first
        // request. LinkedHashSet keeps insertion order, so with bob added before carl, bob is row
        // 0 and carl is row 1.
        store.followMeRequests.computeIfAbsent(me.uid, k -> new java.util.LinkedHashSet<>()).add(from.uid);
    }

    /** The follow-me requests list, refreshed by a pull; a row opens the requester's profile. */
    @Test
    public void followMeRequestsList() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        KlipStore.UserRec carl = store.addUser("carl", "Carl", "Fox", "carl@example.com", "pw");
        requestFollow(bob);
        Activity a = launch(new Intent(app(), com.solbera.view.activities.FollowMeRequestsActivity.class));
        View pullView = a.findViewById(R.id.pullToRefresh);
        // The pull-to-refresh widget wraps a ListView; the adapter lives on that inner list.
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) pullView).getAdapterView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The no_requests placeholder is GONE while the list has rows.
        assertEquals(View.GONE, a.findViewById(R.id.no_requests).getVisibility());

        requestFollow(carl);
        // Carl's request is added after the first load, so it only shows up after the pull
        // refreshes the list.
        pull(pullView);
        await(() -> list.getAdapter().getCount() == 2);
        Intent opened = clickRow(a, list, 1);
        assertEquals(com.solbera.view.activities.UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The requester's profile is opened by a content URI whose userId is carl's uid.
        assertEquals(carl.uid, opened.getData().getQueryParameter("userId"));
    }

    /** The own profile's bubble opens the news list: "You" and "Following" tabs; shown news is marked read; a tap opens its screen. */
    @Test
    public void newsList() throws Exception {
        signInAnn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        KlipStore.UserRec carl = store.addUser("carl", "Carl", "Fox", "carl@example.com", "pw");
        // Bob following ann should give ann a news item on the You tab; ann following carl and
        // carl posting a klip should give her a newklip item on the Following tab.
        store.follow(bob.uid, me.uid);
        store.follow(me.uid, carl.uid);
        KlipStore.KlipRec klip = store.addKlip(carl.uid, "Sunset", null);
        Activity own = profile("userId=" + me.uid);
        View bubble = own.findViewById(R.id.notificationBubble);
        // The bubble is clicked only once it is shown and the title shows ann's full name, which
        // means her own profile has loaded.
        await(() -> bubble.isShown() && "Ann Lee".equals(text(own, R.id.profile_title_text)));
        drainStarted(own);
        bubble.performClick();
        Intent news = shadowOf(own).getNextStartedActivity();
        assertEquals(com.solbera.view.activities.NotificationsActivity.class.getName(), news.getComponent().getClassName());
        Activity a = launch(news);
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                a.findViewById(R.id.notificationsPullToRefresh)).getAdapterView();
        // The You tab has one item, and showing it marks a notification for ann as read in the
        // store.
        await(() -> list.getAdapter().getCount() == 1 && store.notifications.stream().anyMatch(n -> n.recipient.equals(me.uid) && n.read));
        Intent opened = clickRow(a, list, 0);
        // The You item is bob's follow, and tapping it opens bob's profile.
        assertEquals(bob.uid, opened.getData().getQueryParameter("userId"));

        a.findViewById(R.id.optionFollowing).performClick();
        await(() -> list.getAdapter().getCount() == 1
                && ((com.solbera.model.domain.Notification) list.getAdapter().getItem(0)).getAction().equals("newklip"));
        opened = clickRow(a, list, 0);
        // The newklip row opens the klip by its id in the klipId query parameter.
        assertEquals(klip.id, opened.getData().getQueryParameter("klipId"));
        // Once the Following tab has been shown, every notification for ann is marked read.
        await(() -> store.notifications.stream().filter(n -> n.recipient.equals(me.uid)).allMatch(n -> n.read));
    }
}
