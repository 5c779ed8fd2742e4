/*
 * Tests run the app's local HTTP bridge, the KlipHttpService, and talk to it over a raw socket as
 * a browser would. Each test launches the app, takes the bridge start that MainActivity queued,
 * and builds the service from that intent through Robolectric. get sends a plain GET with a chosen
 * Host header and reads until the server closes the connection. nextStarted then finds the intent
 * the bridge started, so each test checks both the HTTP status and what the app was asked to open.
 * The bridge field links startBridge to the @After hook, which destroys the service after each
 * test that started one.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;

import com.solbera.model.service.impl.KlipHttpService;
import com.solbera.view.activities.KlipViewActivity;
import com.solbera.view.activities.MainActivity;

import localserver.KlipStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local web server that hands links from the browser to the app. */
public class DeepLinkBridgeTest extends KlipTestCase {

    /**
     * Stays null in tests that never call startBridge, which is why stopBridge checks it.
     */
    private ServiceController<KlipHttpService> bridge;

    @After
    public void stopBridge() {
        if (bridge != null) {
            bridge.destroy();
        }
    }

    /** A page's request to localhost:8766 with kr=klip://... is answered 301 and opens the app at that klip. */
    @Test
    public void localRequestOpensAppAtLink() throws Exception {
        KlipStore.UserRec ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        KlipStore.KlipRec klip = store.addKlip(ann.uid, "sunset", new byte[] { 1, 2, 3 });
        Activity main = launchApp();
        signIn("ann@example.com", "secret99");
        startBridge(main);

        String link = "klip://open?viewklipid=" + klip.id;
        // The klip: link is URL-encoded into the kr parameter, so its ? and = reach the server as
        // data rather than as part of the bridge's own query. The Host header names localhost on
        // the bridge port.
        String answer = get("/?kr=" + URLEncoder.encode(link, "UTF-8"), "localhost:" + KlipHttpService.PORT);
        // The whole answer is passed as the failure message, so a wrong status shows what came
        // back. The bridge answers HTTP/1.0 although the request says HTTP/1.1.
        assertTrue(answer, answer.startsWith("HTTP/1.0 301 "));

        // The 301 is not followed here. The bridge itself starts MainActivity with ACTION_VIEW and
        // the decoded link as data, and that intent is taken from the application's queue of
        // started activities.
        Intent opened = nextStarted(MainActivity.class);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        // Empties main's queue before the link is launched, so the next lookup only sees what
        // handling the link starts.
        shadowOf(main).clearNextStartedActivities();
        // Launching the bridge's intent runs the app's own deep-link routing, which starts
        // KlipViewActivity with the klip id as its klipId query parameter.
        launch(opened);
        Intent view = nextStarted(KlipViewActivity.class);
        assertEquals(klip.id, view.getData().getQueryParameter("klipId"));
    }

    /** A request naming another host is refused with 403 and opens nothing; 127.0.0.1 is served. */
    @Test
    public void otherHostIsForbidden() throws Exception {
        Activity main = launchApp();
        startBridge(main);
        shadowOf(main).clearNextStartedActivities();

        String link = URLEncoder.encode("klip://open?userid=7", "UTF-8");
        assertTrue(get("/?kr=" + link, "evil.example:" + KlipHttpService.PORT).startsWith("HTTP/1.0 403 "));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Both requests come from the loopback address, because get always connects to 127.0.0.1.
        // The 403 above and this 301 therefore differ only in the Host header: the IP literal is
        // accepted and the other name is refused.
        assertTrue(get("/?kr=" + link, "127.0.0.1:" + KlipHttpService.PORT).startsWith("HTTP/1.0 301 "));
        assertEquals("klip://open?userid=7", nextStarted(MainActivity.class).getDataString());
    }

    /** Runs the bridge service from the start MainActivity asked for. */
    private void startBridge(Activity main) {
        Intent start;
        // MainActivity may start several services, so the loop discards those whose action is not
        // the bridge's class name. If none matches, the queue returns null and getAction throws,
        // which fails the test.
        do {
            start = shadowOf(main).getNextStartedService();
        } while (!KlipHttpService.class.getName().equals(start.getAction()));
        // Only create and one startCommand run, with flags 0 and start id 1. The controller is
        // kept so that stopBridge can destroy the service.
        bridge = Robolectric.buildService(KlipHttpService.class, start).create().startCommand(0, 1);
    }

    /** A browser's GET to the bridge with that Host header; the whole answer. */
    private static String get(String path, String host) throws Exception {
        // The host argument only changes the Host header, never where the socket connects, so a
        // foreign host needs no DNS.
        try (Socket socket = new Socket("127.0.0.1", KlipHttpService.PORT)) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server close after answering, and that close is what
            // ends the read loop. The blank line after the headers ends the request.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            return answer.toString("UTF-8");
        }
    }

    /**
     * Pops intents off the application's queue until one targets the given class, discarding those
     * before it. An explicit intent is matched by its component's class name, and an implicit one
     * by the activity the package manager resolves it to. If the queue runs dry, the assertion
     * fails with the class name.
     */
    private Intent nextStarted(Class<? extends Activity> type) {
        Intent next;
        do {
            next = shadowOf(app()).getNextStartedActivity();
            assertTrue("no start of " + type.getSimpleName(), next != null);
        } while (!type.getName().equals(next.getComponent() != null ? next.getComponent().getClassName()
                : app().getPackageManager().resolveActivity(next, 0).activityInfo.name));
        return next;
    }
}
