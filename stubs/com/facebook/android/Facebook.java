// Stand-in for the Facebook Android SDK (not served by Maven Central): a local sign-in service. A test
// names the signed-in identity with setLocalIdentity; authorize then issues a locally made token
// "FB1." + base64url(JSON {"id","name","email"}) + "." + random hex, which the server replacement decodes.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(Error e);
    }

    private static final String TAG = "Facebook";
    private static final String TOKEN_PREFIX = "FB1.";
    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile JSONObject localIdentity;

    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** The identity the local sign-in service signs in as; a null id means nobody is signed in. */
    public static void setLocalIdentity(String id, String name, String email) {
        if (id == null) {
            localIdentity = null;
            return;
        }
        try {
            JSONObject identity = new JSONObject();
            identity.put("id", id);
            identity.put("name", name);
            identity.put("email", email);
            localIdentity = identity;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, 0, listener);
    }

    /** Completes without an activity round trip, so authorizeCallback has nothing pending. */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        // No login UI is shown, unlike the SDK, which signs in through the Facebook app or a web
        // dialog. The result comes from the identity set by setLocalIdentity, and with no identity
        // the listener gets onCancel.
        final JSONObject identity = localIdentity;
        Log.d(TAG, "authorize app " + appId + " permissions " + String.join(",", permissions));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (identity == null) {
                    listener.onCancel();
                    return;
                }
                issueToken(identity);
                listener.onComplete(tokenBundle());
            }
        });
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // This only logs; the SDK passes the result of its sign-in activity on to the pending
        // listener here.
        Log.d(TAG, "authorizeCallback " + requestCode + " result " + resultCode + " (authorize already completed)");
    }

    public void dialog(Context context, final String action, final Bundle params, final DialogListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the apprequests dialog is answered, with a random request id and the "to"
                // list echoed as to[i]; the SDK shows a web dialog for any action.
                if (!"apprequests".equals(action)) {
                    listener.onError(new DialogError("Unsupported dialog: " + action));
                } else if (!isSessionValid()) {
                    listener.onFacebookError(new FacebookError("No valid access token"));
                } else {
                    Bundle result = new Bundle();
                    result.putString("request", randomHex(8));
                    String to = params.getString("to");
                    if (to != null && to.length() > 0) {
                        String[] recipients = to.split(",");
                        for (int i = 0; i < recipients.length; i++) {
                            result.putString("to[" + i + "]", recipients[i]);
                        }
                    }
                    listener.onComplete(result);
                }
            }
        });
    }

    /** Re-issues the token for the same identity with a new expiry; false when there is no valid session. */
    public boolean extendAccessTokenIfNeeded(Context context, final ServiceListener listener) {
        if (!isSessionValid()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject identity = decodeIdentity(accessToken);
                if (identity == null) {
                    listener.onFacebookError(new FacebookError("Invalid access token"));
                    return;
                }
                issueToken(identity);
                listener.onComplete(tokenBundle());
            }
        });
        return true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Absolute expiry in milliseconds; 0 means the token never expires. */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        // Only the local token is cleared and "true" returned; the SDK also clears cookies and
        // sends a session-expiry request over the network.
        accessToken = null;
        accessExpires = 0;
        return "true";
    }

    /** The identity JSON a token of this service carries, or null when the token is not one of them. */
    static JSONObject decodeIdentity(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        String[] parts = token.substring(TOKEN_PREFIX.length()).split("\\.");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private void issueToken(JSONObject identity) {
        accessToken = TOKEN_PREFIX
                + Base64.getUrlEncoder().withoutPadding().encodeToString(identity.toString().getBytes(StandardCharsets.UTF_8))
                + "." + randomHex(16);
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
    }

    private Bundle tokenBundle() {
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putLong("expires_in", TOKEN_LIFETIME_SECONDS);
        return values;
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
