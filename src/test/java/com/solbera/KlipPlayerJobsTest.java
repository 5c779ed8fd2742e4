/*
 * Runs fullscreen klip playback end to end through KlipTestCase: each test seeds the server store,
 * signs Ann in, launches activities from intents and polls the UI with await until the expected
 * state appears. The first test goes from a message row's play button in Bob's messaging thread to
 * KlipPlayerActivity, then simulates the end of the video and expects the player to finish. The
 * second opens a klip from the main-screen mosaic, expands it to fullscreen and feeds
 * accelerometer readings to check the requested screen orientation. The idle and tap helpers
 * advance the main looper clock and synthesize touches for these waits.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.solbera.application.KlipApplication;
import com.solbera.controller.KlipController;
import com.solbera.model.domain.ApplicationState;
import com.solbera.utils.RotationEventsDispatcherService;
import com.solbera.view.MosaicListView;
import com.solbera.view.activities.KlipPlayerActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.MessagingActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing klips fullscreen: rotation and video messages. */
public class KlipPlayerJobsTest extends KlipTestCase {

    /** A video message's play button opens the player, which plays the klip's video and closes at its end. */
    @Test
    public void videoMessagePlaysAndCloses() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw123456");
        store.follow(ann.uid, bob.uid);
        // The klip's conv field is set after reserving and before finishing, and the thread opened
        // below expects exactly one row, which is this klip.
        KlipStore.KlipRec k = store.reserveKlip(bob.uid);
        k.conv = ann.uid;
        store.finishKlip(k);
        // The player is expected to load exactly this address: the injected "klipsUrl" base, then
        // the klip id with the "_web2.mp4" suffix, as asserted after playback starts.
        String url = inject(String.class, "klipsUrl") + "/" + k.id + "_web2.mp4";
        signIn("ann@example.com", "secret99");

        // SENDER_ID selects the conversation with Bob, the sender of the klip.
        Activity thread = launch(new Intent(app(), MessagingActivity.class).putExtra(MessagingActivity.SENDER_ID, bob.uid));
        ListView messages = thread.findViewById(R.id.messagesList);
        // Waiting for a click listener as well as the row matters: a performClick before the
        // adapter wires the button would do nothing, and no intent would be recorded.
        await(() -> messages.getChildCount() == 1 && messages.getChildAt(0).findViewById(R.id.klipPlay).hasOnClickListeners());
        messages.getChildAt(0).findViewById(R.id.klipPlay).performClick();
        // The started intent is only recorded by the shadow, not run, so the player activity is
        // built separately from it below.
        Intent play = shadowOf(thread).getNextStartedActivity();
        assertEquals(KlipPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(k.id, play.getStringExtra(KlipPlayerActivity.KLIP_ID));

        Activity player = launch(play);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.klipVideo));
        await(() -> video.getCurrentVideoState() == ShadowVideoView.START);
        assertEquals(url, video.getVideoURIString());
        // The player must still be open while the video runs, so the finish seen after completion
        // can only come from the completion listener.
        assertFalse(player.isFinishing());
        // Robolectric's VideoView plays nothing itself: the end of the video is its completion call.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    /** A klip opened from a main-screen thumbnail plays fullscreen; turning the device turns the fullscreen player. */
    @Test
    public void fullscreenFollowsRotation() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw123456");
        KlipStore.KlipRec k = store.addKlip(bob.uid, "Wide view", new byte[]{1});
        String url = inject(String.class, "klipsUrl") + "/" + k.id + "_web2.mp4";
        // Registers a 5000 ms duration for this source, so the shadow media player can prepare and
        // start it instead of failing on an unknown data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        SensorManager sensors = (SensorManager) KlipApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer in the shadow sensor manager, no listener would receive the
        // readings sent later in this test.
        shadowOf(sensors).addSensor(accelerometer);
        // Clearing the cached instance makes the next use build a new dispatcher, which registers
        // with the sensor manager that now holds the accelerometer, not one left from an earlier
        // test.
        ReflectionHelpers.setStaticField(RotationEventsDispatcherService.class, "theInstance", null);
        signIn("ann@example.com", "secret99");
        MainActivity main = (MainActivity) launchApp();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);
        KlipController controller = inject(KlipController.class);
        await(() -> mosaic.getListAdapter() != null && mosaic.getListAdapter().getCount() == 1);
        // a tap on the first thumbnail (a tap right after the list scrolled is no click); the klip opens in place
        await(() -> {
            tap(mosaic, 50, 80);
            idle(500);
            return controller.getApplicationState() == ApplicationState.KLIP_VIEW;
        });
        View klipView = main.findViewById(R.id.klipView);
        // idle(100) always returns true, so it only advances looper time by 100 ms on each poll
        // before the play button is checked.
        await(() -> idle(100) && klipView.findViewById(R.id.klipPlay) != null && klipView.findViewById(R.id.klipPlay).isShown());
        klipView.findViewById(R.id.klipPlay).performClick();
        await(() -> main.findViewById(R.id.klipVideoBarExpand).isShown());
        main.findViewById(R.id.klipVideoBarExpand).performClick();
        assertEquals(ApplicationState.KLIP_VIEW_FULLSCREEN, controller.getApplicationState());

        // gravity along the device's long side (held upright), then across it (turned on its side)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // Back leaves fullscreen for the inline klip view and must also return the requested
        // orientation to portrait.
        main.onBackPressed();
        assertEquals(ApplicationState.KLIP_VIEW, controller.getApplicationState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    /**
     * Advances the main looper's clock by the given time, running every task due by then; it
     * returns true only so it can be chained inside an await condition.
     */
    private static boolean idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    /**
     * Sends a down and, 50 ms later, an up at the same point in the view's own coordinates, which
     * the view treats as a tap rather than a scroll.
     */
    private static void tap(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
