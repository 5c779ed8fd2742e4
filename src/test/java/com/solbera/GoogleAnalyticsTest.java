package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.solbera.model.domain.ApplicationState;
import com.solbera.controller.KlipController;
import com.solbera.utils.DeviceIdUtils;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Analytics hits reach the GA stand-in, whose trackers log each hit under the tag "GoogleAnalytics". */
public class GoogleAnalyticsTest extends KlipTestCase {

    /** The start sends App-foreground with no user, email sign-in sends the Sign-in auth event with the uid, leaving the main screen's Popular page sends its page view. */
    @Test
    public void hitsReachTheTrackerWithTheAppsValues() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        launchApp();
        String tracker = inject(String.class, "ga_trackingId");
        assertTrue(hits().contains(tracker + " event Activation/App-foreground/null/0 " + dimensions("")));

        Activity signup = launch(shadowOf(app()).getNextStartedActivity());
        assertTrue(signup.findViewById(R.id.signupOtherWays).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((TextView) signup.findViewById(R.id.emailTxt)).setText("ann@example.com");
        assertTrue(signup.findViewById(R.id.signupNextButton).performClick());
        await(() -> signup.findViewById(R.id.emailSignupPasswordLayout).isShown());
        ((TextView) signup.findViewById(R.id.pwdPasswordField)).setText("secret99");
        assertTrue(signup.findViewById(R.id.signupNextButton).performClick());
        await(() -> hits().contains(tracker + " event Authentication/Sign-in/null/0 " + dimensions(ann.uid)));

        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        Activity main = launch(next);
        KlipController controller = inject(KlipController.class);
        await(() -> controller.getApplicationState() == ApplicationState.POPULAR_KLIPS);
        assertTrue(main.findViewById(R.id.main_header_latest_button).performClick());
        assertTrue(hits().contains(tracker + " view Popular " + dimensions(ann.uid)));
    }

    /** What the stand-in's trackers were handed so far, as they logged it. */
    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /** The custom dimensions the app sets on every hit: version code, SDK level, device model, signed-in uid. */
    private String dimensions(String uid) throws Exception {
        int versionCode = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        return "{1=" + versionCode + ", 2=" + Build.VERSION.SDK_INT + ", 3=" + DeviceIdUtils.getDeviceModel() + ", 4=" + uid + "}";
    }
}
