/*
 * Builds the Intents that start the app's screens and its upload service, and sets the extras that
 * the receiving activities read under fixed string keys. Twitter flows target TwitterXAuthActivity
 * and Facebook flows target SignupActivity. Within each provider, marker extras or an attached
 * KlipAccount separate plain login from sign-up and account login. Each builder creates a new
 * Intent and keeps no shared state. buildSendEmailIntent also calls resolveEmailClients, which may
 * bind the intent to the package of a preferred mail app.
 */
package com.solbera.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.impl.QueuedUploadService;
import com.solbera.view.activities.ChangePasswordActivity;
import com.solbera.view.activities.FindFriendsActivityEx;
import com.solbera.view.activities.IncreaseRecordLimitActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.PostCommentActivity;
import com.solbera.view.activities.SettingsActivity;
import com.solbera.view.activities.ShareFlowActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.activities.SocialModeActivity;
import com.solbera.view.activities.TwitterXAuthActivity;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {

    /**
     * Private so the class is used only through its static builders.
     */
    private IntentUtils() {

    }

    public static Intent buildTwitterLoginIntent(final Context caller) {

        final Intent intent = new Intent(caller, TwitterXAuthActivity.class);

        Bundle bundle = new Bundle();
        // Only the presence of this key separates this intent from buildTwitterKlipSignupIntent,
        // which targets the same activity with no extras.
        bundle.putSerializable("TWITTER_LOGIN_NO_KLIP", "");
        intent.putExtras(bundle);

        return intent;
    }


    public static Intent buildTwitterKlipSignupIntent(final Context caller) {
        final Intent intent = new Intent(caller, TwitterXAuthActivity.class);

        return intent;
    }
    
    public static Intent buildTwitterKlipLoginIntent(final Context caller, final KlipAccount account) {
        final Intent intent = new Intent(caller, TwitterXAuthActivity.class);

        final Bundle bundle = new Bundle();
        // The account goes in as a Parcelable under the same "KlipAccountLogin" key that
        // buildFacebookKlipLoginIntent uses.
        bundle.putParcelable("KlipAccountLogin", account);
        intent.putExtras(bundle);

        return intent;
    }
    
    public static Intent buildFacebookLoginIntent(final Context caller, final String sourcePage, final String sourceAction,
            final String sourceKlipId, final String sourceUserId) {

        final Intent intent = new Intent(caller, SignupActivity.class);
        final Bundle bundle = new Bundle();
        // This marker is what sets this intent apart from buildFacebookKlipSignupIntent, which
        // sends the same source extras without it.
        bundle.putSerializable("FacebookLogin", "loginNoKlip");
        bundle.putString("source_page", sourcePage);
        bundle.putString("source_action", sourceAction);
        bundle.putString("source_klip_id", sourceKlipId);
        bundle.putString("source_user_id", sourceUserId);
        intent.putExtras(bundle);

        return intent;
    }

    public static Intent buildFacebookKlipSignupIntent(final Context caller, final String source,
            final String action, final String sourceKlipId, final String sourceUserId) {

        final Intent intent = new Intent(caller, SignupActivity.class);
        intent.putExtra("source_page", source);
        intent.putExtra("source_action", action);
        intent.putExtra("source_klip_id", sourceKlipId);
        intent.putExtra("source_user_id", sourceUserId);
        
        return intent;
    }

    public static Intent buildFacebookKlipLoginIntent(final Context caller, final KlipAccount account,
            final String sourcePage, final String sourceAction, final String sourceKlipId, final String sourceUserId) {

        final Intent intent = new Intent(caller, SignupActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("KlipAccountLogin", account);
        bundle.putString("source_page", sourcePage);
        bundle.putString("source_action", sourceAction);
        bundle.putString("source_klip_id", sourceKlipId);
        bundle.putString("source_user_id", sourceUserId);
        intent.putExtras(bundle);

        return intent;
    }

    public static Intent buildReklipIntent(final Context caller, final String klipId) {
        final Intent intent = new Intent(caller, ShareFlowActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putSerializable("KlipId", klipId);
        intent.putExtras(bundle);

        return intent;
    }

    public static Intent buildSocialModeIntent(final Context caller, boolean showNext) {
        final Intent intent = new Intent(caller, SocialModeActivity.class);

        final Bundle bundle = new Bundle();
        // The boolean is autoboxed and stored as a Serializable extra, not as a primitive boolean
        // extra.
        bundle.putSerializable("show-next", showNext);
        intent.putExtras(bundle);

        return intent;
    }

    public static Intent buildChangePasswordIntent(final Context caller) {
        final Intent intent = new Intent(caller, ChangePasswordActivity.class);
        return intent;

    }

    public static Intent buildSendEmailIntent(final Context context, final String message, final String subject,
            final ArrayList<String> to) {
        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);

        // The array gets one extra slot only when there is exactly one recipient. For example,
        // ["a@b"] becomes ["a@b", ""], two recipients give a length of 2 with no padding, and an
        // empty list gives length 0. A null list throws here.
        String[] toList = new String[to.size() + (to.size() == 1 ? 1 : 0)];
        int idx = 0;
        for (String recipient : to) {
            toList[idx] = recipient;
            idx++;
        }
        // idx is 1 after the loop only when the list had exactly one recipient, so the padding
        // slot exists.
        if (idx == 1) {
            toList[idx] = "";
        }
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toList);
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        sendEmailIntent.setType("message/rfc822");

        // Bind the intent to a known email client if one is installed; failures are ignored.
        try {
            // The return value is not needed because resolveEmailClients changes this same intent
            // in place through setPackage.
            resolveEmailClients(context, sendEmailIntent);
        } catch (Exception e) {
        }

        return sendEmailIntent;
    }

    public static Intent buildWebNavigateIntent(final String url) {
        final Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));

        return webIntent;
    }

    public static Intent buildFindFriendsIntent(final Context caller) {
        final Intent intent = new Intent(caller, FindFriendsActivityEx.class);
        return intent;
    }

    public static Intent buildUpdateKlipTitleIntent(final Context caller, final String originalComment,
            final String klipId, final boolean isReklip) {

        final Intent updateTitleIntent = new Intent(caller, PostCommentActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putSerializable("KLIPID", klipId);
        bundle.putSerializable("COMMENT", originalComment);
        bundle.putSerializable("IS_REKLIP", isReklip);
        // The key spelling is kept as it stands, since the receiving activity reads it by this
        // exact string.
        bundle.putSerializable("COMMENT_NOT_EMTPY", true);
        updateTitleIntent.putExtras(bundle);

        return updateTitleIntent;
    }

    public static Intent buildSettingsIntent(final Context caller) {
        final Intent settingsIntent = new Intent(caller, SettingsActivity.class);
        return settingsIntent;
    }
    
    public static Intent buildIncreaseRecordLimitIntent(Context caller) {
        final Intent intent = new Intent(caller, IncreaseRecordLimitActivity.class);
        return intent;
    }

    static Intent resolveEmailClients(final Context context, final Intent emailIntent) {

        // Array order is priority order. The first package prefix in this list that matches any
        // resolved activity wins, even when a later entry appears earlier in matches.
        final String[] emailApps = { "com.google.android.gm", "com.fsck.k9", "com.android.email" };

        int appIndex = 0;

        final PackageManager manager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the results to activities that accept CATEGORY_DEFAULT, which
        // are the ones startActivity can launch implicitly.
        final List<ResolveInfo> matches = manager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

        while (appIndex < emailApps.length) {

            for (ResolveInfo info : matches) {
                final String p = info.activityInfo.packageName;
                if ((p != null) && p.startsWith(emailApps[appIndex])) {
                    emailIntent.setPackage(p);
                    return emailIntent;
                }
            }
            appIndex++;
        }

        // When no preferred client is installed, null is returned and the intent is left without a
        // package.
        return null;
    }

    public static Intent resetToMainActivityIntent(final Context caller) {
        final Intent mainActivityIntent = new Intent(caller, MainActivity.class);
        // setFlags replaces any existing flags before NEW_TASK is added. CLEAR_TOP closes the
        // activities above an existing MainActivity in its task, and NEW_TASK lets the intent
        // start from a non-activity context.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return mainActivityIntent;
    }

    public static Intent buildStartUploadServiceIntent(final Context caller, int options) {
        final Intent uploadServiceIntent = new Intent(caller, QueuedUploadService.class);
        // only add the extra if options has been set.
        if (options != 0) {
            uploadServiceIntent.putExtra("UploadOptions", options);
        }
        return uploadServiceIntent;
    }
}
