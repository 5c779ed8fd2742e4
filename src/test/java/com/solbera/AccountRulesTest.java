/*
 * Checks the account rules of sign-in end to end by driving real screens under Robolectric, with
 * KlipStore holding the users and KlipTestCase supplying signIn, launchApp, launch, inject and
 * await. Each test sets up store records, types into fields, presses buttons and waits for
 * background calls, then checks both the screen and the stored state: the store record, the
 * session service and the account manager. The helpers at the end idle the main looper before
 * reading or pressing dialogs, because dialogs are posted rather than shown at once.
 */
package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.impl.AccountManagerServiceImpl;
import com.solbera.utils.SharingPrefs;
import com.solbera.view.activities.ChangePasswordActivity;

import localserver.KlipStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the sign-in jobs rest on: signed calls and the stored session, stored accounts, input checks. */
public class AccountRulesTest extends KlipTestCase {

    /** SharingPrefs is process-wide: the next test starts with the default hardwall. */
    @After
    public void resetHardwall() {
        SharingPrefs.instance().setHardwalled(1);
    }

    /** A stored session with a wrong secret signs calls the server refuses: nothing changes, the screen stays usable. */
    @Test
    public void wrongSecretIsRefused() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        // This runs after signIn, so the session already exists and only its secret is replaced
        // before the app starts.
        inject(SharedPreferences.class, "klip-signInResult.preferences").edit().putString("secret", "0badc0de").commit();

        launchApp();
        Activity change = launch(new Intent(app(), ChangePasswordActivity.class));
        type(change, R.id.pwdOldPasswordField, "secret99");
        type(change, R.id.pwdPasswordField, "newsecret1");
        type(change, R.id.pwdConfirmPasswordField, "newsecret1");
        click(change, R.id.changePasswordNextButton);
        // The button is disabled while the change request is in flight.
        assertFalse(change.findViewById(R.id.changePasswordNextButton).isEnabled());
        // It is enabled again once the refused call returns, which is the point at which the
        // outcome can be checked.
        await(() -> change.findViewById(R.id.changePasswordNextButton).isEnabled());
        // The store record still holds the old password, so the server did not apply the change.
        assertEquals("secret99", ann.password);
        assertFalse(change.isFinishing());
        assertTrue(inject(UserSessionService.class).isUserLoggedIn());
    }

    /** The accounts a login stores are read back by a fresh account manager, as after a restart. */
    @Test
    public void storedAccountsSurviveRestart() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        Activity signup = hardwallSignup();
        enterEmail(signup, "ann@example.com");
        await(() -> signup.findViewById(R.id.emailSignupPasswordLayout).isShown());
        type(signup, R.id.pwdPasswordField, "secret99");
        click(signup, R.id.signupNextButton);
        // Waiting on the injected manager ensures the login has finished writing the account
        // before a second manager reads it.
        await(() -> inject(AccountManagerService.class).getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL) != null);

        // A new instance given only the context can see the account only if it was persisted, not
        // just held in memory.
        AccountManagerServiceImpl restarted = new AccountManagerServiceImpl();
        restarted.setContext(app());
        KlipAccount account = restarted.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL);
        assertEquals("ann@example.com", account.getUsername());
        // Exactly one account means the login stored no duplicate.
        assertEquals(1, restarted.getAccounts().size());
    }

    /** An empty or malformed email is refused before any call; the sign-up form refuses a short or unconfirmed password. */
    @Test
    public void signUpInputChecks() throws Exception {
        Activity signup = hardwallSignup();
        // The empty string and an address with no '@' must each bring up the invalid-email dialog.
        for (String email : new String[] { "", "bob.example.com" }) {
            enterEmail(signup, email);
            assertEquals(signup.getString(R.string.SETTINGS_INVALID_EMAIL_MESSAGE), dialogMessage());
            // Closing the dialog leaves the email field shown for the next value.
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertTrue(signup.findViewById(R.id.emailTxt).isShown());
        }

        enterEmail(signup, "bob@example.com");
        await(() -> signup.findViewById(R.id.emailSignupFormLayout).isShown());
        type(signup, R.id.firstNameEdit, "Bob");
        type(signup, R.id.userNameEdit, "bobray");
        // "short1" has six characters and is refused as too short before any match check.
        type(signup, R.id.passwordEdit, "short1");
        type(signup, R.id.passwordConfirmEdit, "short1");
        click(signup, R.id.signupNextButton);
        assertEquals(signup.getString(R.string.PASSWORD_TOO_SHORT), text(signup, R.id.pwdSignupError));
        // Only the first field changes, so "longpass1" against the confirmation "short1" now
        // yields the mismatch error.
        type(signup, R.id.passwordEdit, "longpass1");
        click(signup, R.id.signupNextButton);
        assertEquals(signup.getString(R.string.CHANGE_PASSWORD_DONT_MATCH), text(signup, R.id.pwdSignupError));
        // No user record and no session means neither refusal reached the server.
        assertNull(store.userByEmail("bob@example.com"));
        assertFalse(inject(UserSessionService.class).isUserLoggedIn());
    }

    /** A wrong password at the password step is refused by the server and said so; no session is stored. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        Activity signup = hardwallSignup();
        enterEmail(signup, "ann@example.com");
        await(() -> signup.findViewById(R.id.emailSignupPasswordLayout).isShown());
        type(signup, R.id.pwdPasswordField, "wrongpass");
        click(signup, R.id.signupNextButton);
        // This waits for the latest dialog to be an alert carrying the server's not-found message.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && signup.getString(R.string.error_signin_400_NOT_FOUND_1).equals(dialogMessage()));
        assertTrue(signup.findViewById(R.id.emailSignupPasswordLayout).isShown());
        assertFalse(inject(UserSessionService.class).isUserLoggedIn());
    }

    // ----- helpers -----

    private Activity hardwallSignup() throws Exception {
        launchApp();
        // The app is expected to start the sign-up screen itself, so that started intent is
        // launched.
        return launch(shadowOf(app()).getNextStartedActivity());
    }

    /** "Other ways" → "no thanks" shows the email field; the email is typed and Next pressed. */
    private void enterEmail(Activity signup, String email) {
        // The "other ways" path is taken only while the email field is hidden, so repeated calls
        // reuse the visible field.
        if (!signup.findViewById(R.id.emailTxt).isShown()) {
            click(signup, R.id.signupOtherWays);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        type(signup, R.id.emailTxt, email);
        click(signup, R.id.signupNextButton);
    }

    private static String dialogMessage() {
        // Idling the main looper lets the posted dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick returns false for a view with no click listener, so the assertion fails on
        // a dead button.
        assertTrue(activity.findViewById(id).performClick());
    }
}
