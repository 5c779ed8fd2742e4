package com.solbera;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.android.Facebook;

import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.DeviceIdUtils;
import com.solbera.utils.KlipExternalIntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.SettingsActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.activities.WebmailConnectActivity;

import localserver.KlipStore;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, sign-up, accounts and access gates, from the app's start. */
public class SignInJobsTest extends KlipTestCase {

    /** SharingPrefs and the Facebook identity are process-wide: the next test starts from the defaults. */
    @After
    public void resetHardwall() {
        SharingPrefs.instance().setHardwalled(1);
        Facebook.setLocalIdentity(null, null, null);
    }

    /** A logged-out start lands on the sign-up hardwall; back exits; a login turns the hardwall off. */
    @Test
    public void hardwall() throws Exception {
        Activity signup = hardwallSignup();
        signup.onBackPressed();
        assertTrue(signup.isFinishing());
        assertTrue(takeHardwallExit());

        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signup = hardwallSignup();
        emailSignIn(signup, "ann@example.com", "secret99");
        assertEquals(0, SharingPrefs.instance().isHardwalled());
        launchApp();
        assertNull(started());
    }

    /** Email then password signs an existing user in: session, email account, main screen. */
    @Test
    public void emailSignIn() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        Activity signup = hardwallSignup();
        Intent next = emailSignIn(signup, "ann@example.com", "secret99");

        assertEquals(ann.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
        KlipAccount account = inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL);
        assertEquals("ann@example.com", account.getUsername());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A new webmail address fills names, username and password; the account is made and signed in. */
    @Test
    public void emailSignUp() throws Exception {
        Activity signup = hardwallSignup();
        enterEmail(signup, "bob@gmail.com");
        await(() -> visible(signup, R.id.emailSignupFormLayout));
        type(signup, R.id.firstNameEdit, "Bob");
        type(signup, R.id.lastNameEdit, "Ray");
        type(signup, R.id.userNameEdit, "bobray");
        type(signup, R.id.passwordEdit, "longpass1");
        type(signup, R.id.passwordConfirmEdit, "longpass1");
        click(signup, R.id.signupNextButton);
        await(() -> inject(UserSessionService.class).isUserLoggedIn());

        KlipStore.UserRec bob = store.userByEmail("bob@gmail.com");
        assertEquals("bobray", bob.handle);
        assertEquals("longpass1", bob.password);
        assertEquals(bob.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
        Intent next = awaitStarted();
        assertTrue(signup.isFinishing());
        assertEquals(WebmailConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob@gmail.com", next.getStringExtra("WebmailAddress"));
    }

    /** "reset password" mails a link; the link signs in and the new password reaches /updateuser. */
    @Test
    public void passwordReset() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "forgotten1");
        Activity signup = hardwallSignup();
        enterEmail(signup, "ann@example.com");
        await(() -> visible(signup, R.id.pwdResetOption));
        click(signup, R.id.pwdResetOption);
        await(() -> visible(signup, R.id.welcomeBackLayout));
        String link = store.lastMail("ann@example.com").body;

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent opened = started();
        assertEquals(SignupActivity.class.getName(), opened.getComponent().getClassName());
        Activity reset = launch(opened);
        await(() -> visible(reset, R.id.pwdConfirmPasswordField));
        type(reset, R.id.pwdPasswordField, "remembered2");
        type(reset, R.id.pwdConfirmPasswordField, "remembered2");
        click(reset, R.id.signupNextButton);
        await(() -> "remembered2".equals(store.userByEmail("ann@example.com").password));
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    /** The Facebook button signs a new user up with the token and /me identity; the account is stored. */
    @Test
    public void facebookLogin() throws Exception {
        Activity signup = hardwallSignup();
        Facebook.setLocalIdentity("fb77", "Carl Fox", "carl@example.com");
        click(signup, R.id.tableRowFacebook);
        await(() -> signup.isFinishing());

        KlipStore.UserRec carl = store.userBy("fbId", "fb77");
        assertEquals("Carl", carl.firstName);
        assertEquals(carl.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
        KlipAccount account = inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
        assertEquals("fb77", account.getSocialId());
        assertEquals(carl.fbToken, account.getAuthorizationKey());
        assertEquals(0, SharingPrefs.instance().isHardwalled());
    }

    /** A Facebook identity whose /me answer has no email ends in the login error, not on the progress screen. */
    @Test
    public void facebookLoginWithoutEmailShowsError() throws Exception {
        Activity signup = hardwallSignup();
        Facebook.setLocalIdentity("fb78", "Dora Fox", null);
        click(signup, R.id.tableRowFacebook);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertEquals(signup.getString(R.string.error_title), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(visible(signup, R.id.progressLayout));
        assertFalse(inject(UserSessionService.class).isUserLoggedIn());
    }

    /**
     * A Google account picked from the device's accounts and its token get the login cookie; a
     * new user fills the info form. (Two accounts: with one, the app asks AccountManager to choose,
     * which Robolectric's AccountManager does not do.)
     */
    @Test
    public void googleLogin() throws Exception {
        Account gina = new Account("gina@gmail.com", "com.google");
        shadowOf(AccountManager.get(app())).addAccount(new Account("other@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app())).addAccount(gina);
        AccountManager.get(app()).setAuthToken(gina, "ah", "google-token-1");
        Activity signup = hardwallSignup();
        click(signup, R.id.tableRowGoogle);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> visible(signup, R.id.emailSignupFormLayout));
        type(signup, R.id.firstNameEdit, "Gina");
        type(signup, R.id.lastNameEdit, "Moss");
        type(signup, R.id.userNameEdit, "gmoss");
        type(signup, R.id.passwordEdit, "longpass1");
        type(signup, R.id.passwordConfirmEdit, "longpass1");
        click(signup, R.id.signupNextButton);
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());

        KlipStore.UserRec user = store.userBy("googleToken", "google-token-1");
        assertEquals("gmoss", user.handle);
        assertEquals(user.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
        KlipAccount account = inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_GOOGLE);
        assertEquals("gina@gmail.com", account.getUsername());
    }

    /** Twitter xAuth with username and password signs in with the token; follow and invite are sent. */
    @Test
    public void twitterLogin() throws Exception {
        KlipStore.TwitterAccount tw = store.addTwitterAccount("dee@example.com", "tweety123");
        Activity signup = hardwallSignup();
        click(signup, R.id.tableRowTwitter);
        Activity twitter = launch(started());
        type(twitter, R.id.twitterLoginUsernameField, "dee@example.com");
        type(twitter, R.id.twitterLoginPasswordField, "tweety123");
        ((CheckBox) twitter.findViewById(R.id.optionFollowKlipfans)).setChecked(true);
        ((CheckBox) twitter.findViewById(R.id.optionInviteFollowers)).setChecked(true);
        click(twitter, R.id.signupNextButton);
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());

        KlipStore.UserRec dee = store.userBy("twId", tw.id);
        assertEquals(dee.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
        assertTrue(tw.followsApp);
        KlipAccount account = inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_TWITTER);
        assertEquals(dee.twToken, account.getAuthorizationKey());
        await(() -> store.invites.size() == 1);
        assertTrue(store.invites.get(0).contains("\"category\":\"twitter\""));
    }

    /** From Settings, Facebook and Twitter are connected to the signed-in account through /updateuser. */
    @Test
    public void connectFacebookAndTwitter() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.TwitterAccount tw = store.addTwitterAccount("ann.tw@example.com", "tweety123");
        signIn("ann@example.com", "secret99");
        Activity settings = settings();
        AccountManagerService accounts = inject(AccountManagerService.class);

        Facebook.setLocalIdentity("fb88", "Ann Lee", "ann@example.com");
        ((CheckBox) settings.findViewById(R.id.toggleFacebookButton)).setChecked(true);
        Activity facebook = launch(started());
        await(() -> facebook.isFinishing());
        assertEquals("fb88", ann.fbId);
        assertEquals(ann.fbToken, accounts.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK).getAuthorizationKey());

        ((CheckBox) settings.findViewById(R.id.toggleTwitterButton)).setChecked(true);
        Activity twitter = launch(started());
        type(twitter, R.id.twitterLoginUsernameField, "ann.tw@example.com");
        type(twitter, R.id.twitterLoginPasswordField, "tweety123");
        click(twitter, R.id.signupNextButton);
        await(() -> twitter.isFinishing());
        assertTrue(tw.tokens.containsKey(ann.twToken));
        KlipAccount sharing = accounts.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_TWITTER_SHARING);
        assertEquals(ann.twToken, sharing.getAuthorizationKey());
        assertEquals(ann.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
    }

    /** After sign-out the login hardwall lists the stored email account; tapping it signs in with the password. */
    @Test
    public void quickLoginWithStoredAccount() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        Activity main = launch(emailSignIn(hardwallSignup(), "ann@example.com", "secret99"));
        click(main, R.id.menu_signout_button);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        Intent hardwall = allStarted().get(SignupActivity.class.getName());
        assertEquals(SignupActivity.AUTH_MODE_LOGIN, hardwall.getStringExtra(SignupActivity.AUTH_MODE_EXTRA));

        Activity login = launch(hardwall);
        clickText(login.getWindow().getDecorView(), "ann@example.com");
        await(() -> visible(login, R.id.emailSignupPasswordLayout));
        type(login, R.id.pwdPasswordField, "secret99");
        click(login, R.id.signupNextButton);
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(ann.uid, inject(UserSessionService.class).getCurrentUserSession().getUid());
    }

    /** "Trouble logging in" on the login screen opens the web host's locked-out page for this device. */
    @Test
    public void troubleLoggingIn() throws Exception {
        Activity main = launchApp();
        started();
        click(main, R.id.loginButton);
        Activity login = launch(started());
        assertTrue(visible(login, R.id.troubleLoggingInTxtLogin));
        click(login, R.id.troubleLoggingInTxtLogin);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String hash = DeviceIdUtils.getDeviceIdHash(app());
        assertTrue(browser.getDataString().endsWith("/lockedout/" + hash));
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains(hash));
        assertTrue(login.isFinishing());
    }

    /** Like on a klip while logged out offers login; after it the klip screen is back and the like goes through. */
    @Test
    public void loginRequiredPrompt() throws Exception {
        KlipStore.UserRec olga = store.addUser("olga", "Olga", "Berg", "olga@example.com", "secret99");
        KlipStore.KlipRec klip = store.addKlip(olga.uid, "Sunset #beach", null);
        launchApp();
        started();
        Activity view = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(KlipExternalIntentUtils.getKlipViewActivityUri(klip.id))));
        click(view, R.id.comment_bar_like);
        shadowOf(Looper.getMainLooper()).idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view.getString(R.string.BTN_LOGIN_LABEL));

        Intent intent = started();
        assertEquals(SignupActivity.AUTH_MODE_LOGIN, intent.getStringExtra(SignupActivity.AUTH_MODE_EXTRA));
        assertEquals("like", intent.getStringExtra(SignupActivity.SOURCE_ACTION));
        Activity login = launch(intent);
        assertTrue(visible(login, R.id.tableRowFacebookLogin));
        Facebook.setLocalIdentity("fb99", "Ann Lee", "ann@example.com");
        click(login, R.id.tableRowFacebookLogin);
        await(() -> login.isFinishing());
        assertNull(started());
        assertFalse(view.isFinishing());

        click(view, R.id.comment_bar_like);
        String ann = store.userBy("fbId", "fb99").uid;
        await(() -> klip.likes.containsKey(ann));
    }

    /** Sign out from the menu resets session, accounts and counters, tells the server, shows the hardwall. */
    @Test
    public void signOut() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        Activity main = launch(emailSignIn(hardwallSignup(), "ann@example.com", "secret99"));
        SharingPrefs.instance().setFbForegroundCount(ann.uid, 3);
        assertFalse(ann.devices.isEmpty());

        click(main, R.id.menu_signout_button);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(inject(UserSessionService.class).isUserLoggedIn());
        assertNull(inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL));
        assertEquals(0, SharingPrefs.instance().getFbForegroundCount(ann.uid));
        await(() -> ann.devices.isEmpty());
        Map<String, Intent> opened = allStarted();
        assertTrue(opened.containsKey(MainActivity.class.getName()));
        Intent hardwall = opened.get(SignupActivity.class.getName());
        assertTrue(hardwall.getBooleanExtra(SignupActivity.HARDWALLED, false));
    }

    /** Settings → Change password refuses a mismatch, an empty field and a wrong current password, then changes it on the server. */
    @Test
    public void changePassword() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        Activity settings = settings();
        await(() -> textView(settings.getWindow().getDecorView(), "Change password") != null);
        clickText(settings.getWindow().getDecorView(), "Change password");
        Activity change = launch(started());

        type(change, R.id.pwdOldPasswordField, "secret99");
        type(change, R.id.pwdPasswordField, "newsecret1");
        type(change, R.id.pwdConfirmPasswordField, "newsecret2");
        click(change, R.id.changePasswordNextButton);
        assertEquals(change.getString(R.string.CHANGE_PASSWORD_DONT_MATCH), text(change, R.id.pwdChangeError));
        type(change, R.id.pwdOldPasswordField, "");
        click(change, R.id.changePasswordNextButton);
        assertEquals(change.getString(R.string.CHANGE_PASSWORD_EMPTY_VALUE), text(change, R.id.pwdChangeError));

        type(change, R.id.pwdOldPasswordField, "wrong99");
        type(change, R.id.pwdConfirmPasswordField, "newsecret1");
        click(change, R.id.changePasswordNextButton);
        await(() -> change.getString(R.string.INCORRECT_PASSWORD).equals(text(change, R.id.pwdChangeError)));
        assertEquals("secret99", ann.password);

        type(change, R.id.pwdOldPasswordField, "secret99");
        click(change, R.id.changePasswordNextButton);
        await(() -> change.isFinishing());
        assertEquals("newsecret1", ann.password);
    }

    // ----- helpers -----

    /** The signed-in main screen, its menu's Settings entry, and the Settings screen it opens. */
    private Activity settings() throws Exception {
        Activity main = launchApp();
        started();
        click(main, R.id.menu_settings_button);
        Intent intent = started();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    /** The shown view with that text, or null. */
    private static TextView textView(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** Presses a button of the dialog on screen, once its show listeners have set the buttons up. */
    private static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Taps the row that shows the text (the nearest enclosing view that handles clicks). */
    private static void clickText(View root, String text) {
        View view = textView(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The flag by which the main screen ends the process on its next resume (System.exit, which
     * would end the test run too): read and cleared, as the process end would clear it.
     */
    private static boolean takeHardwallExit() throws Exception {
        Field exit = BaseKlipActivity.class.getDeclaredField("hardwallExit");
        exit.setAccessible(true);
        boolean value = exit.getBoolean(null);
        exit.setBoolean(null, false);
        return value;
    }

    /** The sign-up screen the launcher opens for a logged-out user. */
    private Activity hardwallSignup() throws Exception {
        launchApp();
        Intent intent = started();
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SignupActivity.HARDWALLED, false));
        return launch(intent);
    }

    /** "Other ways" → "no thanks" shows the email field; the email is typed and Next pressed. */
    private void enterEmail(Activity signup, String email) throws Exception {
        click(signup, R.id.signupOtherWays);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        type(signup, R.id.emailTxt, email);
        click(signup, R.id.signupNextButton);
    }

    /** Signs in on the sign-up screen with email and password; returns the screen it opens next. */
    private Intent emailSignIn(Activity signup, String email, String password) throws Exception {
        enterEmail(signup, email);
        await(() -> visible(signup, R.id.emailSignupPasswordLayout));
        type(signup, R.id.pwdPasswordField, password);
        click(signup, R.id.signupNextButton);
        return awaitStarted();
    }

    /** The next activity the app started (taken from the queue), or null. */
    private Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Every activity the app started, by class name (taken from the queue). */
    private Map<String, Intent> allStarted() {
        Map<String, Intent> opened = new HashMap<String, Intent>();
        for (Intent intent = started(); intent != null; intent = started()) {
            opened.put(intent.getComponent().getClassName(), intent);
        }
        return opened;
    }

    /** Waits until the app starts an activity, and takes it. */
    private Intent awaitStarted() throws Exception {
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return started();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }
}
