/*
 * Shows one klip, fetched by the id in the launching intent's data URI, and hands its display to a
 * KlipViewController made by the injected factory. doOnCreate fetches the klip on a background
 * thread while the layout and controller are set up, then joins that thread and either shows an
 * error popup that finishes the activity or shows the klip. The lifecycle hooks share the
 * controller: resume reloads its resources, stop unloads them, back presses go to it first, and
 * HTTP errors are passed to it. The activity also supplies menu actions and rebuilds its layout on
 * tablet configuration changes.
 */
package com.solbera.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.KlipAsyncController;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Klip;
import com.solbera.model.service.KlipService;
import com.solbera.utils.IntentUtils;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipPopupDialog;
import com.solbera.view.controller.KlipViewController;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.dialogs.TwoButtonMessageDialog;
import com.solbera.view.menu.Action;
import com.solbera.view.menu.ActionProvider;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

public class KlipViewActivity extends BaseKlipActivity implements ActionProvider {
	
	public static final int SHOW_KLIP_REQUEST_CODE = 1;
	
	public static final String KLIP_EXTRA = "KLIP";
	
	@Inject 
	protected KlipViewControllerFactory klipViewControllerFactory;
	
	@Inject
	protected KlipService klipService;
	
	private KlipViewController klipViewController;
	private KlipAnimationLayout animationLayout;
	private ViewFlipper profileNavBarFlipper;
	private View klipViewNavBar;
	private Klip klip;
	private String klipId;
	
	private boolean finishedOnBackPressed=false;
	
	/**
	 * Phones pick a layout by display width, so 600 gives the 480 layout and 720 or more gives the
	 * 720 one. Tablets always get the tablet layout, whatever the width.
	 */
	@Override
	protected void initContentView(int displayWidth) {
		if(!DisplayUtils.amIOnTablet(this)){
			if(displayWidth < 720)
			{
				setContentView(R.layout.klip_view_activity_480);
			}
			else
			{
				setContentView(R.layout.klip_view_activity_720);
			}
		}
		else
		{
			setContentView(R.layout.klip_view_activity_tablet);
		}
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		shouldLaunchFindFriendsIfFirstTime = true;
		
		Uri data = getIntent().getData();
		
		// The klip id comes from the klipId query parameter of the data URI. Without a URI it
		// stays null, and the fetch below is given a null id.
		if (data!= null)
		klipId = data.getQueryParameter("klipId");
        // A source query parameter is copied into the intent as the VIEW_TYPE_SOURCE extra, which
        // the branch after the fetch checks for.
        final String source = data != null ? data.getQueryParameter("source") : null;
        if(source!=null)
        	getIntent().putExtra("VIEW_TYPE_SOURCE", source);
		// The fetch runs on its own thread so the view setup below proceeds alongside the request.
		// Any exception leaves klip null.
		Thread getKlipThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					klip = klipService.getKlip(klipId);
				}
				catch (Exception e) 
				{
					// klip stays null; handled after the thread is joined
				}
				
			}
		});
		getKlipThread.start();
		
		animationLayout = (KlipAnimationLayout) findViewById(R.id.rootLayout);		
		profileNavBarFlipper = (ViewFlipper) findViewById(R.id.profile_navbar_flipper);
		klipViewNavBar = findViewById(R.id.klipview_navbar);
		// The controller gets the root animation layout and the navbar flipper, and the injector
		// fills its fields before initViews uses it.
		klipViewController = klipViewControllerFactory.createKlipViewController(this, animationLayout, null, profileNavBarFlipper);
		getInjector().injectMembers(klipViewController);

		initViews();
		
		try {
			// Blocks until the fetch ends, so klip is settled before the branch below. An
			// interrupt is swallowed, and the code continues with whatever klip holds.
			getKlipThread.join();
		} catch (InterruptedException e) {
			
		}
		
		// A null klip hides the profile header and shows an error popup; dismissing the popup
		// finishes the activity.
		if (klip == null) {

			findViewById(R.id.klipview_header_profile).setVisibility(View.GONE);
			
			KlipPopupDialog dialog = new KlipPopupDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					KlipViewActivity.this.finish();
				}
			});
			dialog.showErrorMessage(getString(R.string.error_title), "This klip has been deleted.");
		}
		else {
			// The application state moves to the reply-view-klip transition before the klip is
			// shown without animation. The label passed is Details-page when a source extra
			// exists, and Klip-view-activity otherwise.
			getKlipController().transitionApplicationState(ApplicationState.TRANSITION_TO_REPLY_VIEW_KLIP);
			if(getIntent().hasExtra("VIEW_TYPE_SOURCE")) {
				if(getIntent().getExtras().getInt("VIEW_TYPE_SOURCE")==KlipAsyncController.VIEW_TYPE_REPLY) {
					getKlipViewController().showKlipViewDontAnimate(this, klip, "Details-page");
				}
				else {
					getKlipViewController().showKlipViewDontAnimate(this, klip, "Details-page");
				}
			}
			else {
				getKlipViewController().showKlipViewDontAnimate(this, klip, "Klip-view-activity");
			}
		}
	}

	/**
	 * Wires both back controls to onBackPressed, moves the klip nav bar into the profile flipper
	 * and shows the controller's comment bar. It runs again after each tablet layout rebuild, so
	 * it looks its views up in the current content view.
	 */
	private void initViews() {
		animationLayout = (KlipAnimationLayout) findViewById(R.id.rootLayout);		
		profileNavBarFlipper = (ViewFlipper) findViewById(R.id.profile_navbar_flipper);
		klipViewNavBar = findViewById(R.id.klipview_navbar);
		
		View klipViewHeaderBack = findViewById(R.id.klipview_header_back);
		klipViewHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		View backButtonCaret = findViewById(R.id.klipview_back_button_caret);
		backButtonCaret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		((ViewGroup) klipViewNavBar.getParent()).removeView(klipViewNavBar);
		// The nav bar is detached from its parent first, because a view that already has a parent
		// cannot be added to another ViewGroup.
		profileNavBarFlipper.addView(klipViewNavBar);
		
		getKlipViewController().getCommentBar().setVisibility(View.VISIBLE);
		
		// Asks for a new layout pass and a redraw after the view tree changed.
		animationLayout.requestLayout();
		animationLayout.postInvalidate();
	}
	
	@Override
	protected void doOnResume() {
		// The activity serves menu actions only while resumed. It also reloads the controller
		// resources that doOnStop unloaded.
		registerActionProvider(this);
		if(getKlipViewController()!=null)
			getKlipViewController().reloadResources();
	}
	
	@Override
	protected void doOnPause() {
		unregisterActionProvider(this);
		// Each pause reports a Video-view-page event to the klip controller and to Google event
		// tracking. If the length does not parse as a double, or klip is null, Video-length is
		// left out. A circled klip is typed Private.
		Event event = new Event("Video-view-page");
		// add properties
		event.addProperty("Video-id", klipId);
		try {event.addProperty("Video-length", Double.parseDouble(klip.getLength()));} catch (Exception e) {}
		if(klip!=null)
			event.addProperty("Video-type", klip.isCircled() ? "Private" : "Public");
		event.addProperty("Page-source", "KlipView");
		getKlipController().sendEvent(event);
		//send GA events
		googleEventsService.trackGoogleEvent(event, Event.GoogleEventCategory.Video_view_page);
	}

	@Override
	public void onBackPressed(){
		// The controller handles the back press first. If it returns false, the activity finishes
		// with a slide-right exit. If it returns true, the activity still finishes unless the
		// application state is KLIP_VIEW, and in that case the press is consumed.
		boolean shouldFinish = !getKlipViewController().onBackPressed(false);
		if(shouldFinish)
		{
            finishedOnBackPressed=true;

			finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
		}
		else
		{
            if(getKlipController().getApplicationState() == ApplicationState.KLIP_VIEW)
                return;

            finishedOnBackPressed=true;
            finish();
            overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
		}
	}
	
	@Override
	protected void doOnStop() {
		// Base stop handling runs before the controller unloads its resources; doOnResume loads
		// them again.
		super.doOnStop();
		if(getKlipViewController()!=null)
			getKlipViewController().unloadResources();
	}
	
	@Override
	public KlipViewController getKlipViewController() {
		return klipViewController;
	}
	
	@Override
	protected boolean customHandleHttpStatusCodeException(HttpStatusCodeException ex) {
		// HTTP status errors go to the controller, and its result is returned to the base class.
		return klipViewController.handleKlipViewHttpStatusCodeException(ex);
	}
	
	/**
	 * Asks to confirm sign-out. Once the dialog is shown, its negative button dismisses it and
	 * starts the main activity with the reset-to-root-state extra.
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
				messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
						Intent intent =IntentUtils.resetToMainActivityIntent(KlipViewActivity.this);
						intent.putExtra("reset-to-root-state", true);
						startActivity(intent);
					}

				});
			}
		});
		messageDialog.show();
	}
	
	/**
	 * The about dialog's message is the application version taken from the klip controller.
	 */
	private void doAbout() {
		showDialogMessage(
				R.string.SETTINGS_ABOUT_TITLE,
				getKlipController().getApplicationVersion(),
				R.string.SETTINGS_ABOUT_BUTTON
				);
	}
	
	/**
	 * Single-button dialog whose positive button only dismisses it.
	 */
	private void showDialogMessage(int titleRes, String messageString, 
			int buttonLabelString) {
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this,
				getResources().getString(titleRes),
				messageString,
				getResources().getString(buttonLabelString));
        
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				messageDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
					}
				});
			}
		});
		messageDialog.show();       
	}
	
	@Override
	public void actionTriggered(int actionId) {
		// Action ids other than these three are ignored.
		switch(actionId){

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
		List<Action> result;
		
		// Logged-in users get settings, about and sign-out, in that order; other users get only
		// about. Each call builds a new list.
		if (getKlipController().isUserLoggedIn()) {
			result = new ArrayList<Action>();
			result.add( new Action(R.id.ACTION_SETTINGS, getResources().getString(R.string.TITLE_SETTINGS_LABEL)));
			result.add( new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
			result.add( new Action(R.id.ACTION_SIGNOUT, getResources().getString(R.string.TITLE_SIGNOUT_LABEL)));
		} else {
			result = new ArrayList<Action>();
			result.add( new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
		}
		
		return result;
	}
	
	protected void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);	
		// Settings enters with the enter_from_bottom animation.
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}

	@Override
	public int getOrder() {
		return 10;
	}
	
	@Override
	public void doOnConfigurationChanged(Configuration newConfig)
	{
		// The layout is rebuilt only on API 11 or higher and only on tablets. In every other case
		// the change is ignored.
		if(Build.VERSION.SDK_INT < 11)
			return;
		
		if(DisplayUtils.amIOnTablet(this))
		{
			changeContentView();
		}
	}
	
	/**
	 * Reinflates the layout for the fallback display width, points the controller at the new root
	 * and flipper, then reruns initViews to rewire the views.
	 */
	private void changeContentView() {
		int displayWidth;
		
		displayWidth = DisplayUtils.getFallbackDisplayWidth(this);
		
		initContentView(displayWidth);
		
		animationLayout = (KlipAnimationLayout) findViewById(R.id.rootLayout);
		profileNavBarFlipper = (ViewFlipper) findViewById(R.id.profile_navbar_flipper);
		getKlipViewController().resetViews(animationLayout, null, profileNavBarFlipper);
		initViews();
		
		// appState is read once, before any fullscreen transition, so the KLIP_VIEW check below
		// uses the state from before that transition.
		ApplicationState appState = getKlipController().getApplicationState();
		
		if(appState == ApplicationState.KLIP_VIEW_FULLSCREEN)
			this.getKlipController().transitionApplicationStateToPreviousState();
		
	   // In KLIP_VIEW the flipper moves to its next child, and the controller fills the new views
	   // again.
	   if(appState == ApplicationState.KLIP_VIEW)
	   {	
		   profileNavBarFlipper.showNext();
		   getKlipViewController().populateViews();
	   }
	}

}
