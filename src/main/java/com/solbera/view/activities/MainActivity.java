/*
 * Runs the app's main screen: klip feeds in a mosaic grid, suggestion rows, search, the user's own
 * profile and conversations, switched by a bottom control bar, a top navigation bar and a sliding
 * side menu. Button handlers call changeSelection or changeMainView, which move the klip
 * controller's application state, update the local ViewState through transitionToState and
 * updateUiForViewState, and ask the controller to load data. The asynchronous callbacks show
 * results only if the application state still matches when they arrive, so late results for a
 * screen the user has left are dropped. Lifecycle hooks release and reload the list views, rebuild
 * the whole layout on tablet configuration changes, and route launch intents (notifications,
 * messages, shared videos, deep links), clearing each handled extra so a later resume does not
 * replay it. Discovery page-view analytics are sent as the user moves between pages.
 */
package com.solbera.view.activities;

import static com.solbera.view.utils.DisplayUtils.amIOnTablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Settings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.application.KlipApplication;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.MoreKlipsLoadedHandlerableObserver;
import com.solbera.controller.observer.MoreSuggestedLoadedHandlerableObserver;
import com.solbera.controller.observer.SuggestionsLoadedHandlerableObserver;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Feed;
import com.solbera.model.domain.FollowMeRequests;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.LastAccessed;
import com.solbera.model.domain.LoggedInState;
import com.solbera.model.domain.MainActivityState;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.SocialModeSettings;
import com.solbera.model.domain.Suggestion;
import com.solbera.model.domain.User;
import com.solbera.model.service.MessageListener;
import com.solbera.model.service.NewContentService;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.ReachabilityService;
import com.solbera.model.service.SuggestionsService;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.impl.EventsServiceImpl;
import com.solbera.model.service.impl.KlipHttpService;
import com.solbera.model.service.impl.KlipSyncService;
import com.solbera.utils.HockeyUtil;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.KlipExternalIntentUtils;
import com.solbera.utils.RotationEventsDispatcherService;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.TapjoyUtils;
import com.solbera.utils.video.VideoSafeStore;
import com.solbera.view.BadgeView;
import com.solbera.view.BasicKlipListAdapter;
import com.solbera.view.ConversationsView;
import com.solbera.view.HorizontalListView;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipBarBuilder;
import com.solbera.view.KlipControlBarView;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipListAdapter;
import com.solbera.view.KlipNavButton;
import com.solbera.view.KlipNavigationView;
import com.solbera.view.KlipPullToRefreshView;
import com.solbera.view.KlipTextView;
import com.solbera.view.KlipViewPresentation;
import com.solbera.view.MosaicKlipPullToRefreshView;
import com.solbera.view.MosaicListView;
import com.solbera.view.OnControlBarSelectionChanged;
import com.solbera.view.OnKlipThumbClickedListener;
import com.solbera.view.OnNavigationSelectionChanged;
import com.solbera.view.OnUserThumbClickedListener;
import com.solbera.view.PullToRefreshableScrollView;
import com.solbera.view.SearchHistoryListAdapter;
import com.solbera.view.SearchOnEditorActionListener;
import com.solbera.view.SlidingMenuAdapter;
import com.solbera.view.SlidingMenuAdapter.SlidingMenuEntry;
import com.solbera.view.SuggestedUserListAdapter;
import com.solbera.view.UserProfileView;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.controller.KlipViewController;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.dialogs.MessageDialog;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.dialogs.TwoButtonMessageDialog;
import com.solbera.view.menu.Action;
import com.solbera.view.menu.ActionProvider;
import com.solbera.view.touchables.KlipTouchImageButton;
import com.solbera.view.utils.DisplayUtils;
import com.slidingmenu.lib.EnclosingActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Implements many listener interfaces so adapters, the navigation and control bars, the sliding
 * menu, the message service and the animation layout all call back into this one activity; it
 * registers itself with them in doOnCreate, initViews, setupUiState and doOnResume.
 */
public class MainActivity extends BaseKlipActivity implements MosaicListView.OnDataEndReachedListener, OnNavigationSelectionChanged, OnControlBarSelectionChanged, MoreKlipsLoadedHandlerableObserver, OnKlipThumbClickedListener, OnUserThumbClickedListener, ActionProvider, EnclosingActivity, MessageListener, KlipAnimationLayout.FlingEventsChildInterceptor {
	private KlipControlBarView controlBar;
	protected View klipViewNavbar;
	protected ViewFlipper navbarView;
	protected ViewFlipper profileNavbarFlipper;
	private View searchButton;
	protected LinearLayout menu;
	private View menuButton;
	private View menuDivider;
	protected TextView menuSettings;
	protected TextView menuSignout;
	protected TextView menuAbout;
	protected View backButton;
	protected View backButtonCaret;
	protected View profileBackButton;
	protected View profileBackButtonCaret;
	private View conversationsBackButton;
	private View conversationsBackButtonCaret;
	protected TextView klipResultsCount;
	protected ViewGroup searchResultsHeader;
	protected ViewGroup searchHeaderAndMosaic;
	private ListView searchHistory;
	protected KlipTextView noResultsFound;
	
	protected MosaicKlipPullToRefreshView pullToRefreshView;
	protected PullToRefreshableScrollView suggestedScrollView;
	protected KlipPullToRefreshView<PullToRefreshableScrollView> suggestedView;
	protected SlidingMenu slidingMenu;
	protected ListView slidingMenuList;
	private BadgeView messagesBadge;
	protected LinearLayout suggestedContainerView;
	protected ZoomingImageView zoomingImageView;

	
	/**
	 * Local screen modes, one of which is held in currentState. Their ordinals are written by
	 * onSaveInstanceState and read back by index in onRestoreInstanceState, so reordering or
	 * removing constants would restore the wrong mode.
	 */
	public enum ViewState {
		KLIPS, TRENDS, SEARCH, PROFILE, CONVERSATIONS, NOT_LOGGED_IN
	}
	
	private static final int FOLLOW_ME_REQUESTS_UPDATE_FREQUENCY = 3 * 60 * 1000; // 3 minutes
	
	/**
	 * currentState stays null until the first transitionToState, and setupUiState treats null as a
	 * reason to build the logged-in UI. previousState only ever records KLIPS or TRENDS and tells
	 * the back handlers which root tab to return to.
	 */
	private ViewState currentState = null;
	private ViewState previousState = null;
	/**
	 * One horizontal list per suggestion row built by displaySuggestions, kept so all rows can be
	 * released and reloaded together; the list is cleared whenever the rows are rebuilt.
	 */
	private List<HorizontalListView> suggestedListViews = new ArrayList<HorizontalListView>();
	
	/**
	 * One adapter per feed, each wrapping the klip model's list for that feed; the load methods
	 * clear and refill those same lists, so the adapters are created once and never replaced.
	 */
	private KlipListAdapter latestKlipsAdapter;
	private KlipListAdapter weekKlipsAdapter;
	private KlipListAdapter popularKlipsAdapter;
	private KlipListAdapter allTimeKlipsAdapter;
	
	private KlipListAdapter followingKlipsAdapter;
	private KlipListAdapter favoriteKlipsAdapter;
	private KlipListAdapter searchKlipsMosaicListAdapter;
	/**
	 * The empty adapter wraps a fresh list that no loader fills, and onDataEndReached does nothing
	 * for it. currentMosaicListAdapter is compared by identity in onDataEndReached and
	 * changeMainView to know which feed the grid shows, and is set to null while suggestion rows
	 * are shown.
	 */
	private KlipListAdapter emptyKlipsMosaicListAdapter;
	private KlipListAdapter currentMosaicListAdapter;
	
	private KlipViewPresentation klipView;
	protected MosaicListView mosaicListView;
	protected KlipNavigationView klipNavigation;
	private SearchOnEditorActionListener searchOnEditorActionListener;
	private KlipPullToRefreshView.OnPullToRefreshListener<MosaicListView> pullToRefreshListener;
	private KlipPullToRefreshView.OnPullToRefreshListener<PullToRefreshableScrollView> suggestedPullToRefreshListener;

	
	public static final String NOTIFICATION_EXTRA = "notification";
	private static final String BACK_FROM_NOTIFICATION_EXTRA = "backFromNotification";
	private static final String BACK_FROM_DEEPLINK_EXTRA = "backFromDeepLink";
	public static final String RESET_TO_ROOT_STATE = "reset-to-root-state";
	
	/**
	 * A translated deep-link intent that must wait for login or for the last-klip lookup;
	 * processDeepLinks and retrieveFacebookLastKlip start it and set it back to null.
	 */
	private Intent launchIntent;
	/**
	 * Two klip view controllers: one for feeds and search, one bound to the profile's zoom view
	 * and navbar flipper. getKlipViewController picks between them by currentState, and
	 * rebuildMainActivityState rebinds both to new views.
	 */
	private KlipViewController klipViewController;
	private KlipViewController myProfileKlipViewController;
	private UserProfileView myProfileView;
	/**
	 * Mirrors the sliding-menu entry marked as selected, or -1 when none is; choosing the entry
	 * already selected only closes the menu.
	 */
	private int currentSelection;

	protected KlipAnimationLayout animationLayout;
	private SlidingMenuAdapter slidingMenuAdapter;
	private AlertDialog recoveryDialog;
	/**
	 * currentSearchQuery is reused by pull to refresh and by paging search results. currentPage is
	 * the analytics page name last passed to checkDiscoverPageViewEvent and is also sent as the
	 * source page of klip views and profiles.
	 */
	private String currentSearchQuery;
	private String currentPage;
	/**
	 * Refresh count and start time of the current discovery page visit; sendDiscoverPageViewEvent
	 * reads both and then resets them.
	 */
	private int discoverPageViewEventRefreshCount;
	private long discoverPageViewEventTime;
	private String currentKlipId;
	/**
	 * Which panel of the conversations view is showing. It survives layout rebuilds because
	 * bindViews reads it from the old view before dropping the cached reference.
	 */
	private ConversationsView.ViewState conversationsViewState;
	protected ConversationsView conversationsView;
	/**
	 * Cached action string built lazily by getFacebookIntentActionId from the app id.
	 */
	private String facebookIntentActionId;
	/**
	 * rebuildLastState is handed to the profile view the next time getMyProfileView configures one
	 * and is then cleared, so it applies once. restoreApplicationState comes from a saved bundle
	 * and is consumed by setupUiState.
	 */
	private boolean rebuildLastState;
	private ApplicationState restoreApplicationState;
	private boolean showInbox;
	/**
	 * Tracks the sliding menu through showSlidingMenu and hideSlidingMenu; the back button uses it
	 * on KLIPS and TRENDS to choose between closing and opening the menu.
	 */
	private boolean isMenuOpen;
	/**
	 * -1 means the unread count is not known yet; onMessage only increments a known count and
	 * otherwise asks for a fresh one.
	 */
	private int messageBadgeCount = -1;
	/**
	 * Icon variant the private control bar was last built with; setupUiState rebuilds the bar when
	 * the stored preference no longer matches it.
	 */
	private boolean usedFemaleIconLastTime = false;
	/**
	 * Set by doOnForeground and consumed once by setupUiState, which then runs
	 * checkSocialModeSettings.
	 */
	private boolean backFromForeground = false;
	/**
	 * Forwards raw device orientation angles to the rotation dispatcher; it only runs between
	 * doOnResume, which enables it, and doOnPause, which disables it.
	 */
	OrientationListener orientationListener = new OrientationListener(KlipApplication.getAppContext()) {
		@Override
		public void onOrientationChanged(int orientation) {
			updateOrientationLayout(orientation);
		}
	};

	
	protected @Inject BitmapLoader bitmapCache;
	protected @Inject PhotoService photoService;
	protected @Inject NewContentService newContentService;
	protected @Inject ReachabilityService reachabilityService;
	protected @Inject UsersService usersService;
	protected @Inject KlipViewControllerFactory klipViewControllerFactory;
	protected @Inject NotificationService notificationsService;
	protected @Inject @Named("webUrl") String webUrl;
	protected @Inject @Named("facebookAppId") String facebookAppId;
	protected @Inject @Named("enableHockey") boolean enableHockey;
	private static Logger logger = LoggerFactory.getLogger(MainActivity.class);
	/**
	 * One optional decimal, used for the thousands form of the search result count: 1500 results
	 * give 1.5 and 1000 give 1.
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("0.#");
	

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Views are bound first because every later step here reads the fields bindViews sets.
		bindViews();
		callConversionTrackers();
		startService(new Intent(this, KlipSyncService.class));

		shouldLaunchFindFriendsIfFirstTime = true;
		
		klipNavigation.registerSelectionChangedListener(this);

		latestKlipsAdapter = new KlipListAdapter(this, klipController.getKlipModel().getLatestKlips(), bitmapCache);
		weekKlipsAdapter = new KlipListAdapter(this, klipController.getKlipModel().getWeekKlips(), bitmapCache);
		popularKlipsAdapter = new KlipListAdapter(this, klipController.getKlipModel().getPopularKlips(), bitmapCache);
		allTimeKlipsAdapter = new KlipListAdapter(this, klipController.getKlipModel().getAllTimeKlips(), bitmapCache);
		
		followingKlipsAdapter = new KlipListAdapter(this, klipController.getKlipModel().getFollowingKlips(), bitmapCache);
		favoriteKlipsAdapter = new KlipListAdapter(this, klipController.getKlipModel().getFavoriteKlips(), bitmapCache);
		searchKlipsMosaicListAdapter = new KlipListAdapter(this, klipController.getKlipModel().getSearchKlips(), bitmapCache);
		emptyKlipsMosaicListAdapter = new KlipListAdapter(this, new ArrayList<Klip>(), bitmapCache);
		
		// Every feed adapter except the empty one reports thumb taps back to this activity, which
		// opens the klip view or a user profile.
		latestKlipsAdapter.setKlipThumbClickedListener(this);
		weekKlipsAdapter.setKlipThumbClickedListener(this);
		popularKlipsAdapter.setKlipThumbClickedListener(this);
		allTimeKlipsAdapter.setKlipThumbClickedListener(this);
		
		followingKlipsAdapter.setKlipThumbClickedListener(this);
		favoriteKlipsAdapter.setKlipThumbClickedListener(this);
		searchKlipsMosaicListAdapter.setKlipThumbClickedListener(this);
		
		latestKlipsAdapter.setUserThumbClickedListener(this);
		weekKlipsAdapter.setUserThumbClickedListener(this);
		popularKlipsAdapter.setUserThumbClickedListener(this);
		allTimeKlipsAdapter.setUserThumbClickedListener(this);
		
		followingKlipsAdapter.setUserThumbClickedListener(this);
		favoriteKlipsAdapter.setUserThumbClickedListener(this);
		searchKlipsMosaicListAdapter.setUserThumbClickedListener(this);
		
		// Pulling the suggestions view rebuilds every suggestion row and reloads its first page.
		suggestedPullToRefreshListener = new KlipPullToRefreshView.OnPullToRefreshListener<PullToRefreshableScrollView>() {
			public void onRefreshRequested(PullToRefreshableScrollView view) {
				loadSuggestions();
			}
		};
		// Mosaic pull to refresh: in search it repeats the current query with forceRefresh;
		// otherwise it counts the refresh for the page-view event and reloads the selected feed.
		// With no nav selection it only ends the spinner so the pull does not stay pending.
		pullToRefreshListener = new KlipPullToRefreshView.OnPullToRefreshListener<MosaicListView>() {
			public void onRefreshRequested(MosaicListView targetView) {
				if (currentState == ViewState.SEARCH) {
					// Handle search pull to refresh
					startSearch(currentSearchQuery, true);
				} else {
					// Reload all data for the current selected nav button
					if (klipNavigation.getCurrentSelection() != null) {
						discoverPageViewEventRefreshCount++;
						changeMainView(klipNavigation.getCurrentSelection(), true);
					} else {
						pullToRefreshView.notifyRefreshCompleted();
					}
				}
			}
		};
		// Lets the root animation layout forward fling gestures to onForwardedFlingEvent, which
		// turns a swipe from the left edge into back.
		animationLayout.setChildViewFlingInterceptor(this);
		klipViewController = klipViewControllerFactory.createKlipViewController(this, animationLayout, zoomingImageView, navbarView);
		// Each controller has its members injected right after creation, before initViews or any
		// tap can use it.
		getInjector().injectMembers(klipViewController);
		
		myProfileKlipViewController = klipViewControllerFactory.createKlipViewController(this, animationLayout, getZoomingImageViewForProfile(), profileNavbarFlipper);
		getInjector().injectMembers(myProfileKlipViewController);
		
		// Installs listeners on the bound views, including both pull-to-refresh listeners, so it
		// has to run after they are created above.
		initViews();		

		// Starts the upload, events and HTTP services; the HTTP service intent names its class and
		// is limited to this package.
		startService(IntentUtils.buildStartUploadServiceIntent(this, 0));
		startService(new Intent(this, EventsServiceImpl.class));
		startService(new Intent(KlipHttpService.class.getName()).setPackage(getPackageName()));

		// Clears the guard so applyHardwall may show the signup screen once more for this
		// activity.
		hardwalledSignupDisplayed = false;
		HockeyUtil.checkForUpdates(this);
	}
	
	/**
	 * The sliding menu exists only in some layouts, so this and the following helpers do nothing
	 * when it is missing.
	 */
	private void changeSlidingMenuVisibility(int visibility) {
		if (slidingMenu != null) {
			slidingMenu.setVisibility(visibility);
		}
	}
	
	/**
	 * showBehind reveals the menu list; hideSlidingMenuList uses showAbove to cover it with the
	 * content again.
	 */
	private void showSlidingMenuList() {
		if(slidingMenu != null) {
			slidingMenu.showBehind();
		}
	}
	
	private void hideSlidingMenuList() {
		if(slidingMenu != null) {
			slidingMenu.showAbove();
		}
	}
	
	private void enableSlidingMenu(boolean isEnabled) {
		if(slidingMenu != null) {
			slidingMenu.setSlidingEnabled(isEnabled);
		}
	}
	
	@Override
	public void doOnConfigurationChanged(Configuration newConfig) {
		// Releases every list's views first, since both paths below rebuild or reload them.
		releaseViews();
		// On tablets with API 11 or later the content view is inflated again: the profile tab is
		// stored in the main activity state and rebuildLastState tells the next profile view to
		// restore it. Everywhere else the released views are simply reloaded in place.
		if (Build.VERSION.SDK_INT >= 11) {
			if (amIOnTablet(this)) {
				getKlipController().getKlipModel().getMainActivityState().selectedTab = getMyProfileView().getSelection();
				rebuildLastState = true;
				changeContentView();
				return;
			}
		}
		reloadViewsFeeds();
		reloadViewsProfile();
		reloadViewsSuggestions();
		reloadViewsKlipView();
		reloadViewsConversations();
	}
	
	
	private void releaseViewsProfile() {
		MosaicListView mosaicProfileListView = (MosaicListView) getMyProfileView().findViewById(R.id.mosaicProfileView);
		if (mosaicProfileListView != null) {
			mosaicProfileListView.releaseViews();
		}
	}

	/**
	 * Pins the sliding menu open on a landscape tablet and returns false; elsewhere it closes the
	 * menu and returns true. onBackPressed reads false as there being no menu to close, so back
	 * then exits.
	 */
	private boolean handleMenuDisplay() {
		boolean action = true;
		if (amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showSlidingMenuList();
			action = false;
		} else {
			hideSlidingMenuList();
			action = true;
		}
		return action;
	}
	
	/**
	 * Opens the popup menu and lets taps pass through the control bar while it is up;
	 * dispatchTouchEvent closes it on any touch well outside it.
	 */
	private void showMenu() {
    	menuButton.setSelected(true);
    	menu.setVisibility(View.VISIBLE);
    	clickThroughControlBar(true);
	}
	
	private void hideMenu() {
    	menuButton.setSelected(false);
    	menu.setVisibility(View.INVISIBLE);
    	clickThroughControlBar(false);
	}
	
	/**
	 * The button listener is attached in onShow, when the dialog's buttons exist. Sign-out is
	 * bound to the negative button and is followed by applyHardwall, so the now logged-out user is
	 * sent to the signup or login screen.
	 */
	private void showLogoutDialog() {
		final TwoButtonMessageDialog messageDialog = new TwoButtonMessageDialog(this, 
				getResources().getString(R.string.TITLE_SIGNOUT_LABEL),
				getResources().getString(R.string.TEXT_SIGNOUT_LABEL),
				getResources().getString(R.string.NO),
				getResources().getString(R.string.YES));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				messageDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						messageDialog.dismiss();
						doSignOut();
						applyHardwall();
					}
				});
			}
		});
		messageDialog.show();
	}
	
	/**
	 * Closes any open klip view and returns the controller to its root state before signing out,
	 * drops pending animations on the klip navbar, then calls setupUiState so the UI is rebuilt
	 * for the logged-out status.
	 */
	private void doSignOut() {
		forceBackFromKlipView();
		klipController.transitionApplicationStateToRootState();
		if (klipViewNavbar != null) {
			klipViewNavbar.setAnimation(null);
		}
		getAnimationSet().reset();
		getAnimationSet().getAnimations().clear();
		klipController.signout();
		setupUiState();
	}

	private void doAbout() {
		// The About dialog shows the application version as its message.
		showDialogMessage(R.string.SETTINGS_ABOUT_TITLE, klipController.getApplicationVersion(), R.string.SETTINGS_ABOUT_BUTTON);
	}
	
	/**
	 * The single button only dismisses; as in the other dialogs here its listener is set in
	 * onShow.
	 */
	protected void showDialogMessage(int titleId, String message, int buttonLabelId) {
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this, 
				getResources().getString(titleId),
				message,
				getResources().getString(buttonLabelId));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				messageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						messageDialog.dismiss();
					}
				});
			}
		});
		messageDialog.show();
	}
	
	/**
	 * Shown by startSearch when the trimmed query is shorter than the minimum search length.
	 */
	public void showLongerSearchStringMessage() {
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this, 
				getResources().getString(R.string.search_longer_string_title),
				getResources().getString(R.string.search_longer_string),
				getResources().getString(R.string.BTN_OK_LABEL));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				messageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						messageDialog.dismiss();
					}
				});
			}
		});
		messageDialog.show();
	}

	
	/**
	 * Checks if the user has just logged in/out and updates the UI accordingly
	 */
	@SuppressWarnings("deprecation")
	protected void setupUiState() {
		// Unregisters as action provider first and registers again at the very end, so the
		// provider is back in place only after the new login status, which getActions depends on,
		// has been applied.
		unregisterActionProvider(this);
		hideError();
		hideMenu();
		if (currentState != ViewState.SEARCH) {
			hideSearchHistory();
		}
		View loginView = findViewById(R.id.loginButton);
		View profileView = findViewById(R.id.profileButton);
		boolean forceLoggedInUi = false;
		boolean forceLoggedOutUi = false;
		
		// A visible login button while the controller reports a logged-in user means the screen
		// still shows the logged-out UI, which forces the logged-in rebuild below;
		// forceLoggedOutUi is the mirror case with a visible profile button.
		if (loginView != null &&
				loginView.getVisibility() == View.VISIBLE &&
				klipController.isUserLoggedIn()) {
			forceLoggedInUi = true;
		}

		// Read here but acted on near the end, after the login-dependent rebuild has run.
		boolean backFromNotification = getIntent().getBooleanExtra(BACK_FROM_NOTIFICATION_EXTRA, false);

		if (profileView != null &&
				profileView.getVisibility() == View.VISIBLE &&
				!klipController.isUserLoggedIn()) {
			forceLoggedOutUi = true;
		}
		
		if (klipController.isUserLoggedIn()) {
			menuSettings.setVisibility(View.VISIBLE);
			menuSignout.setVisibility(View.VISIBLE);
			
			// Compares the stored icon preference with the one the bar was built with and, if they
			// differ, rebuilds the bar while keeping the selected button without firing selection
			// events.
			boolean useFemaleProfileIcon = SharingPrefs.instance().getUseFemaleProfileIcon(klipController.getLoggedInUserId());
			if (useFemaleProfileIcon != usedFemaleIconLastTime && controlBar.getCurrentSelection() != null) {
				int oldSelection = controlBar.getCurrentSelection().getId();
				controlBar.removeAllButtons();
				buildPrivateControlBar();
				controlBar.setSelectionWihtoutNotification(oldSelection);
			}
			// Fetches the user asynchronously. A non-null result updates the model and the stored
			// recording length, updates the icon preference from the gender, rebuilds the bar if
			// that changed the icon, and refreshes the profile if it is showing; a null result
			// changes nothing.
			klipController.getUserAsync(klipController.getLoggedInUserId(), true, false, new AsyncOperationCompletedHandlerableObserver<User>() {
				@Override
				public void onAsyncOperationCompleted(User user) {
					if (user != null) {
						boolean needControlBarRebuild = false;
						getKlipController().getKlipModel().setUser(user);
						SharingPrefs.instance().setSecondsToRecord(user.getUserId(), user.getSecondsToRecord());
						if (user.getGender() != null) {
							// Only the exact string female selects the female icon; any other
							// non-null gender selects the other one, and a null gender leaves
							// preference and bar untouched.
							SharingPrefs.instance().setUseFemaleProfileIcon(user.getGender().equals("female"), user.getUserId());
							if (usedFemaleIconLastTime != SharingPrefs.instance().getUseFemaleProfileIcon(user.getUserId())) { 
								needControlBarRebuild = true;
							} else {
								needControlBarRebuild = false;
							}
						}

						if (needControlBarRebuild) {
							KlipTouchImageButton button = controlBar.getCurrentSelection();
							Integer oldSelection = null;
							if (button != null) {
								oldSelection = button.getId();
							}
							controlBar.removeAllButtons();
							buildPrivateControlBar();
							if (oldSelection != null) {
								controlBar.setSelectionWihtoutNotification(oldSelection);
							}						
						}
						getMyProfileView().setUser(user);
						if (currentState == ViewState.PROFILE) {
							getMyProfileView().refreshView(currentPage);
						}
					}
				}
				@Override
				public Handler getHandler() {
					return MainActivity.this.getHandler();
				}
			});	
			
			// -1 makes updateMessagingBadge fetch the user again and use its unread count.
			updateMessagingBadge(-1);
		} else {
			getMyProfileView().setUser(null);
			getMyProfileView().refreshView(currentPage);
			
			menuSettings.setVisibility(View.GONE);
			menuSignout.setVisibility(View.GONE);
		}
		// The logged-in UI is built when the model is not yet marked logged in, when the screen
		// still shows logged-out buttons, or when no view state exists yet.
		if ((klipController.isUserLoggedIn() && 
			(klipController.getKlipModel().getLoggedInState() != LoggedInState.LOGGED_IN || forceLoggedInUi || currentState == null))) {
			klipController.launch(); // Launch if necessary
			klipController.getKlipModel().setLoggedInState(LoggedInState.LOGGED_IN);

			hardwalledSignupDisplayed = false;

			buildPrivateControlBar();
			// Three outcomes: with no controller state but a restored saved state, the saved
			// screen is rebuilt and restoreApplicationState consumed; with no klip open the trends
			// tab is selected and shown; with a klip open only the bar selection is set, without
			// notification, so the klip view is left alone.
			if (klipController.getApplicationState() == null &&
					currentState != null && restoreApplicationState != null) {
				rebuildMainActivityState();
				if (currentState == ViewState.PROFILE) {
					changeSelection(R.id.profileButton);
				}
				restoreApplicationState = null;
			} else if (klipController.getApplicationState() != ApplicationState.KLIP_VIEW) {
				controlBar.setSelection(R.id.trendsButton);
				transitionToState(ViewState.TRENDS);
			} else {
				// Just remember to set the correct selection of the control bar.
				controlBar.setSelectionWihtoutNotification(R.id.trendsButton);
			}
			startService(new Intent(this, KlipSyncService.class));
		} else if (!klipController.isUserLoggedIn() &&
				(klipController.getKlipModel().getLoggedInState() != LoggedInState.LOGGED_OUT || forceLoggedOutUi)) {
			// Reached for a logged-out user when the model is not yet marked logged out or the
			// profile button is still visible: both bars are rebuilt as public ones and the feed
			// chosen by the new trends navigation is loaded.
			klipController.getKlipModel().setLoggedInState(LoggedInState.LOGGED_OUT);
			
			hardwalledSignupDisplayed = false;

			klipNavigation.removeAllButtons();
			
			controlBar.removeAllButtons();
			buildTrendsNavigationBar(true);
			
			transitionToState(ViewState.NOT_LOGGED_IN);
			buildPublicControlBar();
			shouldLaunchFindFriendsIfFirstTime = true;
			changeMainView(klipNavigation.getCurrentSelection(), true);
		}

		// Coming back from an opened notification reloads the selected feed once; the extra is
		// reset to false so later resumes do not reload again. The deep-link flag below works the
		// same way.
		if (backFromNotification) {
			getIntent().putExtra(BACK_FROM_NOTIFICATION_EXTRA, false);
			if (klipNavigation.getCurrentSelection() != null) {
				changeMainView(klipNavigation.getCurrentSelection(), true);
			}
		}

		if (getIntent().getBooleanExtra(BACK_FROM_DEEPLINK_EXTRA, false)) {
			getIntent().putExtra(BACK_FROM_DEEPLINK_EXTRA, false);
			if (klipNavigation.getCurrentSelection() != null) {
				changeMainView(klipNavigation.getCurrentSelection(), true);
			}
		}
		
		// Runs only on the first setupUiState after the app returned to the foreground.
		if (backFromForeground) {
			checkSocialModeSettings();
			backFromForeground = false;
		}
		registerActionProvider(this);
	}

	/**
	 * For a logged-out user, opens the signup activity in SIGNUP mode when the hardwall preference
	 * equals 1 and in LOGIN mode otherwise. hardwalledSignupDisplayed stops it opening again until
	 * doOnCreate, setupUiState or doOnNewIntent clears the flag; a logged-in user is never sent
	 * there.
	 */
	public void applyHardwall() {
		if (!klipController.isUserLoggedIn()) {
			if (SharingPrefs.instance().isHardwalled() == 1) {
				if (!hardwalledSignupDisplayed) {
					Intent openSignup = new Intent(this, SignupActivity.class);
					openSignup.putExtra("AuthMode", "SIGNUP");
					openSignup.putExtra("source_page", "Hardwall");
					openSignup.putExtra("source_action", "Hardwall");
					openSignup.putExtra("hardwalled", true);
					startActivity(openSignup);
					hardwalledSignupDisplayed = true;
				}
			} else {
				if (!hardwalledSignupDisplayed) {
					Intent openSignup = new Intent(this, SignupActivity.class);
					openSignup.putExtra("AuthMode", "LOGIN");
					openSignup.putExtra("source_page", "Hardwall");
					openSignup.putExtra("source_action", "Hardwall");
					openSignup.putExtra("hardwalled", true);
					startActivity(openSignup);
					hardwalledSignupDisplayed = true;
				}
			}
		}
	}
	
	/**
	 * Check if the social mode settings should be requested.
	 */
	private void checkSocialModeSettings() {
		/** 
		 * Take no action if the user is not logged in
		 * or
		 * the facebook status for the loaded user is false
		 */
		if ( klipController.isUserLoggedIn() ){
			// A loaded user whose Facebook status is false ends the check; a missing model or
			// missing user lets it continue.
			if (klipController.getKlipModel() != null) {
				User user = klipController.getKlipModel().getUser();
				if (user != null && !user.getFacebookStatus()) {
					return;
				}
			}
		} else {
			return;
		}
		
		/**
		 * Get the latest settings on:
		 * 1. SocialModeSetting request frequency
		 * 2. SocialModeSetting request and upper limit.
		 */		
		final String uid = klipController.getLoggedInUserId();
		// The foreground count is read before it is incremented, so with a frequency of 3 the
		// settings are requested on counts 0, 3, 6 and so on, and only while the number of prompts
		// already shown is at most the maximum.
		final int runcount = SharingPrefs.instance().getFbForegroundCount(uid);
		final int irFreq = SharingPrefs.instance().getFbIrFrequency();
		final int irMaxNumRunCount = SharingPrefs.instance().getFbMaxNumRuns();
		final int irCurrNumRunCount = SharingPrefs.instance().getFbCurrentNumRuns(uid);
		
		SharingPrefs.instance().setFbForegroundCount(uid, runcount + 1);

		if ( runcount % irFreq == 0 && irCurrNumRunCount <= irMaxNumRunCount ) {
			// The callback repeats the login, user and Facebook checks because it runs after the
			// request completes, when those may have changed.
			klipController.getSocialModeSettings(
				new AsyncOperationCompletedHandlerableObserver<SocialModeSettings>() {
	                public void onAsyncOperationCompleted(SocialModeSettings result) {
						/** 
						 * Take no action without a result,
						 * a loaded model or a user
						 */
						if ( result == null ) {
							return;
						} else if ( klipController.getKlipModel() != null ) {					
							User user = klipController.getKlipModel().getUser();
							if (user == null) {					
								return;
							}
						} else {
							return;
						}
						/**
						 * Check if facebook is connected or not anymore
						 */
						User user = klipController.getKlipModel().getUser();
						if ( !user.getFacebookStatus() ) {
							return;
						}

						String enabledActions = result.getEnabledActions();			
						// A missing or blank list of enabled actions opens the social mode screen
						// and adds one to the prompts shown; any enabled action resets both
						// counters to 0, so the schedule starts over.
						if ( enabledActions == null || enabledActions.trim().isEmpty() ) {
							final Intent intent = IntentUtils.buildSocialModeIntent(MainActivity.this, false);
							startActivity(intent);
							SharingPrefs.instance().setFbCurrentNumRuns(uid, irCurrNumRunCount + 1);
						} else {
							SharingPrefs.instance().setFbCurrentNumRuns(uid, 0);
							SharingPrefs.instance().setFbForegroundCount(uid, 0);
						}
	                }					
				    @Override
				    public Handler getHandler() {
					    return handler;
				    }
				});
		}
	}
	
	@Override
	protected void doOnPause() {
		// Stops profile polling, sends the page-view event tagged KlipView, and detaches the
		// message and orientation listeners that doOnResume attaches.
		stopUserChangesChecking();
		sendDiscoverPageViewEvent("KlipView");
		unregisterDirectMessagingListener();
		orientationListener.disable();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Values were stored as enum ordinals by onSaveInstanceState. restoreApplicationState is
		// applied later by setupUiState through rebuildMainActivityState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentState")) {
				currentState = ViewState.values()[savedInstanceState.getInt("currentState")];
			}
			if (savedInstanceState.containsKey("applicationState")) {
				restoreApplicationState = ApplicationState.values()[savedInstanceState.getInt("applicationState")];
			}
			if (savedInstanceState.containsKey("myProfile_tab")) {
				getKlipController().getKlipModel().getMainActivityState().selectedTab = savedInstanceState.getInt("myProfile_tab");
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before the first view state exists, so such a restore starts from
		// scratch.
		if (currentState != null) {
			outState.putInt("currentState", currentState.ordinal());
			ApplicationState appState = klipController.getApplicationState();
			if (appState != null) {
				outState.putInt("applicationState", appState.ordinal());
			}
			UserProfileView userProfile = getMyProfileView();
			if (userProfile != null) {
				outState.putInt("myProfile_tab", (getMyProfileView().getSelection()));							
			}		
		}
	}
	
	@Override
	protected void doOnForeground() {
		// Only flags the return; the social mode check itself waits for setupUiState during
		// doOnResume.
		backFromForeground = true;
	}
	
	@Override
	protected void doOnStop() {
		// Releases all list views while the activity is not visible; doOnResume reloads them.
		releaseViews();
	}
	
	private void releaseViewsFeeds() {
		if (mosaicListView != null) {
			mosaicListView.releaseViews();
		}
	}
	
	private void releaseViewsConversations() {
		getConversationsView().releaseViews();
	}

	@Override
	protected void doOnResume() {
		Settings.publishInstallAsync(getApplicationContext(), facebookAppId);		
		if (enableHockey) {
			HockeyUtil.registerCrashReporting(KlipApplication.getAppContext());
		}
		// When hardwallExit is set the whole app is ended instead of resumed, and the flag is
		// cleared.
		if (hardwallExit) {
			finishApplication();
			hardwallExit = false;
			logger.debug("Hardwall exit ...");
		} else {
			// Reload the ui
			if (!getMyProfileView().isRebuildLastState()) {
				// Unless the profile view is restoring its own state, its current tab is stored so
				// a later rebuild can restore it.
				getKlipController().getKlipModel().getMainActivityState().selectedTab = getMyProfileView().getSelection();
			}
			resetDiscoveryPageViewEventCounters();
			
			/**
			 * Refresh the user's facebook token
			 */
			facebookTokenService.refreshToken(this);
			
			// Reloads the views that doOnStop released, before setupUiState and the routing below
			// use them.
			reloadViewsFeeds();
			reloadViewsProfile();
			reloadViewsSuggestions();
			reloadViewsKlipView();
			reloadViewsConversations();
			
			// The sliding menu adapter is installed before setupUiState, whose badge and count
			// updates read its entries.
			orientationListener.enable();
			initSlidingMenuList();
			setupUiState();
			
			// If a klip is still open, its user info is refreshed and its comments reloaded unless
			// they are already loaded or a comment is being written; the adding flag is then
			// cleared either way.
			if (klipView.getVisibility() == View.VISIBLE) {
				getKlipViewController().updateViewWithUserInfo();
				if (!getKlipViewController().areCommentsLoaded() && !getKlipViewController().isAddingComment()) {
					getKlipViewController().refreshAllComments(currentKlipId);
				}
				getKlipViewController().setAddingComment(false);
			}

			// A pending deep-link intent takes priority and is started once the user is logged in;
			// in that case the launch intent is not routed again. Otherwise the intent is routed
			// and polling, listeners and counts are started.
			if (launchIntent != null) {
				if (klipController.isUserLoggedIn()) {
					retrieveFacebookLastKlip();
				}
			} else {		
				processIntent(getIntent());
				if (currentState == ViewState.PROFILE) {
					startUserChangesChecking();
				}
				if (!klipController.isUserLoggedIn()) {
					enableSlidingMenu(false);
				}
				// The control bar absorbs taps by default, but lets them through on the
				// conversations screen.
				clickThroughControlBar(false);
				if (currentState == ViewState.CONVERSATIONS) {
					clickThroughControlBar(true);
				}
				registerDirectMessagingListener();
				updateFollowMeRequestsCount();
			}
			
			
		}
	}

	/**
	 * Asks for follow-me requests and shows their total on the sliding-menu entry at position 2,
	 * making that entry visible only when the total is above 0.
	 */
	public void updateFollowMeRequestsCount() {
		logger.debug("---updateFollowMeRequestsCount()");
		if (klipController.isUserLoggedIn()) {
			klipController.loadMoreFollowMeRequests(-1, 0, new AsyncOperationCompletedHandlerableObserver<FollowMeRequests>(){

				@Override
				public Handler getHandler() {
					return MainActivity.this.getHandler();
				}

				@Override
				public void onAsyncOperationCompleted(FollowMeRequests result) {
					// refreshUi redraws the menu after the entry's badge and visibility change.
					SlidingMenuEntry entry = (SlidingMenuEntry)slidingMenuList.getItemAtPosition(2);
					entry.setBadgeNumber(result.getTotalCount());
					if (result.getTotalCount() > 0) {
						entry.setVisible(true);
					} else {
						entry.setVisible(false);
					}
					slidingMenuAdapter.refreshUi();
				}});
		}
	}

	private void reloadViewsSuggestions() {
		for (HorizontalListView suggestedListView : suggestedListViews) {
			suggestedListView.reloadViews();
		}
	}
	
	private void reloadViewsKlipView() {
		if (klipView != null) {
			klipView.reloadViews();
		}
	}

	private void reloadViewsProfile() {
		MosaicListView mosaicProfileListView = (MosaicListView) getMyProfileView().findViewById(R.id.mosaicProfileView);
		if (mosaicProfileListView != null) {
			mosaicProfileListView.reloadViews();
		}
	}
	
	private void reloadViewsFeeds() {
		if (mosaicListView != null) {
			mosaicListView.reloadViews();
		}
	}
	
	/**
	 * Conversations are only refreshed when that screen is the active one.
	 */
	private void reloadViewsConversations() {
		getConversationsView().reloadViews();
		if (currentState == ViewState.CONVERSATIONS) {
			getConversationsView().refreshConversations();
		}
	}
	
	/**
	 * Installs the adapter and a click handler that drives the app by clicking the real buttons
	 * with their click sound off, so every menu entry goes through the same selection code as a
	 * direct tap.
	 */
	private void initSlidingMenuList() {
		if (slidingMenuList != null) {
			slidingMenuList.setAdapter(getSlidingMenuAdapter(showInbox));
			slidingMenuList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SlidingMenuEntry entry = (SlidingMenuEntry)view.getTag();
					if (entry != null) {
						int identifier = entry.getId();
						// Choosing the entry that is already selected only closes the menu.
						if (!(currentSelection == identifier)) {
							switch (identifier) {
							case SlidingMenuAdapter.MESSAGES:
								View button = findViewById(R.id.messageButton);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								markAsSelected(SlidingMenuAdapter.MESSAGES);
								break;
							// Phones and portrait tablets close the menu first; a landscape tablet
							// keeps it pinned open.
							case SlidingMenuAdapter.FOLLOW_ME_REQUESTS:								
								if (!amIOnTablet(MainActivity.this) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
									slidingMenu.showAbove();
								}
								klipController.launchFollowMeRequests();
								break;
							// Feed entries click their root tab first, which rebuilds the
							// navigation bar, then look up and click the feed button on that new
							// bar.
							case SlidingMenuAdapter.FOLLOWING_FOLLOWING:
								View klips = findViewById(R.id.klipsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_following);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							case SlidingMenuAdapter.FOLLOWING_SUGGESTED:
								klips = findViewById(R.id.klipsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_suggested);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							case SlidingMenuAdapter.FOLLOWING_LIKES:
								klips = findViewById(R.id.klipsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_favorite);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							case SlidingMenuAdapter.TRENDING_POPULAR:
								klips = findViewById(R.id.trendsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_popular_button);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							case SlidingMenuAdapter.TRENDING_LATEST:
								klips = findViewById(R.id.trendsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_latest_button);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							case SlidingMenuAdapter.TRENDING_WEEK:
								klips = findViewById(R.id.trendsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_week_button);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							case SlidingMenuAdapter.TRENDING_ALL_TIME:
								klips = findViewById(R.id.trendsButton);
								klips.setSoundEffectsEnabled(false);
								klips.performClick();
								button = findViewById(R.id.main_header_all_time_button);
								button.setSoundEffectsEnabled(false);
								button.performClick();
								break;
							}							
						} else {
							if (slidingMenu != null) {
								slidingMenu.showAbove();							
							}
						}					
					}
				}
			});
		}
	}

	/**
	 * true clears the listener and clickability so taps reach whatever lies beneath the bar; false
	 * attaches an empty listener, and setting a click listener makes a view clickable, so the bar
	 * then absorbs taps.
	 */
	private void clickThroughControlBar(boolean isTransparent) {
		if (isTransparent) {
			controlBar.setOnClickListener(null);
			controlBar.setClickable(false);
		} else {
			controlBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty method to click through the control bar
				}
			});
		}
	}
	
	/**
	 * currentSelection changes only when the adapter accepts the position; -1 is passed to clear
	 * the mark.
	 */
	private void markAsSelected(int position) {
		if (slidingMenuList != null) {
			SlidingMenuAdapter adapter = (SlidingMenuAdapter)slidingMenuList.getAdapter();
			if (adapter != null && adapter.setSelected(position)) {
				currentSelection = position;
			}			
		}
	}
	
	/**
	 * Shows the unread counts on sliding-menu rows 1 and 2 when those rows are on screen and
	 * counts the badges shown. Child views are indexed from the first visible row, so row 1 is
	 * child 1 when the list starts at row 0 and child 0 when it starts at row 1.
	 */
	public void initBadges() {
		MainActivityState state = klipController.getKlipModel().getMainActivityState();
		state.noOfBadgesShowing = 0;
		
		// Check for the messages unread status
		if(state.unreadMessagesYou > 0 && slidingMenuList.getFirstVisiblePosition() <= 1) {
			View selection = slidingMenuList.getChildAt(1 - slidingMenuList.getFirstVisiblePosition());
			if(selection != null) {
				TextView badgeNumber = (TextView)selection.findViewById(R.id.badge_text);
				if (badgeNumber != null) {
					badgeNumber.setText(""+state.unreadMessagesYou);
				}				
				View badgeLayout = selection.findViewById(R.id.badge_layout);
				if (badgeLayout != null) {
					badgeLayout.setVisibility(View.VISIBLE);
					state.noOfBadgesShowing++;
				}				
			}				
		}
		
		// Check for the following messages unread status
		if(state.unreadMessagesFollowing > 0 && slidingMenuList.getFirstVisiblePosition() <= 2) {
			View selection = slidingMenuList.getChildAt(2 - slidingMenuList.getFirstVisiblePosition());
			if(selection != null) {
				TextView badgeNumber = (TextView)selection.findViewById(R.id.badge_text);
				if (badgeNumber != null) {
					badgeNumber.setText(""+state.unreadMessagesFollowing);
				}				
				View badgeLayout = selection.findViewById(R.id.badge_layout);
				if (badgeLayout != null) {
					badgeLayout.setVisibility(View.VISIBLE);
					state.noOfBadgesShowing++;
				}				
			}				
		}
	}
		
	private SlidingMenuAdapter getSlidingMenuAdapter(boolean showInbox) {
		// A new adapter is made only when none exists or the inbox flag differs, so the same
		// adapter and its badge numbers are reused across resumes.
		if (slidingMenuAdapter == null || showInbox != this.showInbox) {
				slidingMenuAdapter = new SlidingMenuAdapter(this, showInbox);
		}
		return slidingMenuAdapter;
	}

	
	/**
	 * Handles one launch payload per call, in priority order: a notification, a message sender id,
	 * a shared video stream, a follow-me request notification, else deep links. The first three
	 * need a logged-in user and otherwise go to applyHardwall; each handled extra is cleared on
	 * the intent so the next resume does not handle it again.
	 */
	private void processIntent(Intent intent) {
		final Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		final Notification notification = (Notification) intent.getSerializableExtra(MainActivity.NOTIFICATION_EXTRA);
		final String senderId = intent.getStringExtra("sender_id");
		final String followMeRequstNotification = intent.getStringExtra("follow_me_request_notification");
		
		if (notification != null) {
			if (!klipController.isUserLoggedIn()) {
				applyHardwall();
			} else {
				// Records that a notification was opened, so setupUiState reloads the feed when
				// the user comes back.
				intent.putExtra(MainActivity.NOTIFICATION_EXTRA, (Serializable) null);				
				intent.putExtra(BACK_FROM_NOTIFICATION_EXTRA, true);
				klipController.openNotification(notification);
			}
		} else if (senderId != null && senderId.trim().length() > 0) {
			if (!klipController.isUserLoggedIn()) {
				applyHardwall();
			} else {
				controlBar.setSelection(R.id.messageButton);
				klipController.launchMessagingActivity(senderId);				
				intent.putExtra("sender_id", (String)null);
			}
		} else if (videoUri != null) {
			if (!klipController.isUserLoggedIn()) {
				applyHardwall();
			} else {
				klipController.sendLocalVideo(videoUri);
				intent.putExtra(Intent.EXTRA_STREAM, (Parcelable)null);				
			}
		} else if (followMeRequstNotification != null && followMeRequstNotification.trim().length() > 0){
			// Follow-me requests are opened without a login check, unlike the three cases above.
			intent.putExtra("follow_me_request_notification", (String)null);
			klipController.launchFollowMeRequests();
		} else {
			processDeepLinks(intent);
		}
	}
	
	/**
	 * The deeplink-processed extra marks an intent already handled. A link with data is translated
	 * into a local intent and, when it carries Facebook request ids, waits in launchIntent for
	 * login or the last-klip lookup. When nothing is started, a logged-in user is offered
	 * pending-recording recovery or, failing that, the open graph alert.
	 */
	private void processDeepLinks(Intent incomingIntent) {
		boolean willStartActivity = false;
		if (incomingIntent.getDataString() != null) {
			// Already handled: only a pending launch intent, if there is one, is started now.
			if (incomingIntent.getExtras() != null && incomingIntent.hasExtra("deeplink-processed")) {
				// This intent was already processed, no need to do anything
				if (launchIntent != null) {
					startActivity(launchIntent);
					launchIntent = null;
				}
				return;
			}
			Intent calledWithIntent = KlipExternalIntentUtils.translateToLocalIntent(this, incomingIntent.getData());
			// The Facebook native link is handled before the marker is set, because that method
			// skips intents that already carry the marker.
			processFacebookNativeDeepLink(incomingIntent);
			incomingIntent.putExtra("deeplink-processed", true);
			if (calledWithIntent != null) {
				forceBackFromKlipView();
				klipController.transitionApplicationStateToRootState();
				if (calledWithIntent.getExtras() != null) {
					Bundle bundle = calledWithIntent.getExtras();
					if (bundle.containsKey("fbrequestids")) {
						if (!klipController.isUserLoggedIn()) {
							launchIntent = calledWithIntent;
							Intent intent = new Intent(this, SignupActivity.class);
							intent.putExtra("AuthMode", "SIGNUP");
							intent.putExtra("FacebookLogin", "login");
							intent.putExtra("source_page", "deep-links");
							intent.putExtra("source_action", "facebook-login");
							startActivity(intent);
							return;
						} else { 
							launchIntent = calledWithIntent;
							retrieveFacebookLastKlip();
							return;
						}
					} else if (!bundle.containsKey("showSignupDialog")) {
						// With extras that hold neither request ids nor showSignupDialog,
						// applyHardwall runs and nothing is started.
						applyHardwall();
						return;
					}
				}
				final Bundle calledWithIntentBundle = calledWithIntent.getExtras();
				// Reached when the translated intent has no extras or asks for the signup dialog;
				// it starts at once for a logged-in user or when the dialog is requested, and
				// otherwise waits for login.
				if ((calledWithIntentBundle != null && calledWithIntentBundle.containsKey("showSignupDialog")) ||
				        klipController.isUserLoggedIn()) {
					incomingIntent.putExtra(BACK_FROM_DEEPLINK_EXTRA, true);
					startActivity(calledWithIntent);
					willStartActivity = true;
				} else {
					// Here the user has not logged in. We need the login to happen before starting the Intent.
					launchIntent = calledWithIntent;
					applyHardwall();
					return;
				}
			}
		} else {
			if (!klipController.isUserLoggedIn()) {
				applyHardwall();
				return;
			} else {
				processFacebookNativeDeepLink(incomingIntent);
			}
		}
		if (!willStartActivity) {
			if (!klipController.isUserLoggedIn()) {
				applyHardwall();
			} else {
				// Check for recordings
				boolean recoveryDisplayed = recoverPendingRecordings();
				if (!recoveryDisplayed && (recoveryDialog == null || !recoveryDialog.isShowing())) {
					// If no recordings are pending, check for open graph actions
					showOpenGraphAlertIfNeeded();
				}
			}
		}
	}

	/**
	 * Returns true only when it opens the recovery dialog now, meaning videos remain in the safe
	 * store and no recovery dialog is already showing.
	 */
	protected boolean recoverPendingRecordings() {
		boolean isDisplayed = false;
		String recoveredVideos[] = VideoSafeStore.getSafeStoreList();
		if (recoveredVideos != null && recoveredVideos.length > 0) {
			logger.debug("Recoverable videos pending in the safe store");
			if (recoveryDialog == null || !recoveryDialog.isShowing()) {
				showPendingRecordingsDialog();
				isDisplayed = true;
			}
		}
		return isDisplayed;
	}

	/**
	 * The dialog cannot be cancelled and its only button clears the safe store. The message is
	 * centred after show because the dialog's message view exists only then.
	 */
	private void showPendingRecordingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.VIDEO_RECOVERY_MESSAGE));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.error_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				recoveryDialog = null;
				VideoSafeStore.clearSafeStore();
			}
		});
		builder.setTitle(getString(R.string.VIDEO_RECOVERY_TITLE));
		recoveryDialog = builder.create();
		recoveryDialog.show();
		TextView messageText = (TextView) recoveryDialog.findViewById(android.R.id.message);
		if (messageText != null) {
			messageText.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Applies the access token from a Facebook native link whose action matches this app id and
	 * that is not yet marked handled. A missing or non-numeric expires_in becomes 0 after a logged
	 * warning, since parseLong also throws NumberFormatException for null.
	 */
	private void processFacebookNativeDeepLink(Intent incomingIntent) {
		if (incomingIntent != null && getFacebookIntentActionId().equals(incomingIntent.getAction())) {
			Bundle extras = incomingIntent.getExtras();
			if (extras != null && !incomingIntent.hasExtra("deeplink-processed")) {
				incomingIntent.putExtra("deeplink-processed", true);
				// First let's process Facebook related extras
				String expiresInString = null;
				long expiresIn = 0;
				try {
					expiresInString = extras.getString("expires_in");
					expiresIn = Long.parseLong(expiresInString);
				} catch (NumberFormatException e) {
					logger.warn("Unable to get a valid expires_in long value from the facebook deeplink. String value is ["+expiresInString+"]", e);
				}
				facebookTokenService.processNewFacebookToken(extras.getString("access_token"), expiresIn, this);
			}
		}
	}
	
	private String getFacebookIntentActionId() {
		if (facebookIntentActionId == null) {
			facebookIntentActionId = "com.facebook.application." + facebookAppId;
		}
		return facebookIntentActionId;
	}
	
	@Override
	protected void doOnNewIntent(Intent intent) {
		klipController.launch(); // Launch if necessary
		
		// Check if it's a good time to launch the hardwall
		if (intent.getAction() != null && 
				(intent.getAction().equals(Intent.ACTION_MAIN) || getFacebookIntentActionId().equals(intent.getAction()))) {
			hardwalledSignupDisplayed = false;
		}
		
		// Every new intent first closes an open klip view, points the controller at this activity
		// and returns it to its root state.
		forceBackFromKlipView();
		klipController.setCurrentActivity(this);
		klipController.transitionApplicationStateToRootState();
		
		final Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		final Notification notification = (Notification)intent.getSerializableExtra(MainActivity.NOTIFICATION_EXTRA);
		final String senderId = intent.getStringExtra("sender_id");
		// Same priority order as processIntent but without login checks; a RESET_TO_ROOT_STATE
		// extra signs the user out.
		final Boolean resetToRootState = intent.getBooleanExtra(RESET_TO_ROOT_STATE, false);
		final String followMeRequstNotification = intent.getStringExtra("follow_me_request_notification");
		
		if (notification != null) {
			intent.putExtra(MainActivity.NOTIFICATION_EXTRA, (Serializable) null);
			klipController.openNotification(notification);
		} else if (senderId != null && senderId.trim().length() > 0) {
			klipController.launchMessagingActivity(senderId);				
			intent.putExtra("sender_id", (String)null);
		} else if (videoUri != null) {
			klipController.sendLocalVideo(videoUri);
			intent.putExtra(Intent.EXTRA_STREAM, (Parcelable)null);
		} else if (followMeRequstNotification != null && followMeRequstNotification.trim().length() > 0) {
			klipController.launchFollowMeRequests();
		} else if (resetToRootState) {
			doSignOut();
		} else {
			// Marks the intent returned by getIntent as handled before the new one is processed,
			// so processDeepLinks will not act on that intent's link again.
			getIntent().putExtra("deeplink-processed", true);
			processDeepLinks(intent);
		}
	}
	
	/**
	 * Presses back once when the klip view shows in klip view, fullscreen or profile state, and a
	 * second time if the state is then KLIP_VIEW, so the underlying list ends up visible.
	 */
	private void forceBackFromKlipView() {
		if (klipView.getVisibility() == View.VISIBLE &&
				(klipController.getApplicationState() == ApplicationState.KLIP_VIEW ||
				 klipController.getApplicationState() == ApplicationState.KLIP_VIEW_FULLSCREEN ||
				 klipController.getApplicationState() == ApplicationState.PROFILE)) {
			this.onBackPressed();
			if (klipController.getApplicationState() == ApplicationState.KLIP_VIEW) {
				this.onBackPressed();
			}
		}
	}

	/**
	 * With request ids, the launch intent waits for the last-accessed lookup and is started only
	 * if a klip id comes back; it is dropped afterwards either way. With extras but no ids it is
	 * dropped unstarted, and one without extras is started at once.
	 */
	private void retrieveFacebookLastKlip() {
		if (launchIntent != null && launchIntent.getExtras() != null) {
			String ids = launchIntent.getExtras().getString("fbrequestids");
			if (ids != null) {
				klipController.getLastAccessed(ids, new AsyncOperationCompletedHandlerableObserver<LastAccessed>() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onAsyncOperationCompleted(LastAccessed result) {
						if (result != null && result.getKlipId() != null && launchIntent != null && launchIntent.getData() != null) {
							Uri klipViewUri = launchIntent.getData();
							// The deep link URI carries the placeholder "klipid_var". It is
							// replaced with the id of the klip the server names for the request
							// ids (the one their sender last accessed) before the link is started.
							klipViewUri = Uri.parse(klipViewUri.toString().replace("klipid_var", result.getKlipId()));
							launchIntent.setData(klipViewUri);
							MainActivity.this.startActivity(launchIntent);
						}
						launchIntent = null;
					}
				});
			} else {
				launchIntent = null;
			}
		} else if (launchIntent != null) {
			startActivity(launchIntent);
			launchIntent = null;
		}
	}
	
	protected void updateOrientationLayout(int orientation) {
		RotationEventsDispatcherService.getInstance().dispatchRotationEvent(orientation);
	}
	
	@Override
	public void onModelChanged() {

	}


	@Override
	protected void initContentView(int screenWidth) {
		// Tablets always use the main layout; phones with a width below 720 use main_480 and the
		// rest main_720, so a width of 480 gets main_480.
		if (amIOnTablet(this)) {
			setContentView(R.layout.main);
		} else {
			if (screenWidth < 720) {
				setContentView(R.layout.main_480);
			} else {
				setContentView(R.layout.main_720);
			}
		}
	}


	/**
	 * Called when the grid scrolls to its end; the identity of the current adapter tells which
	 * feed to page, and the new page arrives at onMoreKlipsLoaded on this activity. Ends from
	 * other mosaic views only hide the error and history.
	 */
	@Override
	public void onDataEndReached(MosaicListView view) {
		hideError();
		if (currentState != ViewState.SEARCH) {
			hideSearchHistory();
		}
		if (view == mosaicListView) {
			if (currentMosaicListAdapter == popularKlipsAdapter) {
				klipController.loadMorePopularKlips(this);
			} else if (currentMosaicListAdapter == weekKlipsAdapter) {
				klipController.loadMoreWeekKlips(this);
			} else if (currentMosaicListAdapter == (latestKlipsAdapter)) {
				// Paging passes false here, while a reload from changeMainView passes its refresh
				// flag.
				klipController.loadMoreLatestKlips(this, false);
			} else if (currentMosaicListAdapter == (allTimeKlipsAdapter)) {
				klipController.loadMoreAllTimeKlips(this);
			} else if (currentMosaicListAdapter == followingKlipsAdapter) {
				klipController.loadMoreFollowingKlips(this);
			} else if (currentMosaicListAdapter == favoriteKlipsAdapter) {
				klipController.loadMoreFavoriteKlips(this);
			} else if (currentMosaicListAdapter == searchKlipsMosaicListAdapter) {
				klipController.loadMoreSearchKlips(this, currentSearchQuery, false);
			} else if (currentMosaicListAdapter == emptyKlipsMosaicListAdapter) {
				// Nothing to load for the empty adapter
			} else {
				logger.debug("onDataEndReached() for currentMosaicListAdapter = " + currentMosaicListAdapter + ", don't know what to do in this case ...");
			}
		}
	}

	
	@Override
	public void handleSelectionChanged(KlipNavButton newSelectedButton) {
		// Nav bar taps hide any zoomed image before switching feeds.
		hideZoomingImageViews();
		changeMainView(newSelectedButton, false);
	}

	
	private void changeMainView(KlipNavButton newSelectedButton, boolean refresh) {
		// Clears the error, search history and no-results text before delegating by button id.
		hideError();
		hideSearchHistory();
		hideNoResultsFound();
		final int newSelectionId = newSelectedButton.getButtonId();
		changeMainView(newSelectionId, refresh);
	}

	private void changeMainView(final int newSelectionId, boolean refresh) {
		// For each feed: mark the sliding-menu entry, fix the menu, move the controller state,
		// clear the model's list and set its available count to -1, then load the first page with
		// a callback that shows it only if that state still holds. Following, suggested and likes
		// reload only when their state changes or refresh is set; the trending feeds always move
		// state and reload when another adapter shows or refresh is set. Each case records the
		// analytics page, suggested only when it reloads.
		switch (newSelectionId) {
		case R.id.main_header_following:
			markAsSelected(SlidingMenuAdapter.FOLLOWING_FOLLOWING);
			handleMenuDisplay();
			if (klipController.getApplicationState() != ApplicationState.FOLLOWING_KLIPS || refresh) {
				klipController.transitionApplicationStateToPreviousState();
				klipController.transitionApplicationState(ApplicationState.FOLLOWING_KLIPS);
				klipController.getKlipModel().setAvailableFollowingKlipsCount(-1);
				klipController.getKlipModel().getFollowingKlips().clear();
				klipController.loadMoreFollowingKlips(new MoreKlipsLoadedHandlerableObserver() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onMoreKlipsLoaded() {
						// displayMosaicLoadedData returns false if the user has moved on, so the
						// saved feed is only updated when the data was really shown.
						if (displayMosaicLoadedData(ApplicationState.FOLLOWING_KLIPS, R.id.main_header_following, followingKlipsAdapter)) {
							getKlipController().getKlipModel().getMainActivityState().feed = Feed.FOLLOWING;
						}
					}
				});								
			}
			checkDiscoverPageViewEvent("Following");
			break;
		case R.id.main_header_suggested:
			markAsSelected(SlidingMenuAdapter.FOLLOWING_SUGGESTED);
			handleMenuDisplay();
			if (klipController.getApplicationState() != ApplicationState.SUGGESTED_KLIPS || refresh) {
				klipController.transitionApplicationStateToPreviousState();
				klipController.transitionApplicationState(ApplicationState.SUGGESTED_KLIPS);
				// Only the suggestion categories are fetched here; the rows and their contents are
				// built in displaySuggestions.
				loadSuggestions();
				checkDiscoverPageViewEvent("Suggested");
			}
			break;
		case R.id.main_header_favorite:
			markAsSelected(SlidingMenuAdapter.FOLLOWING_LIKES);
			handleMenuDisplay();
			if (klipController.getApplicationState() != ApplicationState.FAVORITE_KLIPS || refresh) {
				klipController.transitionApplicationStateToPreviousState();
				klipController.transitionApplicationState(ApplicationState.FAVORITE_KLIPS);
				klipController.getKlipModel().setAvailableFavoriteKlipsCount(-1);
				klipController.getKlipModel().getFavoriteKlips().clear();
				klipController.loadMoreFavoriteKlips(new MoreKlipsLoadedHandlerableObserver() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onMoreKlipsLoaded() {
						if (displayMosaicLoadedData(ApplicationState.FAVORITE_KLIPS, R.id.main_header_favorite, favoriteKlipsAdapter)) {
							getKlipController().getKlipModel().getMainActivityState().feed = Feed.LIKES;
						}
					}
				});
			}
			checkDiscoverPageViewEvent("Likes");
			break;
		case R.id.main_header_popular_button:
			markAsSelected(SlidingMenuAdapter.TRENDING_POPULAR);
			handleMenuDisplay();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.POPULAR_KLIPS);
			if (currentMosaicListAdapter != popularKlipsAdapter || refresh) {
				klipController.getKlipModel().setAvailablePopularKlipsCount(-1);
				klipController.getKlipModel().getPopularKlips().clear();
				klipController.loadMorePopularKlips(new MoreKlipsLoadedHandlerableObserver() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onMoreKlipsLoaded() {
						if (displayMosaicLoadedData(ApplicationState.POPULAR_KLIPS, R.id.main_header_popular_button, popularKlipsAdapter)) {
							getKlipController().getKlipModel().getMainActivityState().feed = Feed.POPULAR;
						}
					}
				});
			}
			checkDiscoverPageViewEvent("Popular");
			break;
		case R.id.main_header_latest_button:
			markAsSelected(SlidingMenuAdapter.TRENDING_LATEST);
			handleMenuDisplay();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.LATEST_KLIPS);
			if (currentMosaicListAdapter != latestKlipsAdapter || refresh) {
				klipController.getKlipModel().setAvailableLatestKlipsCount(-1);
				klipController.getKlipModel().getLatestKlips().clear();
				klipController.loadMoreLatestKlips(new MoreKlipsLoadedHandlerableObserver() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onMoreKlipsLoaded() {
						if (displayMosaicLoadedData(ApplicationState.LATEST_KLIPS, R.id.main_header_latest_button, latestKlipsAdapter)) {
							getKlipController().getKlipModel().getMainActivityState().feed = Feed.LATEST;
						}
					}
				}, refresh);
			}
			checkDiscoverPageViewEvent("Latest");
			break;
		case R.id.main_header_week_button:
			markAsSelected(SlidingMenuAdapter.TRENDING_WEEK);
			handleMenuDisplay();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.WEEK_KLIPS);
			if (currentMosaicListAdapter != weekKlipsAdapter || refresh) {
				klipController.getKlipModel().setAvailableWeekKlipsCount(-1);
				klipController.getKlipModel().getWeekKlips().clear();
				klipController.loadMoreWeekKlips(new MoreKlipsLoadedHandlerableObserver() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onMoreKlipsLoaded() {
						if (displayMosaicLoadedData(ApplicationState.WEEK_KLIPS, R.id.main_header_week_button, weekKlipsAdapter)) {
							getKlipController().getKlipModel().getMainActivityState().feed = Feed.WEEK;
						}
					}
				});
			}
			checkDiscoverPageViewEvent("Week");
			break;
		case R.id.main_header_all_time_button:
			markAsSelected(SlidingMenuAdapter.TRENDING_ALL_TIME);
			handleMenuDisplay();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.ALL_TIME_KLIPS);
			if (currentMosaicListAdapter != allTimeKlipsAdapter || refresh) {
				klipController.getKlipModel().setAvailableAllTimeKlipsCount(-1);
				klipController.getKlipModel().getAllTimeKlips().clear();
				klipController.loadMoreAllTimeKlips(new MoreKlipsLoadedHandlerableObserver() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onMoreKlipsLoaded() {
						if (displayMosaicLoadedData(ApplicationState.ALL_TIME_KLIPS, R.id.main_header_all_time_button, allTimeKlipsAdapter)) {
							getKlipController().getKlipModel().getMainActivityState().feed = Feed.ALL_TIME;
						}
					}
				});
			}
			checkDiscoverPageViewEvent("All-time");
			break;
		}
	}


	@Override
	public void showSlidingMenu() {
		// EnclosingActivity callback for the menu opening: the caret is hidden, which
		// onBackPressed reads as an open menu, and the control bar lets taps through.
		isMenuOpen = true;
		backButtonCaret.setVisibility(View.INVISIBLE);
		clickThroughControlBar(true);
	}


	@Override
	public void hideSlidingMenu() {
		isMenuOpen = false;
		backButtonCaret.setVisibility(View.VISIBLE);
		clickThroughControlBar(false);
	}
	
	/**
	 * Fetches the suggestion categories, builds the rows with data fetching on, and records the
	 * suggested feed only if that state is still current.
	 */
	private void loadSuggestions() {
		klipController.fetchSuggestions(new SuggestionsLoadedHandlerableObserver() {
			@Override
			public void onSuggestionsLoaded() {
				if (displaySuggestions(true, true)) {
					klipController.getKlipModel().getMainActivityState().feed = Feed.SUGGESTED;
				}
			}
			@Override
			public Handler getHandler() {
				return MainActivity.this.getHandler();
			}
		});
	}

	
	/**
	 * Shows a loaded feed if the controller is still in requiredState; a null state skips the
	 * check, as rebuildMainActivityState uses it. The adapter is attached only when the matching
	 * nav button is selected, else only the spinner stops. An empty adapter shows the no-results
	 * text, worded for following and likes and left unchanged for other feeds. Returns whether
	 * anything was shown.
	 */
	private boolean displayMosaicLoadedData(ApplicationState requiredState, int requiredKlipNavigationSelectionId, KlipListAdapter adapter) {
		boolean z = false;
		if (requiredState == null || klipController.getApplicationState() == requiredState) {
			releaseViews();
			pullToRefreshView.setVisibility(View.VISIBLE);
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			if (slidingMenu != null) {
				// The zoom view is hosted by the sliding menu when there is one, else by the
				// container for the current layout.
				zoomingImageView.setContainerView(slidingMenu);				
			} else {
				zoomingImageView.setContainerView(getContainerForZoomingImageView());
			}
			if (klipNavigation.getCurrentSelection() != null && klipNavigation.getCurrentSelection().getId() == requiredKlipNavigationSelectionId) {
				selectMosaicViewAdapter(adapter);
			} else {
				pullToRefreshView.notifyRefreshCompleted();
			}
			if (adapter.isEmpty()) {
				if (noResultsFound.getVisibility() != View.VISIBLE) {
					switch(requiredKlipNavigationSelectionId) {
					case R.id.main_header_following: noResultsFound.setText(R.string.following_page_no_results); break;
					case R.id.main_header_favorite: noResultsFound.setText(R.string.likes_page_no_results); break;
					}
					noResultsFound.setVisibility(View.VISIBLE);
				}
			} else {
				hideNoResultsFound();
			}
			z = true;
		}
		return z;
	}
	
	@SuppressWarnings("deprecation")
	private boolean displaySuggestions(boolean fetchData, final boolean suggestedKlipsStateRequired) {
		// The spinner stops even when the state check below fails, so a pull never stays pending.
		suggestedView.notifyRefreshCompleted();
		boolean z = false;
		if (!suggestedKlipsStateRequired || klipController.getApplicationState() == ApplicationState.SUGGESTED_KLIPS) {
			// Clearing the current adapter makes a later trending tap reload its feed instead of
			// treating it as already shown.
			currentMosaicListAdapter = null;
			releaseViews();
			suggestedListViews.clear();
			pullToRefreshView.setVisibility(View.GONE);

			suggestedView.setVisibility(View.VISIBLE);
			suggestedContainerView.removeAllViews();
			
			List<Suggestion> suggestedCategories = klipController.getKlipModel().getSuggestedCategories();
			for (final Suggestion suggestion: suggestedCategories) {
				final SuggestionsService.SuggestedType suggestedType = SuggestionsService.SuggestedType.fromCode(suggestion.getType());
				if (suggestedType == null || suggestedType == SuggestionsService.SuggestedType.TAGS) {
					continue;
				}
				// The row layout comes from DisplayUtils.selectForDisplayWidth and is inflated
				// without attaching, then added to the container explicitly.
				@SuppressWarnings("ConstantConditions")
    			View view = LayoutInflater.from(this).inflate(
    					DisplayUtils.selectForDisplayWidth(this, R.layout.suggested_klip_entry_720, R.layout.suggested_klip_entry_720, R.layout.suggested_klip_entry_720, R.layout.suggested_klip_entry_tablet, R.layout.suggested_klip_entry_720),
    					suggestedContainerView, false);
    			suggestedContainerView.addView(view);
    			suggestedListViews.add((HorizontalListView) view.findViewById(R.id.suggestedContent));
    			TextView suggestedTitle = (TextView) view.findViewById(R.id.suggestedTitle);
    			final HorizontalListView suggestedListView = (HorizontalListView) view.findViewById(R.id.suggestedContent);
    			suggestedListView.setZoomingImageView(zoomingImageView);
    			suggestedTitle.setText(suggestion.getLocalizedTitle());
    			if (fetchData) {
    				klipController.getKlipModel().setAvailableSuggestionCount(suggestion.getTitle(), -1);
    				klipController.getKlipModel().getSuggested(suggestion.getTitle()).clear();
    				klipController.loadMoreSuggested(suggestion.getType(), suggestion.getTitle(), new MoreSuggestedLoadedHandlerableObserver() {
    					@Override
    					public void onMoreSuggestedLoaded() {
    						hideError();
    						// With suggestedKlipsStateRequired, a page arriving after the user
    						// left the suggested state is not drawn.
    						if (!suggestedKlipsStateRequired || getKlipController().getApplicationState() == ApplicationState.SUGGESTED_KLIPS) {
    							displaySuggestionData(suggestion, suggestedListView);
    						}
    					}
    					@Override
    					public Handler getHandler() {
    						return MainActivity.this.getHandler();
    					}
    				});
    			} else {
    				displaySuggestionData(suggestion, suggestedListView);
    			}
			}
			z = true;
		}
		return z;
	}

	/**
	 * Releases the views of the feed grid, profile grid, conversations, klip view and every
	 * suggestion row; each reloadViews method undoes one part.
	 */
	private void releaseViews() {
		releaseViewsFeeds();
		releaseViewsProfile();
		releaseViewsConversations();
		releaseViewsKlipView();
		releaseViewsSuggestions();
	}

	private void releaseViewsSuggestions() {
		for (HorizontalListView suggestedListView : suggestedListViews) {
			suggestedListView.releaseViews();
		}
	}
	
	private void releaseViewsKlipView() {
		klipView.releaseViews();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void displaySuggestionData(Suggestion suggestion, HorizontalListView suggestedListView) {
		final SuggestionsService.SuggestedType suggestedType = SuggestionsService.SuggestedType.fromCode(suggestion.getType());
		if (suggestedType != null) {
			switch (suggestedType) {
			case KLIPS:
				BasicKlipListAdapter adapter = new BasicKlipListAdapter(this, (List) klipController.getKlipModel().getSuggested(suggestion.getTitle()), bitmapCache);
				adapter.setKlipThumbClickedListener(this);
				suggestedListView.setListAdapter(adapter);
				break;
			case USERS:
				SuggestedUserListAdapter<BasicUser> listAdapter = new SuggestedUserListAdapter<BasicUser>(this,
						(List) klipController.getKlipModel().getSuggested(suggestion.getTitle()), bitmapCache);
				listAdapter.setUserThumbClickedListener(this);
				suggestedListView.setListAdapter(listAdapter);
				break;
			}
		}
	}
	
	@Override
	public void handleSelectionLayoutChanged(KlipNavButton affectedButton) {
		// Ignored
	}

	@Override
	public void onMoreKlipsLoaded() {
		if (currentState != ViewState.SEARCH) {
			hideSearchHistory();
			hideNoResultsFound();
		}
		mosaicListView.onMoreDataAvailable();
		if (currentMosaicListAdapter != null && noResultsFound != null && currentMosaicListAdapter.isEmpty()) {
			noResultsFound.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * In search the header shows the formatted result count, elsewhere it is hidden; the grid and
	 * pull-to-refresh are then shown and the spinner stopped.
	 */
	private void selectMosaicViewAdapter(KlipListAdapter adapter) {
		hideError();
		if (currentState != ViewState.SEARCH) {
			hideSearchHistory();
			searchResultsHeader.setVisibility(View.GONE);
		} else {
			searchResultsHeader.setVisibility(View.VISIBLE);
			klipResultsCount.setText(formatSearchResultsCount(getKlipController().getKlipModel().getAvailableSearchKlipsCount(), 
					R.string.searchKlipResultsSingular, R.string.searchKlipResultsPlural, R.string.searchKlipResultsPluralKilo, R.string.searchKlipResultsPluralPlus));
		}
		currentMosaicListAdapter = adapter;
		mosaicListView.setListAdapter(currentMosaicListAdapter);
		mosaicListView.setVisibility(View.VISIBLE);
		pullToRefreshView.notifyRefreshCompleted();
		pullToRefreshView.setVisibility(View.VISIBLE);
	}

	/**
	 * A negative count gives an empty string; 1 uses the singular text; 0 and 2 to 999 put the
	 * number into the plural text, e.g. 42; 1000 to 1999 show thousands with one decimal, e.g.
	 * 1200 gives 1.2; 2000 and more use the plus text with no number.
	 */
	private CharSequence formatSearchResultsCount(int availableSearchKlipsCount, int singular, int plural, int pluralKilo, int pluralPlus) {
		return availableSearchKlipsCount < 0 ? "": 
				availableSearchKlipsCount == 1 ? getString(singular):
					availableSearchKlipsCount < 1000 ? getString(plural, "" + availableSearchKlipsCount): 
						availableSearchKlipsCount < 2000 ? getString(pluralKilo, FORMATTER.format(availableSearchKlipsCount / 1000D)): 
							getString(pluralPlus);
	}
	
	@Override
	public void onBackPressed() {
		if (menu.isShown()) {
			hideMenu();
		} else if (!getKlipViewController().onBackPressed(true)) {
			switch (currentState) {
			case CONVERSATIONS:
				if (mosaicListView.getVisibility() != View.VISIBLE) {
					mosaicListView.setVisibility(View.VISIBLE);
				}
				if (getConversationsView().backPressed()) {
					return;
				}
				// Falls through to the common back handling
			case SEARCH:
			case PROFILE:
				if (mosaicListView.getVisibility() != View.VISIBLE) {
					mosaicListView.setVisibility(View.VISIBLE);
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(menuButton.getWindowToken(), 0);
				}
				if (previousState != null) {
	    			switch (previousState) {
	    			case KLIPS:
	    				View klips = findViewById(R.id.klipsButton);
	    				klips.setSoundEffectsEnabled(false);
	    				klips.performClick();
	    				previousState = null;
	    				break;
	    			default:
	    				View trends = findViewById(R.id.trendsButton);
	    				trends.setSoundEffectsEnabled(false);
	    				trends.performClick();
	      				previousState = null;
	     			}

				} else {
					View trendsButton = findViewById(R.id.trendsButton);
	      			trendsButton.performClick();
	      			previousState = null;					
				}
  				slidingMenuList.setVisibility(View.VISIBLE);
  				enableSlidingMenu(true);				
				break;
			default:
				if (!backButtonCaret.isShown()) {
					if (!handleMenuDisplay()) {
						finishApplication();
					}
					return;
				}
				finishApplication();
				return;
			}
		}
	}

	/**
	 * System.exit ends the whole process after finish, not only this activity.
	 */
	private void finishApplication() {
		finish();
		System.exit(0);
	}


	@Override
	public void refreshContent() {
		if (currentState == ViewState.PROFILE) {
			getMyProfileView().refreshView(currentPage);
		} else if (klipController.getApplicationState() == ApplicationState.SUGGESTED_KLIPS) {
			suggestedPullToRefreshListener.onRefreshRequested(suggestedScrollView);
		} else {
			pullToRefreshListener.onRefreshRequested(mosaicListView);
		}
		hideMenu();
	}

	
	@Override
	public KlipViewController getKlipViewController() {
		return currentState == ViewState.PROFILE ? myProfileKlipViewController : klipViewController;
	}
	
	@Override
	public void handleKlipThumbClicked(ImageView thumb, final Klip klip, Rect thumbRectInContainerView) {
		final Event videoViewEvent = new Event("Video-view-page");
		// Kept so doOnResume can reload this klip's comments.
		currentKlipId = klip.getKlipId();

		videoViewEvent.addProperty("Video-id", currentKlipId);
		try {
			// A length that does not parse as a number is logged and left out of the event.
			videoViewEvent.addProperty("Video-length", Double.parseDouble(klip.getLength()));
		} catch (NumberFormatException ex) {
			logger.warn(ex.getMessage(), ex);
		}
		videoViewEvent.addProperty("Video-type", klip.isCircled() ? "Private" : "Public");
		if (currentState == ViewState.SEARCH) {
			Event searchResultClick = new Event("Search-result-click");
			searchResultClick.addProperty("Query", currentSearchQuery);
			searchResultClick.addProperty("Search-page", "Show-klip");
			klipController.sendEvent(searchResultClick);
		}
		videoViewEvent.addProperty("Page-source", currentPage);
		
		klipController.sendEvent(videoViewEvent);
		googleEventsService.trackGoogleEvent(videoViewEvent, Event.GoogleEventCategory.Video_view_page);
		
		controlBar.setEnabled(false);
		navbarView.setEnabled(false);
		backButtonCaret.setVisibility(View.VISIBLE);
		
		getKlipViewController().showKlipView(this, klip,
				thumb, thumbRectInContainerView, currentPage);
		sendDiscoverPageViewEvent(currentPage);
	}

	
	@Override
	public boolean setUpShowKlipAnimation(Animation slideDownwardAnimation) {
		slidingMenuList.setVisibility(View.INVISIBLE);
		controlBar.setAnimation(slideDownwardAnimation);
		menuButton.setVisibility(View.INVISIBLE);
		searchButton.setVisibility(View.INVISIBLE);
		if (menuDivider != null) {
			menuDivider.setVisibility(View.INVISIBLE);
		}
		hideMenu();
		return true;
	}

	@Override
	public boolean setUpHideKlipAnimation(Animation enterFromBottomAnimation) {
		controlBar.setAnimation(enterFromBottomAnimation);
		return true;
	}

	@Override
	public void onShowKlipAnimationEnd() {
		// The bar is removed from layout only after the slide-down animation ends;
		// onHideKlipAnimationEnd shows it again.
		controlBar.setVisibility(View.GONE);
	}

	@Override
	public void onHideKlipAnimationEnd() {
		controlBar.setEnabled(true);
		navbarView.setEnabled(true);
		resetDiscoveryPageViewEventCounters();
		if (isSearchView(klipController.getApplicationState())) {
			hideError();
			buildSearchNavigationBar();
			transitionToState(ViewState.SEARCH);
			currentMosaicListAdapter = searchKlipsMosaicListAdapter;
			pullToRefreshView.setVisibility(View.VISIBLE);
		}
		controlBar.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		if (!isSearchView(klipController.getApplicationState()) && klipController.getApplicationState() != ApplicationState.PROFILE) {
			searchButton.setVisibility(View.VISIBLE);
		} else {
			searchButton.setVisibility(View.GONE);			
		}
		if (menuDivider != null) {
		menuDivider.setVisibility(View.VISIBLE);			
		}
		if (currentState != ViewState.PROFILE || amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slidingMenuList.setVisibility(View.VISIBLE);			
		}
		if (currentState == ViewState.PROFILE) {
			handleMenuDisplay();
			enableSlidingMenu(false);
			getMyProfileView().resetToKlipsTab();
		}
	}


	private void startSearchHeaderAnimations() {
		// Prepare search header layout
		hideError();
		buildSearchNavigationBar();
		
		// Prepare adapter and populate with default data
		currentMosaicListAdapter = searchKlipsMosaicListAdapter;
		
		// Start search history animation
		klipController.showSearchHistory(this);
	}
	
	private boolean isSearchView(ApplicationState state) { 
		return state == ApplicationState.SEARCH_RESULTS || 
				state == ApplicationState.SEARCH_HEADER;
	}

	@Override
	public void handleUserThumbClicked(ImageView thumb, final BasicUser user) {
		klipController.showUserProfile(user, currentPage);
	}

	private void buildKlipsNavigationBar(boolean triggerClickOnFirstButton) {
		KlipBarBuilder.buildKlipsNavigationBar(klipNavigation, this, getFallbackDisplayWidth(), triggerClickOnFirstButton);
	}

	
	private void buildTrendsNavigationBar(boolean triggerClickOnFirstButton) {
		KlipBarBuilder.buildTrendsNavigationBar(klipNavigation, this, getFallbackDisplayWidth(), triggerClickOnFirstButton);
	}
	
	private void buildPublicControlBar() {
		KlipBarBuilder.buildPublicControlBar(controlBar, this, getFallbackDisplayWidth());
	}
	
	/**
	 * Records which icon the bar uses and drops the old badge before the rebuild, so
	 * setupMessagesBadge creates one for the rebuilt bar.
	 */
	private void buildPrivateControlBar() {
		final String uid = klipController.getLoggedInUserId();
		usedFemaleIconLastTime = SharingPrefs.instance().getUseFemaleProfileIcon(uid);
		messagesBadge = null;
		
		KlipBarBuilder.buildPrivateControlBar(controlBar, this, getFallbackDisplayWidth(), uid);
		
		setupMessagesBadge();
	}

	private void buildSearchNavigationBar() {
		// The editor listener is created once and shared with the history list; the bar is
		// prefilled with the current query.
		initSearchOnEditorActionListener();
		KlipBarBuilder.buildSearchNavigationBar(klipNavigation, this, klipController, searchOnEditorActionListener, getFallbackDisplayWidth(), currentSearchQuery);
	}

	@Override
	public void handleSelectionChanged(KlipTouchImageButton newSelectedButton) {
		// Control bar taps hide zoom views and errors before switching screens.
		hideZoomingImageViews();
		hideError();
		changeSelection(newSelectedButton.getId());
	}


	/**
	 * One case per control-bar button. Klips and Trends hide the caret, enable sliding, rebuild
	 * their navigation bar with a click on its first button and move to their state. Search
	 * disables sliding; messages and profile hide the sliding menu. Signup and login start their
	 * activity only once all animations have ended, and record starts recording for a logged-in
	 * user or offers signup otherwise.
	 */
	private void changeSelection(int buttonId) {
    	// By default the sliding menu is shown and the bar absorbs taps; messages and profile undo
    	// this below.
    	changeSlidingMenuVisibility(View.VISIBLE);
    	clickThroughControlBar(false);

    	switch (buttonId) {
		case R.id.klipsButton:
			handleMenuDisplay();
			backButtonCaret.setVisibility(View.INVISIBLE);
			enableSlidingMenu(true);
			hideSearchHistory();
			hideNoResultsFound();
			buildKlipsNavigationBar(true);
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.FOLLOWING_KLIPS);
			transitionToState(ViewState.KLIPS);
			break;
		case R.id.trendsButton:		
			handleMenuDisplay();
			backButtonCaret.setVisibility(View.INVISIBLE);
			enableSlidingMenu(true);
			hideSearchHistory();
			hideNoResultsFound();
			buildTrendsNavigationBar(true);
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.POPULAR_KLIPS);
			transitionToState(ViewState.TRENDS);
			break;
		case R.id.searchButton:
			// -1 clears any mark, and currentSelection is also set to -1 directly in case the
			// adapter refused it.
			markAsSelected(-1);
			handleMenuDisplay();
			backButtonCaret.setVisibility(View.VISIBLE);
			enableSlidingMenu(false);
			currentSelection = -1;
			startSearchHeaderAnimations();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.SEARCH_HEADER);
			transitionToState(ViewState.SEARCH);
			checkDiscoverPageViewEvent("Search");
			break;
		case R.id.messageButton:
			// Messages always opens on the conversation list and lets taps through the bar.
			conversationsViewState = ConversationsView.ViewState.CONVERSATIONS;
			handleMenuDisplay();
			markAsSelected(-1);
			currentSelection = -1;
			changeSlidingMenuVisibility(View.GONE);
			hideSearchHistory();
			hideNoResultsFound();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.CONVERSATIONS);
			getConversationsView().showConversations(true);
			transitionToState(ViewState.CONVERSATIONS);
			clickThroughControlBar(true);
			// The messages entry is marked only after the transition, since the -1 above cleared
			// every mark.
			markAsSelected(SlidingMenuAdapter.MESSAGES);
			break;
		case R.id.profileButton:
			handleMenuDisplay();
			markAsSelected(-1);			
			currentSelection = -1;
			changeSlidingMenuVisibility(View.GONE);
			hideSearchHistory();
			hideNoResultsFound();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.PROFILE);
			transitionToState(ViewState.PROFILE);
			checkDiscoverPageViewEvent("Profile");
			break;
		case R.id.signupButton:
			handleMenuDisplay();
			enableSlidingMenu(true);
			hideSearchHistory();
			hideNoResultsFound();
			// A tap while animations run is ignored apart from a debug log.
			if (areAllAnimationsEnded()) {
				launchSignupActivity(currentPage, "signup", null, null);
			} else {
				logger.debug("Not all the animations ended yet.");
			}
			break;
		case R.id.loginButton:
			handleMenuDisplay();
			enableSlidingMenu(true);
			hideSearchHistory();
			hideNoResultsFound();
			if (areAllAnimationsEnded()) {
				launchLoginActivity(currentPage, "login", null, null);
			} else {
				logger.debug("Not all the animations ended yet.");
			}
			break;
		case R.id.record_button:
			handleMenuDisplay();
			// Profile and conversations keep the sliding menu hidden when recording starts.
			if (currentState == ViewState.PROFILE || currentState == ViewState.CONVERSATIONS) {
				changeSlidingMenuVisibility(View.GONE);
			}
			if (klipController.isUserLoggedIn()) {
				// The create-begin event is sent before the recording screen opens.
				final Event event = new Event("Video-create-begin");
				event.addProperty("Record-main", "Yes");
				event.addProperty("Network-type", networkService.getNetworkType());
				event.addProperty("Video-source", "Not-set");
				event.addProperty("Video-reply", "No");
				klipController.sendEvent(event);
				startRecording();
			} else {
				openRecordKlipDialog();
			}
			break;
		}
	}

	private void hideZoomingImageViews() {
		zoomingImageView.setVisibility(View.GONE);
		getMyProfileView().hideZoomingImageView();
	}

	private void openRecordKlipDialog() {
		// Offered to logged-out users who tap record; the negative button opens signup with
		// recordKlip as the source action.
		final TwoButtonMessageDialog messageDialog = new TwoButtonMessageDialog(this, 
				getResources().getString(R.string.TITLE_RECORD_KLIP_DIALOG),
				getResources().getString(R.string.MESSAGE_RECORD_KLIP_DIALOG)); 
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				messageDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						messageDialog.dismiss();
						launchSignupActivity(currentPage, "recordKlip", null, null);
					}
				});
			}
		});
		messageDialog.show();
	}

	private void startRecording() {
		// Opens recording with a slide-up transition, then lets handleMenuDisplay reset the
		// sliding menu.
		Intent intent = new Intent(this, VideoRecordingFlowActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
		handleMenuDisplay();
	}

	/**
	 * Finds and configures the profile view on first use after each bindViews, which clears the
	 * cached reference. rebuildLastState is handed over once and cleared. On a landscape tablet
	 * the profile's header controls are looked up in the activity layout and handed to it.
	 */
	private UserProfileView getMyProfileView() {
		if (myProfileView == null) {
			myProfileView = (UserProfileView) findViewById(R.id.my_profile_view);
			myProfileView.setWebUrl(webUrl);
			myProfileView.setBitmapLoader(bitmapCache);
			myProfileView.setKlipController(klipController);
			myProfileView.setHandler(getHandler());			
			myProfileView.setLoginMode(true);
			myProfileView.setOnKlipThumbClickedListener(this);
			myProfileView.setRebuildLastState(rebuildLastState);
			myProfileView.setRequestToFollowEnabled(klipController.isRequestToFollowEnabled());
			rebuildLastState = false;
			if (amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				myProfileView.setProfileFriendsButton((ImageButton) findViewById(R.id.profile_friends_button));
				myProfileView.setProfileFollowButton((KlipTextView)findViewById(R.id.profile_follow_button));
				myProfileView.setProfileUnfollowButton((KlipTextView)findViewById(R.id.profile_unfollow_button));
				myProfileView.setProfileFollowDivider(findViewById(R.id.profile_follow_divider));
				myProfileView.setProfileHeader(findViewById(R.id.profile_header));
		        myProfileView.setProfileTitleText((KlipTextView)findViewById(R.id.profile_title_text));
		        myProfileView.setProfileHandleText((KlipTextView)findViewById(R.id.profile_handle_text));
		        myProfileView.setProfileFriendsDivider(findViewById(R.id.profile_friends_divider));
			}
		}
    	return myProfileView;
	}

    /**
     * Updates the UI for the state first, then records it. Only KLIPS and TRENDS become
     * previousState, the tab back returns to. User-change polling runs only in PROFILE and is
     * stopped in every other state.
     */
    private void transitionToState(ViewState state) {
    	updateUiForViewState(state);
    	switch (state) {
    	case KLIPS:
    		stopUserChangesChecking();
    		previousState = state;
    		break;
    	case TRENDS:
    		stopUserChangesChecking();
    		previousState = state;
    		break;
    	case CONVERSATIONS:
    		stopUserChangesChecking();
    		break;
    	case SEARCH:
    		stopUserChangesChecking();
    		break;
    	case PROFILE:
    		startUserChangesChecking();
    		break;
    	case NOT_LOGGED_IN:
    		stopUserChangesChecking();
    		break;
    	default:
    		// Reached only by a ViewState without a case above.
    		assert false : "State transition not defined for: " + state;
    		break;
    	}
    	currentState = state;
    }



	/**
	 * Sets panel visibility for one state. The shared klip view navbar is detached first and
	 * re-added to the flipper the state uses, because a view can have only one parent: profile
	 * puts it in the profile flipper, every other state in the main one.
	 */
	private void updateUiForViewState(ViewState state) {
		klipViewNavbar.setAnimation(null);
		ViewGroup parent = (ViewGroup)klipViewNavbar.getParent();
		parent.removeView(klipViewNavbar);

		hideError();
		searchButton.setVisibility(View.VISIBLE);
		if (menuDivider != null) {
			menuDivider.setVisibility(View.VISIBLE);			
		}

		// Both conversation bars start hidden; CONVERSATIONS shows one of them depending on
		// whether the messagees panel is showing.
		View conversationsNavigationbar = findViewById(R.id.conversations_navigationbar);
		if (conversationsNavigationbar != null) {
			conversationsNavigationbar.setVisibility(View.GONE);
		}
		View messageesNavigationbar = findViewById(R.id.messagees_navigationbar);
		if (messageesNavigationbar != null) {
			messageesNavigationbar.setVisibility(View.GONE);
		}
		switch (state) {
		case KLIPS:
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			getMyProfileView().setVisibility(View.GONE);
			profileNavbarFlipper.setVisibility(View.GONE);
			getConversationsView().setVisibility(View.GONE);
			pullToRefreshView.setVisibility(View.VISIBLE);
			reloadViewsFeeds();
			navbarView.setVisibility(View.VISIBLE);
			navbarView.addView(klipViewNavbar);
			break;
		case TRENDS:
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			getConversationsView().setVisibility(View.GONE);
			getMyProfileView().setVisibility(View.GONE);
			profileNavbarFlipper.setVisibility(View.GONE);
			pullToRefreshView.setVisibility(View.VISIBLE);
			reloadViewsFeeds();
			navbarView.setVisibility(View.VISIBLE);
			navbarView.addView(klipViewNavbar);
			break;
		case CONVERSATIONS:
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			getMyProfileView().setVisibility(View.GONE);
			pullToRefreshView.setVisibility(View.GONE);
			navbarView.setVisibility(View.GONE);
			profileNavbarFlipper.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			
			if (conversationsNavigationbar != null && conversationsViewState != ConversationsView.ViewState.MESSAGEES) {
				conversationsNavigationbar.setVisibility(View.VISIBLE);
			}
			if (messageesNavigationbar != null && conversationsViewState == ConversationsView.ViewState.MESSAGEES) {
				messageesNavigationbar.setVisibility(View.VISIBLE);
			}
			getConversationsView().setVisibility(View.VISIBLE);
			reloadViewsConversations();
			navbarView.addView(klipViewNavbar);
			break;
		case SEARCH:
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			getMyProfileView().setVisibility(View.GONE);
			getConversationsView().setVisibility(View.GONE);
			profileNavbarFlipper.setVisibility(View.GONE);
			pullToRefreshView.setVisibility(View.INVISIBLE);
			navbarView.setVisibility(View.VISIBLE);
			navbarView.addView(klipViewNavbar);
			searchButton.setVisibility(View.GONE);
			if (menuDivider != null) {
				menuDivider.setVisibility(View.GONE);
			}
			break;
		case PROFILE:
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			pullToRefreshView.setVisibility(View.GONE);
			getConversationsView().setVisibility(View.GONE);
			navbarView.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			if (menuDivider != null) {
				menuDivider.setVisibility(View.GONE);
			}

			// The profile is shown, its grid reloaded and its current page refreshed before its
			// navbar flipper appears.
			getMyProfileView().setVisibility(View.VISIBLE);
			reloadViewsProfile();
			getMyProfileView().refreshView(currentPage);
			profileNavbarFlipper.setVisibility(View.VISIBLE);
			profileNavbarFlipper.addView(klipViewNavbar);
			break;
		case NOT_LOGGED_IN:
			hideSuggestedView();
			suggestedContainerView.removeAllViews();
			getMyProfileView().setVisibility(View.GONE);
			getConversationsView().setVisibility(View.GONE);
			profileNavbarFlipper.setVisibility(View.GONE);
			pullToRefreshView.setVisibility(View.VISIBLE);
			reloadViewsFeeds();
			navbarView.setVisibility(View.VISIBLE);
			navbarView.addView(klipViewNavbar);
			break;
		}
	}


	private void hideSuggestedView() {
		suggestedView.setVisibility(View.GONE);
		releaseViewsSuggestions();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    // Request codes 1 and 2 (TakePhotoActivity's new photo) refresh the profile and 3 handles a
	    // picked image.
	    switch(requestCode) { 
	    case 2:
	    case 1:
	      if(currentState != null) {
			  switch (currentState) {
			  case PROFILE:
				  getMyProfileView().refreshView(currentPage);
				  break;
			  }
	      } 
	      break;
	    case 3:
	    	if(currentState != null) { 
	    		switch (currentState) {
	    		case PROFILE:
	    	    	if (data != null) {
	    	    		Uri uri = data.getData();
	    	    		if (uri != null) {
	    	    			// Asks the content resolver for the file path column of the picked
	    	    			// image and needs exactly one row with a column. A null path becomes
	    	    			// an empty string, and TakePhotoActivity starts with request code 2 so
	    	    			// its result refreshes the profile; the cursor is closed either way.
	    	    			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null); 
	    	    			if (cursor != null) {
	    	    				if (cursor.getCount() == 1) {
	    	    					cursor.moveToFirst();
	    	    					if (cursor.getColumnCount() > 0) {
	    	    						String imagePath = cursor.getString(0);
	    	    						if (imagePath == null) {
	    	    							imagePath = "";
	    	    						}
	    	    			    		Intent intent = new Intent(this, TakePhotoActivity.class);
	    	    			    		intent.putExtra("SELECTED_IMAGE_URL", imagePath);
	    	    			    		startActivityForResult(intent, 2);
	    	    					}
	    	    				}
	    	    				cursor.close();
	    	    			}
	    	    		}
	    	    	}
	    			break;
	    		}
	    	}
	    	break;
	    }
	         
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Only the profile image gets a context menu, offering the photo actions.
		switch (view.getId()) {
		case R.id.profileImage:
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.user_photo_action_menu, menu);		
			menu.setHeaderTitle(R.string.PHOTO_MENU_TITLE);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		  boolean z = true;
		  switch (item.getItemId()) {
		    case R.id.cancel: 
		    	break;
		    case R.id.take_photo:
	    		Intent intent = new Intent(this, TakePhotoActivity.class);
	    		startActivityForResult(intent, 2);
	    		break;
		    case R.id.choose_photo:
	        	intent = new Intent();  
	        	intent.setType("image/*");  
	        	intent.setAction(Intent.ACTION_GET_CONTENT);
	        	startActivityForResult(Intent.createChooser(intent, "Select photo"), 3);
		    	break;
		    default:
		    	z = super.onContextItemSelected(item);
		  }
		  return z;
		}


	public void hideSearchHistory() {
		// Also clears searchHistoryVisible, which rebuildMainActivityState reads to decide whether
		// to show the history again.
		getKlipController().getKlipModel().getMainActivityState().searchHistoryVisible = false;
		if (searchResultsHeader.getVisibility() != View.GONE) {
			searchResultsHeader.setVisibility(View.GONE);
		}
		if (searchHistory.getVisibility() != View.GONE) {
			searchHistory.setVisibility(View.GONE);
		}
	}
	
	private void hideNoResultsFound() {
		if (noResultsFound.getVisibility() != View.GONE) {
			noResultsFound.setVisibility(View.GONE);
		}
	}


	/**
	 * Shows the given past queries; tapping one hides the keyboard and searches it, unless it is
	 * the clear-history text at its last position, which asks to clear the history. An empty list
	 * gets no new click handler.
	 */
	public void showSearchHistory(final List<String> searchHistoryItems) {
		searchHistory.setVisibility(View.VISIBLE);
		getKlipController().getKlipModel().getMainActivityState().searchHistoryVisible = true;
		
		noResultsFound.setVisibility(View.GONE);
		
		initSearchOnEditorActionListener();
		searchHistory.setAdapter(new SearchHistoryListAdapter(this, searchHistoryItems));
		if (!searchHistoryItems.isEmpty()) {
			searchHistory.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View view, int position, long id) {
					KlipEditText searchBox = (KlipEditText) findViewById(R.id.search_box);
					if (searchBox != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						String searchQuery = searchHistoryItems.get(position);
						if (searchQuery != null) {
							final String clearSearchHistoryItem = getString(R.string.clear_search_history);
							// lastIndexOf lets a past query that equals the clear-history text
							// still be searched when it is not the final entry.
							if (searchQuery.equals(clearSearchHistoryItem) && position == searchHistoryItems.lastIndexOf(clearSearchHistoryItem)) {
								openClearHistoryConfirmDialog();
							} else {
								searchBox.setText(searchQuery);
								searchBox.requestLayout();
								startSearch(searchQuery, false);
							}
						}
					}
				}
			});
		}
	}


	public void startSearch(String searchQuery, boolean forceRefresh) {
		// Null or blank queries are ignored and queries shorter than the minimum after trimming
		// show a message. Otherwise previous results and the header are cleared, the state moves
		// to SEARCH_RESULTS and the first page is loaded; forceRefresh is passed to the loader.
		if (searchQuery == null || searchQuery.trim().length() == 0) {
			// Do nothing
		} else if (searchQuery != null && searchQuery.trim().length() < SearchOnEditorActionListener.MIN_SEARCH_STRING_LENGTH) {
			showLongerSearchStringMessage();
		} else {
			currentSearchQuery = searchQuery;
			searchKlipsMosaicListAdapter.clear();
			searchResultsHeader.setVisibility(View.GONE);
			klipResultsCount.setText("");
			hideSearchHistory();
			hideNoResultsFound();
			klipController.transitionApplicationStateToPreviousState();
			klipController.transitionApplicationState(ApplicationState.SEARCH_RESULTS);
			klipController.getKlipModel().setAvailableSearchKlipsCount(-1);
			klipController.getKlipModel().getSearchKlips().clear();
			klipController.loadMoreSearchKlips(new MoreKlipsLoadedHandlerableObserver() {
				@Override
				public Handler getHandler() {
					return MainActivity.this.getHandler();
				}
				@Override
				public void onMoreKlipsLoaded() {
					// Klip controller application state is important to have the correct UI selected
					if (klipController.getApplicationState() == ApplicationState.SEARCH_RESULTS) {  
						getKlipController().getKlipModel().getMainActivityState().feed = Feed.SEARCH;
						displaySearchResults();
					}
				}
			}, searchQuery, forceRefresh);
		}
	}
	

	private void displaySearchResults() {
		// Shows the search adapter and the search no-results text when it is empty, then clears
		// the editor listener's stored previous query.
		releaseViews();
		if (amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			zoomingImageView.setContainerView(getContainerForZoomingImageView());
		}
		selectMosaicViewAdapter(searchKlipsMosaicListAdapter);
		if (searchKlipsMosaicListAdapter.isEmpty()) {
			if (noResultsFound.getVisibility() != View.VISIBLE) {
				noResultsFound.setText(R.string.search_history_no_results);
				noResultsFound.setVisibility(View.VISIBLE);
			}
		} else {
			noResultsFound.setVisibility(View.GONE);
		}
		searchOnEditorActionListener.clearPreviousSearchQuery();
	}

	private void openClearHistoryConfirmDialog() {
		final MessageDialog messageDialog = new MessageDialog(this, 
				getString(R.string.clear_search_history_title),
				getString(R.string.clear_search_history_confirm)); 
		// OK clears the stored previous query and asks the controller to clear the history,
		// passing this activity.
		messageDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BTN_OK_LABEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				searchOnEditorActionListener.clearPreviousSearchQuery();
				klipController.onClearHistory(MainActivity.this);
				messageDialog.dismiss();
			}
		});
		messageDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BTN_CANCEL_LABEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				messageDialog.dismiss();					
			}
		});
		messageDialog.show();
	}

	private void initSearchOnEditorActionListener() {
		if (searchOnEditorActionListener == null) {
			searchOnEditorActionListener = new SearchOnEditorActionListener(this, klipController);
		}
	}


	@Override
	protected boolean customHandleHttpStatusCodeException(HttpStatusCodeException ex) {
		// If we handled this view, no common error handling will be needed
		return getKlipViewController().handleKlipViewHttpStatusCodeException(ex);
	}


	@Override
	protected void onUserChanged(User newUserInfo) {
		// A changed user refreshes the profile view's current page.
		getMyProfileView().refreshView(currentPage);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the popup menu is open, a touch more than 20 pixels outside its bounds closes it
		// and is consumed: with the menu's left edge at 100, a tap at x 70 closes it and one at x
		// 85 does not.
		float epsilon = 20F;
		if (menu != null && menu.getVisibility() == View.VISIBLE) {
			final float x = ev.getX();
			final float y = ev.getY();
			if (x < (menu.getLeft() - epsilon) || // x is to the left of the menu
					x > (menu.getRight() + epsilon) || // x is to the right of the menu
					y < (menu.getTop() - epsilon) || // y is above the menu
					y > (menu.getBottom () + epsilon)
					) { // y is below the menu
				hideMenu();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The parameter shadows the field, so this.currentPage is the page being left. The first page
	 * starts the timer; a different page sends the event for the page left, which resets timer and
	 * counters; the same page sends nothing. Popular then Latest sends one Popular event.
	 */
	private void checkDiscoverPageViewEvent(String currentPage) {
		if (this.currentPage == null) {
			discoverPageViewEventTime = System.currentTimeMillis();
		}
		final boolean b = (this.currentPage != null && !this.currentPage.equals(currentPage));
		if (b) {
			sendDiscoverPageViewEvent(this.currentPage);
		}
		this.currentPage = currentPage;
	}
	
	/**
	 * Duration is whole seconds by long division, so 12,800 ms gives 12. Profile visits take
	 * refresh and scrub counts from the profile view, others from this activity's counter and the
	 * grid. Google page views are skipped for KlipView and null pages, and the counters reset
	 * afterwards.
	 */
	private void sendDiscoverPageViewEvent(String pageProperty) {
		Event event = new Event("Discovery-page-view");
		event.addProperty("Page", pageProperty);
		event.addProperty("Visit-duration", (System.currentTimeMillis() - discoverPageViewEventTime)/1000);
		if ("Profile".equals(pageProperty) && getMyProfileView() != null) {
			event.addProperty("Refresh-count", getMyProfileView().getRefreshActionsCount());
			event.addProperty("Video-preview-scrub-count", getMyProfileView().getMosaicScrubCount());
		} else {
			event.addProperty("Refresh-count", discoverPageViewEventRefreshCount);
			if (mosaicListView != null) {
				event.addProperty("Video-preview-scrub-count", mosaicListView.getScrubCount());
			}
		}
		klipController.sendEvent(event);
		if (!(pageProperty == null || pageProperty.equalsIgnoreCase("KlipView"))){
			googleEventsService.trackGooglePageView(event);
		}
		resetDiscoveryPageViewEventCounters();
	}


	/**
	 * Also stamps the start time of the next visit and zeroes the grid's scrub count.
	 */
	private void resetDiscoveryPageViewEventCounters() {
		discoverPageViewEventRefreshCount = 0;
		discoverPageViewEventTime = System.currentTimeMillis();
		if (mosaicListView != null) {
			mosaicListView.resetScrubCount();
		}
	}


	@Override
	public void actionTriggered(int actionId) {
		switch (actionId) {
		case R.id.ACTION_ABOUT:
			doAbout();
			break;
		case R.id.ACTION_SIGNOUT:
			showLogoutDialog();
			break;
		case R.id.ACTION_SETTINGS:
			showSettings();
			break;
		}
	}


	@Override
	public List<Action> getActions() {
		List<Action> actions;
		if (klipController.isUserLoggedIn()) {
			actions = new ArrayList<Action>();
			actions.add(new Action(R.id.ACTION_SETTINGS, getResources().getString(R.string.TITLE_SETTINGS_LABEL)));
			actions.add(new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
			actions.add(new Action(R.id.ACTION_SIGNOUT, getResources().getString(R.string.TITLE_SIGNOUT_LABEL)));
		} else {
			actions = new ArrayList<Action>();
			actions.add(new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
		}
		return actions;
	}
	
	protected void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}


	@Override
	public int getOrder() {
		return 10;
	}
	
	/**
	 * This method is used to trigger the conversion trackers.
	 */
	private void callConversionTrackers() {
		TapjoyUtils.registerTapjoy(this);		
	}
	
	/**
	 * Inflates the layout for the new configuration, rebinds and reinitializes every view and the
	 * sliding menu, then rebuilds the screen from the saved state.
	 */
	private void changeContentView() {
		int displayWidth = DisplayUtils.getFallbackDisplayWidth(this);
		initContentView(displayWidth);
		bindViews();
		initViews();
		initSlidingMenuList();

		rebuildMainActivityState();
	}
	
	/**
	 * Rebuilds the bars for currentState with no click on the first nav button, so no feed load
	 * starts, sets the profile user, reapplies state visibility, rebinds both klip view
	 * controllers to the new views and leaves fullscreen. It then reattaches the saved feed's
	 * adapter without a state check and finally hides the controls that profile, conversations or
	 * an open klip cover.
	 */
	private void rebuildMainActivityState() {
		MainActivityState state = getKlipController().getKlipModel().getMainActivityState();
		updateFollowMeRequestsCount();
		
		// currentState must not be null here, since a switch on null throws.
		switch (currentState) {
		case KLIPS:
			buildKlipsNavigationBar(false);
			buildPrivateControlBar();
			break;
		case TRENDS:
			buildTrendsNavigationBar(false);
			buildPrivateControlBar();
			break;
		case CONVERSATIONS:
			// Conversations and profile rebuild the trends navigation underneath and select their
			// own bar button without notification.
			buildTrendsNavigationBar(false);
			buildPrivateControlBar();
			controlBar.setSelectionWihtoutNotification(R.id.messageButton);
			reloadViewsConversations();
			if (conversationsViewState != null && conversationsViewState == ConversationsView.ViewState.MESSAGEES) {
				getConversationsView().showMessagees();
			}
			break;
		case SEARCH:
			buildSearchNavigationBar();			
			buildPrivateControlBar();
			controlBar.setSelectionWihtoutNotification(R.id.searchButton);
			if (state.searchHistoryVisible) { 
				getKlipController().showSearchHistory(this);
			}
			backButtonCaret.setVisibility(View.VISIBLE);
			break;
		case PROFILE:
			buildTrendsNavigationBar(false);
			buildPrivateControlBar();			
			controlBar.setSelectionWihtoutNotification(R.id.profileButton);
			reloadViewsProfile();
			break;
		case NOT_LOGGED_IN:
			buildPublicControlBar();
			break;
		}
		getMyProfileView().setUser(klipController.getKlipModel().getUser());
		
		updateUiForViewState(currentState);
		
		klipViewController.resetViews(animationLayout, zoomingImageView, navbarView);
		myProfileKlipViewController.resetViews(animationLayout, getZoomingImageViewForProfile(), profileNavbarFlipper);
		
		final ApplicationState applicationState = getKlipController().getApplicationState();
		if (applicationState == ApplicationState.KLIP_VIEW_FULLSCREEN) {
			getKlipController().transitionApplicationStateToPreviousState();			
		}
		// state.feed holds the last feed whose callback actually displayed data.
		switch (state.feed) {
		case POPULAR: 
			klipNavigation.setSelectedButton(R.id.main_header_popular_button); 
			reloadViewsFeeds();
			displayMosaicLoadedData(null, R.id.main_header_popular_button, popularKlipsAdapter);
			break;
		case LATEST: 
			klipNavigation.setSelectedButton(R.id.main_header_latest_button); 
			reloadViewsFeeds();
			displayMosaicLoadedData(null, R.id.main_header_latest_button, latestKlipsAdapter);
			break;
		case WEEK: 
			klipNavigation.setSelectedButton(R.id.main_header_week_button); 
			reloadViewsFeeds();
			displayMosaicLoadedData(null, R.id.main_header_week_button, weekKlipsAdapter);
			break;
		case ALL_TIME: 
			klipNavigation.setSelectedButton(R.id.main_header_all_time_button); 
			reloadViewsFeeds();
			displayMosaicLoadedData(null, R.id.main_header_all_time_button, allTimeKlipsAdapter);
			break;
		case FOLLOWING: 
			klipNavigation.setSelectedButton(R.id.main_header_following); 
			reloadViewsFeeds();
			displayMosaicLoadedData(null, R.id.main_header_following, followingKlipsAdapter);
			break;
		case SUGGESTED: 
			klipNavigation.setSelectedButton(R.id.main_header_suggested); 
			reloadViewsSuggestions();
			displaySuggestions(false, false);		
			break;
		case LIKES: 
			klipNavigation.setSelectedButton(R.id.main_header_favorite); 
			reloadViewsFeeds();
			displayMosaicLoadedData(null, R.id.main_header_favorite, favoriteKlipsAdapter);
			break;
		case SEARCH:
			reloadViewsFeeds();
			displaySearchResults();
			break;
		}
		
		// These overrides hide the search button and divider on profile and the grid behind
		// profile and conversations, after updateUiForViewState has run.
		if (applicationState == ApplicationState.PROFILE) {
			searchButton.setVisibility(View.INVISIBLE);
			if (menuDivider != null) {
				menuDivider.setVisibility(View.INVISIBLE);															
			}			
		}
		if (applicationState == ApplicationState.PROFILE || applicationState == ApplicationState.CONVERSATIONS) {
			mosaicListView.setVisibility(View.INVISIBLE);					
		}
		
		// With a klip open the bars stay hidden and the klip is re-shown in the flipper of the
		// current screen: the profile flipper with the profile controller, else the main one.
		if (applicationState == ApplicationState.KLIP_VIEW) {
			controlBar.setVisibility(View.INVISIBLE);
			menuButton.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.INVISIBLE);
			if (menuDivider != null) {
				menuDivider.setVisibility(View.INVISIBLE);			
			}
			if (currentState == ViewState.PROFILE) {
				profileNavbarFlipper.showNext();
				myProfileKlipViewController.populateViews();
				pullToRefreshView.setVisibility(View.INVISIBLE);
			} else {
				navbarView.showNext();
				klipViewController.populateViews();
			}
		}
		
		handleMenuDisplay();
	}


	/**
	 * Wires listeners and layout details onto freshly bound views; it runs after every bindViews.
	 */
	private void initViews() {
		mosaicListView.setOnDataEndReachedListener(this);
		mosaicListView.setZoomingImageView(zoomingImageView);
		if (slidingMenu != null) {
			zoomingImageView.setContainerView(slidingMenu);				
		} else {
			zoomingImageView.setContainerView(getContainerForZoomingImageView());
		}
		if (slidingMenu != null) {
			// On tablets the behind offset is the display width divided by 2.5, or by 2 from 1600
			// pixels: 1280 gives 512 and 1600 gives 800. Phones divide by 3, so 720 gives 240.
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			if (amIOnTablet(this)) {
				float portraitRatio = 2.5f;
				logger.debug("--portraitRatio= " + portraitRatio);
				if (DisplayUtils.getDisplayWidth(this) >= 1600) {
					logger.debug("--portraitRatio= " + portraitRatio);
					portraitRatio = 2.0f;
				}
				slidingMenu.setBehindOffset((int) (DisplayUtils.getDisplayWidth(this) / portraitRatio));
				
			} else {
				slidingMenu.setBehindOffset((int) (DisplayUtils.getDisplayWidth(this) / 3f));
			}
			slidingMenu.setEnclosingActivity(this);
		}

		pullToRefreshView.setRefreshListener(pullToRefreshListener);
		suggestedView.setRefreshListener(suggestedPullToRefreshListener);
		
		klipNavigation.setVisibility(View.VISIBLE);
		klipNavigation.registerSelectionChangedListener(this);

		controlBar.registerSelectionChangedListener(this);

		View klipViewHeaderBack = findViewById(R.id.klipview_header_back);
		klipViewHeaderBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getKlipViewController().onBackPressed(true);
			}
		});
		View klipViewHeaderBackCaret = findViewById(R.id.klipview_back_button_caret);
		klipViewHeaderBackCaret.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getKlipViewController().onBackPressed(true);
			}
		});
		
		// Open the menu from the menu button
		final OnClickListener openMenu = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isSelected() == false) {
					showMenu();
				}
			}
		};
		menuButton.setOnClickListener(openMenu);
		// The header search button forwards to the control bar's search button, so both paths run
		// changeSelection.
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View oldSearchButton = findViewById(R.id.searchButton);
				if (oldSearchButton != null) {
					oldSearchButton.setSoundEffectsEnabled(false);
					oldSearchButton.performClick();
				}
			}
		});
		// Portrait tablets set the menu button padding for medium and extra-high densities; other
		// cases keep the layout's padding.
		if (amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (DisplayUtils.getDisplayDensity(this) == DisplayMetrics.DENSITY_MEDIUM) {
				menuButton.setPadding(30, 30, 15, 6);				
			} else if (DisplayUtils.getDisplayDensity(this) == DisplayMetrics.DENSITY_XHIGH || 
								DisplayUtils.getDisplayDensity(this) == DisplayMetrics.DENSITY_XXHIGH) {
				menuButton.setPadding(30, 30, 15, 16);								
			}
		}

		menuSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setPressed(true);
				hideMenu();
				showSettings();
			}
		});
		menuAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setPressed(true);
				v.invalidate();
				hideMenu();
				doAbout();
			}
		});
		menuSignout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setPressed(true);
				hideMenu();
				showLogoutDialog();
			}
		});

		// Shared by all back buttons and carets: on a root tab it closes or opens the sliding menu
		// by isMenuOpen; on conversations, search and profile it returns to the previous root tab
		// as onBackPressed does, also hiding the conversations bar.
		OnClickListener onBackClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (currentState) {
				case KLIPS:
				case TRENDS:
					if(isMenuOpen) {
						handleMenuDisplay();
					} else {
						showSlidingMenuList();
					}
					break;
				case CONVERSATIONS:
				case SEARCH:
				case PROFILE:
					if (mosaicListView.getVisibility() != View.VISIBLE) {
						mosaicListView.setVisibility(View.VISIBLE);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					View conversationsNavigationbar = findViewById(R.id.conversations_navigationbar);
					if (conversationsNavigationbar != null) {
						conversationsNavigationbar.setVisibility(View.GONE);
					}
					if (previousState != null) {
		    			switch (previousState) {
		    			case KLIPS:
		    				View klips = findViewById(R.id.klipsButton);
		    				klips.setSoundEffectsEnabled(false);
		    				klips.performClick();
		    				previousState = null;
		    				break;
		    			default:
		    				View trends = findViewById(R.id.trendsButton);
		    				trends.setSoundEffectsEnabled(false);
		    				trends.performClick();
		      				previousState = null;
		     			}

					} else {
						View trendsButton = findViewById(R.id.trendsButton);
		      			trendsButton.performClick();
		      			previousState = null;					
					}
	  				slidingMenuList.setVisibility(View.VISIBLE);
	  				enableSlidingMenu(true);				
					break;
				default:
					break;
				}
			}
		};
		backButton.setOnClickListener(onBackClickListener);
		backButtonCaret.setOnClickListener(onBackClickListener);
		profileBackButton.setOnClickListener(onBackClickListener);
		profileBackButtonCaret.setOnClickListener(onBackClickListener);
		conversationsBackButton.setOnClickListener(onBackClickListener);
		conversationsBackButtonCaret.setOnClickListener(onBackClickListener);
		
		// In portrait the popup menu's bottom margin is the control bar height divided by 1.75, or
		// by 2.25 on tablets that are neither high nor TV density; a height of 126 gives 72 or 56.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			float divideBy = 1.75f;
			if (amIOnTablet(this)) {
				if (DisplayUtils.getDisplayDensity(this) != DisplayMetrics.DENSITY_HIGH && 
						DisplayUtils.getDisplayDensity(this) != DisplayMetrics.DENSITY_TV) {
					divideBy = 2.25f;						
				}
			}
			final int marginFromBottom = (int) (controlBar.getControlBarHeight() / divideBy);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) menu.getLayoutParams();
			param.setMargins(0, 0, 0, marginFromBottom);
			menu.requestLayout();
		}
		
		getConversationsView().setKlipController(klipController);
		getConversationsView().setBitmapLoader(bitmapCache);
		getConversationsView().setReachabilityService(reachabilityService);
		getConversationsView().setPhotoService(photoService);
		
		// Drops the badge so the next bar build creates one, then fetches the unread count.
		messagesBadge = null;
		updateMessagingBadge(-1);
	}


	/**
	 * Landscape tablets host the zoom view in the landscape animation layout, everything else in
	 * the root layout.
	 */
	private ViewGroup getContainerForZoomingImageView() {
		return amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
				(ViewGroup)findViewById(R.id.landscape_animLayout) :
					(ViewGroup)findViewById(R.id.rootLayout);
	}

	/**
	 * On landscape tablets the profile shares the main zoom view; otherwise it uses its own inside
	 * the profile view.
	 */
	ZoomingImageView getZoomingImageViewForProfile() {
		return amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
				zoomingImageView :
					(ZoomingImageView) getMyProfileView().findViewById(R.id.profileZoomImageView);
	}
	
	@SuppressWarnings("unchecked")
	private void bindViews() {
		animationLayout = (KlipAnimationLayout) findViewById(R.id.rootLayout);
		pullToRefreshView = (MosaicKlipPullToRefreshView) findViewById(R.id.mosaicListViewPullToRefresh);
		klipNavigation = (KlipNavigationView) findViewById(R.id.main_header_buttons);

		navbarView = (ViewFlipper) findViewById(R.id.navbar_flipper);
		profileNavbarFlipper = (ViewFlipper) findViewById(R.id.profile_navbar_flipper);
		klipViewNavbar = findViewById(R.id.klipview_navbar);

		klipView = (KlipViewPresentation) findViewById(R.id.klipView);
		
		controlBar = (KlipControlBarView) findViewById(R.id.ControlBarLayout);

		menuButton = findViewById(R.id.menu_button);
		menuDivider = findViewById(R.id.main_menu_divider);
		searchButton = findViewById(R.id.search_button);
		searchHistory = (ListView) findViewById(R.id.search_history);
		noResultsFound = (KlipTextView) findViewById(R.id.no_results_found);
		if (noResultsFound != null && amIOnTablet(this)) {
			noResultsFound.setTextSize(22f);
		}
		menu = (LinearLayout) findViewById(R.id.menu);
		menuSettings = (TextView) findViewById(R.id.menu_settings_button);
		menuAbout = (TextView) findViewById(R.id.menu_about_button);
		menuSignout = (TextView) findViewById(R.id.menu_signout_button);

		suggestedView = (KlipPullToRefreshView<PullToRefreshableScrollView>) findViewById(R.id.suggestedView);
		zoomingImageView = (ZoomingImageView) findViewById(R.id.zoomImageView);
		suggestedContainerView = (LinearLayout) findViewById(R.id.suggestedContainerView);
		suggestedScrollView = (PullToRefreshableScrollView) findViewById(R.id.suggestedScrollView);
		
		searchResultsHeader = (ViewGroup) findViewById(R.id.searchResultsHeader);
		searchHeaderAndMosaic = (ViewGroup) findViewById(R.id.searchHeaderAndMosaic);
		klipResultsCount = (TextView) findViewById(R.id.klipResultsCount);
		
		slidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);

		mosaicListView = (MosaicListView) pullToRefreshView.findViewById(R.id.mosaicView);
		
		backButton = findViewById(R.id.back_button_logo);
		backButtonCaret = findViewById(R.id.back_button_caret);
		profileBackButton = findViewById(R.id.profile_back_button);
		profileBackButtonCaret = findViewById(R.id.profile_back_button_caret);		
		conversationsBackButton = findViewById(R.id.conversations_back_button);
		conversationsBackButtonCaret = findViewById(R.id.conversations_back_button_caret);
		slidingMenuList = (ListView) findViewById(R.id.slidingMenuList);
		
		messagesBadge = null;
		myProfileView = null;
		conversationsViewState = getConversationsView().getViewState();
		conversationsView = null;
	}
	
	/**
	 * Finds the conversations view on first use; on landscape tablets its navigation bars and
	 * buttons are looked up in the activity layout and handed to it.
	 */
	private ConversationsView getConversationsView() {
		if (conversationsView == null) {
			conversationsView = (ConversationsView) findViewById(R.id.conversationsView);
			if (amIOnTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				conversationsView.setConversationsNavigationBar(findViewById(R.id.conversations_navigationbar));
				conversationsView.setMessagesNavigationBar(findViewById(R.id.messagees_navigationbar));
				conversationsView.setNewConversationButton(findViewById(R.id.new_conversation_button));
				conversationsView.setBackButtonAndCaret(findViewById(R.id.messagees_back_button), findViewById(R.id.messagees_back_button_caret));
			}
		}
		return conversationsView;
	}

	
	@Override
	public void revealViewBehind() {
		slidingMenuList.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideViewBehind() {
		slidingMenuList.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Creates the unread badge over the control bar's message button once per bar build and skips
	 * it when the bar has no such button. Background and text size are chosen by display width,
	 * tapping the badge taps the button beneath it, and it starts hidden until
	 * setMessagingBadgeCount shows it.
	 */
	private void setupMessagesBadge() {
		View anchor = controlBar.findViewById(R.id.messageButton);
		if (anchor != null && messagesBadge == null) {
			messagesBadge = new BadgeView(MainActivity.this, anchor);
			int badgeBackgroundRes = DisplayUtils.selectForDisplayWidth(
					this,
					R.drawable.red_badge_480, 
					R.drawable.red_badge,
					R.drawable.red_badge_720,
					R.drawable.red_badge_720,
					R.drawable.red_badge_720);
			messagesBadge.setBackgroundResource(badgeBackgroundRes);
			int badgeFontSize = DisplayUtils.selectForDisplayWidth(
					this,
					10,
					10,
					14,
					14,
					14);
			messagesBadge.setTextSize(badgeFontSize);
			messagesBadge.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					messagesBadge.getTarget().performClick();
				}
			});
			messagesBadge.hide();
		}
	}

	private void registerDirectMessagingListener() {
		// doOnResume adds this listener and doOnPause removes it, so messages are only received
		// while the activity is in front.
		notificationsService.addMessageListener(this);
	}

	
	private void unregisterDirectMessagingListener() {
		notificationsService.removeMessageListener(this);
	}

	@Override
	public void onTypingStatusUpdate(String senderId, boolean typing) {
		// Not used here
	}


	@Override
	public void onMessage(final String senderId, final String message) {
		// Posts the update to the activity's handler. A known count grows by one, e.g. 4 becomes
		// 5; an unknown -1 is passed on as -1, which fetches the real count. An open conversations
		// screen is refreshed as well.
		getHandler().post(new Runnable() {
			public void run() {
				updateMessagingBadge(MainActivity.this.messageBadgeCount == -1 ? MainActivity.this.messageBadgeCount : (MainActivity.this.messageBadgeCount + 1));
				if (currentState == ViewState.CONVERSATIONS) {
					getConversationsView().refreshConversations();
				}
			}
		});
	}

	@Override
	public void onReadMessages(String senderId, int count) {
		// Not used here
	}
	
	private void updateMessagingBadge(int count) {
		// Logged-in users only: -1 fetches the user again and uses its unread count, and the
		// callback checks login once more; any other value is shown as given.
		if(klipController.isUserLoggedIn()) {
			if (count == -1 && klipController.isUserLoggedIn()) {
				klipController.getUserAsync(klipController.getLoggedInUserId(), true, true, new AsyncOperationCompletedHandlerableObserver<User>() {
					@Override
					public Handler getHandler() {
						return MainActivity.this.getHandler();
					}
					@Override
					public void onAsyncOperationCompleted(User user) {
						if (user != null && klipController.isUserLoggedIn()) {
							getKlipController().getKlipModel().setUser(user);
							setMessagingBadgeCount(user.getUnreadMessagesCount());
						}
					}
				});
			} else {
				setMessagingBadgeCount(count);
			}
		}		
	}
	
	/**
	 * Stores the count and shows it on the badge and on sliding-menu entry 1. Below 1 the badge is
	 * hidden and the entry gets 0. From 1000 up it shows thousands with one truncated decimal that
	 * is dropped when zero: 1234 gives 1.2k and 25000 gives 25k. Smaller counts print in full.
	 */
	protected void setMessagingBadgeCount(int unreadMessagesCount) {
		messageBadgeCount = unreadMessagesCount;
		if (messagesBadge != null) {
			if (unreadMessagesCount < 1) {
				messagesBadge.setVisibility(View.GONE);
			} else {
				if (unreadMessagesCount >= 1000) {
					// notifCount is the count in hundreds and its last digit the tenths: 1999
					// gives 19, digit 9, so 1.9k.
					int notifCount = unreadMessagesCount/100;
					int secondDigit = notifCount % 10;											
					String count = ""+unreadMessagesCount/1000;
					if (secondDigit != 0) {
						count = count + "." + secondDigit;
					}
					count = count + "k";
					messagesBadge.setText(count);
				} else {
					messagesBadge.setText(String.format("%d", unreadMessagesCount));
				}
				messagesBadge.setVisibility(View.VISIBLE);
			}
		}
		if (slidingMenuList != null) {
			SlidingMenuEntry entry = (SlidingMenuEntry)slidingMenuList.getItemAtPosition(1);
			if (entry != null) {
				if(unreadMessagesCount < 1) {
					entry.setBadgeNumber(0);
				} else {
					entry.setBadgeNumber(unreadMessagesCount);
				}
			}
			slidingMenuAdapter.refreshUi();		
		}
	}
	
	@Override
	public boolean onForwardedFlingEvent(float startX, float endX) {
		if (startX < 40F && (endX - startX) > 25F) {
			// Back swipe from edge
			if (currentState == ViewState.SEARCH || currentState == ViewState.PROFILE) {
				onBackPressed();
			}
		}
		return false;
	}
}
