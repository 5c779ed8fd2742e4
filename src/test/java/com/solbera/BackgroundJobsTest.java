package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.solbera.controller.KlipController;
import com.solbera.model.dao.impl.EventsContentProvider;
import com.solbera.model.service.PingService;
import com.solbera.model.service.impl.EventsServiceImpl;
import com.solbera.model.service.impl.GCMNotificationService;
import com.solbera.model.service.impl.KlipHttpService;
import com.solbera.model.service.impl.QueuedUploadService;
import com.solbera.utils.DeviceIdUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.view.activities.MainActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Background jobs of section A: ping, launch beacon, event queue, boot, push registration. */
public class BackgroundJobsTest extends KlipTestCase {

    /** Service starts recorded so far (Robolectric records startService calls). */
    private final List<Intent> started = new ArrayList<Intent>();

    /** Resuming a screen pings with the device values; the answer is stored and switches features on. */
    @Test
    public void resumePingsAndStoresRemoteConfig() throws Exception {
        KlipController controller = inject(KlipController.class);
        assertFalse(controller.isRequestToFollowEnabled());

        launchApp();
        await(() -> controller.isRequestToFollowEnabled());

        Map<String, String> ping = store.pings.get(0);
        assertEquals(DeviceIdUtils.getDeviceIdHash(app()), ping.get("h"));
        assertEquals(Build.MODEL, ping.get("model"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), ping.get("sv"));
        assertEquals("1.0-1", ping.get("v"));
        assertEquals(524288L, SharingPrefs.instance().getUploadSegmentSize("3G"));
        assertEquals(5, SharingPrefs.instance().getFbIrFrequency());
    }

    /** After login the main screen sends the launch beacon, and again on a new intent. */
    @Test
    public void launchBeaconAfterLoginAndOnNewIntent() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        await(() -> store.launches.size() == 1);

        main.newIntent(new Intent(app(), MainActivity.class));
        await(() -> store.launches.size() == 2);
        assertEquals(Arrays.asList(ann.uid, ann.uid), store.launches);
    }

    /** Events wait in EventsContentProvider until EventsServiceImpl posts them to the queue host; sent rows are deleted. */
    @Test
    public void eventQueuePostedToServerAndDeleted() throws Exception {
        launchApp();
        await(() -> storedEvents("Ping") == 1);

        ServiceController<EventsServiceImpl> events = Robolectric.buildService(EventsServiceImpl.class,
                awaitStarted(EventsServiceImpl.class)).create().startCommand(0, 1);
        try {
            await(() -> storedEvents("Ping") == 0 && serverEvents("Ping") == 1);
        } finally {
            events.destroy();
        }
    }

    /** Opening a klip counts a view; playing it to the end sends /startklip, /endklip and the watched seconds. */
    @Test
    public void playingKlipCountsViewAndWatchTime() throws Exception {
        store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.KlipRec klip = store.addKlip(store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99").uid,
                "Waves", new byte[] { 1, 2, 3 });
        signIn("ann@example.com", "secret99");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        Activity view = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.solbera.provider.klip/klip-view?klipId=" + klip.id)));
        await(() -> klip.views == 1 && view.findViewById(R.id.klipPlay) != null);
        view.findViewById(R.id.klipPlay).performClick();
        await(() -> klip.starts > 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> klip.ends == 1 && klip.realViews == 1);
        assertEquals(2, klip.views);
    }

    /** An INSTALL_REFERRER broadcast reaches KlipReferralReceiver; the next ping sends its parameters, later pings do not. */
    @Test
    public void installReferrerSentWithNextPing() throws Exception {
        // this install's conversion counts as reported, so the Talravik tracker contacts no outside host
        new File(app().getFilesDir(), "LSM_CONVERSION_COOKIE").createNewFile();
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dmail%26utm_content%3Dsummer"));
        shadowOf(Looper.getMainLooper()).idle();

        launchApp();
        await(() -> store.pings.size() == 1);
        assertEquals("mail", store.pings.get(0).get("utm_source"));
        assertEquals("summer", store.pings.get(0).get("klipRedirectUrl"));

        inject(PingService.class).ping(true);
        assertEquals(null, store.pings.get(1).get("utm_source"));
    }

    /** A referrer with a bad percent escape is dropped without failing the receiver; the next ping carries none of it. */
    @Test
    public void malformedInstallReferrerIsDropped() throws Exception {
        new File(app().getFilesDir(), "LSM_CONVERSION_COOKIE").createNewFile();
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=news&utm_campaign=50%off"));
        shadowOf(Looper.getMainLooper()).idle();

        launchApp();
        await(() -> store.pings.size() == 1);
        assertEquals(null, store.pings.get(0).get("utm_source"));
    }

    /** BOOT_COMPLETED starts the upload queue, the events service and the deep-link server. */
    @Test
    public void bootStartsBackgroundServices() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> services = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            services.add(i.getComponent() != null ? i.getComponent().getClassName()
                    : app().getPackageManager().resolveService(i, 0).serviceInfo.name);
        }
        assertEquals(Arrays.asList(QueuedUploadService.class.getName(), EventsServiceImpl.class.getName(),
                KlipHttpService.class.getName()), services);
    }

    /** Once the signed-in user is fetched, the GCM stand-in's id reaches GCMNotificationService and the server. */
    @Test
    public void pushRegistrationSendsTokenToServer() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        launchApp();

        Robolectric.buildService(GCMNotificationService.class, awaitStarted(GCMNotificationService.class))
                .create().startCommand(0, 1);
        await(() -> ann.gcmToken != null);
        assertEquals(GCMRegistrar.getRegistrationId(app()), ann.gcmToken);
    }

    /** The first recorded start of that service, waiting for the app's threads to request it. */
    private Intent awaitStarted(Class<?> service) throws Exception {
        await(() -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                started.add(i);
            }
            return find(service) != null;
        });
        return find(service);
    }

    private Intent find(Class<?> service) {
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    private int storedEvents(String name) {
        Cursor c = app().getContentResolver().query(EventsContentProvider.EVENTS_URI, new String[] { "id" },
                "name = ?", new String[] { name }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private int serverEvents(String name) {
        synchronized (store) {
            int n = 0;
            for (Map<String, Object> e : store.events) {
                n += name.equals(e.get("event")) ? 1 : 0;
            }
            return n;
        }
    }
}
