/*
 * Shows one checkbox row per social mode setting, in the settings' display order, and writes the
 * checked states back when the user leaves. The settings load once asynchronously and stay cached
 * in settings. controlMapping links each setting name to its checkbox, so saving and rebuilding
 * can read the states. The back key, back button, caret and done button all save before finishing,
 * and done also asks the controller to open video recording if needed. On tablets a configuration
 * change re-inflates the layout and carries the checkbox states across by name.
 */
package com.solbera.view.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.SocialModeSettings;
import com.solbera.view.KlipTextView;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class SocialModeActivity extends BaseKlipActivity {

	/**
	 * Boolean extra. When true, the back controls are hidden and the done button is shown.
	 */
	public static final String SHOW_NEXT_BUTTON = "show-next";
	private static Logger logger = LoggerFactory.getLogger(SocialModeActivity.class);
	
	/**
	 * Also reassigned in initViews, because changeContentView swaps in a new layout.
	 */
	@InjectView(R.id.socialModeDoneButton) protected KlipTextView socialModeDoneButton;
	protected ImageButton socialModeBackButton;
	protected View socialModeBackButtonCaret;
	protected UITableView socialModeSettingsTable;
	
	private SocialModeSettings settings = null;
	/**
	 * Keys are the setting names from the display order. The map is rebuilt together with the
	 * table rows, so it refers only to the checkboxes on screen.
	 */
	private HashMap<String, CheckBox> controlMapping = new HashMap<String, CheckBox>();
	
	private boolean showNextButton = false;
	
	@Override
	protected void initContentView(int width) {
		if(width < 720) {
			setContentView(R.layout.social_mode_480);
		} else {
			setContentView(R.layout.social_mode_720);
		}
		// initViews must run after setContentView, since it looks up views in the new layout, and
		// connectButtons needs those views to be non-null.
		initViews();
		connectButtons();
	}
	
	@Override
	public void onBackPressed() {
		saveSocialModeValues();
		finish();
	}
	
	private void connectButtons() {
		socialModeBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSocialModeValues();
				finish();
			}
		});
		socialModeBackButtonCaret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSocialModeValues();
				finish();
			}
		});
		socialModeDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSocialModeValues();
				finish();
				
				// Called after finish, so the next screen opens as this one closes.
				klipController.openVideoRecodingActivityIfNeeded();
			}
		});		
	}
	
	private void setNextButtonVisibility(int visibility) {
		socialModeDoneButton.setVisibility(visibility);
	}
	
	private void setBackButtonVisibility(int visibility) {
		socialModeBackButton.setVisibility(visibility);
		socialModeBackButtonCaret.setVisibility(visibility);
	}
	
	private void updateValuesInUI() {
		if (settings != null) {
			updateSocialModeValues();
		} else {
			klipController.getSocialModeSettings(new AsyncOperationCompletedHandlerableObserver<SocialModeSettings>() {
				@Override
				public void onAsyncOperationCompleted(SocialModeSettings result) {
					settings = result;
					logger.debug("SocialModeSettings = " + settings);
					updateSocialModeValues();
				}		
				@Override
				public Handler getHandler() {
					return handler;
				}
			});
		}
	}
	
	@Override
	protected void doOnResume() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// An absent key reads as false. A missing extras bundle leaves the previous value in
			// place.
			showNextButton = extras.getBoolean(SHOW_NEXT_BUTTON);
		}
		if (showNextButton) {
			setBackButtonVisibility(View.GONE);
			setNextButtonVisibility(View.VISIBLE);
		}
		updateValuesInUI();
	}
	
	@Override
	public void refreshContent() {
		updateValuesInUI();
	}
	
	protected void updateSocialModeValues() {
		// The table and mapping are cleared first so repeated calls do not add duplicate rows. If
		// settings is still null, the activity finishes instead.
		socialModeSettingsTable.clear();
		controlMapping.clear();
		socialModeSettingsTable.setUseAlternateColorScheme(true);
		if (settings == null) {
			finish();
		} else {
			ArrayList<String> order = settings.getDisplayOrder();
			int i = 0;
			for (String s : order) {
				ViewItem toggleButtonViewItem = new ViewItem(buildToggleViewItem(R.layout.template_featuretoggle_button, s));
				CheckBox settingsCheckbox = (CheckBox) toggleButtonViewItem.getView().findViewById(R.id.templateToggleCheckboxId);
				socialModeSettingsTable.addViewItem(toggleButtonViewItem);
				// The Boolean from the status map is unboxed here, so every name in the display
				// order needs a status entry.
				settingsCheckbox.setChecked(settings.getStatus().get(s));
				controlMapping.put(s, settingsCheckbox);
				// Adds a divider above every row except the first.
				if (i > 0) {
					toggleButtonViewItem.setTopDivider(true);
				}
				i++;
			}
			socialModeSettingsTable.commit();
		}
	}
	
	
	/**
	 * Copies each checkbox state into settings and adds an event property per setting. It then
	 * sends the event and pushes the updated settings through the controller. Without loaded
	 * settings it does nothing.
	 */
	protected void saveSocialModeValues() {
		if (settings != null) {
			Event event = new Event("Facebook-social-mode-setting");
			ArrayList<String> order = settings.getDisplayOrder();
			for (String s : order) {
				CheckBox settingsCheckbox = controlMapping.get(s);
				settings.getStatus().put(s, settingsCheckbox.isChecked());
				// Upper-cases the first letter, so "likes" becomes property "Likes".
				String mixpanelProp = "" + s.toUpperCase().charAt(0) + s.substring(1);
				event.addProperty(mixpanelProp, settingsCheckbox.isChecked() ? "Yes" : "No");
			}
			klipController.sendEvent(event);
			klipController.updateFacebookAction(settings);
		}
	}
	
	private View buildToggleViewItem(int templateId, String text) {
		View newItem = buildViewItem(templateId);
		TextView targetTextView = (TextView)newItem.findViewById(R.id.templateToggleButtonId);
		if(targetTextView != null) {
			targetTextView.setText(text);
		}
		return newItem;
	}
	
	private View buildViewItem(int templateId) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View newItem = inflater.inflate(templateId, null);
		return newItem;
	}

	/**
	 * Acts only on API 11 and above on tablets. Otherwise the layout stays as it is.
	 */
	@Override
	public void doOnConfigurationChanged(Configuration newConfig) {
		// re-inflate the layout for the current form factor on tablets
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (DisplayUtils.amIOnTablet(this)) {
				changeContentView();
			}
		}
	}
	
	private void changeContentView() {
		// The new layout is inflated before the backup. controlMapping still points at the old
		// checkboxes, so their states can still be read.
		initContentView(DisplayUtils.getDisplayWidth(this));
		// Holds the current, possibly unsaved, checkbox states keyed by name, taken from the old
		// rows.
		SocialModeSettings backupSettings = new SocialModeSettings();
		ArrayList<String> order = null;
		if (settings != null) {
			order = settings.getDisplayOrder();
			backupSettings.setStatus(new HashMap<String, Boolean>());
			for (String s : order) {
				CheckBox settingsCheckbox = controlMapping.get(s);
				backupSettings.getStatus().put(s, settingsCheckbox.isChecked());
			}
		}
		// resetViews drops the old mapping and view references, and initViews fetches the views
		// again from the new layout.
		resetViews();
		initViews();
		if (showNextButton) {
			setBackButtonVisibility(View.GONE);
			setNextButtonVisibility(View.VISIBLE);
		}
		// With no settings yet, falls back to the normal loading path. Otherwise rows are rebuilt
		// from the backup rather than from settings, so a box the user unticked but has not saved
		// stays unticked after rotation.
		if (settings == null) {
			refreshContent();
		} else {
			socialModeSettingsTable.clear();
			controlMapping.clear();
			socialModeSettingsTable.setUseAlternateColorScheme(true);
			int i = 0;
			for (String s : order) {
				ViewItem toggleButtonViewItem = new ViewItem(buildToggleViewItem(R.layout.template_featuretoggle_button, s));
				CheckBox settingsCheckbox = (CheckBox) toggleButtonViewItem.getView().findViewById(R.id.templateToggleCheckboxId);
				socialModeSettingsTable.addViewItem(toggleButtonViewItem);
				settingsCheckbox.setChecked(backupSettings.getStatus().get(s));
				controlMapping.put(s, settingsCheckbox);
				if (i > 0) {
					toggleButtonViewItem.setTopDivider(true);
				}
				i++;
			}
			socialModeSettingsTable.commit();
		}
	}
	
	private void initViews() {
		socialModeSettingsTable = (UITableView) findViewById(R.id.socialModeSettingsTable);
		socialModeBackButton = (ImageButton) findViewById(R.id.socialModeBackButton);
		socialModeBackButtonCaret = findViewById(R.id.back_button_caret);
		socialModeDoneButton =(KlipTextView) findViewById(R.id.socialModeDoneButton);
	}
	
	private void resetViews() {
		controlMapping = new HashMap<String, CheckBox>();
		socialModeSettingsTable = null;
		socialModeBackButton = null;
		socialModeBackButtonCaret = null;
		socialModeDoneButton = null;
	}

	
}
