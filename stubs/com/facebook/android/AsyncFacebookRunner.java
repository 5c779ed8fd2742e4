// Stand-in for the Facebook Android SDK (not served by Maven Central): answers graph requests for the
// local sign-in service on a background thread. "/me" answers the identity the access token carries.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread("FacebookRequest") {
            @Override
            public void run() {
                // Only the "me" path is answered; any other path reports FileNotFoundException,
                // whereas the SDK sends every path to the Graph API over HTTP.
                if (!"/me".equals(graphPath) && !"me".equals(graphPath)) {
                    listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
                    return;
                }
                JSONObject identity = fb.isSessionValid() ? Facebook.decodeIdentity(fb.getAccessToken()) : null;
                if (identity != null) {
                    listener.onComplete(identity.toString(), null);
                    return;
                }
                try {
                    JSONObject error = new JSONObject();
                    error.put("type", "OAuthException");
                    error.put("message", "Invalid or expired access token");
                    listener.onComplete(new JSONObject().put("error", error).toString(), null);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), null);
                }
            }
        }.start();
    }
}
