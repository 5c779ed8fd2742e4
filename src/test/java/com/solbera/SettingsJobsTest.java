/*
 * Robolectric tests drive the Settings screen against the local store and read back what was
 * saved. Each test opens the screen through settings(), which adds Ann to the store and lets an
 * optional callback seed linked accounts into her record. It then signs her in, empties the queue
 * of started activities and launches Settings, returning once the form shows her profile. Tests
 * then type, click or toggle, and assert on her store record (through the me field), on the latest
 * alert dialog's message, or on intents taken with started(). drainStarted() must run before any
 * action whose started intent a test checks, so that earlier intents are not mistaken for it.
 */
package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbera.view.activities.SettingsActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen and Facebook social mode. */
public class SettingsJobsTest extends KlipTestCase {

    /**
     * Ann's record from the latest settings() call; tests look it up again by uid in store.users
     * to see what the server stored.
     */
    private KlipStore.UserRec me;

    /** Signs in Ann and opens Settings once her profile fills the form. */
    private Activity settings(String email) throws Exception {
        // A setup that does nothing, for tests that need no linked accounts.
        return settings(email, u -> { });
    }

    /**
     * The callback runs after the record is created and before sign-in, so ids it sets (Facebook,
     * Twitter, webmail) are already on the server when the app loads the profile.
     */
    private Activity settings(String email, java.util.function.Consumer<KlipStore.UserRec> setup) throws Exception {
        launchApp();
        me = store.addUser("ann", "Ann", "Lee", email, "secret99");
        setup.accept(me);
        signIn(email, "secret99");
        // Clears the intents queued by launching and signing in, so later started() calls see only
        // what the test's own actions open.
        drainStarted();
        Activity a = launch(new Intent(app(), SettingsActivity.class));
        // The form counts as loaded only when the username field holds "ann" and Done is enabled.
        await(() -> "ann".equals(field(a, R.id.settingsUsernameField)) && a.findViewById(R.id.settingsDoneButton).isEnabled());
        return a;
    }

    private static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the loop body stays empty and the
     * loop ends when the queue gives null.
     */
    private void drainStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            continue;
        }
    }

    private Intent started() throws Exception {
        // Peeking does not remove the intent, so the next line still takes the one that ended the
        // wait.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String latestDialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; otherwise the dialog's message turned into a
        // String.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The changed names, birth date and gender are saved and the screen closes; unchanged fields are not sent. */
    @Test
    public void editProfileFieldsSendsOnlyChanged() throws Exception {
        Activity a = settings("ann@example.com");
        store.users.get(me.uid).lastName = "Changed elsewhere";
        type(a, R.id.settingsFirstNameField, "Annie");
        a.findViewById(R.id.settingsBirthdateField).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: 2 is March, so the field reads "3/14/1990".
        picker.updateDate(1990, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "3/14/1990".equals(field(a, R.id.settingsBirthdateField)));
        a.findViewById(R.id.optionFemale).performClick();
        a.findViewById(R.id.settingsDoneButton).performClick();
        await(a::isFinishing);
        KlipStore.UserRec u = store.users.get(me.uid);
        assertEquals("Annie", u.firstName);
        assertEquals("Changed elsewhere", u.lastName);
        assertEquals("3/14/1990", u.birthdate);
        // The birth year is taken from the picked date, here 1990.
        assertEquals(1990, u.birthyear);
        assertEquals("female", u.gender);
        assertEquals("ann@example.com", u.email);
    }

    /** A new username and email are saved. */
    @Test
    public void editUsernameAndEmail() throws Exception {
        Activity a = settings("ann@example.com");
        type(a, R.id.settingsUsernameField, "annlee");
        type(a, R.id.settingsEmailField, "ann.lee@example.com");
        // Done is awaited again because changing the username starts an availability check.
        await(() -> a.findViewById(R.id.settingsDoneButton).isEnabled());
        a.findViewById(R.id.settingsDoneButton).performClick();
        await(a::isFinishing);
        assertEquals("annlee", store.users.get(me.uid).handle);
        assertEquals("ann.lee@example.com", store.users.get(me.uid).email);
    }

    /** An invalid email is refused with its message and nothing is sent. */
    @Test
    public void invalidEmailRefused() throws Exception {
        Activity a = settings("ann@example.com");
        type(a, R.id.settingsFirstNameField, "Annie");
        type(a, R.id.settingsEmailField, "ann-at-example");
        a.findViewById(R.id.settingsDoneButton).performClick();
        assertEquals(a.getString(R.string.SETTINGS_INVALID_EMAIL_MESSAGE), latestDialogMessage());
        assertFalse(a.isFinishing());
        assertEquals("Ann", store.users.get(me.uid).firstName);
    }

    /** An email of another account is refused by the server with its message. */
    @Test
    public void takenEmailRefusedWithServerMessage() throws Exception {
        Activity a = settings("ann@example.com");
        store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        type(a, R.id.settingsEmailField, "bob@example.com");
        a.findViewById(R.id.settingsDoneButton).performClick();
        // Awaited, since this refusal arrives with the server's answer.
        await(() -> a.getString(R.string.error_updateuser_500_DUPLICATE_USER_email).equals(latestDialogMessage()));
        assertFalse(a.isFinishing());
        assertEquals("ann@example.com", store.users.get(me.uid).email);
    }

    /** A taken username turns red and blocks Done while typing; a free one or the own one allows it. */
    @Test
    public void usernameAvailabilityWhileTyping() throws Exception {
        Activity a = settings("ann@example.com");
        store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        TextView username = a.findViewById(R.id.settingsUsernameField);
        // Upper-case "BOB" still counts as Bob's taken handle, so the check ignores case.
        type(a, R.id.settingsUsernameField, "BOB");
        await(() -> !a.findViewById(R.id.settingsDoneButton).isEnabled());
        assertEquals(android.graphics.Color.RED, username.getCurrentTextColor());
        type(a, R.id.settingsUsernameField, "bobby");
        await(() -> a.findViewById(R.id.settingsDoneButton).isEnabled());
        type(a, R.id.settingsUsernameField, "bob");
        await(() -> !a.findViewById(R.id.settingsDoneButton).isEnabled());
        // Ann's own handle is accepted even though an account already has it.
        type(a, R.id.settingsUsernameField, "ann");
        await(() -> a.findViewById(R.id.settingsDoneButton).isEnabled());
    }

    /** The Wi-Fi-only toggle, saved, reaches the running upload service. */
    @Test
    public void wifiOnlyToggleReachesUploadService() throws Exception {
        com.solbera.model.service.impl.QueuedUploadService service =
                org.robolectric.Robolectric.buildService(com.solbera.model.service.impl.QueuedUploadService.class).create().get();
        ((android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertTrue(service.connectivityTypeAllowedForUploads());
        Activity a = settings("ann@example.com");
        ((CheckBox) a.findViewById(R.id.toggleWifiUploadButton)).setChecked(true);
        a.findViewById(R.id.settingsDoneButton).performClick();
        await(a::isFinishing);
        assertFalse(service.connectivityTypeAllowedForUploads());
    }

    /** The Facebook toggle unlinks a linked account on the server; switched on, it starts the Facebook sign-in. */
    @Test
    public void facebookUnlinkAndLink() throws Exception {
        // A linked Facebook account in the record makes the toggle load as checked.
        Activity a = settings("ann@example.com", u -> { u.fbId = "fb77"; u.fbToken = "tok"; });
        CheckBox facebook = a.findViewById(R.id.toggleFacebookButton);
        await(() -> facebook.isChecked());
        // Unchecking unlinks on the server, which clears fbId.
        facebook.setChecked(false);
        await(() -> store.users.get(me.uid).fbId == null);
        drainStarted();
        facebook.setChecked(true);
        // Switching on does not check the box at once; it stays off until the sign-in started here
        // succeeds.
        assertFalse(facebook.isChecked());
        Intent login = started();
        // The sign-in intent carries source_page "settings".
        assertEquals("settings", login.getStringExtra("source_page"));
    }

    /** The Twitter toggle unlinks a linked account on the server; switched on, it starts the Twitter sign-in. */
    @Test
    public void twitterUnlinkAndLink() throws Exception {
        Activity a = settings("ann@example.com", u -> { u.twId = "1000001"; u.twToken = "t"; u.twSecret = "s"; });
        CheckBox twitter = a.findViewById(R.id.toggleTwitterButton);
        await(twitter::isChecked);
        twitter.setChecked(false);
        await(() -> store.users.get(me.uid).twId == null);
        drainStarted();
        twitter.setChecked(true);
        assertFalse(twitter.isChecked());
        assertEquals(com.solbera.view.activities.TwitterXAuthActivity.class.getName(), started().getComponent().getClassName());
    }

    /** For a webmail address the import toggle shows; on it opens the webmail connect screen, off it disconnects. */
    @Test
    public void webmailToggle() throws Exception {
        // A gmail.com address shows the webmail row, and an enabled entry in the record makes its
        // toggle load checked.
        Activity a = settings("ann@gmail.com", u -> u.webmail.put("g", "enabled"));
        CheckBox webmail = a.findViewById(R.id.toggleWebmailButton);
        assertEquals(android.view.View.VISIBLE, ((android.view.View) webmail.getParent()).getVisibility());
        await(webmail::isChecked);
        webmail.setChecked(false);
        // Unchecking disconnects on the server, which empties the record's webmail map.
        await(() -> store.users.get(me.uid).webmail.isEmpty());
        drainStarted();
        webmail.setChecked(true);
        Intent connect = started();
        assertEquals(com.solbera.view.activities.WebmailConnectActivity.class.getName(), connect.getComponent().getClassName());
    }

    /** Facebook social mode lists the auto-posted actions from the server; a change is saved on leaving. */
    @Test
    public void facebookSocialMode() throws Exception {
        Activity s = settings("ann@example.com", u -> { u.fbId = "fb77"; u.fbToken = "tok"; u.fbActions.put("likes", false); });
        await(() -> ((CheckBox) s.findViewById(R.id.toggleFacebookButton)).isChecked());
        drainStarted();
        java.util.ArrayList<android.view.View> row = new java.util.ArrayList<>();
        // The row is found by its label text, and the label's parent is clicked to open the social
        // mode screen.
        s.getWindow().getDecorView().findViewsWithText(row, "Social mode", android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) row.get(0).getParent()).performClick();
        Activity a = launch(started());
        android.view.ViewGroup table = a.findViewById(R.id.socialModeSettingsTable);
        await(() -> checkbox(table, "likes") != null);
        assertFalse(checkbox(table, "likes").isChecked());
        assertTrue(checkbox(table, "comments").isChecked());
        checkbox(table, "likes").setChecked(true);
        checkbox(table, "comments").setChecked(false);
        // The changes are sent only when leaving with back, so the wait below checks both values
        // after it.
        a.onBackPressed();
        await(() -> Boolean.TRUE.equals(store.users.get(me.uid).fbActions.get("likes"))
                && Boolean.FALSE.equals(store.users.get(me.uid).fbActions.get("comments")));
    }

    /** The checkbox of the social-mode row labelled with an action. */
    private static CheckBox checkbox(android.view.View root, String action) {
        // findViewsWithText matches parts of the text and ignores case, so the id and exact-text
        // test keep only the row label named by the action.
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, action, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View label : found) {
            if (label.getId() == R.id.templateToggleButtonId && ((TextView) label).getText().toString().equals(action)) {
                // The checkbox is looked up among the label's siblings, under the same row.
                return ((android.view.View) label.getParent()).findViewById(R.id.templateToggleCheckboxId);
            }
        }
        // Null until the rows are built, which the caller waits for.
        return null;
    }

    /** Send feedback opens an email chooser to the support address with the version in the subject, bound to Gmail where it is installed. */
    @Test
    public void sendFeedback() throws Exception {
        Activity a = settings("ann@example.com");
        drainStarted();
        android.content.ComponentName gmail = new android.content.ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        android.content.IntentFilter mail = new android.content.IntentFilter(Intent.ACTION_SEND);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataType("message/rfc822");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(gmail);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(gmail, mail);
        a.findViewById(R.id.sendFeedbackButton).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(a.getString(R.string.SETTINGS_SEND_FEEDBACK_SUPPORT_ADDRESS), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The version "1.0" is formatted into the subject string.
        assertEquals(a.getString(R.string.SETTINGS_SEND_FEEDBACK_SUBJECT, "1.0"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(gmail.getPackageName(), email.getPackage());
    }

    /** The help centre (a page the server answers), and with Facebook linked the app's Facebook page, open in the browser. */
    @Test
    public void helpCentreAndFacebookPage() throws Exception {
        Activity a = settings("ann@example.com", u -> { u.fbId = "fb77"; u.fbToken = "tok"; });
        await(() -> ((CheckBox) a.findViewById(R.id.toggleFacebookButton)).isChecked());
        drainStarted();
        a.findViewById(R.id.helpButton).performClick();
        Intent help = started();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(a.getString(R.string.SETTINGS_HELP_PAGE_URI), help.getDataString());
        // The local server is asked for the help page's address and must answer 200.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(help.getDataString()).openConnection()).getResponseCode());
        a.findViewById(R.id.likeKlipfans).performClick();
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The Facebook page opens in the mobile site, checked only by its host.
        assertEquals("m.facebook.com", page.getData().getHost());
    }

    /** About shows the app's version. */
    @Test
    public void aboutShowsVersion() throws Exception {
        Activity a = settings("ann@example.com");
        a.findViewById(R.id.aboutButton).performClick();
        // Only checks that the version appears somewhere in the message.
        assertTrue(latestDialogMessage().contains("1.0"));
    }

    /** A birth date picked in the same year keeps the birth year. */
    @Test
    public void birthDateInSameYearKeepsBirthYear() throws Exception {
        // The stored birth date and year are seeded before sign-in.
        Activity a = settings("ann@example.com", u -> { u.birthdate = "3/14/1990"; u.birthyear = 1990; });
        a.findViewById(R.id.settingsBirthdateField).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May; the year stays 1990, so the saved birth year is expected unchanged.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "5/20/1990".equals(field(a, R.id.settingsBirthdateField)));
        a.findViewById(R.id.settingsDoneButton).performClick();
        await(a::isFinishing);
        assertEquals("5/20/1990", store.users.get(me.uid).birthdate);
        assertEquals(1990, store.users.get(me.uid).birthyear);
    }
}
