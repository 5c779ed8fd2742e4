/*
 * Tests send the intents that a browser, a mail, Facebook, another app's share action or a
 * notification would send, and follow the app through each hop. The usual chain is
 * launch(link(...)), which lets the manifest pick the entry activity, then started(...), which
 * takes the intent that activity goes on to start, then launch again to run the target screen.
 * After that, assertShows polls for the expected text. Setup writes records straight into the
 * shared test store, and later reads of those records show what the app sent to the server. Any
 * state that appears asynchronously is polled through await.
 */
package com.solbera;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solbera.controller.KlipController;
import com.solbera.model.domain.Notification;
import com.solbera.model.service.NotificationListener;
import com.solbera.model.service.NotificationService;
import com.solbera.page.previewvideo.PreviewVideoPage;
import com.solbera.view.activities.HashtagActivity;
import com.solbera.view.activities.IncreaseRecordLimitActivity;
import com.solbera.view.activities.KlipViewActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.activities.UserProfileActivity;
import com.solbera.view.activities.VideoRecordingFlowActivity;
import com.solbera.view.activities.WebmailConnectActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intents sent to the app as Android sends them, resolved through the manifest's filters. */
public class DeepLinkJobsTest extends KlipTestCase {

    /** A klip link opens that klip in KlipViewActivity, with its caption and owner. */
    @Test
    public void klipLinkOpensKlip() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        // The klip's 16 bytes are all zero; only the caption and the owner name are checked.
        KlipStore.KlipRec klip = store.addKlip(ann.uid, "Sunset at the pier", new byte[16]);
        signIn(ann.email, ann.password);

        // Read inside out: link builds a VIEW intent, and the inner launch hands it to whatever
        // activity the manifest resolves it to. started waits for that activity to start the next
        // screen, and the outer launch runs that screen.
        Activity view = launch(started(launch(link("klip://open?viewklipid=" + klip.id))));
        assertTrue(view instanceof KlipViewActivity);
        assertShows(view, "Sunset at the pier");
        // The owner appears as @ plus the user name, not as the first or last name.
        assertShows(view, "@ann");
    }

    /** A profile link opens that user's profile. */
    @Test
    public void userLinkOpensProfile() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        signIn(ann.email, ann.password);

        Activity profile = launch(started(launch(link("klip://open?userid=" + bob.uid))));
        assertTrue(profile instanceof UserProfileActivity);
        assertShows(profile, "@bob");
    }

    /** A first-launch link in email mode opens sign-up with its email, which goes on to the sign-up form. */
    @Test
    public void firstLaunchLinkOpensEmailSignup() throws Exception {
        // The firstlaunch value is JSON, encoded with Uri.encode so its quotes and braces survive
        // as one query value. Its email source with loginRequired true selects email sign-up.
        String json = "{\"source\":\"email\",\"email\":\"new@example.com\",\"loginRequired\":true}";
        Activity signup = launch(started(launch(link("klip://open?firstlaunch=" + Uri.encode(json)))));
        assertTrue(signup instanceof SignupActivity);
        assertEquals("new@example.com", ((TextView) signup.findViewById(R.id.emailTxt)).getText().toString());
        // Polled with await rather than asserted at once, since the form may become visible only
        // after the activity has started.
        await(() -> signup.findViewById(R.id.emailSignupFormLayout).getVisibility() == View.VISIBLE);
    }

    /** The lost-password link from the reset mail signs in with the temporary secret and asks for a new password. */
    @Test
    public void lostPasswordLinkSignsInAndAsksForPassword() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        // The reset mail is produced through the UI. The login mode takes the email, Next reveals
        // the reset option, and tapping that option makes the store record a mail to the address.
        Activity login = launch(new Intent(app(), SignupActivity.class).putExtra("AuthMode", "LOGIN"));
        ((TextView) login.findViewById(R.id.emailTxtLogin)).setText("ann@example.com");
        login.findViewById(R.id.signupNextButton).performClick();
        await(() -> login.findViewById(R.id.pwdResetOption).isShown());
        login.findViewById(R.id.pwdResetOption).performClick();
        // lastMail stays null until the reset request reaches the store. Its body is then parsed
        // whole as the link URI.
        await(() -> store.lastMail("ann@example.com") != null);

        Activity signup = launch(started(launch(link(store.lastMail("ann@example.com").body))));
        assertTrue(signup instanceof SignupActivity);
        // Sign-in with the temporary secret happens in the background. The confirm-password field
        // showing afterwards is the prompt for a new password.
        await(() -> inject(KlipController.class).isUserLoggedIn());
        await(() -> signup.findViewById(R.id.pwdConfirmPasswordField).isShown());
    }

    /** A Facebook request link opens the klip the inviter of that request last opened. */
    @Test
    public void facebookRequestLinkOpensInvitersKlip() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        KlipStore.KlipRec shared = store.addKlip(bob.uid, "Bob's shared klip", new byte[16]);
        // Both users get a last viewed klip so the test can tell which one the app picks. Ann's
        // own klip would appear if the request were resolved for the signed-in user instead of for
        // the inviter.
        ann.lastKlipViewed = store.addKlip(ann.uid, "Ann's own klip", new byte[16]).id;
        bob.lastKlipViewed = shared.id;
        // Records request id 5550001 with Bob as its inviter; the link below carries only this id.
        store.addFacebookRequest("5550001", bob.uid);
        signIn(ann.email, ann.password);

        Intent open = started(launch(link("klip://open?fbrequestids=5550001")));
        // The first hop uses the id klipid_var (see ExternalIntentRulesTest). By the time
        // MainActivity starts the next screen, klipId holds Bob's last viewed klip.
        assertEquals(shared.id, open.getData().getQueryParameter("klipId"));
        assertShows(launch(open), "Bob's shared klip");
    }

    /** Web links on the web host open the klip and the profile. */
    @Test
    public void webLinksOpenKlipAndProfile() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        KlipStore.KlipRec klip = store.addKlip(ann.uid, "Harbour lights", new byte[16]);
        signIn(ann.email, ann.password);
        String web = "http://" + Uri.parse(inject(String.class, "webUrl")).getAuthority();

        Activity view = launch(started(launch(link(web + "/view/" + klip.id))));
        assertTrue(view instanceof KlipViewActivity);
        assertShows(view, "Harbour lights");
        Activity profile = launch(started(launch(link(web + "/user/" + bob.uid))));
        assertTrue(profile instanceof UserProfileActivity);
        assertShows(profile, "@bob");
    }

    /** The Facebook application action hands its access token on to the server with /updateuser. */
    @Test
    public void facebookActionUpdatesToken() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn(ann.email, ann.password);
        // The token is FB1., then unpadded URL-safe Base64 of a JSON with id, name and email, then
        // a suffix. The later check on fbId shows the id 1001 inside it reaches Ann's record.
        String token = "FB1." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"id\":\"1001\",\"name\":\"Ann Lee\",\"email\":\"ann@example.com\"}".getBytes(StandardCharsets.UTF_8)) + ".0a1b";

        // The intent has only an action and extras, with no data, so the manifest resolves it by
        // action alone.
        Activity main = launch(new Intent("com.facebook.application.000000000000000")
                .putExtra("access_token", token).putExtra("expires_in", "5184000"));
        assertTrue(main instanceof MainActivity);
        // Ann's store record gets fbToken and fbId when the app's /updateuser call arrives in the
        // background, hence the await.
        await(() -> token.equals(ann.fbToken));
        assertEquals("1001", ann.fbId);
    }

    /** A video shared from another app opens the recording flow at the preview of that video. */
    @Test
    public void sharedVideoOpensPreview() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn(ann.email, ann.password);
        // A real file is needed because its path goes into a file URI and is compared on the
        // preview page. Its 2048 bytes are zeros, and the file is deleted when the JVM exits.
        File video = File.createTempFile("shared", ".mp4");
        video.deleteOnExit();
        Files.write(video.toPath(), new byte[2048]);
        // Robolectric's retriever reports only metadata registered for a path, so HAS_VIDEO is
        // registered here for the file to count as video.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");

        Activity flow = launch(started(launch(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)))));
        assertTrue(flow instanceof VideoRecordingFlowActivity);
        // The cast throws ClassCastException unless the flow opened straight at the preview page.
        PreviewVideoPage page = (PreviewVideoPage) ((VideoRecordingFlowActivity) flow).getFlowController().getCurrentPage();
        assertEquals(video.getPath(), page.getVideoFilePath());
        assertTrue(page.isFromSystemShareAction() && page.isVideoFileValid());
    }

    /** Tapping a like notification opens the klip and marks the notification read on the server. */
    @Test
    public void notificationTapOpensKlipAndMarksRead() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        KlipStore.KlipRec klip = store.addKlip(ann.uid, "Liked klip", new byte[16]);
        // Bob's like on Ann's klip makes the store create the notification that Ann fetches below.
        store.like(bob.uid, klip.id);
        signIn(ann.email, ann.password);
        // Fetches Ann's notifications from offset 0, at most 10, through the app's own service and
        // takes the first.
        Notification news = inject(NotificationService.class).getNotifications(0, 10).getNotifications().get(0);
        ((NotificationListener) inject(KlipController.class)).onNotification(news);  // as a push delivers it

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the posted notification's PendingIntent to the intent it would fire, and
        // launches that intent as a tap would.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity view = launch(started(launch(tap)));
        assertTrue(view instanceof KlipViewActivity);
        assertShows(view, "Liked klip");
        // The store's first notification is marked read once the app's mark-read call arrives,
        // which happens asynchronously.
        await(() -> store.notifications.get(0).read);
    }

    /** In-app links: the klip header's owner link made by the controller, a motto's @name, a caption's #tag. */
    @Test
    public void inAppLinksOpenProfilesAndHashtag() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        store.addUser("carl", "Carl", "Fox", "carl@example.com", "secret99");
        // The motto is set on the store record directly; the profile screen shows it once opened.
        bob.motto = "Surfing with @carl";
        KlipStore.KlipRec klip = store.addKlip(bob.uid, "Sunset at the #pier", new byte[16]);
        signIn(ann.email, ann.password);
        Activity view = launch(started(launch(link("klip://open?viewklipid=" + klip.id))));
        assertShows(view, "Sunset at the #pier");

        // The activity the header click starts is taken from view's own queue and then launched.
        view.findViewById(R.id.klipview_header_profile).performClick();
        Activity owner = launch(started(view));
        assertTrue(owner instanceof UserProfileActivity);
        assertShows(owner, "Surfing with @carl");
        // Span 0 of the motto is the @carl mention; its onClick starts that user's profile.
        clickLink(textView(owner, "Surfing with @carl"), 0);
        Activity mentioned = launch(started(owner));
        assertTrue(mentioned instanceof UserProfileActivity);
        assertShows(mentioned, "@carl");

        // Back on the klip view, the caption's span 0 is the #pier tag.
        clickLink(textView(view, "Sunset at the #pier"), 0);
        Activity hashtag = launch(started(view));
        assertTrue(hashtag instanceof HashtagActivity);
        assertShows(hashtag, "#pier");
    }

    /** The web pages' callbacks reach their handlers: the webmail import's status poll and the invite-all action. */
    @Test
    public void webViewCallbacksReachHandlers() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@gmail.com", "secret99");
        signIn(ann.email, ann.password);
        Activity webmail = launch(new Intent(app(), WebmailConnectActivity.class)
                .putExtra("WebmailAddress", "ann@gmail.com").putExtra("ComesFromSignup", true));
        // Next loads a page into a WebView; webView waits until that view exists and has a loaded
        // URL.
        webmail.findViewById(R.id.connectNextButton).performClick();
        WebView page = webView(webmail);
        // The page is fetched as the WebView would load it. Its first url= value, up to a double
        // quote, is the status callback, which is then handed to the WebViewClient as if the page
        // had navigated there.
        Matcher callback = Pattern.compile("url=([^\"]+)").matcher(fetch(shadowOf(page).getLastLoadedUrl()));
        assertTrue(callback.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback.group(1));
        // Handling the callback ends with the webmail screen finishing.
        await(webmail::isFinishing);

        Activity limits = launch(new Intent(app(), IncreaseRecordLimitActivity.class));
        WebView limitsPage = webView(limits);
        assertTrue(fetch(shadowOf(limitsPage).getLastLoadedUrl()).contains("href=\"klipaction:inviteAll\""));
        // true from shouldOverrideUrlLoading means the client handles the klipaction: URL itself
        // instead of loading it.
        assertTrue(shadowOf(limitsPage).getWebViewClient().shouldOverrideUrlLoading(limitsPage, "klipaction:inviteAll"));
        // Invite-all adds two invites to the store, and the text of the first one contains Gmail.
        await(() -> store.invites.size() == 2);
        assertTrue(store.invites.get(0).contains("Gmail"));
    }

    /**
     * Carries no class, so the manifest's intent filters choose the receiver.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The next activity the given one starts, once it has started one. */
    private Intent started(Activity activity) throws Exception {
        // The one-element array lets the lambda keep what it found. Each poll pops at most one
        // intent and tests it for null.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Each poll first runs the main looper 50 ms forward, so posted and delayed UI work runs. It
     * then looks for a shown TextView whose text equals the given string exactly.
     */
    private void assertShows(Activity activity, String text) throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return textView(activity, text) != null;
        });
    }

    /**
     * getUrls returns the text's URL spans in order; an index past the last one throws.
     */
    private static void clickLink(View text, int index) {
        ((TextView) text).getUrls()[index].onClick(text);
    }

    /**
     * Searches only this activity's window from its decor view, and returns null if nothing
     * matches.
     */
    private static TextView textView(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    /**
     * Waits for both a shown WebView and a URL loaded into it, because callers fetch that URL.
     */
    private WebView webView(Activity activity) throws Exception {
        WebView[] found = new WebView[1];
        await(() -> (found[0] = find(activity.getWindow().getDecorView(), WebView.class, null)) != null
                && shadowOf(found[0]).getLastLoadedUrl() != null);
        return found[0];
    }

    /**
     * Depth-first search that returns the first shown match, checking a parent before its
     * children. A non-null text requires the type to be TextView or a subclass, because of the
     * cast below.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // isShown is false when the view or any ancestor is hidden. Hidden branches are still
        // walked, but they never match.
        if (type.isInstance(view) && view.isShown()
                && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Loads a page as the WebView would. */
    private static String fetch(String url) throws Exception {
        // Loads the page through java.net.URL rather than the WebView, with the body read whole as
        // UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
