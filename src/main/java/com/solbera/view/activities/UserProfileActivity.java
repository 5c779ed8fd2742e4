/*
 * Shows a user's profile and lets that user's klips be played over it. The user comes from one of
 * three places: the profile view, or a lookup by the userId or handle query parameters of the
 * launch URI, and doOnResume tries them in that order. Views are found lazily by getters that
 * cache findViewById results. On a tablet configuration change, resetViews clears those caches and
 * changeContentView rebuilds the layout and binds it again. The popup menu and the ActionProvider
 * actions both lead to the same about, settings and sign-out handlers. Resources are released in
 * doOnStop and reloaded in doOnResume.
 */
package com.solbera.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.User;
import com.solbera.utils.IntentUtils;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.MosaicListView;
import com.solbera.view.OnKlipThumbClickedListener;
import com.solbera.view.UserProfileView;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.controller.KlipViewController;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.dialogs.TwoButtonMessageDialog;
import com.solbera.view.menu.Action;
import com.solbera.view.menu.ActionProvider;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;

public class UserProfileActivity extends BaseKlipActivity 
implements OnClickListener, OnKlipThumbClickedListener, ActionProvider {

	public static final int SHOW_USER_REQUEST_CODE = 1;
	/**
	 * Intent extra key read on each resume; its value is passed to every refreshView call.
	 */
	public static final String SOURCE = "source";	
	
	private static Logger logger = LoggerFactory.getLogger(UserProfileActivity.class);
	
	@Inject
	private BitmapLoader bitmapCache;
	
	@Inject
	protected KlipViewControllerFactory klipViewControllerFactory;
	
	@Inject @Named("webUrl")
	protected String webUrl;
	
	private User user;		
	private String source;
	/**
	 * Set true just before a tablet layout rebuild. The next getProfileView that creates a view
	 * passes it on once and then clears it.
	 */
	private boolean rebuildLastState;
	private KlipViewController klipViewController;
	private boolean finishedOnBackPressed = false;
	
	/**
	 * Filled only from the launch URI. If userId is blank, doOnResume looks the user up by handle
	 * instead, whatever handle holds.
	 */
	private String userId;
	private String handle;
	
	private UserProfileView profileView;
	private ImageButton profileBackButton;
	private View profileBackButtonCaret;
	private ViewFlipper profileNavBarFlipper;
	private View klipViewNavBar;
	private KlipAnimationLayout animationLayout;
	private LinearLayout menu;
	private TextView menuSettings;
	private TextView menuAbout;
	private TextView menuSignout;
	
	@Override  
	protected void doOnCreate(Bundle savedInstanceState) {    
		
		shouldLaunchFindFriendsIfFirstTime = true;
		
		Uri data = getIntent().getData();
		if(data != null) {
			// Use case: application was opened directly into this activity
			getKlipController().transitionApplicationState(ApplicationState.PROFILE);
			userId = data.getQueryParameter("userId");
			handle = data.getQueryParameter("handle");
			// Strips one leading '@' only when the trimmed handle is longer than one character.
			// For example, "@bob" becomes "bob", but a lone "@" is kept.
			if(handle != null && handle.trim().length() > 1 && handle.startsWith("@")) {
				handle = handle.substring(1);
			}
		}
		
		ZoomingImageView zoomLayout = (ZoomingImageView) findViewById(R.id.profileZoomImageView);
		// The zoom view needs its container before the controller is built on top of it.
		zoomLayout.setContainerView( (ViewGroup) findViewById(R.id.mosaicProfileViewPullToRefresh) );
		klipViewController = klipViewControllerFactory.createKlipViewController(
			this, getAnimationLayout(), zoomLayout, getProfileNavBarFlipper());
		// Guice fills the injected fields of the controller the factory returned.
		getInjector().injectMembers(klipViewController);
		
		initViews();
	}
	
	
	/**
	 * Runs on create and again after every tablet layout rebuild. Each pass binds listeners to the
	 * views that the cached getters find in the current hierarchy.
	 */
	private void initViews(){
		if (user != null) {
			getProfileView().setUser(user);
			getProfileView().setLoginMode(this.klipController.getLoggedInUserId() != null);
		}
		
		getProfileBackButton().setOnClickListener(this);
		getProfileBackButtonCaret().setOnClickListener(this);
		getProfileView().setVisibility(View.VISIBLE);
		
		View klipViewHeaderBack = findViewById(R.id.klipview_header_back);
		klipViewHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View klipViewHeaderBackCaret = findViewById(R.id.klipview_back_button_caret);
		klipViewHeaderBackCaret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// A View can have only one parent, so the klip view nav bar is detached before it is
		// added. The flipper can then switch between the profile bar and this bar, as
		// changeContentView does with showNext.
		View navBar = getKlipViewNavBar();
		((ViewGroup) navBar.getParent()).removeView(navBar);
		getProfileNavBarFlipper().addView(navBar);
		
		getMenuSettings().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setPressed(true);
				hideMenu();
				Intent intent = new Intent(UserProfileActivity.this, SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
			}
		});
		
		getMenuAbout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setPressed(true);
				v.invalidate();
				hideMenu();
				
				doAbout();
			}
		});
		
		getMenuSignout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setPressed(true);
				hideMenu();

				showLogoutDialog();
			}
		});
		
		refreshMenu();
	}



	private void doAbout() {
		
		// The About dialog's message is the application version string.
		showDialogMessage(R.string.SETTINGS_ABOUT_TITLE, klipController.getApplicationVersion(), R.string.SETTINGS_ABOUT_BUTTON);
	}


	/**
	 * Builds a one-button dialog whose positive button only dismisses it. The button listener is
	 * attached in onShow.
	 */
	private void showDialogMessage(int titleId, String message, int buttonId) {
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this, getResources().getString(titleId), 
				message, getResources().getString(buttonId));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				
				messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
					}
				});
			}
		});
		
		messageDialog.show();
	}



	/**
	 * Only the BUTTON_NEGATIVE listener is set here. It dismisses the dialog and starts the
	 * main-activity reset intent, flagged with reset-to-root-state.
	 */
	private void showLogoutDialog() {
		final TwoButtonMessageDialog messageDialog = new TwoButtonMessageDialog(this, 
				getResources().getString(R.string.TITLE_SIGNOUT_LABEL), 
				getResources().getString(R.string.TEXT_SIGNOUT_LABEL), 
				getResources().getString(R.string.NO), 
				getResources().getString(R.string.YES));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				
				messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
						Intent intent = IntentUtils.resetToMainActivityIntent(UserProfileActivity.this);
						intent.putExtra("reset-to-root-state", true);
						startActivity(intent);
					}
				});
			}
		});
		
		messageDialog.show();
	}
	


	/**
	 * Settings and sign-out show only when someone is logged in. About is never hidden here, which
	 * matches getActions.
	 */
	private void refreshMenu() {
		if (!klipController.isUserLoggedIn()) {
			getMenuSettings().setVisibility(View.GONE);
			getMenuSignout().setVisibility(View.GONE);
		} else {
			getMenuSettings().setVisibility(View.VISIBLE);
			getMenuSignout().setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onClick(View button) {
		if(button == getProfileBackButton() || button == getProfileBackButtonCaret()) {
			onBackPressed();
		}
	}


	@Override
	public void onBackPressed() {
		// The klip view controller gets the back press first. Only when it returns false does the
		// activity restore the previous application state, finish, and slide out.
		if(!getKlipViewController().onBackPressed(true)) {
			finishedOnBackPressed = true;
			getKlipController().transitionApplicationStateToPreviousState();
			finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
		}
	}
	
	/**
	 * On the first call after create or resetViews, this wires the new view's dependencies. It
	 * also hands over the pending rebuildLastState flag and clears it, so the flag reaches only
	 * one view.
	 */
	private UserProfileView getProfileView() {
		if(profileView == null) {
			profileView = (UserProfileView) findViewById(R.id.profile_view);
			profileView.setWebUrl(webUrl);
			profileView.setBitmapLoader(bitmapCache);
			profileView.setKlipController(this.klipController);
			profileView.setHandler(handler);
			profileView.setOnKlipThumbClickedListener(this);
			profileView.setRebuildLastState(rebuildLastState);
			profileView.setRequestToFollowEnabled(klipController.isRequestToFollowEnabled());
			rebuildLastState = false;
		}
		return profileView;
	}

	private ImageButton getProfileBackButton() {
		if(profileBackButton == null) {
			profileBackButton = (ImageButton) findViewById(R.id.profile_back_button);
		}
		return profileBackButton;
	}

	private View getProfileBackButtonCaret() {
		if(profileBackButtonCaret == null) {
			profileBackButtonCaret = findViewById(R.id.profile_back_button_caret);
		}
		return profileBackButtonCaret;
	}
	
	private void showMenu() {
		getMenu().setVisibility(View.VISIBLE);
	}
	
	private void hideMenu() {
		getMenu().setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Tablets always get the tablet layout. Otherwise the width picks a layout: under 720 gives
	 * the 480 layout, 720–767 gives 720, 768–799 gives 768, and 800 or more gives 800. For
	 * example, a width of 760 selects user_profile_activity_720.
	 */
	@Override
	protected void initContentView(int currentScreenWidth) {
		if(DisplayUtils.amIOnTablet(this)) {
			setContentView(R.layout.user_profile_activity_tablet);			
		}
		else if (currentScreenWidth < 720){
			setContentView(R.layout.user_profile_activity_480);
		}
		else if (currentScreenWidth < 768){
			setContentView(R.layout.user_profile_activity_720);
		}
		else if (currentScreenWidth < 800){
			setContentView(R.layout.user_profile_activity_768);
		}
		else {
			setContentView(R.layout.user_profile_activity_800);
		}
	}



	@Override
	protected void doOnPause() {
		// This undoes what doOnResume starts: user-change checking for one's own profile, and
		// registration as the action provider.
		stopUserChangesChecking();
		unregisterActionProvider(this);
	}	
	
	@Override
	protected void doOnStop() {
		super.doOnStop();
		
		// Frees the mosaic's views and the klip viewer's resources while stopped. doOnResume
		// reloads both.
		MosaicListView mosaicView = (MosaicListView) getProfileView().findViewById(R.id.mosaicProfileView);
		if(mosaicView != null) {
			mosaicView.releaseViews();
		}		
		if(klipViewController != null) {
			klipViewController.unloadResources();
		}
	}


	@Override
	protected void doOnResume() {			
		// After a tablet rebuild, the new view reports isRebuildLastState. The tab saved in
		// doOnConfigurationChanged is then kept rather than overwritten by the new view's
		// selection.
		if(!getProfileView().isRebuildLastState()) {
			getKlipController().getKlipModel().getMainActivityState().selectedTab = getProfileView().getSelection();
		}
		
		source = getIntent().getStringExtra(SOURCE);
		
		MosaicListView listView = (MosaicListView) getProfileView().findViewById(R.id.mosaicProfileView);
		if(listView != null) {
			listView.reloadViews();
		}
		
		if(klipViewController != null) {
			klipViewController.reloadResources();
		}
		
		// If the view already holds a user, it is just refreshed. If not, the user is fetched by
		// userId when that is non-blank, or else by handle.
		BasicUser currentDataSource = getProfileView().getUser(); 
		if(currentDataSource != null) {
			getProfileView().refreshView(source);
			
			// User-change checking starts only when the shown profile belongs to the logged-in
			// user.
			if(klipController.isUserLoggedIn() && currentDataSource != null 
			&& klipController.getLoggedInUserId().equals(currentDataSource.getUserId())) {
				startUserChangesChecking();
			}
		} 
		else if(userId != null && userId.trim().length() > 0) {
			// The result is delivered through the activity's handler. A null result logs the miss
			// and leaves via onBackPressed, which ends the activity unless the klip viewer
			// consumes the press.
			klipController.getUserAsync(userId, new AsyncOperationCompletedHandlerableObserver<User>() {
				@Override
				public Handler getHandler() {
					return handler;
				}
	
				@Override
				public void onAsyncOperationCompleted(User resultUser) {
					if(resultUser != null) {
						user = resultUser;
						getProfileView().setUser(resultUser);
						getProfileView().refreshView(source);
						getProfileView().setLoginMode(klipController.getLoggedInUserId() != null);
						
						if(klipController.isUserLoggedIn() && resultUser != null 
						&& klipController.getLoggedInUserId().equals(resultUser.getUserId())) {
							startUserChangesChecking();
						}
					} 
					else {
						logger.info("There is no user with userId = " + userId);
						onBackPressed();
					}
				}
			});
		} else {
			// Same flow as the userId lookup, but keyed by handle, which has its leading '@'
			// already stripped.
			klipController.getUserByHandle(handle, new AsyncOperationCompletedHandlerableObserver<User>() {
				@Override
				public Handler getHandler() {
					return handler;
				}
	
				@Override
				public void onAsyncOperationCompleted(User resultUser) {
					if(resultUser != null) {
						user = resultUser;
						getProfileView().setUser(resultUser);
						getProfileView().refreshView(source);
						getProfileView().setLoginMode(klipController.getLoggedInUserId() != null);
						
						if(klipController.isUserLoggedIn() && resultUser != null 
						&& klipController.getLoggedInUserId().equals(resultUser.getUserId())) {
							startUserChangesChecking();
						}
					} 
					else {
						logger.info("There is no user with handle = @" + handle);
						onBackPressed();
					}
				}
			});
		}
		
		// Registered on every resume and unregistered in doOnPause, so only a resumed profile
		// supplies menu actions.
		registerActionProvider(this);
		
		String senderId = getIntent().getStringExtra("sender_id");
		logger.debug("senderId = " + senderId);
		// The extra is cleared after launching messaging, so a later resume of the same intent
		// does not open messaging again.
		if(senderId != null && senderId.trim().length() > 0) {
			klipController.launchMessagingActivity(senderId);
			getIntent().putExtra("sender_id", (String)null);
		}
	}

	@Override
	public KlipViewController getKlipViewController() {
		return klipViewController;
	}

	@Override
	public void refreshContent() {
		getProfileView().refreshView(source);
		// bringToFront raises the nav bar flipper above its siblings, so it draws over the
		// refreshed profile content.
		getProfileNavBarFlipper().bringToFront();
		getProfileNavBarFlipper().invalidate();
	}


	@Override
	public void handleKlipThumbClicked(ImageView klipThumb, Klip klip, Rect initRect) {
		// Opens the klip viewer first, then sends an analytics event for it.
		getKlipViewController().showKlipView(this, klip, klipThumb, initRect, "User-profile");
		
		Event event = new Event("Video-view-page");
		event.addProperty("Video-id", klip.getKlipId());
		try{
			// The length is parsed as a double, so "12.5" gives 12.5. If parsing fails, only a
			// warning is logged, and the event is still sent without Video-length.
			event.addProperty("Video-length", Double.parseDouble(klip.getLength()));
		} catch (Exception e){ logger.warn(e.getMessage(), e); }					    			    
		event.addProperty("Video-type", (klip.isCircled() ? "Private":"Public"));
		event.addProperty("Page-source", "Profile");					    			    
		klipController.sendEvent(event);
		
		googleEventsService.trackGoogleEvent(event, Event.GoogleEventCategory.Video_view_page);
	}


	@Override
	protected boolean customHandleHttpStatusCodeException(
			HttpStatusCodeException exception) {
		// The klip view controller decides whether an HTTP error is handled. Its answer is
		// returned unchanged.
		return klipViewController.handleKlipViewHttpStatusCodeException(exception);
	}


	@Override
	protected void onUserChanged(User newUserInfo) {
		getProfileView().refreshView(source);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// While the menu is visible, a touch more than 20 units outside its bounds hides the menu
		// and is consumed. For example, with menu left at 100, x=79 hides the menu, but x=85 is
		// dispatched normally.
		float wellChosenEpsilon = 20;
		
		View menu = getMenu();
		if(menu != null && menu.getVisibility() == View.VISIBLE) {
			float x = ev.getX();
			float y = ev.getY();
			if( x < (menu.getLeft()-wellChosenEpsilon) || x > (menu.getRight()+wellChosenEpsilon) 
			|| y < (menu.getTop()-wellChosenEpsilon) || y > (menu.getBottom()+wellChosenEpsilon) ) {
				hideMenu();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}


	@Override
	public void actionTriggered(int actionId) {
		// Action ids map to the same handlers as the popup menu items. Unknown ids are ignored.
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

			default:
				break;
		}
	}


	@Override
	public List<Action> getActions() {
		List<Action> actions;
		if(klipController.isUserLoggedIn()) {
			actions = new ArrayList<Action>();
			actions.add(new Action(R.id.ACTION_SETTINGS, getResources().getString(R.string.TITLE_SETTINGS_LABEL)));
			actions.add(new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
			actions.add(new Action(R.id.ACTION_SIGNOUT, getResources().getString(R.string.TITLE_SIGNOUT_LABEL)));
		}
		else {
			actions = new ArrayList<Action>();
			actions.add(new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
		}
		
		return actions;
	}

	protected void showSettings () {
		Intent intent = new Intent(UserProfileActivity.this, SettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}

	@Override
	public int getOrder() {
		return 10;
	}
	
	@Override
	public void doOnConfigurationChanged(Configuration newConfig) {		
		MosaicListView mosaicView = (MosaicListView) getProfileView().findViewById(R.id.mosaicProfileView);
		if(mosaicView != null) {
			mosaicView.releaseViews();
		}		
		
		// Released before the branch: the tablet path rebuilds everything, and the phone path
		// reloads below.
		getKlipViewController().unloadResources();
		
		// Only tablets on API 11 or later rebuild the layout in place. Phones keep the current
		// content view and reload its resources.
		if(Build.VERSION.SDK_INT >= 11) {			
			if(DisplayUtils.amIOnTablet(this)) {
				// The tab is saved and the rebuild flag set before changeContentView, so the
				// profile view created there can restore the previous state.
				getKlipController().getKlipModel().getMainActivityState().selectedTab = getProfileView().getSelection();
				rebuildLastState = true;
				changeContentView();
				return;
			}
		}
		if(mosaicView != null) {
			mosaicView.reloadViews();
		}
		getKlipViewController().reloadResources();
	}

	/**
	 * The steps are ordered. The new layout is set first. The view caches are cleared, or the
	 * getters would return views from the discarded hierarchy. The zoom view and the controller
	 * are then pointed at the new views before the listeners are bound again.
	 */
	private void changeContentView() {
		initContentView(DisplayUtils.getFallbackDisplayWidth(this));
		
		resetViews();
		
		ZoomingImageView zoomLayout = (ZoomingImageView) findViewById(R.id.profileZoomImageView);
		zoomLayout.setContainerView( (ViewGroup) findViewById(R.id.mosaicProfileViewPullToRefresh) );
		klipViewController.resetViews(getAnimationLayout(), zoomLayout, getProfileNavBarFlipper());
		
		initViews();
		
		refreshContent();
		
		ApplicationState applicationState = getKlipController().getApplicationState();
		// Both checks use the state read before any transition. Leaving fullscreen therefore does
		// not also run the KLIP_VIEW branch.
		if(applicationState == ApplicationState.KLIP_VIEW_FULLSCREEN) {
			getKlipController().transitionApplicationStateToPreviousState();
		}
		if(applicationState == ApplicationState.KLIP_VIEW) {
			// In KLIP_VIEW, the flipper moves to the klip view nav bar added by initViews, and the
			// viewer refills its views.
			getProfileNavBarFlipper().showNext();
			klipViewController.populateViews();
		}
	}
	

	/**
	 * Each cached view field must be cleared here. A field left set would keep pointing into the
	 * old layout after changeContentView.
	 */
	private void resetViews() {
		animationLayout = null;
		profileView = null;
		profileBackButton = null;
		profileBackButtonCaret = null;
		profileNavBarFlipper = null;
		klipViewNavBar = null;
		menu = null;
		menuSettings = null;
		menuAbout = null;
		menuSignout = null;
	}

	private KlipAnimationLayout getAnimationLayout() {
		if(animationLayout == null) {
			animationLayout = (KlipAnimationLayout) findViewById(R.id.rootLayout);
		}
		return animationLayout;
	}
	
	private ViewFlipper getProfileNavBarFlipper() {
		if(profileNavBarFlipper == null) {
			profileNavBarFlipper = (ViewFlipper) findViewById(R.id.profile_navbar_flipper);
		}
		return profileNavBarFlipper;
	}

	private View getKlipViewNavBar() {
		if(klipViewNavBar == null) {
			klipViewNavBar = findViewById(R.id.klipview_navbar);
		}
		return klipViewNavBar;
	}
	
	private LinearLayout getMenu() {
		if(menu == null) {
			menu = (LinearLayout) findViewById(R.id.profile_menu);
		}
		return menu;
	}
	
	private TextView getMenuSettings() {
		if(menuSettings == null) {
			menuSettings = (TextView) findViewById(R.id.profile_menu_settings_button);
		}
		return menuSettings;
	}
	
	private TextView getMenuAbout() {
		if(menuAbout == null) {
			menuAbout = (TextView) findViewById(R.id.profile_menu_about_button);
		}
		return menuAbout;
	}
	
	private TextView getMenuSignout() {
		if(menuSignout == null) {
			menuSignout = (TextView) findViewById(R.id.profile_menu_signout_button);
		}
		return menuSignout;
	}
	
	@Override
	public void onHideKlipAnimationEnd() {
		super.onHideKlipAnimationEnd();
		
		// Once the klip view has finished hiding, the profile goes back to its klips tab.
		profileView.resetToKlipsTab();
	}

}
