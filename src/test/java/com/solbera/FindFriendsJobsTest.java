/*
 * Drives the Find Friends screen against the local store and checks its friend sections: Featured,
 * Klip, webmail, address book, Facebook and Twitter. Each test seeds users and contacts, opens the
 * screen through findFriends, and acts through the list adapter or a started sign-in or import
 * activity. It then checks two things: the store's follow and invite records, and the names or
 * SectionState each section shows. signInAs fills the shared field me, which every later store
 * check reads. findFriends fills screen, which returnToFindFriends needs, so it must run first.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.solbera.model.domain.Contact;
import com.solbera.provider.KlipLocalContactsHelper;
import com.solbera.view.activities.FindFriendsActivityEx;
import com.solbera.view.findfriends.SectionHeaderData;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.FriendsSectionType;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.SectionState;

import localserver.KlipStore;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find Friends, its sources, follow and invite, webmail import. */
public class FindFriendsJobsTest extends KlipTestCase {

    /**
     * The signed-in user's store record, set by signInAs; tests read its webmail, fbId and twId
     * after the app changes them on the server.
     */
    private KlipStore.UserRec me;

    /** Ann signed in; seven other users (the first five unfollowed ones are featured). */
    private void signInAnn(String... webmail) throws Exception {
        // Any webmail provider keys passed on are enabled on Ann's record before she signs in.
        signInAs("ann@example.com", webmail);
    }

    /**
     * Launches the app before adding users, then signs in last, so the app sees the full user set
     * and Ann's webmail flags from its first request.
     */
    private void signInAs(String email, String... webmail) throws Exception {
        launchApp();
        me = store.addUser("ann", "Ann", "Lee", email, "secret99");
        // Enabling a provider key here is what gives the webmail section its contacts; the tests
        // that pass "g" or "y" then wait for seven webmail names, one per user added below.
        for (String provider : webmail) {
            me.webmail.put(provider, "enabled");
        }
        // Seven users named "<Handle> Kay" in this order. With none followed, Featured takes bob
        // through fay and Klip is left with gus and hal, which the follow and search tests rely
        // on.
        for (String n : new String[] {"bob", "carl", "dan", "eve", "fay", "gus", "hal"}) {
            store.addUser(n, Character.toUpperCase(n.charAt(0)) + n.substring(1), "Kay", n + "@example.com", "pw");
        }
        signIn(email, "secret99");
    }

    /** A device contact as the address-book sync stores it. */
    private void addressBookContact(String first, String email) {
        // Last name is fixed to "Park", so a contact shows as "<first> Park", for example "Zoe
        // Park".
        Contact c = new Contact();
        c.setFirstName(first);
        c.setLastName("Park");
        c.setEmails(new ArrayList<>(Arrays.asList(email)));
        c.setLookupKey("lk-" + first);
        // The lookup URI ends in the same "lk-" key set on the contact.
        new KlipLocalContactsHelper(app()).addLocalContact(Uri.parse("content://com.android.contacts/contacts/lookup/lk-" + first), c, false);
    }

    /** Runs the main looper with the clock moving on (frames, animations, delayed posts) until the condition holds. */
    private void settle(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each check first moves the main looper's clock on by 50 ms, so delayed work such as a
        // debounced search or a posted reload gets to run between checks.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /**
     * Kept so returnToFindFriends can drive the same activity's lifecycle; it is null until
     * findFriends runs.
     */
    private org.robolectric.android.controller.ActivityController<FindFriendsActivityEx> screen;

    private Activity findFriends() throws Exception {
        // setup() takes the activity through create, start and resume.
        screen = org.robolectric.Robolectric.buildActivity(FindFriendsActivityEx.class, new Intent(app(), FindFriendsActivityEx.class)).setup();
        Activity a = screen.get();
        // Waits for the Featured section to have rows, so every caller starts with the first load
        // done; a test with no unfollowed users would wait here forever.
        settle(() -> !names(a, FriendsSectionType.FEATURED).isEmpty());
        return a;
    }

    /** Back on Find Friends after a screen it started. */
    private void returnToFindFriends() {
        // Runs the lifecycle of coming back from a started screen, so the sections reload after a
        // Facebook, Twitter or webmail sign-in has changed the account.
        screen.pause().stop().restart().start().resume();
    }

    private static ExpandableListView list(Activity a) {
        return a.findViewById(R.id.friendsList);
    }

    /**
     * Linear scan of the adapter's groups for the header of that section type. It is also used to
     * compare section order, as in the check that Facebook and Twitter come before Featured.
     */
    private static int group(Activity a, FriendsSectionType type) {
        ExpandableListAdapter ad = list(a).getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            if (((SectionHeaderData) ad.getGroup(g)).getSectionType() == type) {
                return g;
            }
        }
        // A missing section fails the test at once, not with an index of -1.
        throw new AssertionError("no section " + type);
    }

    private static SectionState state(Activity a, FriendsSectionType type) {
        return ((SectionHeaderData) list(a).getExpandableListAdapter().getGroup(group(a, type))).getState();
    }

    /** The row views of a section, as the list binds them. */
    private static List<View> rows(Activity a, FriendsSectionType type) {
        ExpandableListAdapter ad = list(a).getExpandableListAdapter();
        int g = group(a, type);
        List<View> rows = new ArrayList<>();
        for (int c = 0; c < ad.getChildrenCount(g); c++) {
            // convertView is null, so each call binds a new row view through the adapter, not the
            // one on screen; clicks on it go to the listeners the adapter set.
            rows.add(ad.getChildView(g, c, false, null, list(a)));
        }
        return rows;
    }

    /** The names a section's rows show. */
    private static List<String> names(Activity a, FriendsSectionType type) {
        List<String> names = new ArrayList<>();
        for (View row : rows(a, type)) {
            TextView name = row.findViewById(R.id.item_text);
            // Rows without an item_text view are skipped, so a section holding only its "no
            // results" row yields an empty list.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The action button of a friend's row. */
    private static void clickRow(Activity a, FriendsSectionType type, String name) {
        for (View row : rows(a, type)) {
            TextView text = row.findViewById(R.id.item_text);
            // Matches the first row whose full shown name equals the given one exactly, for
            // example "Jo \"JJ\" Smith" including the quotes.
            if (text != null && text.getText().toString().equals(name)) {
                // The row's action button follows a klip user or invites a contact, depending on
                // the section.
                row.findViewById(R.id.itemActionButton).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The section header's "all" button. */
    private static void clickHeaderButton(Activity a, FriendsSectionType type) {
        int g = group(a, type);
        // Binds the header as expanded and clicks its action button, which follows or invites the
        // whole section.
        Button b = list(a).getExpandableListAdapter().getGroupView(g, true, null, list(a)).findViewById(R.id.headerActionButton);
        b.performClick();
    }

    /** A tap on a section's header in the list. */
    private static void clickSection(Activity a, FriendsSectionType type) {
        ExpandableListView list = list(a);
        int g = group(a, type);
        // Converts the group index into the list's flat position through a packed group position,
        // as a real tap on the header would report it.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
        list.performItemClick(list.getExpandableListAdapter().getGroupView(g, false, null, list), flat, g);
    }

    private Intent started(Activity a) throws Exception {
        // Waits until the activity has recorded a start, then takes it off the queue so a later
        // call sees the next one.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The sections list featured and other klip users, webmail contacts and the address book; the search filters them. */
    @Test
    public void sectionsListFriendsBySourceAndSearchFilters() throws Exception {
        // Provider "g" enabled; Ann follows hal, so Featured is bob to fay and Klip keeps only
        // gus.
        signInAnn("g");
        store.follow(me.uid, store.userByHandle("hal").uid);
        addressBookContact("Zoe", "zoe@example.com");
        addressBookContact("Carla", "carla@example.com");
        Activity a = findFriends();
        settle(() -> names(a, FriendsSectionType.WEBMAIL).size() == 7);
        assertEquals(Arrays.asList("Bob Kay", "Carl Kay", "Dan Kay", "Eve Kay", "Fay Kay"), names(a, FriendsSectionType.FEATURED));
        assertEquals(Arrays.asList("Gus Kay"), names(a, FriendsSectionType.KLIP));
        assertEquals(Arrays.asList("Carla Park", "Zoe Park"), names(a, FriendsSectionType.ADDRESSBOOK));
        assertEquals(SectionState.NOT_LOGGED_IN, state(a, FriendsSectionType.FACEBOOK));
        assertEquals(SectionState.NOT_LOGGED_IN, state(a, FriendsSectionType.TWITTER));
        assertTrue(Math.max(group(a, FriendsSectionType.FACEBOOK), group(a, FriendsSectionType.TWITTER)) < group(a, FriendsSectionType.FEATURED));

        ((TextView) a.findViewById(R.id.search_box)).setText(" car ");
        // Klip's only user, Gus, does not match, so that section turns to NO_RESULTS.
        settle(() -> names(a, FriendsSectionType.WEBMAIL).equals(Arrays.asList("Carl Kay"))
                && state(a, FriendsSectionType.KLIP) == SectionState.NO_RESULTS);
        assertEquals(Arrays.asList("Carl Kay"), names(a, FriendsSectionType.FEATURED));
        assertEquals(Arrays.asList("Carla Park"), names(a, FriendsSectionType.ADDRESSBOOK));
    }

    /** Follow one featured user from the row, then all users of the Klip section at once. */
    @Test
    public void followOneAndFollowAll() throws Exception {
        signInAnn();
        Activity a = findFriends();
        clickRow(a, FriendsSectionType.FEATURED, "Dan Kay");
        String dan = store.userByHandle("dan").uid;
        // Following Dan from his row is confirmed both in the store and by his name leaving
        // Featured.
        settle(() -> store.follows(me.uid, dan) && !names(a, FriendsSectionType.FEATURED).contains("Dan Kay"));

        // Klip holds gus and hal here. Its header button follows both, and bob, who is Featured,
        // stays unfollowed, so the action is limited to that section.
        clickHeaderButton(a, FriendsSectionType.KLIP);
        settle(() -> store.follows(me.uid, store.userByHandle("gus").uid) && store.follows(me.uid, store.userByHandle("hal").uid));
        assertEquals(SectionState.ALL_INVITED, state(a, FriendsSectionType.KLIP));
        assertFalse(store.follows(me.uid, store.userByHandle("bob").uid));
    }

    /** Invite one address-book contact (its email and the message reach /invite), then all webmail contacts by category. */
    @Test
    public void inviteOneAndInviteAll() throws Exception {
        signInAnn("y");
        addressBookContact("Zoe", "zoe@example.com");
        Activity a = findFriends();
        settle(() -> names(a, FriendsSectionType.WEBMAIL).size() == 7);
        clickRow(a, FriendsSectionType.ADDRESSBOOK, "Zoe Park");
        settle(() -> store.invites.size() == 1);
        // The invite request body is checked as text: it must carry the contact's email and the
        // localized invite message under the key "message".
        String body = store.invites.get(0);
        assertTrue(body, body.contains("zoe@example.com"));
        assertTrue(body, body.contains("\"message\":\"" + a.getString(R.string.INVITE_FRIENDS_MESSAGE) + "\""));

        clickHeaderButton(a, FriendsSectionType.WEBMAIL);
        settle(() -> store.invites.size() == 2);
        // With no search active, invite-all sends a single "inviteall" marker for the webmail
        // category, not one entry per contact.
        assertEquals("{\"friends\":[\"inviteall\"],\"category\":\"webmail\"}", store.invites.get(1));
        assertEquals(SectionState.ALL_INVITED, state(a, FriendsSectionType.WEBMAIL));
    }

    /** A webmail contact whose name holds double quotes is invited with that first name. */
    @Test
    public void inviteContactWithQuotedName() throws Exception {
        signInAnn("y");
        // The first name itself holds double quotes; reading the sent body with JSONObject checks
        // they arrive escaped and intact.
        store.addUser("jo", "Jo \"JJ\"", "Smith", "jo@example.com", "pw");
        Activity a = findFriends();
        settle(() -> names(a, FriendsSectionType.WEBMAIL).contains("Jo \"JJ\" Smith"));
        clickRow(a, FriendsSectionType.WEBMAIL, "Jo \"JJ\" Smith");
        settle(() -> store.invites.size() == 1);
        JSONObject friend = new JSONObject(store.invites.get(0)).getJSONArray("friends").getJSONObject(0);
        assertEquals("Jo \"JJ\"", friend.getString("firstName"));
        assertEquals("jo@example.com", friend.getString("email"));
    }

    /** Under a search, "invite all" of the webmail section invites just the matching contacts, one by one. */
    @Test
    public void inviteAllUnderSearchInvitesOnlyMatches() throws Exception {
        signInAnn("y");
        Activity a = findFriends();
        ((TextView) a.findViewById(R.id.search_box)).setText("eve");
        settle(() -> names(a, FriendsSectionType.WEBMAIL).equals(Arrays.asList("Eve Kay")));
        // With "eve" typed, the header button invites only Eve's own entry. The body has her email
        // and no "inviteall" marker, and the section then shows NO_RESULTS because its one match
        // was invited.
        clickHeaderButton(a, FriendsSectionType.WEBMAIL);
        settle(() -> store.invites.size() == 1);
        assertTrue(store.invites.get(0), store.invites.get(0).contains("eve@example.com"));
        assertFalse(store.invites.get(0), store.invites.get(0).contains("inviteall"));
        assertEquals(SectionState.NO_RESULTS, state(a, FriendsSectionType.WEBMAIL));
    }

    /** The Facebook section connects through the Facebook sign-in and then lists Facebook friends, who are invited through the request dialog. */
    @Test
    public void connectFacebookFromSectionAndInvite() throws Exception {
        signInAnn();
        // Only eve gets a Facebook id, so she should be the only Facebook friend listed once Ann
        // connects.
        store.userByHandle("eve").fbId = "fb-eve";
        Activity a = findFriends();
        clickSection(a, FriendsSectionType.FACEBOOK);
        // Set before the login activity is launched, so that sign-in resolves to this identity and
        // the store records "fb-ann" on Ann.
        Facebook.setLocalIdentity("fb-ann", "Ann Lee", "ann@example.com");
        Activity login = launch(started(a));
        await(login::isFinishing);
        assertEquals("fb-ann", me.fbId);
        returnToFindFriends();
        settle(() -> names(a, FriendsSectionType.FACEBOOK).equals(Arrays.asList("Eve Kay")));

        clickRow(a, FriendsSectionType.FACEBOOK, "Eve Kay");
        // The done button sends the selected Facebook invite, whose body carries her Facebook id
        // and a "requestid" key, and finishes the screen.
        a.findViewById(R.id.friendsDoneButton).performClick();
        settle(() -> store.invites.size() == 1 && a.isFinishing());
        assertTrue(store.invites.get(0), store.invites.get(0).contains("fb-eve"));
        assertTrue(store.invites.get(0), store.invites.get(0).contains("\"requestid\""));
    }

    /** The Twitter section connects through the Twitter sign-in and then lists the Twitter users. */
    @Test
    public void connectTwitterFromSection() throws Exception {
        signInAnn();
        // Only fay carries a Twitter id, so she alone should show in the Twitter section after the
        // sign-in.
        store.userByHandle("fay").twId = "1000077";
        KlipStore.TwitterAccount tw = store.addTwitterAccount("ann.tw@example.com", "tweety123");
        Activity a = findFriends();
        clickSection(a, FriendsSectionType.TWITTER);
        Activity login = launch(started(a));
        ((TextView) login.findViewById(R.id.twitterLoginUsernameField)).setText("ann.tw@example.com");
        ((TextView) login.findViewById(R.id.twitterLoginPasswordField)).setText("tweety123");
        login.findViewById(R.id.signupNextButton).performClick();
        await(login::isFinishing);
        // The store account made above is the one signed in, so its id is now Ann's Twitter id.
        assertEquals(tw.id, me.twId);
        returnToFindFriends();
        settle(() -> names(a, FriendsSectionType.TWITTER).equals(Arrays.asList("Fay Kay")));
    }

    /** Own profile, then Find Friends, as the profile's friends button opens it. */
    private Activity findFriendsFromOwnProfile() throws Exception {
        // Opens Ann's own profile through the user content URI with her uid, then waits until the
        // controller's model holds a user before Find Friends is opened.
        Activity profile = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.solbera.provider.user/basic-user?userId=" + me.uid)));
        await(() -> inject(com.solbera.controller.KlipController.class).getKlipModel().getUser() != null);
        return findFriends();
    }

    /** The webmail page the WebView was pointed at, fetched as the WebView does; its klip: link goes back to the app. */
    private static void completeWebAuth(Activity connect) throws Exception {
        // The connect screen's WebView is the first child of webviewLayout.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) connect.findViewById(R.id.webviewLayout)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is fetched over plain HTTP from the URL the WebView last loaded, as the WebView
        // would have done.
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(klip:[^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        // The href is HTML-escaped, so "&amp;" is turned back into "&" before the klip: URL goes
        // to the WebViewClient, as if the link had been tapped.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
    }

    /** The webmail section opens the webmail import; Gmail goes through its request URL, web page and status poll, invites all; the section then lists the contacts. */
    @Test
    public void gmailImportFromWebmailSection() throws Exception {
        signInAnn();
        Activity a = findFriendsFromOwnProfile();
        // Before any webmail is connected the section shows NOT_LOGGED_IN, and tapping it starts
        // WebmailConnectActivity.
        assertEquals(SectionState.NOT_LOGGED_IN, state(a, FriendsSectionType.WEBMAIL));
        clickSection(a, FriendsSectionType.WEBMAIL);
        Intent intent = started(a);
        assertEquals(com.solbera.view.activities.WebmailConnectActivity.class.getName(), intent.getComponent().getClassName());
        Activity connect = launch(intent);
        connect.findViewById(R.id.gmailTableRow).performClick();
        connect.findViewById(R.id.connectNextButton).performClick();
        // Waits for the connect screen to add its WebView after Next, once the Gmail request URL
        // is known.
        await(() -> ((android.view.ViewGroup) connect.findViewById(R.id.webviewLayout)).getChildCount() == 1);
        completeWebAuth(connect);
        await(() -> store.invites.size() == 1);
        assertEquals("enabled", me.webmail.get("g"));
        // Compared exactly; this body puts spaces around its colons and adds the provider name,
        // unlike the section's own invite-all body.
        assertEquals("{\"friends\":[\"inviteall\"],\"category\" : \"webmail\",\"webmail\" : \"Gmail\"}", store.invites.get(0));
        // The Gmail choice is hidden once Gmail is connected.
        assertEquals(View.GONE, connect.findViewById(R.id.gmailTableRow).getVisibility());
        connect.findViewById(R.id.connectCancelButton).performClick();
        assertTrue(connect.isFinishing());

        returnToFindFriends();
        settle(() -> names(a, FriendsSectionType.WEBMAIL).size() == 7);
    }

    /** AOL by address and password (Next stays off for a malformed address); imported without inviting. */
    @Test
    public void aolImportByPassword() throws Exception {
        signInAnn();
        Activity a = findFriendsFromOwnProfile();
        clickSection(a, FriendsSectionType.WEBMAIL);
        Activity connect = launch(started(a));
        connect.findViewById(R.id.aolTableRow).performClick();
        ((android.widget.CheckBox) connect.findViewById(R.id.optionInviteWebmail)).setChecked(false);
        View next = connect.findViewById(R.id.connectNextButton);
        next.performClick();
        ((TextView) connect.findViewById(R.id.webmailLoginEmailTxt)).setText("ann-at-aol");
        ((TextView) connect.findViewById(R.id.webmailLoginPasswordTxt)).setText("aolpass");
        // A malformed address keeps Next disabled even with a password typed; a well-formed one
        // enables it.
        assertFalse(next.isEnabled());
        ((TextView) connect.findViewById(R.id.webmailLoginEmailTxt)).setText("ann@aol.com");
        assertTrue(next.isEnabled());
        next.performClick();
        await(() -> "enabled".equals(me.webmail.get("a")) && connect.findViewById(R.id.aolTableRow).getVisibility() == View.GONE);
        assertTrue(store.invites.isEmpty());
    }

    /** The Settings toggle disconnects webmail on the server; Find Friends then shows the webmail section to connect again. */
    @Test
    public void disconnectWebmail() throws Exception {
        // Ann signs in with a Gmail address and provider "g" already enabled, so the Settings
        // toggle starts checked.
        signInAs("ann@gmail.com", "g");
        Activity settings = launch(new Intent(app(), com.solbera.view.activities.SettingsActivity.class));
        android.widget.CheckBox webmail = settings.findViewById(R.id.toggleWebmailButton);
        await(webmail::isChecked);
        webmail.setChecked(false);
        // Unchecking the toggle must clear every provider on Ann's server record.
        await(() -> me.webmail.isEmpty());
        settings.findViewById(R.id.settingsDoneButton).performClick();
        Activity a = findFriends();
        // With webmail gone, the section shows NOT_LOGGED_IN again and no contact names.
        settle(() -> state(a, FriendsSectionType.WEBMAIL) == SectionState.NOT_LOGGED_IN);
        assertTrue(names(a, FriendsSectionType.WEBMAIL).isEmpty());
    }

    /** Paging: showing a section's last row fetches its next page (26 a page) until the server's total is listed. */
    @Test
    public void sectionPagesInOnItsLastRow() throws Exception {
        signInAnn();
        // Adds 33 users, user10 to user42, for 40 other users in all; Featured takes 5 of them.
        for (int i = 10; i < 43; i++) {
            store.addUser("user" + i, "User", "N" + i, "u" + i + "@example.com", "pw");
        }
        Activity a = findFriends();
        // The first page of 26 users fills Featured's 5 and leaves 21 for Klip.
        assertEquals(21, names(a, FriendsSectionType.KLIP).size());
        int g = group(a, FriendsSectionType.KLIP);
        // Binding the last Klip row, index 20, passes isLastChild true and should fetch the next
        // page.
        list(a).getExpandableListAdapter().getChildView(g, 20, true, null, list(a));
        // Klip grows to the server's remaining total, 40 - 5 = 35, and its state returns to
        // NORMAL; Featured stays unchanged.
        settle(() -> names(a, FriendsSectionType.KLIP).size() == 35 && state(a, FriendsSectionType.KLIP) == SectionState.NORMAL);
        assertEquals("User N42", names(a, FriendsSectionType.KLIP).get(34));
        assertEquals(Arrays.asList("Bob Kay", "Carl Kay", "Dan Kay", "Eve Kay", "Fay Kay"), names(a, FriendsSectionType.FEATURED));
    }

    /** A search that matches nobody leaves each section a "no results" row. */
    @Test
    public void searchWithoutMatchesShowsNoResults() throws Exception {
        signInAnn("g");
        addressBookContact("Zoe", "zoe@example.com");
        Activity a = findFriends();
        ((TextView) a.findViewById(R.id.search_box)).setText("nobody");
        for (FriendsSectionType type : new FriendsSectionType[] {FriendsSectionType.FEATURED, FriendsSectionType.KLIP,
                FriendsSectionType.WEBMAIL, FriendsSectionType.ADDRESSBOOK}) {
            // Each section is awaited in turn, since they may finish filtering at different times.
            settle(() -> state(a, type) == SectionState.NO_RESULTS);
            List<View> rows = rows(a, type);
            assertTrue(names(a, type).isEmpty());
            // The section's last row is the "no results" row, so its info text must be the
            // localized no-results string.
            View last = rows.get(rows.size() - 1);
            assertEquals(a.getString(R.string.FRIENDS_NO_RESULTS), ((TextView) last.findViewById(R.id.item_info_text)).getText().toString());
        }
    }
}
