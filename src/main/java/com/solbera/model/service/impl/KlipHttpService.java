package com.solbera.model.service.impl;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Singleton;
import com.solbera.utils.httpd.NanoHTTPD;
import com.solbera.view.activities.MainActivity;

import java.io.IOException;
import java.util.Properties;

import roboguice.service.RoboService;

@Singleton
public class KlipHttpService extends RoboService {

    private final static String KLIP_SCHEME = "klip";
    private final static String KLIP_REDIRECT_PARAM = "kr";
    public final static int PORT = 8766;

    private DeeplinkHTTPD server;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getName(), "KlipHttpService created");
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getName(), "KlipHttpService destroyed");
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getName(), "KlipHttpService onStartCommand()");

        try {
            server = new DeeplinkHTTPD();
            Log.d(getClass().getName(), "KlipHttpService started");
        } catch (IOException ioe) {
            Log.e(getClass().getName(), "KlipHttpService failed to start: " + ioe.getMessage());
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(getClass().getName(), "KlipHttpService onBind()");
        return null;
    }

    /**
    * Handles the deeplink redirects to the installed native Klip app.
    * Expects a get param (kr) holding the full deeplink to the native app.
    */
    private class DeeplinkHTTPD extends NanoHTTPD {
        public DeeplinkHTTPD() throws IOException {
            super(PORT, null);
        }

        /**
        * Takes the kr param and redirects to the native app.
        * Only requests addressed to this device's local host are served.
        * @param uri     Request URI without parameters
        * @param method  HTTP method
        * @param headers Header entries
        * @param parms   Parsed parameters from URI and, in case of POST, data
        * @param files   Contains file content references
        * @return HTTP response
        */
        @Override
        public Response serve(String uri, String method, Properties headers, Properties parms, Properties files) {
            String host = headers.getProperty("host");
            if (host != null && (host.trim().equals("localhost:" + KlipHttpService.PORT) || host.trim().equals("127.0.0.1:" + KlipHttpService.PORT))) {
                if (parms.containsKey(KLIP_REDIRECT_PARAM)) {
                    String kr = parms.getProperty(KLIP_REDIRECT_PARAM, null);
                    if (kr != null) {
                        Uri deeplinkUri = Uri.parse(kr);
                        if (deeplinkUri != null && KLIP_SCHEME.equals(deeplinkUri.getScheme())) {
                            Intent launchApp = new Intent(KlipHttpService.this, MainActivity.class);
                            launchApp.setData(deeplinkUri);
                            launchApp.setAction(Intent.ACTION_VIEW);
                            launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchApp);
                        }
                    }
                }
                String html = "<html><head><head><body><h1>Starting <a href='http://www.deeplink-app.example'>Klip</a></h1></body></html>";
                Response res = new Response("301 Moved Permanently", "text/html", html);
                res.addHeader("Location", "http://www.deeplink-app.example/");
                return res;
            }
            Log.w(getClass().getName(), "Trying to access DeeplinkHTTPD from another host: " + host);
            return new Response("403 Forbidden", "text/html", "");
        }
    }
}
