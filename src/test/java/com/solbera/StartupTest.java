/*
 * Starts the app through the base class's launchApp and checks that the first screen is
 * MainActivity. It then reads the injected controller and the version preferences, and inspects
 * the activity that MainActivity asked to start.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solbera.controller.KlipController;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.SignupActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up from the launcher builds the injector, initialises the model and, logged out, opens the sign-up hardwall. */
public class StartupTest extends KlipTestCase {

    @Test
    public void launcherStartsModelAndHardwall() throws Exception {
        assertEquals("com.android.vending", app().getPackageManager().getInstallerPackageName(app().getPackageName()));
        Activity main = launchApp();
        assertTrue(main instanceof MainActivity);

        assertNotNull(inject(KlipController.class).getKlipModel());
        SharedPreferences version = inject(SharedPreferences.class, "applicationVersionDao.preferences");
        // The defaults (0 and null) are values start-up would not store, so a missing key fails
        // these checks instead of passing.
        assertEquals(1, version.getInt("code", 0));
        assertEquals("1.0", version.getString("name", null));

        // This takes the oldest queued start request and returns null if there is none, in which
        // case the next line throws NullPointerException.
        Intent signup = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertEquals("SIGNUP", signup.getStringExtra("AuthMode"));
        // Defaulting to false makes an absent extra fail the check.
        assertTrue(signup.getBooleanExtra("hardwalled", false));
    }
}
