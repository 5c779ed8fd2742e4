package com.solbera.view.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.internal.Nullable;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.application.KlipErrorHandler;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.AsyncUtils;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.ModelChangedHandlerableObserver;
import com.solbera.model.checker.UserInfoChangeChecker;
import com.solbera.model.domain.AddCommentResult;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.User;
import com.solbera.model.service.GoogleEventsService;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.NetworkStatusListener;
import com.solbera.utils.ApplicationUtils;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.FacebookTokenService;
import com.solbera.utils.FacebookTokenStateListener;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.KlipTextView;
import com.solbera.view.controller.KlipViewController;
import com.solbera.view.dialogs.ThreeButtonMessageDialog;
import com.solbera.view.menu.ActionMenuHost;
import com.solbera.view.menu.ActionProvider;
import com.solbera.view.menu.impl.ActionMenuHostImpl;
import com.solbera.view.menu.impl.ActionMenuPopup;
import com.solbera.view.utils.DisplayUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public abstract class BaseKlipActivity extends RoboActivity implements Handlerable,
        ModelChangedHandlerableObserver, FacebookTokenStateListener, ActionMenuHost {

    /**
     * Cleared by stopUserChangesChecking. Pending timer runs check it before fetching and again
     * before rescheduling.
     */
    private boolean userChangesCheckingActive = false;

    /**
     * Counts posted but not yet started check runs. Zero means no timer is pending.
     */
    private int userChangesPendingChecks = 0;

    /**
     * Identifies the newest check chain. Replies from an older chain do not reschedule.
     */
    private int userChangesChainId = 0;

    /**
     * 60000 ms, one minute between a reply and the next check.
     */
    private static final int USER_CHANGES_CHECKING_INTERVAL = 60000;

    /**
     * Starts at 0, so the first error is never inside the threshold.
     */
    private long lastErrorTimestamp = 0;

    /**
     * 30000 ms window for suppressing a repeated error message.
     */
    private static final int LAST_ERROR_TIMESTAMP_THRESHOLD = 30000;

    /** A handler that is activity has to process all callbacks */
    protected Handler handler;

    /** An ID of the thread that created the activity */
    protected long mainThreadId;

    /** True when some error dialog is displayed asynchronously */
    protected boolean isShowingErrorDialog;

    /** True when the application has at least one visible activity */
    private static boolean isApplicationStarted = false;

    /** True when Open Graph alert must be shown */
    private static boolean showOpenGraphAlert = false;

    /** True when the Strict Mode is enabled */
    private static boolean enableStrictModeDebugging = false;

    /** True if an exit was done through the hardwall */
    protected static boolean hardwallExit = false;

    /** True if we go to hardwalled signups */
    protected static boolean hardwalledSignupDisplayed = false;

    private static Logger logger = LoggerFactory.getLogger(BaseKlipActivity.class);

    protected ActionMenuHostImpl actionMenuHost;

    protected ActivityManager activityManager;

    /**
     * The current orientation of the device
     */
    private int currentOrientation;

    @Inject
    protected KlipController klipController;

    @Inject
    protected GoogleEventsService googleEventsService;

    @Inject
    protected KlipErrorHandler klipErrorHandler;

    @Inject
    protected FacebookTokenService facebookTokenService;

    @Inject
    protected NetworkService networkService;

    /**
     * One set shared by the show and hide listeners. areAllAnimationsEnded inspects it.
     */
    private AnimationSet animationSet = new AnimationSet(true);

    @Nullable
    @InjectView(R.id.error)
    protected View errorView;

    @Nullable
    @InjectView(R.id.errorMessage)
    protected KlipTextView errorMessage;

    @Inject
    @Named("klipUserInfoChangeChecker")
    protected UserInfoChangeChecker klipUserInfoChangeChecker;

    @Override
    public void onTokenStatusChanged(FacebookTokenService.FacebookTokenState newState) {
        // Only NEEDS_LOGOUT signs the user out; other states are ignored. The activity listens
        // only between onResume and onPause.
        if (newState == FacebookTokenService.FacebookTokenState.NEEDS_LOGOUT) {
            klipController.signout();
        }
    }

    /**
     * Flag to indicate if this Activity should check if we should display the
     * invite to Find your friends screen. This will let us exclude
     * non-important screen and simply disable the behavior on the view that
     * require it.
     */
    protected boolean shouldLaunchFindFriendsIfFirstTime = false;

    protected int klipVisibleActivities = 0;

    /** True when the requested orientation must not be changed on configuration changes */
    protected boolean fixedOrientation = false;

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onCreate(Bundle savedInstanceState) {
        // Tablets rotate with the sensor and phones ignore it. onConfigurationChanged keeps the
        // same split later on.
        super.onCreate(savedInstanceState);
        if (DisplayUtils.amIOnTablet(this)) {
            // Allow sensor rotation on tablets
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Disable rotation for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        // The showErrorDialog thread check compares against this id.
        mainThreadId = Thread.currentThread().getId();
        isShowingErrorDialog = false;

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Cause the singleton to boot, by passing in our current activity
        klipController.setCurrentActivity(this);
        // The controller must know the current activity before the content view is built. The
        // handler and actionMenuHost are created only after initContentView, so getHandler()
        // returns null inside doBeforeInitContentView and initContentView. doOnCreate runs after
        // both exist.
        doBeforeInitContentView();
        initContentView(getFallbackDisplayWidth());
        handler = AsyncUtils.createHandler();
        actionMenuHost = new ActionMenuHostImpl(this);

        doOnCreate(savedInstanceState);

        // StrictMode policies exist only from Honeycomb. With the static flag false, every thread
        // operation is permitted. The flag is false in this class and nothing shown here sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!enableStrictModeDebugging) {
                // enable this policy for releases
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                        .build();
                StrictMode.setThreadPolicy(policy);
            } else {
                // enable this policy to debug
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .penaltyDialog()
                        .build());

                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .build());
            }
        }

        // This is the baseline for hasOrientationChanged. onResume records it again.
        currentOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onModelChanged() {
    }

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onDestroy() {
        // super.onDestroy() runs before the subclass hook. Nulling actionMenuHost afterwards makes
        // register, unregister and hideActionMenu no-ops from then on.
        super.onDestroy();
        doOnDestroy();
        actionMenuHost = null;
    }

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onResume() {
        super.onResume();
        if (activityManager != null) {
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        }
        // Without a model, every activity except MainActivity restarts the app through
        // MainActivity and finishes. No listeners are registered in that case and doOnResume is
        // not called.
        if (!(this instanceof MainActivity) && this.klipController.getKlipModel() == null) {
            // reinit the whole app
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // Finish state
            finish();
        } else {
            isShowingErrorDialog = false;
            klipController.setCurrentActivity(this);

            // Register for changes
            klipController.registerModelChangedObserver(this);

            // Trigger a ping operation
            klipController.ping();
            
            // Subclasses opt in by setting shouldLaunchFindFriendsIfFirstTime before onResume. The
            // same flag also holds back the Open Graph alert.
            if (shouldLaunchFindFriendsIfFirstTime) {
                klipController.launchFindFriendsIfFirstTime(this);
            }

            // Register to Android connectivity notifications
            this.networkService.addNetworkConnectedListner(networkStatusListener);

            // Register to Facebook token change notifications
            this.facebookTokenService.registerListener(this);

            klipController.refreshFacebookPermissions();

            doOnResume();
            currentOrientation = getResources().getConfiguration().orientation;
        }
    }

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onPause() {
        // Remove any listener that should not receive further notifications
        this.networkService.removeNetworkConnectedListner(networkStatusListener);

        // The flag is reset on pause as well as on resume, so a dialog left open across a pause
        // does not block later error dialogs.
        isShowingErrorDialog = false;

        this.facebookTokenService.unregisterListener(this);
        klipController.unregisterModelChangedObserver(this);

        KlipViewController klipViewController = getKlipViewController();
        if (klipViewController != null) {
            klipViewController.pausePlaying();
        }

        // Listeners are removed and playback is paused before super.onPause(). The subclass hook
        // runs last.
        super.onPause();
        doOnPause();
    }

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onStart() {
        logger.debug("onStart()");
        // This flag is static and shared by all activities. Only the first activity started after
        // the app went to the background sends App-foreground and gets doOnForeground, and that
        // hook runs before super.onStart().
        if (!isApplicationStarted) {
            Event applicationForegroundEvent = new Event("App-foreground");
            klipController.sendEvent(applicationForegroundEvent);
            googleEventsService.trackGoogleEvent(applicationForegroundEvent,
                    Event.GoogleEventCategory.Activation);
            isApplicationStarted = true;

            // Call the callback
            doOnForeground();
        }

        super.onStart();
        doOnStart();
    }

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onStop() {
        logger.debug("onStop() " + this.getClass());
        super.onStop();

        // The check runs after super.onStop(), so this activity is already stopped when foreground
        // state is tested. The shared flag is cleared so that the next onStart anywhere reports
        // App-foreground.
        if (!ApplicationUtils.isApplicationInForeground(activityManager)) {
            Event applicationBackgroundEvent = new Event("App-background");
            klipController.sendEvent(applicationBackgroundEvent);
            googleEventsService.trackGoogleEvent(applicationBackgroundEvent,
                    Event.GoogleEventCategory.Activation);
            isApplicationStarted = false;
        }
        doOnStop();
    }

    /**
     * Simple Android-compatible lifecycle methods and skeleton that should be
     * immediately available in activities.
     * 
     * @invoke
     * {@link #doOnCreate(Bundle) instead of {@link #onCreate(Bundle)}
     * {@link #doOnForeground() instead of {@link #onStart()}
     * {@link #doOnResume() instead of {@link #onResume()}
     * {@link #doOnNewIntent() instead of {@link #onNewIntent(android.content.Intent) }
     * {@link #doOnPause() instead of {@link #onPause()}
     * {@link #doOnDestroy() instead of {@link #onDestroy()}
     */
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cause the singleton to boot, by passing in our current activity
        klipController.setCurrentActivity(this);
        doOnNewIntent(intent);
    }

    /**
     * Called when a new intent is received by the Activity. An override should
     * be of the form:
     * 
     * <code>
     *     protected void doOnNewIntent(Intent intent) {
     *         // Set up stuff
     *         
     *         // A must ! Call superclass at the end
     *         super.doOnNewIntent(intent);
     *     }
     * </code>
     * 
     * @param intent
     */
    protected void doOnNewIntent(Intent intent) {
    }

    /**
     * Sets up the content view of the Activity.
     * 
     * @param width - the fallback display width
     */
    protected abstract void initContentView(int width);

    /**
     * Called prior to initContentView.
     */
    protected void doBeforeInitContentView() {

    }

    /**
     * Called after the Activity was paused. An override should be of the form:
     * 
     * <code>
     *     protected void doOnPause() {
     *         // A must ! Call superclass at the start
     *         super.doOnPause();
     *         
     *         // Set up stuff
     *     }
     * </code>
     */
    protected void doOnPause() {
    }

    /**
     * Called when the Activity becomes the foreground Activity. An override
     * should be of the form:
     * 
     * <code>
     *     protected void doOnForeground() {
     *         // Set up stuff
     *         
     *         // A must ! Call superclass at the end
     *         super.doOnForeground();
     *     }
     * </code>
     */
    protected void doOnForeground() {
    }

    /**
     * Called when the Activity is resumed. An override should be of the
     * form:
     * 
     * <code>
     *     protected void doOnResume() {
     *         // Set up stuff
     *         
     *         // A must ! Call superclass at the end
     *         super.doOnResume();
     *     }
     * </code>
     */
    protected void doOnResume() {
    }

    /**
     * Called when the Activity is started. An override should be of the
     * form:
     * 
     * <code>
     *     protected void doOnStart() {
     *         // Set up stuff
     *         
     *         // A must ! Call superclass at the end
     *         super.doOnStart();
     * }
     * </code>
     */
    protected void doOnStart() {
    }

    protected void doOnStop() {
    }

    protected void doOnDestroy() {
    }

    /**
     * Called when initializing the Activity. An override should be of the form:
     * 
     * <code>
     *     protected void doOnCreate(Bundle savedInstanceState) {
     *         // A must ! Call superclass at the start
     *         super.doOnCreate(savedInstanceState);
     *         
     *         // Set up stuff
     *     }
     * </code>
     * 
     * @param savedInstanceState - the saved instance state
     */
    protected void doOnCreate(Bundle savedInstanceState) {

    }

    public AnimationSet getAnimationSet() {
        return animationSet;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public int getFallbackDisplayWidth() {
        return DisplayUtils.getFallbackDisplayWidth(this);
    }

    public KlipController getKlipController() {
        return this.klipController;
    }

    /**
     * Returns true only when the user is logged out and the dialog was shown, so callers can stop
     * their action. Both buttons dismiss the dialog before leaving, and the source fields go to
     * SignupActivity unchanged.
     */
    public boolean openLoginRequiredDialogIfNotLoggedIn(int titleResId,
            int messageResId,
            final String sourcePage,
            final String sourceAction,
            final String sourceKlipId,
            final String sourceUserId) {
        boolean loginRequiredDialogDisplayed = false;
        if (!klipController.isUserLoggedIn()) {
            loginRequiredDialogDisplayed = true;
            final ThreeButtonMessageDialog messageDialog = new ThreeButtonMessageDialog(this,
                    getString(titleResId),
                    getString(messageResId));
            messageDialog.setOnLoginClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                    launchLoginActivity(sourcePage, sourceAction, sourceKlipId, sourceUserId);
                }
            });
            messageDialog.setOnSignupClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                    launchSignupActivity(sourcePage, sourceAction, sourceKlipId, sourceUserId);
                }
            });
            messageDialog.show();
        }
        return loginRequiredDialogDisplayed;
    }

    public void launchLoginActivity(String sourcePage, String action, String klipId, String userId) {
        launchLoginActivity(sourcePage, action, klipId, userId, null);
    }

    /**
     * Login also goes through SignupActivity, and the AuthMode extra selects the mode. It is
     * started for result with request code 0, which onActivityResult handles through its default
     * branch.
     */
    public void launchLoginActivity(String sourcePage, String action, String klipId, String userId,
            String sourceTagId) {
        Intent loginActivity = new Intent(this, SignupActivity.class);
        loginActivity.putExtras(generateLoginActivityExtras(
                sourcePage,
                action,
                klipId,
                userId,
                sourceTagId));
        startActivityForResult(loginActivity, 0);
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
    }

    private final Bundle generateLoginActivityExtras(
            final String sourcePage,
            final String sourceAction,
            final String sourceKlipId,
            final String sourceUserId,
            final String sourceTagId) {
        Bundle extras = new Bundle();
        extras.putSerializable("AuthMode", "LOGIN");
        extras.putString("source_page", sourcePage);
        extras.putString("source_action", sourceAction);
        extras.putString("source_klip_id", sourceKlipId);
        extras.putString("source_user_id", sourceUserId);
        extras.putString("source_tag_id", sourceTagId);

        return extras;
    }

    public void refreshContent() {

    }

    /**
     * Signup is started without a result and carries no source tag id.
     */
    public void launchSignupActivity(String sourcePage, String sourceAction, String sourceKlipId,
            String sourceUserId) {
        Intent signupActivityIntent = new Intent(this, SignupActivity.class);
        signupActivityIntent.putExtras(generateSignupActivityExtras(
                sourcePage,
                sourceAction,
                sourceKlipId,
                sourceUserId));
        startActivity(signupActivityIntent);
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
    }

    private final Bundle generateSignupActivityExtras(
            final String sourcePage,
            final String sourceAction,
            final String sourceKlipId,
            final String sourceUserId) {
        Bundle extras = new Bundle();
        extras.putSerializable("AuthMode", "SIGNUP");
        extras.putString("source_page", sourcePage);
        extras.putString("source_action", sourceAction);
        extras.putString("source_klip_id", sourceKlipId);
        extras.putString("source_user_id", sourceUserId);

        return extras;
    }

    /**
     * Set animation listener on show klip animation, this is necessary to do in
     * order to have know when the animations have completed, since by default
     * the animation listeners are set on the container views (ViewGroup).
     * 
     * @param animation The show klip animation.
     * @param customAnimationListener The custom listener, could be null.
     */
    public void setShowKlipAnimationListener(Animation animation,
            final Animation.AnimationListener customAnimationListener) {
        // This replaces any listener already set on the animation. The custom listener, if given,
        // is called first. The view controller is told only once the whole shared animationSet has
        // ended, not when this single animation ends.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (customAnimationListener != null) {
                    customAnimationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (customAnimationListener != null) {
                    customAnimationListener.onAnimationEnd(animation);
                }

                boolean animationEnded = areAllAnimationsEnded();
                if (animationEnded) {
                    KlipViewController klipViewController = getKlipViewController();
                    if (klipViewController != null) {
                        klipViewController.onShowKlipAnimationEnd();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (customAnimationListener != null) {
                    customAnimationListener.onAnimationRepeat(animation);
                }
            }
        });
    }

    /**
     * Set animation listener on hide klip animation, this is necessary to do in
     * order to have know when the animations have completed, since by default
     * the animation listeners are set on the container views (ViewGroup).
     * 
     * @param animation The hide klip animation.
     * @param customAnimationListener The custom listener, could be null.
     */
    public void setHideKlipAnimationListener(Animation animation,
            final Animation.AnimationListener customAnimationListener) {
        // Same contract as the show listener, but it reports onHideKlipAnimationEnd.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (customAnimationListener != null) {
                    customAnimationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (customAnimationListener != null) {
                    customAnimationListener.onAnimationEnd(animation);
                }

                boolean animationEnded = areAllAnimationsEnded();
                if (animationEnded) {
                    KlipViewController klipViewController = getKlipViewController();
                    if (klipViewController != null) {
                        klipViewController.onHideKlipAnimationEnd();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (customAnimationListener != null) {
                    customAnimationListener.onAnimationRepeat(animation);
                }
            }
        });
    }

    /**
     * This method checks if all animations in a AnimationSet are ended.
     * 
     * @return true if all animations in a AnimationSet are ended, false
     *         otherwise
     */
    public boolean areAllAnimationsEnded() {
        return areAllAnimationsEnded(animationSet);
    }

    /**
     * This method checks if all animations in a Animation or in a AnimationSet
     * are ended.
     * 
     * @param animation The animation object.
     * 
     * @return true if all animations are ended, false otherwise
     */
    private boolean areAllAnimationsEnded(Animation animation) {
        boolean allAnimationsEnded = true;
        // Nested sets are checked recursively and the first unfinished animation stops the scan.
        // An empty or null child list counts as ended. For example, a set holding [ended, running]
        // gives false, and a set holding [ended, empty set] gives true.
        if (animation instanceof AnimationSet) {
            AnimationSet animationSet = (AnimationSet) animation;
            List<Animation> animations = animationSet.getAnimations();
            if (animations != null && !animations.isEmpty()) {
                for (Animation nestedAnimation : animations) {
                    if (allAnimationsEnded && this.areAllAnimationsEnded(nestedAnimation)) {
                        allAnimationsEnded = true;
                    } else {
                        allAnimationsEnded = false;
                    }
                    if (!allAnimationsEnded) {
                        break;
                    }
                }
            }
        } else {
            allAnimationsEnded = animation.hasEnded();
        }

        return allAnimationsEnded;
    }

    /**
     * Hook for derived classes to set up the show klip animation.
     * 
     * @param showKlipAnimation The show animation.
     * 
     * @return true if this method sets a listener on the given animation,
     *         returns false otherwise.
     */
    public boolean setUpShowKlipAnimation(Animation showKlipAnimation) {
        return false;
    }

    /**
     * Hook for derived classes to set up the hide klip animation.
     * 
     * @param hideKlipAnimation The hide animation.
     * 
     * @return true if this method sets a listener on the given animation,
     *         returns false otherwise.
     */
    public boolean setUpHideKlipAnimation(Animation hideKlipAnimation) {
        return false;
    }

    /**
     * This callback is called when the show animation is ended.
     */
    public void onShowKlipAnimationEnd() {
    }

    /**
     * This callback is called when the hide animation is ended.
     */
    public void onHideKlipAnimationEnd() {
    }

    /**
     * Get the KlipView controller, default returns null. This method must be
     * override in derived classes which allows KlipView extension.
     * 
     * @return the instance of KlipViewController or null
     */
    public KlipViewController getKlipViewController() {
        return null;
    }

    /**
     * Network status listener to use internally. Make sure to remove the
     * listener when it is no longer needed to avoid leak memory issues
     */
    private NetworkStatusListener networkStatusListener = new NetworkStatusListener() {

        @Override
        public void onNetworkDisconnected() {
            // This waits 5000 ms and shows the dialog only if the network is still down then, so
            // brief drops produce no dialog. The listener is registered in onResume and removed in
            // onPause, so only the resumed activity reacts.
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!networkService.isConnected()) {
                        showErrorDialog(R.string.error_network_unavailable);
                    }
                }
            }, 5000);
        }

        @Override
        public void onNetworkConnected() {
            // refreshContent is posted to the activity's handler rather than called on the
            // notifying thread.
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    refreshContent();
                }
            });
        }
    };

    public final void handleException(Exception ex) {
        // Dispatch checks the exception itself and then only its direct cause. HTTP status errors
        // take priority over resource access errors, and deeper causes or other types fall through
        // to handleUnknownException.
        logger.error(this + ", " + ex.getMessage(), ex);
        if (ex instanceof HttpStatusCodeException) {
            handleHttpStatusCodeException((HttpStatusCodeException) ex);

        } else if (ex.getCause() != null && ex.getCause() instanceof HttpStatusCodeException) {
            handleHttpStatusCodeException((HttpStatusCodeException) ex.getCause());

        } else if (ex instanceof ResourceAccessException) {
            handleResourceAccessException((ResourceAccessException) ex);

        } else if (ex.getCause() != null
                && ex.getCause() instanceof ResourceAccessException) {
            handleResourceAccessException((ResourceAccessException) ex.getCause());

        } else {
            handleUnknownException(ex);
        }
    }

    protected final void handleHttpStatusCodeException(HttpStatusCodeException ex) {

        // A subclass returns true from customHandleHttpStatusCodeException to take over
        // completely. Then no message is resolved and no dialog is shown.
        if (!this.customHandleHttpStatusCodeException(ex)) {
            int errorCode = ex.getStatusCode().value();
            String errorTag = ExceptionUtils.getTag();
            String errorText = ex.getResponseBodyAsString();

            // Resolve the error message we need to display to the user
            final String errorMessage = ExceptionUtils
                    .findErrorMessageToDisplay(errorCode, errorTag, errorText, this.getResources());

            // A null message means the error is not meant for the user, so it is only logged at
            // debug level.
            if (errorMessage != null) {
                showErrorDialog(errorMessage, null);
            } else {
                logger.debug("Ignoring " + ex.getMessage() + ", errorCode = "
                        + errorCode + ", tag = " + errorTag + ", errorBody = " + errorText, ex);
            }
        }
    }

    protected boolean customHandleHttpStatusCodeException(
            HttpStatusCodeException ex) {
        return false;
    }

    protected final void handleResourceAccessException(ResourceAccessException e) {
        // Connection failures go to the inline error view, not a dialog, so activities without
        // R.id.error show nothing here.
        if (!this.customHandleResourceAccessException(e)) {
            // Try to reconnect to network in case of connection problem
            this.networkService.setupConnections();
            showErrorView(R.string.error_network_unavailable);
        }
    }

    protected boolean customHandleResourceAccessException(ResourceAccessException e) {
        return false;
    }

    protected final void handleUnknownException(Exception e) {
        if (!this.customHandleUnknownException(e)) {
        }
    }

    protected boolean customHandleUnknownException(Exception e) {
        return false;
    }

    /**
     * Error dialog last message. Make sure we do not display the same error
     * message too often - you will understand why once you watch how
     * AlertDialog.Builder works underneath.
     */
    private String lastErrorMessage;

    /**
     * Shows a general error message dialog with an OK button. Logs a warning
     * if the method is called not from the UI thread.
     */
    /**
     * @param errorResId The R.string.resource_identifier for the error message
     */
    public void showErrorDialog(int errorResId) {
        showErrorDialog(getString(errorResId), null);
    }

    /**
     * @param errorResId The R.string.resource_identifier for the error message
     */
    public void showErrorDialog(int errorResId, Callable<Void> callable) {
        showErrorDialog(getString(errorResId), callable);
    }

    /**
     * @param message The custom error message to display
     */
    protected void showErrorDialog(final String message, final Callable<Void> callable) {
        // Only the thread that ran onCreate may show the dialog. Calls from any other thread are
        // logged and dropped, not posted.
        if (this.mainThreadId != Thread.currentThread().getId()) {
            logger.warn("Trying to show error dialog from non-UI thread.");
            return;
        }

        if (isShowingErrorDialog) {
            logger.debug("Another error dialog is displayed right now, ignoring the request for this one message = " + message + ", callable = " + callable);
            return;
        }
        if (!ApplicationUtils.isApplicationInForeground(this.activityManager)) {
            logger.warn("The application is not in foreground, abort showing error dialog with the message: '"
                    + message + "'");
            return;
        }
        if (this.isFinishing()) {
            logger.warn("The activity is finishing, abort showing error dialog with the message: '"
                    + message + "'");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this.isDestroyed()) {
            logger.warn("The activity was destroyed, abort showing error dialog with the message: '"
                    + message + "'");
            return;
        }
        long crtErrorTimestamp = System.currentTimeMillis();
        boolean forceShow = false;
        if (ExceptionUtils.getTag() != null
                && (ExceptionUtils.getTag().equals("getklip")
                        || ExceptionUtils.getTag().equals("getreklip") || ExceptionUtils.getTag()
                        .equals("getuser"))) {
            forceShow = true;
        }
        // A repeat of the last shown message is suppressed for 30000 ms unless the current error
        // tag is getklip, getreklip or getuser. For example, shown at t=10000: the same text at
        // t=39999 is dropped, at t=40000 it shows, and a different text shows at once. The first
        // call always passes because lastErrorMessage starts null and lastErrorTimestamp starts at
        // 0.
        if (forceShow || lastErrorMessage == null
                || !lastErrorMessage.equals(message)
                || crtErrorTimestamp - lastErrorTimestamp >= LAST_ERROR_TIMESTAMP_THRESHOLD) {
            try {
                lastErrorMessage = message;
                lastErrorTimestamp = crtErrorTimestamp;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.error_ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                                if (callable != null) {
                                    try {
                                        callable.call();
                                    } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                }
                                isShowingErrorDialog = false;
                            }
                        });
                builder.setTitle(getString(R.string.error_title));
                // The flag is set before show() so that a second call made while this dialog is up
                // returns early. Only the OK click, onResume or onPause clear it again.
                isShowingErrorDialog = true;
                builder.show();
            } catch (Exception e) {
                logger.error("Could not show the following error message: '" + message +
                        "' because of " + e.getMessage(), e);
            }
        } else {
            logger.warn("The same error message was displayed less than "
                    + LAST_ERROR_TIMESTAMP_THRESHOLD
                    + " milliseconds ago, message is: '" + message + "'");
        }
    }

    /**
     * Display an error view, do nothing if the Activity has no error view.
     * 
     * @param errorCode The string resource id of the error message.
     */
    protected void showErrorView(int errorCode) {
        // The string is resolved even when the activity has neither view. Each view is updated
        // separately, so one can exist without the other.
        String errorMessageString = getString(errorCode);

        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }

        if (errorMessage != null) {
            errorMessage.setText(errorMessageString);
        }
    }

    /**
     * If the Activity has errorView this hides it.
     */
    protected void hideError() {
        if (errorView != null) {
            if (errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // we check which activity just finished and react accordingly
        switch (requestCode) {
        case FacebookTokenService.FACEBOOK_AUTHORIZE_ACTIVITY_CODE:
            // Facebook has put this as a hardcoded int, pity
            facebookTokenService.authorizeCallback(resultCode, data);
            break;
        case PostCommentActivity.POST_COMMENT_REQUEST_CODE:
            // Request code 10 must return RESULT_OK with both COMMENT and KLIPID present and
            // non-null. OWNER is optional and may be null. Facebook comment permissions are
            // ensured first, and the comment is added only after that completes.
            if (resultCode == RESULT_OK && data.hasExtra("COMMENT")
                    && data.hasExtra("KLIPID")) {
                final String comment = data.getExtras().getString("COMMENT");
                final String klipId = data.getExtras().getString("KLIPID");
                final String ownerUserId = data.getExtras().getString("OWNER");

                if (comment != null && klipId != null) {
                    klipController.ensureFacebookPermissions(this, SocialChannelUtils.SocialAction.COMMENT,
                            new AsyncOperationCompletedHandlerableObserver<Void>() {

                                @Override
                                public Handler getHandler() {
                                    return BaseKlipActivity.this.getHandler();
                                }

                                @Override
                                public void onAsyncOperationCompleted(Void dummy) {
                                    klipController.addComment(klipId, comment, ownerUserId,
                                            new AsyncOperationCompletedHandlerableObserver<AddCommentResult>() {

                                                @Override
                                                public Handler getHandler() {
                                                    return BaseKlipActivity.this.getHandler();
                                                }

                                                @Override
                                                public void onAsyncOperationCompleted(AddCommentResult result) {
                                                    BaseKlipActivity.this.getKlipViewController()
                                                            .handleLocalAddComment(result);
                                                    BaseKlipActivity.this.getKlipViewController()
                                                            .setAddingComment(false);
                                                }
                                            });
                                }
                            });
                }
            }
            break;
        case 11:
            // Request code 11 edits a title. IS_REKLIP defaults to false, which selects
            // updateKlip; true selects updateReklip. The same flag is passed on to refreshTitles.
            if (resultCode == RESULT_OK && data.hasExtra("COMMENT")
                    && data.hasExtra("KLIPID")) {
                final String comment = data.getExtras().getString("COMMENT");
                final String klipId = data.getExtras().getString("KLIPID");
                // A missing IS_REKLIP extra is treated as a plain klip.
                final boolean isReklip = data.getExtras().getBoolean("IS_REKLIP", false);

                if (comment != null && klipId != null) {
                    if (!isReklip) {
                        this.klipController.updateKlip(klipId, comment, new AsyncOperationCompletedHandlerableObserver<String>() {

                            @Override
                            public Handler getHandler() {
                                return BaseKlipActivity.this.getHandler();
                            }

                            @Override
                            public void onAsyncOperationCompleted(String klipId) {
                                // refreshTitles receives false here because this branch handles a
                                // plain klip.
                                BaseKlipActivity.this.getKlipViewController().refreshTitles(klipId, false);
                            }
                        });
                    } else {
                        this.klipController.updateReklip(klipId, comment, new AsyncOperationCompletedHandlerableObserver<String>() {

                            @Override
                            public Handler getHandler() {
                                return BaseKlipActivity.this.getHandler();
                            }

                            @Override
                            public void onAsyncOperationCompleted(String klipId) {
                                // refreshTitles receives true here because this branch handles a
                                // reklip.
                                BaseKlipActivity.this.getKlipViewController().refreshTitles(klipId, true);
                            }
                        });
                    }

                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handle device rotation for view that are not used on tablets. We only
     * care about rotation if we are not currently in fullscreen
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When fixedOrientation is set, configuration changes leave the requested orientation and
        // the action menu untouched. In KLIP_VIEW_FULLSCREEN neither branch acts, because the
        // inner check excludes it on tablets and the else-if excludes it on phones.
        if (!fixedOrientation) {
            // If we are running on a tablet
            if (DisplayUtils.amIOnTablet(this)
                    || klipController.getApplicationState() == ApplicationState.KLIP_VIEW_FULLSCREEN) {
                // We only consider changes if we are not in full screen
                if (klipController.getApplicationState() != ApplicationState.KLIP_VIEW_FULLSCREEN) {
                    // Allow sensor rotation on tablets
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    // Check if configuration has changed in regard to
                    // orientation
                    if (hasOrientationChanged()) {
                        // Hide the action menu
                        hideActionMenu();
                        doOnConfigurationChanged(newConfig);
                    }
                    // Save current orientation
                    currentOrientation = newConfig.orientation;
                }
            } else if (klipController.getApplicationState() != ApplicationState.KLIP_VIEW_FULLSCREEN) {
                // Disable rotation for phones
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                // Check if configuration has changed in regard to orientation
                if (hasOrientationChanged()) {
                    // Hide the action menu
                    hideActionMenu();
                    doOnConfigurationChanged(newConfig);
                }
                // Save current orientation
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
    }

    /**
     * Hides the action menu
     */
    private void hideActionMenu() {
        // actionMenuHost is null after onDestroy.
        if (actionMenuHost != null) {
            actionMenuHost.dismissMenu();
        }
    }

    /**
     * Starts checking for current user information changes. The setup method
     * implements the checking logic. Once the KlipController is initialized we
     * read information about the current user and we want to know when
     * something about the current user information has changed. We use this hok
     * in several activities and we have hold the user information in memory
     * between different activity instances. New information is fetched from the
     * server and compared to the information found in the memory. If a major
     * difference is detected we assume the user has logged in using different
     * credentials.
     */
    protected void startUserChangesChecking() {
        // Nothing starts while the user is logged out. The first check runs 60000 ms after this
        // call, not immediately.
        if (klipController.isUserLoggedIn()) {
            userChangesCheckingActive = true;
            // We have not set any pending timer
            if (userChangesPendingChecks == 0) {
                userChangesPendingChecks++;
                final int chainId = ++userChangesChainId;
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        userChangesPendingChecks--;

                        // If checking was stopped or the user logged out before this run, nothing
                        // is reposted. The counter is back at 0, so a later start call can begin a
                        // new chain.
                        if (userChangesCheckingActive
                                && klipController.isUserLoggedIn()) {
                            final Runnable self = this;
                            klipController.getUserAsync(klipController.getLoggedInUserId(),
                                    new AsyncOperationCompletedHandlerableObserver<User>() {

                                        @Override
                                        public void onAsyncOperationCompleted(User newUserInfo) {
                                            // A reply that comes back after
                                            // stopUserChangesChecking is dropped without
                                            // reposting, which ends the chain. The next check is
                                            // posted 60000 ms after each reply, not at a fixed
                                            // rate, so slow replies stretch the period.
                                            if (userChangesCheckingActive
                                                    && chainId == userChangesChainId) {
                                                if (onUserChangesCheck(newUserInfo)) {
                                                    onUserChanged(newUserInfo);
                                                }
                                                userChangesPendingChecks++;
                                                getHandler().postDelayed(
                                                        self,
                                                        USER_CHANGES_CHECKING_INTERVAL);
                                            }
                                        }

                                        @Override
                                        public Handler getHandler() {
                                            return BaseKlipActivity.this.getHandler();
                                        }
                                    });
                        }
                    }
                }, USER_CHANGES_CHECKING_INTERVAL);
            }
        }
    }

    /**
     * Pending runs are not removed. They find the flag cleared and end the chain.
     */
    protected void stopUserChangesChecking() {
        userChangesCheckingActive = false;
    }

    protected boolean onUserChangesCheck(User newUserInfo) {
        // A null checker means a change is never reported. Otherwise the fetched user is compared
        // with the user held in the model.
        return klipUserInfoChangeChecker != null &&
                klipUserInfoChangeChecker.userInfoChanged(newUserInfo,
                        klipController.getKlipModel().getUser());
    }

    protected void onUserChanged(User newUserInfo) {
    }

    private AlertDialog openGraphDialog = null;

    /**
     * Method used to setting the the alert about open graph implications. This
     * alert has to be displayed once a new user is registered into the app.
     * 
     * @param isNewUser used to check is the alert has to be displayed.
     */
    public void setShowOpenGraphAlert(boolean isNewUser) {
        // The flag is static, so it can be set in one activity and shown by whichever activity
        // calls showOpenGraphAlertIfNeeded next.
        showOpenGraphAlert = isNewUser;
    }

    /**
     * Method that display open graph implication alert. A user can acknowledge
     * this alert by clicking the Ok button.
     */
    public void showOpenGraphAlertIfNeeded() {
        // No second alert appears while one is showing, and none appears on activities that launch
        // find friends. The flag is cleared once shown, so the alert appears once per set call.
        if ((this.openGraphDialog == null || !this.openGraphDialog.isShowing())
                && showOpenGraphAlert
                && !shouldLaunchFindFriendsIfFirstTime) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.SINGUP_OPENGRAPH_ALERT));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.error_ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                int id) {
                            dialog.dismiss();
                            openGraphDialog = null;
                        }
                    });
            builder.setTitle(getString(R.string.SINGUP_OPENGRAPH_TITLE));
            // Create the alert
            openGraphDialog = builder.create();
            // Show the alert
            openGraphDialog.show();
            // The message view is looked up after show(). If it is not found, the text keeps its
            // default alignment.
            TextView tv = (TextView) openGraphDialog
                    .findViewById(android.R.id.message);
            if (tv != null) {
                tv.setGravity(Gravity.CENTER);
            }

            showOpenGraphAlert = false;
        }
    }

    public boolean registerActionProvider(ActionProvider provider) {
        // Returns false once the activity has been destroyed.
        return actionMenuHost != null
                ? actionMenuHost.registerActionProvider(provider)
                : false;
    }

    public boolean unregisterActionProvider(ActionProvider provider) {
        return actionMenuHost != null
                ? actionMenuHost.unregisterActionProvider(provider)
                : false;
    }

    protected View actionMenu = null;

    public void setActiveMenuButton(View button) {
        // unset previous active button
        if (actionMenu != null) {
            actionMenu.setOnClickListener(null);
        }
        actionMenu = button;
        // set listener for the new button
        if (button != null) {
            actionMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks from any view other than the current button are ignored.
                    if (v == actionMenu) {
                        v.setEnabled(true);
                        v.setSelected(true);
                        handleActionMenuClicked();
                    }
                }
            });
        }
    }

    /**
     * Action menu click handler, could be used by subclasses when required.
     */
    protected void handleActionMenuClicked() {
        // An explicitly set anchor wins, and the active menu button is the fallback.
        View anchor = actionMenuAnchor;
        if (anchor == null) {
            anchor = actionMenu;
        }
        showActionMenu(anchor);
    }

    public void showActionMenu(View actionItem) {
        actionMenuHost.showActionMenu(actionItem);
        // When the menu is dismissed, the active button is deselected.
        actionMenuHost.setOnDismissListener(new ActionMenuPopup.OnMenuDismissListener() {

            @Override
            public void onDismiss() {
                if (actionMenu != null) {
                    actionMenu.setSelected(false);
                }
            }
        });
    }

    private View actionMenuAnchor = null;

    public View getActionMenuAnchor() {
        return actionMenuAnchor;
    }

    public void setActionMenuAnchor(View actionMenuAnchor) {
        this.actionMenuAnchor = actionMenuAnchor;
    }

    public boolean notifyActionProviderOptionsChanged(ActionProvider provider) {
        return actionMenuHost.notifyActionProviderOptionsChanged(provider);
    }

    /**
     * Method used to check if the device orientation changed
     * 
     * @return true if device orientation has changed regarding previous
     *         orientation flag, false otherwise
     */
    protected boolean hasOrientationChanged() {
        // This reads the resources' current configuration, which inside onConfigurationChanged
        // already reflects the new one.
        return currentOrientation != getResources().getConfiguration().orientation;
    }

    /**
     * Called when a device orientation change have been performed. The method
     * is called after the new configuration have been set, but before the
     * current orientation class member is updated.
     * 
     * @param newConfig new configuration
     */
    protected void doOnConfigurationChanged(Configuration newConfig) {
    }
    
    /**
     * Return the GoogleEventsService which is used to track Google Analytics
     * events. This will be visible for the BaseKlipView sub-classes.
     */
    public GoogleEventsService getGoogleEventServices() {
        return googleEventsService;
    }
}
