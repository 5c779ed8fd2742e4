/*
 * Sends Facebook app-request invites to a list of friends and reports the outcome through a
 * FacebookInviteListener. sendInvite builds a Facebook session from the stored account's token and
 * expiry. If that session is not valid, it asks the user to authorize and, once authorized, starts
 * over with the same friends. With a valid session it collects the friends' Facebook ids and asks
 * KlipController to ensure invite permissions; that callback opens the apprequests dialog, whose
 * result becomes a success, cancel or failure callback. The context is cast to Activity, and to
 * Handlerable for the permission callback.
 */
package com.solbera.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.KlipAccount;

import java.util.ArrayList;
import java.util.List;

public class FacebookInviteSender {

    /**
     * Replaced on every sendInvite call and read back in the dialog callback for the access token.
     */
    private Facebook fb;

    public interface FacebookInviteListener {
        void onFacebookInviteSuccessful(ArrayList<String> fbIdRecipients, String requestId, String accessToken);
        void onFacebookInviteCancelled();
        void onFacebookInviteFailed(String errorMessage);
    }

    /**
     * Set from the friend list size on each call and read when the dialog completes, to bound the
     * to[i] keys scanned.
     */
    private int invitationsCount = 0;
    private Context context;
    private KlipAccount fbAccountForSharing;
    private String facebookAppId;
    private FacebookInviteListener listener;
    private KlipController klipController;

    public FacebookInviteSender(Context context, KlipAccount fbAccountForSharing, FacebookInviteListener listener, String facebookAppId, KlipController klipController) {
        this.context = context;
        this.fbAccountForSharing = fbAccountForSharing;
        this.listener = listener;
        this.facebookAppId = facebookAppId;
        this.klipController = klipController;
    }

    /**
     * Leaves the listener null, so invites still go out but no outcome is reported; every callback
     * checks for null.
     */
    public FacebookInviteSender(Context context, KlipAccount fbAccountForSharing, String facebookAppId, KlipController klipController) {
        this.context = context;
        this.fbAccountForSharing = fbAccountForSharing;
        this.facebookAppId = facebookAppId;
        this.klipController = klipController;
    }


    public void sendInvite(final List<Friend> friends) {
        invitationsCount = friends.size();
        // An empty list fails at once with a resource message, before any session is created.
        if (invitationsCount == 0) {
            if (listener!= null) {
                listener.onFacebookInviteFailed(context.getResources().getString(R.string.FACEBOOK_INVITES_SENDER_NOTHING_TO_SEND));
            }
            return;
        }


        this.fb = new Facebook(facebookAppId);

        //User token & expire data:
        fb.setAccessToken(fbAccountForSharing.getAuthorizationKey());
        // An expiry of 0 is not applied; any exception from setting it is swallowed so the invite
        // still proceeds.
        if (fbAccountForSharing.getExpires() != 0){
            try{
                fb.setAccessExpires(fbAccountForSharing.getExpires());
            }catch (Exception e){
            }
        }

        if (!fb.isSessionValid()) {
            // Requests no extra permissions; on completion sendInvite runs again from the start
            // with a fresh session, and a cancel here sends the listener no callback.
            fb.authorize((Activity)context, new String[] {}, new Facebook.DialogListener() {
                public void onFacebookError(FacebookError e) {
                    if (listener!= null) {
                        listener.onFacebookInviteFailed(e.getMessage());
                    }
                }

                @Override
                public void onError(DialogError e) {

                    if (listener!= null) {
                        listener.onFacebookInviteFailed(e.getMessage());
                    }
                }

                @Override
                public void onComplete(Bundle values) {
                    sendInvite(friends);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            String to = "";
            for(Friend friend: friends){
                // Null friends and null ids are skipped, as is any id whose text already appears
                // in the list; ids are joined with commas, so 11 and 22 give 11,22.
                if (friend != null && friend.getFacebookId() != null && !to.contains(friend.getFacebookId())) {
                    if (to.length() > 0) {
                        to = to + ",";
                    }
                    to = to + friend.getFacebookId();
                }
            }

            final Bundle params = new Bundle();
            params.putString("to", to);
            params.putString("notification_text", context.getResources().getString(R.string.INVITE_FACEBOOK_FRIENDS_NOTIFICATION_TEXT));
            params.putString("message", context.getResources().getString(R.string.INVITE_FACEBOOK_FRIENDS_MESSAGE));

            klipController.ensureFacebookPermissions((Activity) context, SocialChannelUtils.SocialAction.INVITE,
                    new AsyncOperationCompletedHandlerableObserver<Void>() {
                        @Override
                        public Handler getHandler() {
                            // The permission callback is delivered on the context's handler, which
                            // requires the context to implement Handlerable.
                            return ((Handlerable) context).getHandler();
                        }

                        @Override
                        public void onAsyncOperationCompleted(Void data) {
                            fb.dialog(context, "apprequests", params, new Facebook.DialogListener() {
                                public void onFacebookError(FacebookError e) {
                                    if (listener!= null) {
                                        listener.onFacebookInviteFailed(e.getMessage());
                                    }
                                }

                                @Override
                                public void onError(DialogError e) {

                                    if (listener!= null) {
                                        listener.onFacebookInviteFailed(e.getMessage());
                                    }
                                }

                                @Override
                                public void onComplete(Bundle result) {
                                    // Only a result carrying a request key counts as sent; any
                                    // other result, including null, is reported as a cancel.
                                    if (result != null && listener!= null && result.containsKey("request")) {
                                        ArrayList<String> arrTo = new ArrayList<String>();
                                        // Recipient ids come back as to[0], to[1] and so on; every
                                        // index below the friend count is probed and missing ones
                                        // skipped, so three friends probe to[0] through to[2].
                                        for(int i = 0; i < invitationsCount; i++) {
                                            String key = String.format("to[%d]", i);
                                            if (result.containsKey(key)) {
                                                arrTo.add(result.get(key).toString());
                                            }
                                        }
                                        // The access token passed on is that of the session
                                        // created in this call.
                                        listener.onFacebookInviteSuccessful(arrTo, result.get("request").toString(), FacebookInviteSender.this.fb.getAccessToken());
                                    } else {
                                        if (listener!= null) {
                                            listener.onFacebookInviteCancelled();
                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (listener!= null) {
                                        listener.onFacebookInviteCancelled();
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }
}
