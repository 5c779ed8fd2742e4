/*
 * Tests call KlipExternalIntentUtils.translateToLocalIntent directly to fix how each incoming URI
 * becomes an in-app intent, with null meaning the link is not handled. Other tests drive
 * MainActivity's lifecycle by hand to see when a link or a notification is acted on. translate
 * parses a URI string, and firstLaunch wraps JSON written with single quotes as a firstlaunch
 * parameter. Results are compared against the KLIP_VIEW and PROFILE prefixes. Several tests check
 * that a pending link or extra starts its screen once and never again on later resumes.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solbera.model.domain.Notification;
import com.solbera.utils.KlipExternalIntentUtils;
import com.solbera.view.activities.FollowMeRequestsActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.MessagingActivity;
import com.solbera.view.activities.SettingsActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.activities.UserProfileActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the deep links rest on. */
public class ExternalIntentRulesTest extends KlipTestCase {

    /**
     * The ids follow these prefixes exactly as they came in, still encoded: k%201 stays k%201.
     */
    private static final String KLIP_VIEW = "content://com.solbera.provider.klip/klip-view?klipId=";
    private static final String PROFILE = "content://com.solbera.provider.user/basic-user?userId=";

    /** klip: links: the first known parameter wins; lost-password and Facebook request links; anything else is not handled. */
    @Test
    public void klipSchemeCases() {
        // userid comes first in the query, yet the result is the klip view, so viewklipid is
        // looked for before userid.
        Intent klip = translate("klip://x?userid=u1&viewklipid=k%201");
        assertEquals(KLIP_VIEW + "k%201", klip.getDataString());
        // Setting the package limits resolution to this app's own components.
        assertEquals(app().getPackageName(), klip.getPackage());
        assertEquals(PROFILE + "u1", translate("klip://x?userid=u1").getDataString());

        // The whole original link travels as data, so the temporary secret reaches SignupActivity
        // inside it.
        Intent lost = translate("klip://lostpassword?tempsecret=ab12");
        assertEquals(SignupActivity.class.getName(), lost.getComponent().getClassName());
        assertEquals("klip://lostpassword?tempsecret=ab12", lost.getDataString());
        assertTrue(lost.getBooleanExtra("showSignupDialog", false));

        // The klip is not known yet, so the data uses the literal id klipid_var. The
        // comma-separated request ids go along unchanged as an extra.
        Intent request = translate("klip://x?fbrequestids=11,12");
        assertEquals(KLIP_VIEW + "klipid_var", request.getDataString());
        assertEquals("11,12", request.getStringExtra("fbrequestids"));

        // requestids without the fb prefix, an unknown parameter, and a firstlaunch value that is
        // not JSON all give null.
        assertNull(translate("klip://x?requestids=11"));
        assertNull(translate("klip://x?other=1"));
        assertNull(translate("klip://x?firstlaunch=not-json"));
    }

    /** firstlaunch JSON: a login-required link without a Facebook token opens sign-up (pre-filled in email mode), else the named klip. */
    @Test
    public void firstLaunchCases() {
        // With loginRequired, no Facebook token and a source other than email, the result is plain
        // sign-up with no data, even though a klip is named.
        Intent signup = firstLaunch("{'source':'unknown','viewklipid':'k1','loginRequired':true}");
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertNull(signup.getData());

        // In email mode the extras carry the email, the klip to open after sign-up, and the flag
        // forcing email sign-up mode.
        Intent email = firstLaunch("{'source':'email','email':'a@b.com','viewklipid':'k1','loginRequired':true}");
        assertEquals("a@b.com", email.getStringExtra("EmailLogin"));
        assertEquals("k1", email.getStringExtra("viewklipid"));
        assertTrue(email.getBooleanExtra("setForceEmailSignUpLoginMode", false));

        // Without loginRequired the klip opens whatever the source is. With a Facebook token and
        // app id present, loginRequired does not stop it either.
        assertEquals(KLIP_VIEW + "k1", firstLaunch("{'source':'unknown','viewklipid':'k1'}").getDataString());
        assertEquals(KLIP_VIEW + "k1", firstLaunch("{'source':'email','viewklipid':'k1'}").getDataString());
        assertEquals(KLIP_VIEW + "k1", firstLaunch(
                "{'source':'facebook','viewklipid':'k1','facebooktoken':'t','facebookAppId':'1','loginRequired':true}").getDataString());
        // With neither a klip nor a login requirement, the intent only carries the
        // requireAskFacebookLatestRequest flag.
        assertTrue(firstLaunch("{'source':'unknown'}").getBooleanExtra("requireAskFacebookLatestRequest", false));
        // Without a source there is no data, even though viewklipid is present.
        assertNull(firstLaunch("{'viewklipid':'k1'}").getData());
    }

    /** Web links need /view/<id> or /user/<id> and, to reach the app, the web host; foreign and unknown schemes are not handled. */
    @Test
    public void webLinksAndForeignSchemes() {
        // The view segment matches regardless of case, and segments after the id are ignored:
        // /VIEW/k1/extra gives k1. The translator itself accepts localhost.
        assertEquals(KLIP_VIEW + "k1", translate("http://localhost/VIEW/k1/extra").getDataString());
        assertEquals(PROFILE + "u1", translate("http://localhost/user/u1").getDataString());
        assertNull(translate("http://localhost/view"));
        assertNull(translate("http://localhost/watch/k1"));
        // A foreign web host is stopped before the translator: no filter in the manifest resolves
        // it.
        assertNull(app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/view/k1")), 0));

        // Other apps' callback schemes, the upper-case KLIP scheme, a URI with no scheme, and null
        // all give null, so the scheme comparison is case-sensitive.
        assertNull(translate("fb244479162260406://authorize?access_token=t"));
        assertNull(translate("youtube219599544727871://watch?v=x"));
        assertNull(translate("KLIP://x?viewklipid=k1"));
        assertNull(translate("x?viewklipid=k1"));
        assertNull(KlipExternalIntentUtils.translateToLocalIntent(app(), null));
    }

    /** A signed-in user's link in a foreign scheme reaches MainActivity and opens nothing. */
    @Test
    public void foreignSchemeLinkOpensNothing() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn(ann.email, ann.password);
        // The link reaches MainActivity through the manifest, and nothing starts afterwards.
        Activity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fb244479162260406://authorize?access_token=t")));
        assertTrue(main instanceof MainActivity);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Logged out, the link waits behind the hardwall and opens once after login. */
    @Test
    public void loggedOutLinkWaitsForLogin() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.KlipRec klip = store.addKlip(ann.uid, "Waiting klip", new byte[16]);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("klip://open?viewklipid=" + klip.id));
        // Resolving the link first makes it explicit; a missing filter for klip: links would fail
        // the test here with a null result.
        link.setClassName(app(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link).setup();
        // Logged out, the first start is the hardwall screen, marked by its extra, and the link
        // itself is held back.
        Intent wall = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(wall.getBooleanExtra("hardwalled", false));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Leaves MainActivity as if the hardwall screen covered it, then signs in meanwhile.
        main.pause().stop();
        signIn(ann.email, ann.password);
        // Returning to MainActivity with a CLEAR_TOP intent makes the pending link open as the
        // klip view.
        main.newIntent(new Intent(app(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).restart().start().resume();
        assertEquals(KLIP_VIEW + klip.id, shadowOf(main.get()).getNextStartedActivity().getDataString());
        // Another pause and resume starts nothing, so the pending link is cleared once it has been
        // used.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** A tap opens the screen for the notification's action, a message sender's thread, or the follow-me requests. */
    @Test
    public void notificationTapRouting() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        signIn(ann.email, ann.password);

        // The follow action with target 1 opens the sender's profile. nonverifiedemail with the
        // same target and sender opens settings instead.
        Intent follow = tap(notification("follow", 1, bob.uid));
        assertEquals(UserProfileActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals(bob.uid, follow.getData().getQueryParameter("userId"));
        assertEquals(SettingsActivity.class.getName(), tap(notification("nonverifiedemail", 1, bob.uid)).getComponent().getClassName());
        // The sender_id and follow_me_request_notification extras route on their own, with no
        // Notification object.
        assertEquals(MessagingActivity.class.getName(),
                tap(new Intent(app(), MainActivity.class).putExtra("sender_id", bob.uid)).getComponent().getClassName());
        assertEquals(FollowMeRequestsActivity.class.getName(),
                tap(new Intent(app(), MainActivity.class).putExtra("follow_me_request_notification", "1")).getComponent().getClassName());
    }

    /** The follow-me request extra opens the requests screen once; later resumes of the main screen open nothing. */
    @Test
    public void followMeRequestOpensOnce() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn(ann.email, ann.password);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("follow_me_request_notification", "1")).setup();
        assertEquals(FollowMeRequestsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // The extra is used up by the first start, so resuming again opens nothing.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * Launches MainActivity with the intent and waits for the first activity it starts.
     */
    private Intent tap(Intent intent) throws Exception {
        Activity main = launch(intent);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Builds a Notification with the fixed id n1 and passes it to MainActivity as the notification
     * extra.
     */
    private Intent notification(String action, int target, String sender) {
        Notification n = new Notification();
        n.setId("n1");
        n.setAction(action);
        n.setTarget(target);
        n.setSenderId(sender);
        return new Intent(app(), MainActivity.class).putExtra("notification", n);
    }

    private Intent translate(String uri) {
        return KlipExternalIntentUtils.translateToLocalIntent(app(), Uri.parse(uri));
    }

    private Intent firstLaunch(String json) {
        // Single quotes become double quotes so the JSON stays readable in the tests, then
        // Uri.encode turns it into one query value: {'a':1} becomes %7B%22a%22%3A1%7D.
        return translate("klip://x?firstlaunch=" + Uri.encode(json.replace('\'', '"')));
    }
}
