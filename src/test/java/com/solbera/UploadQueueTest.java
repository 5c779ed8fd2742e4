package com.solbera;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.solbera.model.dao.impl.KlipUploadInfoDaoImpl;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.model.service.impl.QueuedUploadService;

import localserver.KlipStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** QueuedUploadService sends the uploads queued in KlipUploadsProvider; its retry, backoff and Wi-Fi rules. */
public class UploadQueueTest extends KlipTestCase {

    private KlipStore.UserRec ann;
    private KlipUploadInfoDaoImpl queue;
    private ServiceController<QueuedUploadService> service;

    @Before
    public void signInAnnOnMobileData() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
        queue = inject(KlipUploadInfoDaoImpl.class);
    }

    @After
    public void stopService() throws Exception {
        if (service != null) {
            // The pass goes on after the test's condition (it still marks the upload sent and notifies) and after
            // destroy: wait until it clears its progress notification, so that it posts nothing into the next test's
            // list (Robolectric keeps one notification list for the whole class).
            await(() -> notifications().stream().noneMatch(n -> n.startsWith("Uploading ")));
            service.destroy();
        }
    }

    /** A pending upload goes to /uploadklip in 512 KB parts (not on Wi-Fi); the klip goes live and the success notification shows. */
    @Test
    public void pendingUploadSentInSegments() throws Exception {
        byte[] video = bytes(1200 * 1024);
        File file = file("sunset.mp4", video);
        queue.addPendingUpload(Uri.fromFile(file), upload(file, "Sunset #beach"));

        launchApp();
        startUploads(mainScreenStart());
        await(() -> klip("Sunset #beach") != null && klip("Sunset #beach").finished);

        KlipStore.KlipRec klip = klip("Sunset #beach");
        assertArrayEquals(video, klip.video.toByteArray());
        assertEquals("Sunset #beach", klip.comment);
        assertEquals(3, klip.parts.size());
        await(() -> queue.getQueuedUploads().isEmpty());
        await(() -> notifications().equals(Collections.singletonList("Upload finished: " + file.getAbsolutePath())));
    }

    /** An upload resumes after the contiguous parts /getklipuploadinfo reports, without sending them again. */
    @Test
    public void uploadResumesAfterPartsTheServerHolds() throws Exception {
        byte[] video = bytes(700 * 1024);
        KlipStore.KlipRec reserved = store.reserveKlip(ann.uid);
        byte[] held = new byte[512 * 1024];
        reserved.video.write(held, 0, held.length);
        reserved.parts.put(1, new long[] { 0, held.length - 1 });
        File file = file("long.mp4", video);
        KlipUploadInfo info = upload(file, "Resumed");
        info.setKlipId(reserved.id);
        queue.addPendingUpload(Uri.fromFile(file), info);

        startUploads(new Intent(app(), QueuedUploadService.class));
        await(() -> reserved.finished);

        byte[] expected = video.clone();
        System.arraycopy(held, 0, expected, 0, held.length);
        assertArrayEquals(expected, reserved.video.toByteArray());
        assertEquals(2, reserved.parts.size());
    }

    /** A server refusal is kept as an error; failed uploads are retried only once their backoff (5 min after one failure, 30 min after three) has passed. */
    @Test
    public void failedUploadsWaitForTheirBackoff() throws Exception {
        File file = file("clip.mp4", bytes(4096));
        KlipStore.KlipRec gone = store.reserveKlip(ann.uid);
        gone.deleted = true;
        KlipUploadInfo refused = upload(file, "refused");
        refused.setKlipId(gone.id);
        queue.addPendingUpload(Uri.fromFile(file), refused);
        queue.addPendingUpload(Uri.fromFile(file), failed(upload(file, "due"), 1, 6));
        queue.addPendingUpload(Uri.fromFile(file), failed(upload(file, "waiting"), 3, 20));

        startUploads(new Intent(app(), QueuedUploadService.class));
        await(() -> pending("refused").getRetryCount() == 1 && klip("due") != null && klip("due").finished);

        assertEquals(2, pending("refused").getLastUploadFailureType());
        assertEquals(3, pending("waiting").getRetryCount());
        assertEquals(null, klip("waiting"));
    }

    /** With "Wi-Fi only" set, the queue waits on mobile data and is sent once Wi-Fi connects. */
    @Test
    public void wifiOnlyUploadWaitsForWifi() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useWifiOnly", true).commit();
        File file = file("clip.mp4", bytes(4096));
        queue.addPendingUpload(Uri.fromFile(file), upload(file, "done before"));
        queue.setUploaded(pending("done before").getSerializationId());
        queue.addPendingUpload(Uri.fromFile(file), upload(file, "done before"));
        queue.addPendingUpload(Uri.fromFile(file), upload(file, "on wifi"));

        startUploads(new Intent(app(), QueuedUploadService.class));
        // the pass drops the copy of the finished upload, then stops at the connection type
        await(() -> pending("done before") == null);
        assertEquals(null, klip("on wifi"));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod(wifi, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName("192.168.1.20")));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> {
            Intent kick = shadowOf(app()).getNextStartedService();
            if (kick != null) {
                service.withIntent(kick).startCommand(0, 2);
            }
            return klip("on wifi") != null && klip("on wifi").finished;
        });
    }

    /** A pending upload without a file path is kept as an error, and the pass goes on to send the uploads queued with it. */
    @Test
    public void uploadWithoutFileDoesNotStopThePass() throws Exception {
        File file = file("clip.mp4", bytes(4096));
        KlipUploadInfo pathless = upload(file, "no file");
        pathless.setFilePath(null);
        queue.addPendingUpload(Uri.fromFile(file), pathless);
        queue.addPendingUpload(Uri.fromFile(file), upload(file, "after"));

        startUploads(new Intent(app(), QueuedUploadService.class));
        await(() -> klip("after") != null && klip("after").finished && pending("no file").getRetryCount() == 1);
    }

    private KlipUploadInfo failed(KlipUploadInfo info, int retries, int minutesAgo) {
        info.setRetryCount(retries);
        info.setLastUploadFailureType(2);
        info.setLastUploadAttemptDate(System.currentTimeMillis() - minutesAgo * 60000L);
        return info;
    }

    /** The pending upload with that comment, as the queue reads it back, or null. */
    private KlipUploadInfo pending(String comment) {
        for (KlipUploadInfo info : queue.getQueuedUploads()) {
            if (comment.equals(info.getComment())) {
                return info;
            }
        }
        return null;
    }

    private KlipStore.KlipRec klip(String comment) {
        synchronized (store) {
            for (KlipStore.KlipRec k : store.klips.values()) {
                if (comment.equals(k.comment)) {
                    return k;
                }
            }
            return null;
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    private List<String> notifications() {
        List<String> shown = new ArrayList<String>();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(String.valueOf(n.tickerText));
        }
        return shown;
    }

    private KlipUploadInfo upload(File file, String comment) {
        KlipUploadInfo info = new KlipUploadInfo();
        info.setFilePath(file.getAbsolutePath());
        info.setOwnerUid(ann.uid);
        info.setComment(comment);
        info.setSourceType("Record-capture");
        return info;
    }

    /** The upload service start that the main screen requests. */
    private Intent mainScreenStart() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(QueuedUploadService.class.getName())) {
                return i;
            }
        }
        throw new AssertionError("QueuedUploadService not started");
    }

    private void startUploads(Intent intent) {
        service = Robolectric.buildService(QueuedUploadService.class, intent).create().startCommand(0, 1);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(app().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }
}
