/*
 * Tests the klip view screen against the local server store: each test creates users and klips in
 * the store, opens a klip through its content link and checks what the screen shows and what
 * reaches the store. Most tests go through openKlip, which signs Ann in, starts the app and waits
 * until the klip's play button is shown. The text helpers walk the view tree and collect visible
 * TextView text into a list whose string form is searched with contains. Playback tests record
 * every MediaPlayer created after players() is called and wait on shadow state; activities started
 * by the screen are read as recorded intents, and results are fed back by hand through
 * receiveResult.
 */
package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solbera.model.domain.ApplicationState;
import com.solbera.controller.KlipController;
import com.solbera.view.KlipViewListAdapter;
import com.solbera.view.MosaicListView;
import com.solbera.view.activities.KlipViewActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.PostCommentActivity;
import com.solbera.view.activities.ShareFlowActivity;
import com.solbera.view.activities.UserProfileActivity;
import com.solbera.view.activities.VideoRecordingFlowActivity;
import com.keyes.youtube.OpenYouTubePlayerActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Viewing and playing klips, opened from a klip link against the server replacement. */
public class KlipViewJobsTest extends KlipTestCase {

    /**
     * Set by users(); they stay null until it runs, and the store is cleared before each test, so
     * each test calls it first.
     */
    private KlipStore.UserRec ann, bob;

    private void users() {
        ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw123456");
    }

    /** Ann, signed in, starts the app (which loads her profile) and opens the klip's link; waits for the klip's rows. */
    private Activity openKlip(String klipId) throws Exception {
        signIn("ann@example.com", "secret99");
        launchApp();
        // Waits until the controller's model holds Ann's user, so the klip screen opened next
        // already has the signed-in user when it judges what is her own.
        await(() -> inject(KlipController.class).getKlipModel().getUser() != null);
        // The intent names no component, so launch resolves it through the package manager; the
        // klip id travels in the klipId query parameter.
        Activity a = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.solbera.provider.klip/klip-view?klipId=" + klipId)));
        await(() -> a.findViewById(R.id.klipPlay) != null && a.findViewById(R.id.klipPlay).isShown());
        return a;
    }

    /**
     * Depth-first walk that collects the text of shown TextViews, buttons and edit fields
     * included; children of hidden groups are left out because isShown is false whenever an
     * ancestor is hidden.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private static String shown(Activity a) {
        // The list's string form, such as "[Sunset #beach, @bob]", lets tests match text that
        // spans one view with contains.
        return texts(a.getWindow().getDecorView(), new ArrayList<>()).toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog it returns an empty string, so a contains check fails as an assertion
        // instead of throwing a NullPointerException.
        return d == null ? "" : texts(d.getWindow().getDecorView(), new ArrayList<>()).toString();
    }

    private static TextView click(View v) {
        // performClick alone would run the listener of a hidden view too; this assertion makes the
        // click act like a user's tap.
        assertTrue(v.isShown());
        v.performClick();
        return v instanceof TextView ? (TextView) v : null;
    }

    /** Taps the header's menu button and then the menu entry with that label. */
    private void menu(Activity a, String label) throws Exception {
        click(a.findViewById(R.id.button_menu_icon));
        // The menu is a popup window owned by the application, so it is found through the app's
        // shadow rather than through the activity.
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        for (View v : content.getTouchables()) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                // Lets the work posted by the chosen entry run before the caller checks dialogs or
                // the store.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists every text in the popup, so a renamed entry shows up in the failure.
        throw new AssertionError("no menu entry " + label + " in " + texts(content, new ArrayList<>()));
    }

    private Intent nextStarted(Activity a, Class<?> type) {
        // Consumes the recorded intent, so a second call returns the next one started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.klipView);
    }

    /**
     * Counts adapter items, not laid-out child views, so rows scrolled off screen count too.
     */
    private int countRows(Activity a, Class<?> model) {
        int n = 0;
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            n += model.isInstance(list(a).getAdapter().getItem(i)) ? 1 : 0;
        }
        return n;
    }

    /**
     * Looks only at rows currently laid out, returning the first whose text contains the given
     * string, or null; callers scroll or wait first.
     */
    private View rowWithText(Activity a, String text) {
        ListView l = list(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            if (texts(l.getChildAt(i), new ArrayList<>()).toString().contains(text)) {
                return l.getChildAt(i);
            }
        }
        return null;
    }

    /** A klip link shows the klip's title, owner and counts. */
    @Test
    public void klipDetail() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Sunset #beach", new byte[]{1, 2, 3});
        store.like(ann.uid, k.id);
        store.follow(ann.uid, bob.uid);
        store.addComment(ann.uid, k.id, "nice");
        Activity a = openKlip(k.id);
        // Follower count and comments come in a later response than the klip itself, hence the
        // wait.
        await(() -> shown(a).contains("1 follower") && shown(a).contains("@ann nice"));
        assertTrue(shown(a).contains("Sunset #beach"));
        assertTrue(shown(a).contains("@bob"));
        // One like from Ann was stored, so the bar reads "1".
        assertEquals("1", ((TextView) a.findViewById(R.id.comment_bar_like_count)).getText().toString());
        // Bob has no picture, so none is asked for him.
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            if (list(a).getAdapter().getItem(i) instanceof KlipViewListAdapter.PreviewRowModel) {
                assertFalse(((KlipViewListAdapter.PreviewRowModel) list(a).getAdapter().getItem(i)).getOwner().isHavingPicture());
            }
        }
    }

    /** A klip removed from the server shows "deleted" and the screen closes with the message. */
    @Test
    public void deletedKlip() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Gone", null);
        // The klip is marked deleted before the screen opens, so the first load already gets it as
        // deleted.
        k.deleted = true;
        signIn("ann@example.com", "secret99");
        Activity a = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.solbera.provider.klip/klip-view?klipId=" + k.id)));
        // Checked right after launch with no wait: the dialog already exists when setup returns.
        assertTrue(dialogText().contains("This klip has been deleted."));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dismissButton));
        // Clicking dismiss must close the screen; a method reference works as the Callable because
        // isFinishing returns a boolean.
        await(a::isFinishing);
    }

    /** The first 25 comments come with the klip; scrolling to the end loads the rest; a one-tap comment shows its icon. */
    @Test
    public void commentsPageAndOneTapIcons() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Party", null);
        // Bob's single comment is the one-tap comment whose icon is checked at the end.
        store.addComment(bob.uid, k.id, "\ud83d\ude0a");
        // Together with Bob's, this gives 30 comments: 25 in the first page and 5 more after
        // scrolling.
        for (int i = 1; i <= 29; i++) {
            store.addComment(ann.uid, k.id, "comment " + i);
        }
        Activity a = openKlip(k.id);
        await(() -> countRows(a, KlipViewListAdapter.CommentRowModel.class) == 25);
        ListView l = list(a);
        // At most five scroll attempts, each moving to the last row and waiting until it is
        // visible or all 30 comments are in, so a load that never comes still ends in the final
        // await.
        for (int i = 0; i < 5 && countRows(a, KlipViewListAdapter.CommentRowModel.class) < 30; i++) {
            l.setSelection(l.getAdapter().getCount() - 1);
            await(() -> l.getLastVisiblePosition() == l.getAdapter().getCount() - 1 || countRows(a, KlipViewListAdapter.CommentRowModel.class) == 30);
        }
        await(() -> countRows(a, KlipViewListAdapter.CommentRowModel.class) == 30);
        // Scrolls to the end again, where Bob's row is expected to be laid out once all 30 are in.
        l.setSelection(l.getAdapter().getCount() - 1);
        await(() -> rowWithText(a, "@bob") != null);
        View overlay = rowWithText(a, "@bob").findViewById(R.id.commenterPhotoOverlay);
        assertTrue(overlay.isShown());
        // The overlay's drawable must come from R.drawable.smile, the icon for this kind of
        // comment.
        assertEquals(R.drawable.smile, shadowOf(((android.widget.ImageView) overlay).getDrawable()).getCreatedFromResId());
    }

    /** A klip open on the main screen without comments shows, when Ann comes back to the app, all 30 comments posted meanwhile. */
    @Test
    public void allCommentsShownOnReturn() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Party", null);
        signIn("ann@example.com", "secret99");
        // Kept as an ActivityController, so the test can drive pause, stop, restart and resume
        // itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        MosaicListView mosaic = main.get().findViewById(R.id.mosaicView);
        await(() -> mosaic.getListAdapter() != null && mosaic.getListAdapter().getCount() == 1);
        // a tap on the thumbnail (a tap right after the list scrolled is no click) opens the klip in place
        await(() -> {
            long now = SystemClock.uptimeMillis();
            mosaic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 80, 0));
            mosaic.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 80, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return inject(KlipController.class).getApplicationState() == ApplicationState.KLIP_VIEW;
        });
        // One "no comments" row proves the klip loaded with none before the app is stopped.
        await(() -> list(main.get()).getAdapter() != null && countRows(main.get(), KlipViewListAdapter.NoCommentsRowModel.class) == 1);
        // The 30 comments are posted while the activity is stopped, so only a reload on return can
        // show them.
        main.pause().stop();
        for (int i = 1; i <= 30; i++) {
            store.addComment(bob.uid, k.id, "comment " + i);
        }
        main.restart().resume();
        await(() -> countRows(main.get(), KlipViewListAdapter.CommentRowModel.class) == 30);
        // The "no comments" row must be gone once the comments show.
        assertEquals(0, countRows(main.get(), KlipViewListAdapter.NoCommentsRowModel.class));
    }

    /** The klip's video URL plays on the media player once prepared. */
    private MediaPlayer play(Activity a, String url, List<MediaPlayer> players) throws Exception {
        // A 5000 ms duration for this URL lets the shadow player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        click(a.findViewById(R.id.klipPlay));
        return started(url, players);
    }

    private MediaPlayer started(String url, List<MediaPlayer> players) throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        MediaPlayer[] p = new MediaPlayer[1];
        await(() -> {
            for (MediaPlayer mp : players) {
                // A player matches only when started on this exact source; if several match, the
                // last in creation order is kept.
                if (shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(url).equals(shadowOf(mp).getDataSource())) {
                    p[0] = mp;
                }
            }
            return p[0] != null;
        });
        return p[0];
    }

    private List<MediaPlayer> players() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is static and records each player created after this call, so it must run
        // before the screen opens.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        return players;
    }

    /** Tapping play plays the klip's video URL inline; an incoming call pauses it and the end of the call resumes it. */
    @Test
    public void inlinePlaybackPausedByCall() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Waves", new byte[]{1, 2, 3});
        List<MediaPlayer> players = players();
        Activity a = openKlip(k.id);
        MediaPlayer mp = play(a, inject(String.class, "klipsUrl") + "/" + k.id + "_web2.mp4", players);
        assertTrue(mp.isPlaying());

        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must pause playback at once, with no looper step.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertFalse(mp.isPlaying());
        // Back to idle, playback resumes on the same player.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(mp.isPlaying());
    }

    /** A dynamic URL that fails is fetched again from the server once and the new URL plays. */
    @Test
    public void failedUrlIsRefreshed() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Hosted", null);
        String base = inject(String.class, "klipsUrl") + "/" + k.id + "_web2.mp4";
        // A URL with a query signature plus an expiry one hour ahead, in seconds (milliseconds
        // divided by 1000, plus 3600), marks the klip's URL as dynamic.
        k.url = base + "?sig=old";
        k.urlExpires = System.currentTimeMillis() / 1000 + 3600;
        List<MediaPlayer> players = players();
        Activity a = openKlip(k.id);
        // The store's URL as loaded with the klip, with an I/O error scheduled 100 ms into
        // playback.
        String old = k.url;
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(old), failing);
        // Changed after the screen loaded, so only a fresh request to the server can return the
        // new URL that must then play.
        k.url = base + "?sig=new";
        assertTrue(play(a, k.url, players).isPlaying());
        // The failing URL must have been tried first, by at least one recorded player.
        assertTrue(players.stream().anyMatch(mp -> DataSource.toDataSource(old).equals(shadowOf(mp).getDataSource())));
    }

    /** The expand button turns playback fullscreen; back returns to the klip. */
    @Test
    public void fullscreenOnExpand() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Big", new byte[]{1});
        List<MediaPlayer> players = players();
        Activity a = openKlip(k.id);
        play(a, inject(String.class, "klipsUrl") + "/" + k.id + "_web2.mp4", players);
        // Clicked directly, without the shown check, since the expand button is used right after
        // playback starts.
        a.findViewById(R.id.klipVideoBarExpand).performClick();
        KlipController controller = inject(KlipController.class);
        assertEquals(ApplicationState.KLIP_VIEW_FULLSCREEN, controller.getApplicationState());
        assertTrue(a.findViewById(R.id.videoContainer).isShown());
        // In fullscreen the klip list is removed from the view tree, not just hidden.
        assertNull(a.findViewById(R.id.klipView));
        a.onBackPressed();
        assertEquals(ApplicationState.KLIP_VIEW, controller.getApplicationState());
        assertTrue(a.findViewById(R.id.klipView).isShown());
        assertFalse(a.isFinishing());
    }

    /** A YouTube-hosted klip opens the YouTube player stand-in with its video id. */
    @Test
    public void youtubeKlip() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Tube", null);
        k.youtubeId = "dQw4w9WgXcQ";
        // Robolectric's player has no duration before a data source (a device's reports 0), and the app reads it here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("none"), new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("none")));
        Activity a = openKlip(k.id);
        click(a.findViewById(R.id.klipPlay));
        // Started after a delay, so the test waits for the intent to be recorded.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent yt = nextStarted(a, OpenYouTubePlayerActivity.class);
        // The video id travels in the data as a ytv: URI and the klip id in the KLIPID extra.
        assertEquals("ytv://dQw4w9WgXcQ", yt.getDataString());
        assertEquals(k.id, yt.getStringExtra("KLIPID"));
        assertTrue(shown(launch(yt)).contains("YouTube video dQw4w9WgXcQ"));
    }

    /** Like and unlike change the count on the screen and on the server. */
    @Test
    public void likeUnlike() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Likeable", null);
        // Bob's own like makes the count start at 1.
        store.like(bob.uid, k.id);
        Activity a = openKlip(k.id);
        TextView count = (TextView) a.findViewById(R.id.comment_bar_like_count);
        await(() -> a.findViewById(R.id.comment_bar_like).isShown());
        click(a.findViewById(R.id.comment_bar_like));
        // The count changes at once, before the server answers; the store is then awaited
        // separately.
        assertEquals("2", count.getText().toString());
        await(() -> k.likes.containsKey(ann.uid));
        click(a.findViewById(R.id.comment_bar_dislike));
        assertEquals("1", count.getText().toString());
        await(() -> !k.likes.containsKey(ann.uid));
    }

    /**
     * Waits until the suggestion list is shown and has items, then checks that the first is the
     * expected one.
     */
    private ListView suggestions(Activity c, String first) throws Exception {
        ListView sug = (ListView) c.findViewById(R.id.suggestions);
        await(() -> sug.isShown() && sug.getAdapter().getCount() > 0);
        assertEquals(first, sug.getAdapter().getItem(0));
        return sug;
    }

    /** A comment typed with #tag and @user suggestions appears in the list and on the server; an empty one can't be sent. */
    @Test
    public void addComment() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Sunset #beach", null);
        Activity a = openKlip(k.id);
        click(a.findViewById(R.id.comment_bar_chat));
        Intent request = nextStarted(a, PostCommentActivity.class);
        Activity c = launch(request);
        View next = c.findViewById(R.id.commentNextButton);
        // Next stays disabled while the comment is empty.
        assertFalse(next.isEnabled());
        EditText editor = (EditText) c.findViewById(R.id.commentEditor);
        // Typing the prefix "#be" makes the klip's tag offered first.
        editor.setText("Love it #be");
        suggestions(c, "#beach").performItemClick(null, 0, 0);
        editor.append("@bob");
        suggestions(c, "@bob").performItemClick(null, 0, 0);
        // Each chosen suggestion is inserted followed by a space, so the text ends in a space.
        assertEquals("Love it #beach @bob ", editor.getText().toString());
        click(next);
        // The editor's result is handed to the klip screen as if the editor had returned it.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        await(() -> shown(a).contains("@ann Love it #beach @bob"));
        // The stored text keeps the trailing space.
        assertEquals("Love it #beach @bob ", store.commentsOf(k.id).get(0).text);
    }

    /** Tapping an own comment shows its delete button, which removes it from the list and the server. */
    @Test
    public void deleteOwnComment() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Clip", null);
        store.addComment(ann.uid, k.id, "oops");
        Activity a = openKlip(k.id);
        await(() -> rowWithText(a, "@ann oops") != null);
        View row = rowWithText(a, "@ann oops");
        ListView l = list(a);
        // An item click selects the row, which is what makes its delete button appear.
        l.performItemClick(row, l.getPositionForView(row), 0);
        click(row.findViewById(R.id.commentDeleteButton));
        await(() -> store.commentsOf(k.id).isEmpty());
        await(() -> rowWithText(a, "oops") == null);
    }

    /** Tapping an own klip's title edits it; the new title reaches the server and the screen. */
    @Test
    public void editOwnTitle() throws Exception {
        users();
        // Ann owns this klip, so its title is editable.
        KlipStore.KlipRec k = store.addKlip(ann.uid, "Old title", null);
        Activity a = openKlip(k.id);
        click(a.findViewById(R.id.klipTitle));
        Intent request = nextStarted(a, PostCommentActivity.class);
        Activity e = launch(request);
        EditText editor = (EditText) e.findViewById(R.id.commentEditor);
        // The editor opens filled with the current title.
        assertEquals("Old title", editor.getText().toString());
        editor.setText("New #title");
        click(e.findViewById(R.id.commentNextButton));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        // The store keeps the klip's title in its comment field.
        await(() -> "New #title".equals(k.comment));
        await(() -> shown(a).contains("New #title"));
    }

    /** Deleting an own klip asks first, then removes it on the server and leaves the screen. */
    @Test
    public void deleteOwnKlip() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(ann.uid, "Mine", null);
        Activity a = openKlip(k.id);
        menu(a, "Delete klip");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(k.deleted);
        // Only the positive button of the confirm dialog deletes; before it the klip is still
        // there.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> k.deleted);
        assertTrue(a.isFinishing());
    }

    /** Another user's klip can be reported; one with a dynamic URL also shows the protected-video notice. */
    @Test
    public void reportAndProtectedNotice() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Theirs", null);
        // A signed URL makes this klip's video dynamic, which adds the protected-video entry to
        // the menu.
        k.url = inject(String.class, "klipsUrl") + "/" + k.id + "_web2.mp4?sig=1";
        Activity a = openKlip(k.id);
        menu(a, "Protected video");
        assertTrue(dialogText().contains("Only Facebook friends of"));
        // Dismissed first, so the next menu tap is not blocked by it.
        ShadowDialog.getLatestDialog().dismiss();
        menu(a, "Report klip");
        // A report from Ann sets the klip's abuse count to 1.
        await(() -> k.abusive == 1);
    }

    /** The header's follow button follows the owner on the server, unfollow undoes it. */
    @Test
    public void followUnfollowOwner() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Follow me", null);
        Activity a = openKlip(k.id);
        // Waits for the count too, so the later checks start from "0 followers".
        await(() -> a.findViewById(R.id.klipview_header_follow_btn).isShown() && shown(a).contains("0 followers"));
        click(a.findViewById(R.id.klipview_header_follow_btn));
        // The count changes at once on screen; the store follows asynchronously.
        assertTrue(shown(a).contains("1 follower"));
        await(() -> store.follows(ann.uid, bob.uid));
        click(a.findViewById(R.id.klipview_header_unfollow_btn));
        assertTrue(shown(a).contains("0 followers"));
        await(() -> !store.follows(ann.uid, bob.uid));
    }

    /** Reply opens the recording flow for a reply to this klip. */
    @Test
    public void replyWithVideo() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Reply to me", null);
        Activity a = openKlip(k.id);
        click(a.findViewById(R.id.replyLayout));
        Intent flow = nextStarted(a, VideoRecordingFlowActivity.class);
        // The recording flow receives this klip as the parent of the reply.
        assertEquals(k.id, flow.getStringExtra(VideoRecordingFlowActivity.PARENT_KLIPID));
    }

    /** A reply opens from the klip, the parent opens from the reply, the owner's avatar opens the profile. */
    @Test
    public void repliesParentAndProfiles() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Question", null);
        // The reply is made by reserving and finishing a klip whose parent is Bob's.
        KlipStore.KlipRec reply = store.reserveKlip(ann.uid);
        reply.comment = "Answer";
        reply.parent = k.id;
        store.finishKlip(reply);
        Activity a = openKlip(k.id);
        await(() -> a.findViewById(R.id.klipReplyPreview) != null && a.findViewById(R.id.klipReplyPreview).isShown());
        click(a.findViewById(R.id.klipReplyPreview));
        Intent toReply = nextStarted(a, KlipViewActivity.class);
        // The reply intent carries 2 in VIEW_TYPE_SOURCE.
        assertEquals(2, toReply.getIntExtra("VIEW_TYPE_SOURCE", 0));
        Activity r = launch(toReply);
        await(() -> shown(r).contains("Answer") && r.findViewById(R.id.parentKlipIcon) != null && r.findViewById(R.id.parentKlipIcon).isShown());
        click(r.findViewById(R.id.parentKlipIcon));
        // The parent icon opens a klip link whose klipId query parameter names Bob's klip.
        assertEquals(k.id, Uri.parse(nextStarted(r, KlipViewActivity.class).getDataString()).getQueryParameter("klipId"));
        click(r.findViewById(R.id.ownerPhoto));
        // The owner's photo opens the profile link for Ann, who owns the reply.
        assertTrue(nextStarted(r, UserProfileActivity.class).getDataString().endsWith("userId=" + ann.uid));
    }

    /** Share opens the share flow for another user's klip; an own klip can't be reklipped and says so. */
    @Test
    public void shareOpensFlow() throws Exception {
        users();
        KlipStore.KlipRec theirs = store.addKlip(bob.uid, "Theirs", null);
        KlipStore.KlipRec mine = store.addKlip(ann.uid, "Mine", null);
        Activity a = openKlip(theirs.id);
        click(a.findViewById(R.id.navigation_bar_share));
        // The share flow gets Bob's klip id as a serializable extra named "KlipId".
        assertEquals(theirs.id, nextStarted(a, ShareFlowActivity.class).getExtras().getSerializable("KlipId"));
        // A second klip screen is opened for Ann's own klip, without starting the app again.
        Activity m = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.solbera.provider.klip/klip-view?klipId=" + mine.id)));
        await(() -> m.findViewById(R.id.klipPlay) != null && m.findViewById(R.id.klipPlay).isShown());
        click(m.findViewById(R.id.navigation_bar_share));
        // For an own klip no activity starts; only the message dialog appears.
        assertNull(shadowOf(m).getNextStartedActivity());
        assertTrue(dialogText().contains("This klip cannot be reklipped."));
    }

    /** Own-versus-other rule: on Bob's klip, his comment offers no delete, his title no editing, the menu no deleting; Ann's own comment offers delete. */
    @Test
    public void otherUsersCommentAndTitleOfferNoChanges() throws Exception {
        users();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Bob's title", null);
        store.addComment(bob.uid, k.id, "his");
        store.addComment(ann.uid, k.id, "mine");
        Activity a = openKlip(k.id);
        await(() -> rowWithText(a, "@bob his") != null && rowWithText(a, "@ann mine") != null);
        ListView l = list(a);
        View his = rowWithText(a, "@bob his");
        // Selecting Bob's comment must not reveal its delete button.
        l.performItemClick(his, l.getPositionForView(his), 0);
        assertFalse(his.findViewById(R.id.commentDeleteButton).isShown());
        View mine = rowWithText(a, "@ann mine");
        l.performItemClick(mine, l.getPositionForView(mine), 0);
        assertTrue(mine.findViewById(R.id.commentDeleteButton).isShown());

        // Plain performClick with no shown check: a tap on Bob's title must simply start nothing.
        a.findViewById(R.id.klipTitle).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a.findViewById(R.id.button_menu_icon));
        // The popup's entries are collected as text to check what the menu offers for Bob's klip.
        String entries = texts(shadowOf(app()).getLatestPopupWindow().getContentView(), new ArrayList<>()).toString();
        assertTrue(entries.contains("Report klip"));
        assertFalse(entries.contains("Delete klip"));
    }
}
