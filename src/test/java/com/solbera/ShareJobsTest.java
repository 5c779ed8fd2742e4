/*
 * Tests in which Ann, signed in with a Twitter sharing account, reklips Bob's klip and shares it
 * to Twitter. Each test calls setUp() first to fill the store, register that account and start the
 * app. The test then steps through the newer multi-page share flow or the older ShareActivity.
 * Since flow pages are stacked and reuse view ids, shown() picks the visible one, and it waits two
 * seconds of main-looper time so that moving pages can take taps. Results are read from the store:
 * the klip's services and shareComment, and the single reklip record.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.solbera.controller.KlipController;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;
import com.solbera.utils.IntentUtils;
import com.solbera.view.activities.ShareActivity;

import localserver.KlipStore;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reklip or share another user's klip. */
public class ShareJobsTest extends KlipTestCase {

    /**
     * Set in setUp(); the klip's fields are read after the flow to see what /share stored.
     */
    private KlipStore.UserRec ann;
    private KlipStore.KlipRec klip;

    /** Ann, who connected Twitter, is signed in and has started the app; Bob's klip is on the server. */
    private void setUp() throws Exception {
        ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        ann.twId = "1000001";
        ann.twToken = "tw-token";
        ann.twSecret = "tw-secret";
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw123456");
        klip = store.addKlip(bob.uid, "Sunset", null);
        signIn("ann@example.com", "secret99");
        AccountManagerService accounts = inject(AccountManagerService.class);
        KlipAccount twitter = accounts.createAccount(AccountManagerService.ACCOUNT_TYPE_TWITTER_SHARING);
        twitter.setSocialId(ann.twId);
        twitter.setAuthorizationKey(ann.twToken);
        // The extra joins the handle, Twitter id and secret with "|", here
        // "ann|1000001|tw-secret".
        twitter.setExtra("ann|" + ann.twId + "|" + ann.twSecret);
        twitter.setActive(true);
        accounts.addAccount(twitter);
        // The account definitions are written before launchApp() below.
        accounts.writeAccountDefinitions();
        launchApp();
        // Waits until the controller's model holds the signed-in user, so the share screens have
        // it when they open.
        await(() -> inject(KlipController.class).getKlipModel().getUser() != null);
    }

    private void check(Activity a, int id, boolean on) {
        ToggleButton t = (ToggleButton) a.findViewById(id);
        // performClick toggles the button, so it is clicked only when its state differs; asking
        // for the current state does nothing.
        if (t.isChecked() != on) {
            t.performClick();
        }
    }

    private void awaitSharedAndReklipped() throws Exception {
        // Both results are awaited together: Twitter recorded as the klip's service and at least
        // one reklip stored.
        await(() -> "twitter".equals(klip.services) && !store.reklips.isEmpty());
        assertEquals("Look at this", klip.shareComment);
        // The first reklip in the store's map is taken as the one this flow made.
        KlipStore.ReklipRec r = store.reklips.values().iterator().next();
        assertEquals(ann.uid, r.uid);
        assertEquals(klip.id, r.klipId);
        assertEquals("Look at this", r.comment);
    }

    /** The shown view with that id on the top page (flow pages are stacked with the same ids). */
    private static View shown(View v, int id) {
        View found = null;
        // isShown is true only when the view and all its ancestors are visible, so views on hidden
        // pages never match.
        if (v.isShown() && v.getId() == id) {
            found = v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View c = shown(((android.view.ViewGroup) v).getChildAt(i), id);
                // A later match among the children replaces an earlier one, so the last shown
                // match in child order wins: the page stacked on top.
                found = c != null ? c : found;
            }
        }
        return found;
    }

    /** Waits for the page animations to end (pages take no taps while they move). */
    private View shown(Activity a, int id) throws Exception {
        // Advances the main looper's clock two seconds so that running page animations end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> shown(a.getWindow().getDecorView(), id) != null);
        return shown(a.getWindow().getDecorView(), id);
    }

    /** The share flow's post page, with the caption page, sends /share to Twitter and /reklip with the comment. */
    @Test
    public void shareFlowReklipsAndShares() throws Exception {
        setUp();
        Activity a = launch(IntentUtils.buildReklipIntent(app(), klip.id));
        shown(a, R.id.postVideoPostButton);
        // Twitter starts selected because of the active sharing account from setUp().
        assertTrue(((ToggleButton) a.findViewById(R.id.shareOptionTwitterButton)).isChecked());
        check(a, R.id.shareOptionReklipButton, true);
        // Tapping the post page's editor opens the caption page; its own editor and Next button
        // are then the shown ones.
        shown(a, R.id.commentEditor).performClick();
        View next = shown(a, R.id.commentNextButton);
        ((EditText) shown(a, R.id.commentEditor)).setText("Look at this");
        next.performClick();
        shown(a, R.id.postVideoPostButton);
        // After Next the post page is back on top and its editor shows the caption.
        assertEquals("Look at this", ((EditText) shown(a, R.id.commentEditor)).getText().toString());
        shown(a, R.id.postVideoPostButton).performClick();
        awaitSharedAndReklipped();
        await(a::isFinishing);
    }

    /** Posted without a caption, the share flow still sends /share and /reklip, each with an empty comment. */
    @Test
    public void shareFlowWithoutCommentReklipsAndShares() throws Exception {
        setUp();
        Activity a = launch(IntentUtils.buildReklipIntent(app(), klip.id));
        shown(a, R.id.postVideoPostButton);
        check(a, R.id.shareOptionReklipButton, true);
        shown(a, R.id.postVideoPostButton).performClick();
        await(() -> "twitter".equals(klip.services) && !store.reklips.isEmpty());
        // With no caption, both the share and the reklip store an empty string rather than leaving
        // the comment unset.
        assertEquals("", klip.shareComment);
        KlipStore.ReklipRec r = store.reklips.values().iterator().next();
        assertEquals(ann.uid, r.uid);
        assertEquals(klip.id, r.klipId);
        assertEquals("", r.comment);
    }

    /** The older share screen, started by its intent, does the same. */
    @Test
    public void shareActivityReklipsAndShares() throws Exception {
        setUp();
        Intent intent = new Intent(app(), ShareActivity.class).putExtra("KlipId", klip.id);
        Activity a = launch(intent);
        // The Twitter toggle turns on only after the screen has loaded, so it is awaited before
        // the reklip toggle is set.
        await(() -> ((ToggleButton) a.findViewById(R.id.twitterSharingToggleButton)).isChecked());
        check(a, R.id.reklipSharingToggleButton, true);
        ((EditText) a.findViewById(R.id.commentEditor)).setText("Look at this");
        a.findViewById(R.id.shareNextButton).performClick();
        awaitSharedAndReklipped();
        assertTrue(a.isFinishing());
    }
}
