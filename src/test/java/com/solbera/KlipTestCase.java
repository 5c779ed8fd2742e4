package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.solbera.application.KlipApplication;
import com.solbera.model.domain.SignIn;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;

import localserver.KlipServer;
import localserver.KlipStore;

import com.solbera.utils.SharingPrefs;
import com.solbera.view.activities.BaseKlipActivity;

import org.junit.Before;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does: the application from the manifest, then the activity that an intent names. */
@RunWith(RobolectricTestRunner.class)
public abstract class KlipTestCase {
    private static KlipServer server;

    /** The server replacement, emptied for each test. */
    protected KlipStore store;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new KlipServer();
            server.start();
        }
        store = server.getStore();
        store.clear();
        // Each test is a new start of the app: what a process keeps in static fields starts over.
        ReflectionHelpers.setStaticField(SharingPrefs.class, "theInstance", null);
        for (String flag : new String[] {"isApplicationStarted", "showOpenGraphAlert", "hardwallExit", "hardwalledSignupDisplayed"}) {
            ReflectionHelpers.setStaticField(BaseKlipActivity.class, flag, false);
        }
        // Installed from the store, as users have it: HockeySDK's update check then stays off the network.
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.android.vending");
    }

    /** Signs in through the app's own services, as its sign-in screens do after the password step. */
    protected SignInResult signIn(String email, String password) {
        SignIn signIn = new SignIn();
        signIn.setEmail(email);
        signIn.setPassword(password);
        SignInResult result = inject(UsersService.class).signIn(signIn);
        inject(UserSessionService.class).createUserSession(result);
        return result;
    }

    protected KlipApplication app() {
        return (KlipApplication) RuntimeEnvironment.getApplication();
    }

    protected <T> T inject(Class<T> type) {
        return app().getInjector().getInstance(type);
    }

    protected <T> T inject(Class<T> type, String name) {
        return app().getInjector().getInstance(Key.get(type, Names.named(name)));
    }

    /** The launcher activity from the manifest, as the home screen starts it. */
    protected Activity launchApp() throws Exception {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The activity an intent resolves to, created, started and resumed. */
    protected Activity launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            intent.setClassName(app(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
