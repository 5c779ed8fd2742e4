/*
 * Shows and edits the logged-in user's profile and account settings. On create, initViews finds
 * the layout's table sections, fills them with inflated rows for feedback, personal fields and
 * service toggles, and wires the cancel and done buttons. On each resume the user is fetched
 * asynchronously, cached in userProfile and copied into the widgets while inValuesUpdateMode is
 * set, so checkbox listeners ignore those programmatic changes. Saving compares each field with
 * the cached profile and sends only the changed ones to klipController.updateUser, closing the
 * screen on success. Username edits start a lookup of existing users whose result colours the
 * field and enables or disables the done button.
 */
package com.solbera.view.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.ExistingUser;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.KlipErrors;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.UsersService;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.UploadPrefs;
import com.solbera.view.KlipEditText;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.dialogs.TwoButtonMessageDialog;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.EmailUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Relies on hooks from BaseKlipActivity that it overrides (initContentView, doOnCreate,
 * doOnResume, doOnPause, refreshContent, customHandleHttpStatusCodeException) and on the
 * klipController, handler and googleEventsService members used below.
 */
public class SettingsActivity extends BaseKlipActivity {
	private static Logger logger = LoggerFactory.getLogger(SettingsActivity.class);
	private ImageButton cancelButton;
	private ImageButton doneButton;
	private UITableView feedbackSection;
	private UITableView personalSection;
	private UITableView servicesSection;
	ViewItem socialModeSettings;
	ViewItem changePasswordButton;
	ViewItem toggleWebmailButton;
	ViewItem likeKlipfansButton;
	private KlipEditText firstNameEdit;
	private KlipEditText lastNameEdit;
	private KlipEditText usernameEdit;
	private KlipEditText emailEdit, birthdayEdit;
	private CheckBox wifiOnlyUpload;
	private CheckBox facebookEnabled;
	private CheckBox twitterEnabled;
	private CheckBox webmailEnabled;
	private RadioGroup genderOption;
	/**
	 * Set in doOnResume and read in doOnPause to report how long the screen was visible.
	 */
	private long visitDurationTimestamp;
	/**
	 * Hidden field found by the birthyearHidden id; holds the birth year as text, filled from the
	 * profile or the date picker, and compared with the profile in saveSettings.
	 */
	private EditText birthyearEdit;

	private User userProfile; // A cached user profile.
 	/**
 	 * birthMonth is zero-based as Calendar uses it, while birthDay and birthYear are plain values;
 	 * all three are seeded by setCurrentBirthdate or refreshCurrentBirthdate and overwritten by
 	 * the picker.
 	 */
 	private int birthDay;
	private int birthMonth;
	private int birthYear;

	/**
	 * Re-initialised with each date chosen in the birthdate dialog.
	 */
	private DatePicker birthdayPickerResult ;
	/**
	 * Passed to showDialog and matched in onCreateDialog to build the birthdate dialog.
	 */
	private static final int DATE_DIALOG_ID = 100;
	private CustomTitleDatePickerDialog datePickerDialog;
	AccountManagerService accountManager;
	protected UsersService usersService;
	/**
	 * Also raised by the toggle listeners around their own setChecked(false) revert, so the revert
	 * does not re-enter the logout branch.
	 */
	private boolean inValuesUpdateMode = false; // This flag is used to prevent logical checkbox actions when setting the checkbox values.
	/**
	 * Together with usernameEditDirty this keeps at most one getUsers request in flight from
	 * checkIfNameTaken; edits made meanwhile set the dirty flag and the callback re-runs the check
	 * when it finishes.
	 */
	private boolean checkUsernameTaskRunning = false;
	private boolean usernameEditDirty = false;
	
	/**
	 * Marked for Guice method injection, as is setUsersService below.
	 */
	@Inject
	public void setAccountManagerService(AccountManagerService accountManager) {
		this.accountManager = accountManager;
	}
	
	
	@Inject
	public void setUsersService(UsersService usersService) {
		this.usersService = usersService;
	}

	/**
	 * Tablets get the tablet layout whatever the width; otherwise a width of 480 selects
	 * settings_480 and 720 or more selects settings_720. changeContentView also calls this with
	 * the current width.
	 */
	@Override
	protected void initContentView(int screenWidth) {
		// Choose the corresponding screen layout by screen size.
		if (DisplayUtils.amIOnTablet(this)){
		  setContentView(R.layout.settings_tablet);
		} else if (screenWidth < 720){
			setContentView(R.layout.settings_480);
		} else {
		  setContentView(R.layout.settings_720);
		}
		
	}

	/**
	 * Fetches the logged-in user asynchronously; the observer's handler decides which thread runs
	 * the completion, which replaces the cached profile with the result (even null) and repaints
	 * the widgets.
	 */
	private void updateValuesInUI() {
		klipController.getUserAsync(klipController.getLoggedInUserId(), new AsyncOperationCompletedHandlerableObserver<User>() {
			@Override
			public void onAsyncOperationCompleted(User result) {
				userProfile = result;
				updateUserValues();
			}

			@Override
			public Handler getHandler() {
				// Returns the handler field, whereas the other observers here call getHandler();
				// both come from the base class.
				return handler;
			}
		});
	}

	/**
	 * With a null profile only the update flag is toggled and the widgets are left as they are.
	 */
	protected void updateUserValues() {
		inValuesUpdateMode = true;  // Start setting values in update mode to prevent logical checkbox behaviour.
		if (userProfile != null){

			// Setting the username text fires the TextWatcher added in buildPersonalSection, so
			// loading a profile also starts a username availability check.
			usernameEdit.setText(userProfile.getHandle());
			firstNameEdit.setText(userProfile.getFirstName());
			lastNameEdit.setText(userProfile.getLastName());
			emailEdit.setText(userProfile.getEmail());
			
			String userBirthDate = userProfile.getBirthdate();
			// A stored birthdate of five characters or fewer, such as "03/14", is taken to lack a
			// year, and a non-zero birth year Y is appended to give "03/14/Y"; a zero year leaves
			// the short text unchanged.
			if ( userBirthDate!=null && userBirthDate.length()<=5 && userProfile.getBirthyear()!=0){
				userBirthDate +=  "/" + userProfile.getBirthyear();
 			}
			birthdayEdit.setText(userBirthDate);
			// Formatted with %d just as saveSettings formats the profile year, so an untouched
			// year, including 0, compares equal and is not sent.
			birthyearEdit.setText( String.format("%d", userProfile.getBirthyear()));
			
			
			// Runs while inValuesUpdateMode is true, so the Facebook listener does not start a
			// login or logout for this programmatic change.
			facebookEnabled.setChecked(userProfile.getFacebookStatus());
			if ( facebookEnabled.isChecked() ){
			  showSocialModeSection(true);
			} else {
			  showSocialModeSection(false);				
			}
			if ( userProfile.hasPassword() ){
				showChangePasswordSection(true);
			} else {
				showChangePasswordSection(false);
			}
			// The webmail row is only ever shown here; a null email leaves its visibility as
			// buildServicesSection set it.
			if ( userProfile.getEmail() != null ){
				showWebmailSection(true);				
			}
			twitterEnabled.setChecked(userProfile.getTwitterStatus());
			webmailEnabled.setChecked(userProfile.isWebmailConnected());
			// Male is the default; only the exact string "female" selects the female option, so
			// null or any other value shows male.
			genderOption.check(R.id.optionMale);
			if (userProfile.getGender() != null) {
				if (userProfile.getGender().equals("female")) {
					genderOption.check(R.id.optionFemale);
				}

				// Stores the profile icon choice per user id; skipped when the gender is null.
				SharingPrefs.instance().setUseFemaleProfileIcon(userProfile.getGender().equals("female"),
						userProfile.getUserId());
			}
		}
		inValuesUpdateMode = false; // Done setting values in update mode.
	}

	/**
	 * Without a cached profile the user is fetched; otherwise the widgets are repainted from the
	 * cache with no request.
	 */
	@Override
	public void refreshContent() {
		if (userProfile == null){
			updateValuesInUI();		
		} else {
			updateUserValues();
		}
	}

	private void connectButtons() {
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Return to the previous activity.
				onBackPressed();
			}
		});

		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveSettings();
			}
		});
	}

	/**
	 * Requires a loaded profile and passing validation. Only fields whose text differs from the
	 * profile are put in the map under server keys, so editing just the first name to "Ann" sends
	 * {"firstname": "Ann"}.
	 */
	protected void saveSettings() {
		if (userProfile != null && validateValues()) {
			HashMap<String, String> valuesToUpdate = new HashMap<String, String>();
			String firstNameEdited = firstNameEdit.getText().toString();
			String emailEdited = emailEdit.getText().toString();
			String lastNameEdited = lastNameEdit.getText().toString();
			String usernameEdited = usernameEdit.getText().toString();
			String birthdateEdited = birthdayEdit.getText().toString();
			String birthyearEdited = birthyearEdit.getText().toString();

			if (!emailEdited.equals(userProfile.getEmail())) {
				valuesToUpdate.put("email", emailEdited);
			}
			if (!firstNameEdited.equals(userProfile.getFirstName())){
				valuesToUpdate.put("firstname", firstNameEdited);
			}
			if (!lastNameEdited.equals(userProfile.getLastName())){
				valuesToUpdate.put("lastname", lastNameEdited);
			}
			if (!usernameEdited.equals(userProfile.getHandle())){
				valuesToUpdate.put("handle", usernameEdited);
			}
			// updateUserValues may append the year to a short stored birthdate, and then the shown
			// text differs from getBirthdate() and is sent even when the user did not touch it.
			if (!birthdateEdited.equals(userProfile.getBirthdate())) {
				valuesToUpdate.put("birthdate", birthdateEdited);
			}
			if (!birthyearEdited.equals( String.format("%d", userProfile.getBirthyear()))) {
				valuesToUpdate.put("birthyear", birthyearEdited);
			}

			// The radio group is reduced to "male" unless the female option is checked, matching
			// how updateUserValues reads the gender.
			String genderValue = "male";
			if (genderOption.getCheckedRadioButtonId() == R.id.optionFemale){
				genderValue = "female";				
			}
			if (!genderValue.equals(userProfile.getGender())) {
				valuesToUpdate.put("gender", genderValue);
				// The local icon preference changes before the server confirms the update.
				SharingPrefs.instance().setUseFemaleProfileIcon(genderValue.equals("female"),
						userProfile.getUserId());
			}

			// Save wifi only option.
			UploadPrefs.setUseWifiOnlyOption(this, wifiOnlyUpload.isChecked());

			klipController.updateUser(valuesToUpdate,
					new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {
						@Override
						public void onAsyncOperationCompleted(UpdateUserResult result) {
							// Only a non-null successful result closes the screen; otherwise the
							// activity stays open with the edits in place.
							if ( result!=null && result.isSuccess() ){
								finish();
								overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
							}
						}

						@Override
						public Handler getHandler() {
							return SettingsActivity.this.getHandler();
						}
					});
		}
   }
	
	/**
	 * Implements error handling in case of a Duplicate User.
	 * If the error is Duplicate User, the error message is shown and the email change is rolled back.
	 */
	@Override
	protected boolean customHandleHttpStatusCodeException(HttpStatusCodeException e) {
		// Only server error responses are examined: the body is read as JSON into KlipErrors, and
		// a first error named "DUPLICATE_USER" is shown and reported as handled by returning true.
		// Any other error, or a body Jackson cannot parse (its parse and mapping errors are
		// IOExceptions), returns false.
		if (e instanceof HttpServerErrorException){
			HttpServerErrorException ex = (HttpServerErrorException) e; 
			ObjectMapper objectMapper = new ObjectMapper();
			String message = ex.getResponseBodyAsString();
			try {
				KlipErrors klipErrors = objectMapper.readValue(message, KlipErrors.class);
				if (klipErrors.getFirstErrorName().equals("DUPLICATE_USER")){
					showErrorMessage(klipErrors.getFirstErrorMessage());
					// Rollback email change.
					emailEdit.setText(userProfile.getEmail());
					return true;
				}
			} catch (IOException e1) {
			}
		}
		
		return false;
	}
	
	/**
	 * Display an error message with one-button dialog.
	 * @param errorMessage The message to show in the dialog.
	 */
	private void showErrorMessage(String errorMessage) {
        // The OK button's click listener is attached in onShow, once the dialog is displayed, and
        // it only dismisses the dialog.
        final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this,
                getResources().getString(R.string.error_title), errorMessage, getResources().getString(R.string.BTN_OK_LABEL));

        messageDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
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
	 * Checks the email first and the first name only if the email passes, so at most one error
	 * dialog appears. The first name needs at least two characters after trimming: " A " trims to
	 * "A" and fails.
	 */
	private boolean validateValues(){
		// Validate the email value.
		String emailEdited = emailEdit.getText().toString();

		boolean isValid = false;
		if ( !EmailUtils.isEmailValid(emailEdited) ){
			 showDialogMessage(R.string.SETTINGS_INVALID_EMAIL_TITLE , R.string.SETTINGS_INVALID_EMAIL_MESSAGE , R.string.SETTINGS_INVALID_EMAIL_BUTTON);
		} else {
			String firstNameEdited = firstNameEdit.getText().toString();
			if ( firstNameEdited.trim().length() < 2  ){// At least 2 letters required for first name.
				showDialogMessage(R.string.SETTINGS_INVALID_FIRSTNAME_TITLE , R.string.SETTINGS_INVALID_FIRSTNAME_MESSAGE , R.string.SETTINGS_INVALID_FIRSTNAME_BUTTON);
			} else {
				isValid=true;
			}
		}
		return isValid;
   }

    // sometimes you want to show a message and not ask for any action.
    protected void showDialogMessage(int messageTitle, int messageBody, int buttonLabel) {
        final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this,
                getResources().getString(messageTitle), getResources().getString(messageBody), getResources().getString(buttonLabel));

        messageDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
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
    * Variant taking the body as raw text, used by doAbout for the application version.
    */
   protected void showDialogMessage(int messageTitle, String message, int buttonLabel) {
       final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this,
               getResources().getString(messageTitle), message, getResources().getString(buttonLabel));

       messageDialog.setOnShowListener(new OnShowListener() {

           @Override
           public void onShow(DialogInterface dialog) {
               messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                   	messageDialog.dismiss();
                   }
               });
           }
       });

       messageDialog.show();
}

    private void buildLikeKlipfansSection() {
		// Kept in likeKlipfansButton so showSocialModeSection can hide this row together with the
		// social mode row.
		ViewItem likeButtonViewItem = new ViewItem(buildTextButtonViewItem(R.layout.template_feedback_button,
				R.id.likeKlipfans,
				R.string.SETTINGS_LIKE_KLIPFANS_BUTTON_TXT));
		likeKlipfansButton = likeButtonViewItem;
		servicesSection.addViewItem(likeButtonViewItem);
		likeButtonViewItem.setTopDivider(true);
    }

	private void buildAboutSection() {
		// About.
		ViewItem aboutButtonViewItem = new ViewItem(buildTextButtonViewItem(R.layout.template_feedback_button,
																			R.id.aboutButton,
                                                                            R.string.SETTINGS_ABOUT_BUTTON_TXT));
		servicesSection.addViewItem(aboutButtonViewItem);
		aboutButtonViewItem.setTopDivider(true);
	}

	/**
	 * Of the rows built from the text-button template, this is the only one also marked clickable
	 * on its ViewItem.
	 */
	private void buildSignoutSection() {
		ViewItem signoutButtonViewItem = new ViewItem(buildTextButtonViewItem(R.layout.template_feedback_button,
																			  R.id.signoutButton,
				                                                              R.string.SETTINGS_SIGNOUT_BUTTON_TXT));
		servicesSection.addViewItem(signoutButtonViewItem);
		signoutButtonViewItem.setTopDivider(true);
        signoutButtonViewItem.setClickable(true);
	}
	
	/**
	 * Records the visit start, keeps the soft keyboard hidden, and reloads the user on every
	 * resume, so changes made on the login, password or webmail screens appear when the user
	 * returns.
	 */
	@Override
	protected void doOnResume() {
		visitDurationTimestamp = System.currentTimeMillis();
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		updateValuesInUI();
		showOpenGraphAlertIfNeeded();
	}

	/**
	 * Rows are added in this order: Facebook toggle, social mode, Twitter, webmail, wifi upload,
	 * then like, sign out and about. Each toggle's checkbox is found by the id buildToggleViewItem
	 * gave it.
	 */
	private void buildServicesSection() {
		ViewItem toggleFacebookButtonViewItem = new ViewItem(buildToggleViewItem(R.layout.template_featuretoggle_button,
																				 R.id.toggleFacebookButton,
                                                                                 R.string.SETTINGS_TOGGLE_FACEBOOK_BUTTON_TXT));
		servicesSection.addViewItem(toggleFacebookButtonViewItem);
		
		// Social mode Settings.
		socialModeSettings = new ViewItem(buildViewItem(R.layout.template_social_mode));
		socialModeSettings.setClickable(true);
		// Opens the social mode screen; the click is handled on the row's view.
		socialModeSettings.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("onClick()");
				Intent intent = IntentUtils.buildSocialModeIntent(SettingsActivity.this, false);
	    		startActivity(intent);
			}
		});
		socialModeSettings.setTopDivider(true);
		servicesSection.addViewItem(socialModeSettings);
		
		
		ViewItem toggleTwitterButtonViewItem = new ViewItem(buildToggleViewItem(R.layout.template_featuretoggle_button, 
																				R.id.toggleTwitterButton, R.string.SETTINGS_TOGGLE_TWITTER_BUTTON_TXT));
		servicesSection.addViewItem(toggleTwitterButtonViewItem);
		toggleTwitterButtonViewItem.setTopDivider(true);
		
		toggleWebmailButton = new ViewItem(buildToggleViewItem(R.layout.template_featuretoggle_button,
																				 R.id.toggleWebmailButton, R.string.SETTINGS_TOGGLE_WEBMAIL_BUTTON_TXT));
		servicesSection.addViewItem(toggleWebmailButton);
		toggleWebmailButton.setTopDivider(true);

		ViewItem toggleWifiUploadButtonViewItem = new ViewItem(buildToggleViewItem(R.layout.template_featuretoggle_button, 
																				R.id.toggleWifiUploadButton, R.string.SETTINGS_TOGGLE_WIFI_BUTTON_TXT));
		servicesSection.addViewItem(toggleWifiUploadButtonViewItem);
		toggleWifiUploadButtonViewItem.setTopDivider(true);

		// CompoundButton holds a single checked-change listener, so the listeners set below
		// replace the one buildToggleViewItem installed for each of these four checkboxes.
		wifiOnlyUpload = (CheckBox) toggleWifiUploadButtonViewItem.getView().findViewById(R.id.toggleWifiUploadButton);
		facebookEnabled = (CheckBox) toggleFacebookButtonViewItem.getView().findViewById(R.id.toggleFacebookButton);
		twitterEnabled = (CheckBox) toggleTwitterButtonViewItem.getView().findViewById(R.id.toggleTwitterButton);
		webmailEnabled = (CheckBox) toggleWebmailButton.getView().findViewById(R.id.toggleWebmailButton);
		
		// The wifi only option is saved together with the other settings.
		wifiOnlyUpload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (inValuesUpdateMode) {
				}
			}
		});
		// Initial state comes from UploadPrefs; the option is written back only in saveSettings.
		wifiOnlyUpload.setChecked(UploadPrefs.getUseWifiOnlyOption(this));
		
		facebookEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// Checking the box is reverted at once, under the update flag so this listener
				// does not run its logout branch, and the login screen is started; the box becomes
				// checked only when doOnResume reloads a profile whose Facebook status is true.
				if (!inValuesUpdateMode) {
					if (isChecked) {
						inValuesUpdateMode = true;
						buttonView.setChecked(false);
						inValuesUpdateMode = false;
						doFacebookLogin();					
					} else {
						// Unchecking logs out immediately and hides the social mode and like rows
						// without waiting for the server.
						doFacebookLogout();
						showSocialModeSection(false);
					}
				}
			}
		});
		
		twitterEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Same pattern as Facebook: checking reverts the box and opens the Twitter login,
				// unchecking clears the Twitter credentials.
				if (!inValuesUpdateMode) {
					if (isChecked) {
						inValuesUpdateMode = true;
						buttonView.setChecked(false);
						inValuesUpdateMode = false;						
						doTwitterLogin();
					} else {
						doTwitterLogout();
					}
				}
			}
		});
		
		webmailEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Same pattern again: checking reverts the box and opens the webmail connect
				// screen, unchecking disconnects.
				if (!inValuesUpdateMode) {
					if (isChecked) {
						inValuesUpdateMode = true;
						buttonView.setChecked(false);
						inValuesUpdateMode = false;
						doWebmailConnect();
					} else {
						doWebmailDisconnect();
					}
				}
			}
		});
		
        buildLikeKlipfansSection();
		buildSignoutSection();
		buildAboutSection();
		// Called after every row of the section has been added.
		servicesSection.commit();

		// Uses the checkbox state right after inflation; updateUserValues sets it again once the
		// profile arrives.
		showSocialModeSection(facebookEnabled.isChecked());
		
		// On the first build userProfile is still null, so the row starts hidden; on a rebuild
		// from changeContentView it is shown only for addresses EmailUtils treats as webmail,
		// while updateUserValues shows it for any non-null email.
		if ( userProfile!=null && userProfile.getEmail()!=null ){
			showWebmailSection(EmailUtils.isWebmailAddress(userProfile.getEmail()));
		} else {
			showWebmailSection(false);
		}
	}

	protected void doWebmailDisconnect() {
		klipController.disableWebmailUser();
	}


	/**
	 * Reads userProfile without a null check, so it relies on the profile having been loaded. The
	 * names of providers already connected go to the connect screen as a String array in a fixed
	 * order: if only yahoo and gmail report true, the extra is ["yahoo", "gmail"].
	 */
	protected void doWebmailConnect() {
		ArrayList<String> providers = new ArrayList<String>();
		if ( userProfile.getHotmailStatus() ){
			providers.add("hotmail");
		}
		if ( userProfile.getYahooStatus() ){
			providers.add("yahoo");
		}
		if ( userProfile.getGmailStatus() ){
			providers.add("gmail");
		}
		if ( userProfile.getAolStatus() ){
			providers.add("aol");
		}
		Intent intent = new Intent(this, WebmailConnectActivity.class);
		intent.putExtra("WebmailConnected", providers.toArray( new String[providers.size()] ));
		startActivity(intent);
	}

	/**
	 * Empty body with no super call, so the framework's saved view state is not reapplied; field
	 * values come from the profile reload in doOnResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { }

	/**
	 * Show/hide the Social mode section according to the Facebook on/off checkbox. 
	 */
	private void showSocialModeSection(boolean show) {
		View innerView = (View) socialModeSettings.getView().getTag();  
		View innerViewLiked = (View) likeKlipfansButton.getView().getTag();
		if (show){
			innerView.setVisibility(View.VISIBLE);
			if (socialModeSettings.hasTopDivider() && socialModeSettings.getTopDividerView() != null ){
				socialModeSettings.getTopDividerView().setVisibility(View.VISIBLE);
			}
			if (socialModeSettings.hasBottomDivider() && socialModeSettings.getBottomDividerView() != null ){
				socialModeSettings.getBottomDividerView().setVisibility(View.VISIBLE);
			}
			innerViewLiked.setVisibility(View.VISIBLE);
			if (likeKlipfansButton.hasTopDivider() && likeKlipfansButton.getTopDividerView() != null ){
				likeKlipfansButton.getTopDividerView().setVisibility(View.VISIBLE);
			}
			if (likeKlipfansButton.hasBottomDivider() && likeKlipfansButton.getBottomDividerView() != null ){
				likeKlipfansButton.getBottomDividerView().setVisibility(View.VISIBLE);
			}
		} else {
			innerView.setVisibility(View.GONE);
			innerViewLiked.setVisibility(View.GONE);
			if (socialModeSettings.hasTopDivider() && socialModeSettings.getTopDividerView() != null){
				socialModeSettings.getTopDividerView().setVisibility(View.GONE);
			}
			if (socialModeSettings.hasBottomDivider() && socialModeSettings.getBottomDividerView() != null){
				socialModeSettings.getBottomDividerView().setVisibility(View.GONE);
			}
			if (likeKlipfansButton.hasTopDivider() && likeKlipfansButton.getTopDividerView() != null){
				likeKlipfansButton.getTopDividerView().setVisibility(View.GONE);
			}
			if (likeKlipfansButton.hasBottomDivider() && likeKlipfansButton.getBottomDividerView() != null){
				likeKlipfansButton.getBottomDividerView().setVisibility(View.GONE);
			}
		}
		
		servicesSection.requestLayout();
	}
	
	/**
	 * Show/hide the Change password section depending on whether the user has a password. 
	 */
	private void showChangePasswordSection(boolean show) {
		// Same visibility handling for the change password row, followed by a layout pass on the
		// personal section.
		View innerView = (View) changePasswordButton.getView().getTag();
		if (show){
			innerView.setVisibility(View.VISIBLE);
			if (changePasswordButton.hasTopDivider() && changePasswordButton.getTopDividerView() != null ){
				changePasswordButton.getTopDividerView().setVisibility(View.VISIBLE);
			}
			if (changePasswordButton.hasBottomDivider() && changePasswordButton.getBottomDividerView() != null ){
				changePasswordButton.getBottomDividerView().setVisibility(View.VISIBLE);
			}
		} else {
			innerView.setVisibility(View.GONE);
			if (changePasswordButton.hasTopDivider() && changePasswordButton.getTopDividerView() != null){
				changePasswordButton.getTopDividerView().setVisibility(View.GONE);
			}
			if (changePasswordButton.hasBottomDivider() && changePasswordButton.getBottomDividerView() != null){
				changePasswordButton.getBottomDividerView().setVisibility(View.GONE);
			}
		}
		personalSection.requestLayout();
	}
	
	
	/**
	 * Show/hide the Webmail connection toggle.
	 */
	private void showWebmailSection(boolean show) {
		// Same visibility handling for the webmail toggle row in the services section.
		View innerView = (View) toggleWebmailButton.getView().getTag();
		if (show){
			innerView.setVisibility(View.VISIBLE);
			if (toggleWebmailButton.hasTopDivider() && toggleWebmailButton.getTopDividerView() != null ){
				toggleWebmailButton.getTopDividerView().setVisibility(View.VISIBLE);
			}
			if (toggleWebmailButton.hasBottomDivider() && toggleWebmailButton.getBottomDividerView() != null ){
				toggleWebmailButton.getBottomDividerView().setVisibility(View.VISIBLE);
			}
		} else {
			innerView.setVisibility(View.GONE);
			if (toggleWebmailButton.hasTopDivider() && toggleWebmailButton.getTopDividerView() != null){
				toggleWebmailButton.getTopDividerView().setVisibility(View.GONE);
			}
			if (toggleWebmailButton.hasBottomDivider() && toggleWebmailButton.getBottomDividerView() != null){
				toggleWebmailButton.getBottomDividerView().setVisibility(View.GONE);
			}
		}
		servicesSection.requestLayout();
	}

	/**
	 * Sends blank values for the three Twitter keys without waiting for the result, and clears the
	 * local model status and the Twitter sharing option at once, whatever the server answers.
	 */
	protected void doTwitterLogout() {
		HashMap<String, String> valuesToUpdate = new HashMap<String, String>();

		valuesToUpdate.put("twitterid", ""); 
		valuesToUpdate.put("twittersecret", "");
		valuesToUpdate.put("twittertoken", "");
		
		klipController.updateUser(valuesToUpdate,
				new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {
					@Override
					public void onAsyncOperationCompleted(UpdateUserResult result) {
						// Nothing to do.
					}

					@Override
					public Handler getHandler() {
						return SettingsActivity.this.getHandler();
					}
				});
		
		if ( klipController.getKlipModel()!=null ){
			User user = klipController.getKlipModel().getUser();
			if ( user!= null ){
				user.setTwitterStatus(false);
			}
		}
		
		SharingPrefs.instance().setUseTwitterSharingOption(false);
	}

	/**
	 * Login runs in its own activity; the checkbox state is refreshed from the server profile on
	 * the next resume.
	 */
	protected void doTwitterLogin() {
		Intent intent = IntentUtils.buildTwitterLoginIntent(this);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}

	/**
	 * Blanks the Facebook token on the server without waiting for the result, then clears the
	 * local model status and the Facebook sharing option at once.
	 */
	protected void doFacebookLogout() {
		HashMap<String, String> valuesToUpdate = new HashMap<String, String>();
		valuesToUpdate.put("facebooktoken", ""); // Erase the facebook token on the server user.
	
		klipController.updateUser(valuesToUpdate,
				new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {
					@Override
					public void onAsyncOperationCompleted(UpdateUserResult result) {
						// Nothing to do.
					}

					@Override
					public Handler getHandler() {
						return SettingsActivity.this.getHandler();
					}
				});
		
		if ( klipController.getKlipModel()!=null ){
			User user = klipController.getKlipModel().getUser();
			if ( user!= null ){
				user.setFacebookStatus(false);
			}
		}
		
		SharingPrefs.instance().setUseFacebookSharingOption(false);
	}

	protected void doFacebookLogin() {
		Intent intent = IntentUtils.buildFacebookLoginIntent(this, "settings", "check-facebook-service", null, null);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}

	/**
	 * Fields are added in this order: first name, last name, username, email, change password,
	 * birthdate, gender. Widget references are looked up after inflation by the ids
	 * buildTextEditViewItem assigned.
	 */
	private void buildPersonalSection() {
		// Create the first name field.
		String defaultFirstNameValue = "";
		// The trailing 60 becomes a LengthFilter in buildTextEditViewItem.
		ViewItem firstNameViewItem = new ViewItem(buildTextEditViewItem(R.layout.template_edit_box,
																		R.id.settingsFirstNameField,
				                                                        R.string.SETTINGS_FIRSTNAME_HINT,
                                                                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 
                                                                        defaultFirstNameValue,
                                                                        60)); // ViewItem with maximum length of 60
		personalSection.addViewItem(firstNameViewItem);
		
		// Create the last name field.
		String defaultLastNameValue = "";
		ViewItem lastNameViewItem = new ViewItem(buildTextEditViewItem(R.layout.template_edit_box, 
				                         													R.id.settingsLastNameField,
				                         													R.string.SETTINGS_LASTNAME_HINT, 
				                         													InputType.TYPE_TEXT_VARIATION_PERSON_NAME, defaultLastNameValue,
				                         													60)); // ViewItem with maximum length of 60
		personalSection.addViewItem(lastNameViewItem);
		lastNameViewItem.setTopDivider(true);
		
		// Create the user name field.
		String defaultUsernameValue = "";
		ViewItem usernameViewItem = new ViewItem(buildTextEditViewItem(R.layout.template_edit_box, 
                															R.id.settingsUsernameField, 
                															R.string.SETTINGS_USERNAME_HINT, 
                															InputType.TYPE_TEXT_VARIATION_PERSON_NAME, defaultUsernameValue,
                															23)); // ViewItem with maximum length of 23
		personalSection.addViewItem(usernameViewItem);
		usernameViewItem.setTopDivider(true);
		
		// Create the email field.
		String defaultEmailValue = "";
		// Built with the overload that has no maximum length, so no length filter is installed.
		ViewItem emailViewItem = new ViewItem(buildTextEditViewItem(R.layout.template_edit_box, 
                R.id.settingsEmailField, R.string.SETTINGS_EMAIL_HINT, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, defaultEmailValue));
		personalSection.addViewItem(emailViewItem);
		emailViewItem.setTopDivider(true);
		
		// Change password Button.
		changePasswordButton = new ViewItem(buildViewItem(R.layout.template_change_password));
		changePasswordButton.setClickable(true);
		changePasswordButton.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPasswordChange();
			}
		});
			
		changePasswordButton.setTopDivider(true);
		personalSection.addViewItem(changePasswordButton);
		
		String defaultBirthdateValue = "";
		ViewItem birthdateViewItem = new ViewItem(buildTextEditViewItem(R.layout.template_edit_box, 
                															R.id.settingsBirthdateField, 
                															R.string.SETTINGS_BIRTHDATE_HINT, 
                															InputType.TYPE_TEXT_VARIATION_URI, defaultBirthdateValue));
		personalSection.addViewItem(birthdateViewItem);
		birthdateViewItem.setTopDivider(true);
		
		firstNameEdit = (KlipEditText) firstNameViewItem.getView()
				.findViewById(R.id.settingsFirstNameField);
		firstNameEdit.filterIllegalCharactersName();
		lastNameEdit = (KlipEditText) lastNameViewItem.getView()
				.findViewById(R.id.settingsLastNameField);
		lastNameEdit.filterIllegalCharactersName();
		usernameEdit = (KlipEditText) usernameViewItem.getView()
									.findViewById(R.id.settingsUsernameField);
		usernameEdit.filterIllegalCharactersUsername();
		usernameEdit.setMaxLength(60);
		emailEdit = (KlipEditText) emailViewItem.getView().findViewById(R.id.settingsEmailField);
		birthdayEdit = (KlipEditText) birthdateViewItem.getView().findViewById(R.id.settingsBirthdateField);
		
		// Not focusable, so a tap reaches the click listener and opens the date picker instead of
		// the keyboard.
		birthdayEdit.setFocusable(false);
		birthdayEdit.setFocusableInTouchMode(false);
		
		birthdayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showBirthdateSelector();
            }
		});
		
		// Every change to the username text, whether typed or set in code, runs the availability
		// check.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				checkIfNameTaken();
			}
		});

		ViewItem genderViewItem = new ViewItem(buildViewItem(R.layout.template_radiobutton));
		genderOption = (RadioGroup) genderViewItem.getView().findViewById(R.id.genderOptionGroup);
		personalSection.addViewItem(genderViewItem);
		genderViewItem.setTopDivider(true);
		personalSection.commit();
		
		// Initial the Change Password Section to be hidden until we initially determine in get User response if we have a password.
		showChangePasswordSection(false);
	}

	
	/**
	 * Password change runs in its own activity, reached from the change password row.
	 */
	protected void doPasswordChange(){
		Intent intent = IntentUtils.buildChangePasswordIntent(this);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
	}
	
	/**
	 * Runs get users service in order to verify if the current user name is already reserved.
	 */
	protected void checkIfNameTaken() {
		if ( userProfile != null ){  // If user profile not initiated, we cant validate the user name.
			if (usernameEdit.getText().toString().length() < 1) {
				// No handle length issues.
				usernameEdit.setTextColor(getResources().getColor(R.color.dim_foreground_holo_light));
				doneButton.setEnabled(true);
			} else { // Need to call check name task.
				if ( checkUsernameTaskRunning ){
					usernameEditDirty = true;  // Set the username edit dirty if the task is runing currently and invoke a major refresh when done.
				} else {
					usernameEditDirty = false; // Clear the dirty flag, since we are starting the task.
					checkUsernameTaskRunning = true; // Set the check username task is currently running.
					klipController.getUsers(usernameEdit.getText().toString(), existingUsersCallback);
				}
			}
		}
	}
	
	/**
	 * Check if the user name is not conflicting with other user.
	 * If the user name conflict with a different user, then show Red on it and do not allow saving this user name.
	 */
	AsyncOperationCompletedHandlerableObserver<ExistingUsers> existingUsersCallback = 
			new AsyncOperationCompletedHandlerableObserver<ExistingUsers>() {
				@Override
				public void onAsyncOperationCompleted(ExistingUsers result) {					
					if ( result != null && result.getTotalCount() > 0 ){
						boolean valid = true;
						for (ExistingUser existingUser : result.getUsers()) {
							String existingUid = existingUser.getUid();
							String existingHandle = existingUser.getHandle();
							if ( existingUid != null && existingHandle != null && existingHandle.equalsIgnoreCase(usernameEdit.getText().toString()) ){
								if (!existingUid.equals(userProfile.getUserId())) {
									valid = false;
									break;
								} 
							}
						} 
						
						if ( !valid ){
							usernameEdit.setTextColor(Color.RED);
							doneButton.setEnabled(false);
						} else {
							usernameEdit.setTextColor(getResources().getColor(R.color.SETTINGS_LINK_BUTTON_LABEL_COLOR));
							doneButton.setEnabled(true);
						}
					} else {
						usernameEdit.setTextColor(getResources().getColor(R.color.SETTINGS_LINK_BUTTON_LABEL_COLOR));
						doneButton.setEnabled(true);
					}
					
					// Cleared before the dirty re-check, so that checkIfNameTaken starts a fresh
					// request instead of only marking the edit dirty again.
					checkUsernameTaskRunning = false;
					if ( usernameEditDirty ){
						checkIfNameTaken();						
					}
				}

				@Override
				public Handler getHandler() {
					return SettingsActivity.this.getHandler();
				}
	};
	
	/**
	 * Seeds the date from the profile or today, then shows the dialog; Activity keeps a created
	 * dialog per id, so onCreateDialog runs only on its first show.
	 */
	protected void showBirthdateSelector() {
		setCurrentBirthdate();
		showDialog(DATE_DIALOG_ID);		
	}

	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// A three-part text in the birthdate field overrides the values setCurrentBirthdate
			// derived from the profile.
			refreshCurrentBirthdate();
			datePickerDialog = new CustomTitleDatePickerDialog(this, datePickerListener, birthYear, birthMonth, birthDay);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			  // Caps the picker at the current moment so no future date can be chosen.
			  datePickerDialog.getDatePicker().setMaxDate( Calendar.getInstance().getTimeInMillis() );  // Max date is supported from API 11.
			} else {
				// On older platforms, attach a listener that keeps the date from going past today.
				Field mDatePickerField = null;
				DatePicker mDatePickerInstance = null;
				try {
					// Reads DatePickerDialog's private mDatePicker field by reflection and
					// re-initialises it with dateListener; if any step throws, the trace is
					// printed and the dialog is returned without that listener.
					mDatePickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
					mDatePickerField.setAccessible(true);
					mDatePickerInstance = (DatePicker) mDatePickerField.get(datePickerDialog);
					mDatePickerInstance.init(birthYear, birthMonth, birthDay, dateListener);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			return datePickerDialog;
		}
		// Any other dialog id gets no dialog.
		return null;
	}
	
	/**
	 * If the picked date is after now, the picker is reset to today's year, month and day; the
	 * title is updated with whichever date remains.
	 */
	private DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth){

			Calendar now = Calendar.getInstance();
			Calendar newDate = Calendar.getInstance();
			newDate.set(year, monthOfYear, dayOfMonth);
			if (now.before(newDate)){
		    	year = now.get(Calendar.YEAR);
		    	monthOfYear = now.get(Calendar.MONTH);
		    	dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
				// Re-initialising with the same listener keeps the clamp active for later changes.
				view.init(year, monthOfYear, dayOfMonth, dateListener);
			}
			// Update the title to the new date.
    	    datePickerDialog.updateTitle(year, monthOfYear, dayOfMonth);					    
		}
	};

	/**
	 * Stores the chosen date and writes it as month/day/year with the month made one-based and no
	 * zero padding: month 2, day 5 and year Y give "3/5/Y".
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			birthYear = selectedYear;
			birthMonth = selectedMonth;
			birthDay = selectedDay;
			birthdayEdit.setText(new StringBuilder()
					.append(birthMonth + 1).append("/").append(birthDay).append("/").append(birthYear));
			
			birthyearEdit.setText(String.format("%d", birthYear));
			
		    // Passing a null listener means no callback fires for this re-initialisation.
		    birthdayPickerResult.init(birthYear, birthMonth, birthDay, null);
		}
	};

	/**
	 * Parses month/day/year text with the day parsed first; text that does not split into three
	 * parts leaves the fields as they were. On a parse failure, values parsed before it stay:
	 * "x/5/Y" sets birthDay to 5 and then fails on the month.
	 */
	public void refreshCurrentBirthdate() {
		String[] dateParts = birthdayEdit.getText().toString().split("/");
		if ( dateParts.length == 3 ){
			try {
				birthDay = Integer.parseInt(dateParts[1]);
				birthMonth =  Integer.parseInt(dateParts[0]) - 1;
				birthYear = Integer.parseInt(dateParts[2]);
			} catch (NumberFormatException ex){
				logger.warn(ex.getMessage(), ex);
			}
		} 
	}
	
	/**
	 * Uses the profile birthdate when it splits into three numeric parts; a short "03/14" splits
	 * into two and falls back to today's date, as does a parse failure.
	 */
	public void setCurrentBirthdate() {
		Calendar c = Calendar.getInstance(); // Current date.
		boolean profileHasBirthday = false;
		if ( userProfile!=null && userProfile.getBirthdate()!=null ){
		  String[] dateParts = userProfile.getBirthdate().split("/");
		  if ( dateParts.length == 3 ){
			try {
				birthDay = Integer.parseInt(dateParts[1]);
				birthMonth =  Integer.parseInt(dateParts[0]) - 1;
				birthYear = Integer.parseInt(dateParts[2]);
				profileHasBirthday = true;
			} catch (NumberFormatException ex){
				logger.warn(ex.getMessage(), ex);
			}
		  }
		} 
		
		if (!profileHasBirthday) {
			birthYear = c.get(Calendar.YEAR);
			birthMonth = c.get(Calendar.MONTH);
			birthDay = c.get(Calendar.DAY_OF_MONTH);
		}
	}
	
	/**
	 * Two rows, send feedback then help, each dispatched through onTextButtonClicked by the id it
	 * was given.
	 */
	private void buildFeedbackSection() {
		ViewItem sendFeedbackButtonViewItem = new ViewItem(buildTextButtonViewItem(R.layout.template_feedback_button, 
																							R.id.sendFeedbackButton,
				                                                                            R.string.SETTINGS_SENDFEEDBACK_BUTTON_TXT));
		feedbackSection.addViewItem(sendFeedbackButtonViewItem);
		
		// Help.
		ViewItem helpButtonViewItem = new ViewItem(buildTextButtonViewItem(R.layout.template_feedback_button, 
						  																R.id.helpButton, 
						  																R.string.SETTINGS_HELP_BUTTON_TXT));
		feedbackSection.addViewItem(helpButtonViewItem);
		helpButtonViewItem.setTopDivider(true);
		
		feedbackSection.commit();
	}
	

	private class UiTableViewClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {}
	}
	
	
	/**
	 * Build a view item for the Buttons.
	 * @param templateId The layout to inflate.
	 * @param viewId The id given to the button.
	 * @param labelResource The button label.
	 * @return The inflated view.
	 */
	private View buildTextButtonViewItem(int templateId, int viewId, int labelResource) {
		// The template's TextView, found by a shared placeholder id, is given viewId so
		// onTextButtonClicked can tell the rows apart; if the template lacks it, the view is
		// returned without label or listener.
		View newItem = buildViewItem(templateId);
		TextView targetView = (TextView) newItem.findViewById(R.id.templateFeedbackButtonId);
		if ( targetView != null ){
			targetView.setId(viewId);
			targetView.setText(labelResource);
			
			targetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					TextView tv = (TextView) v;
					if ( tv != null ){
						onTextButtonClicked(tv.getId());
					}
				}
			});
		}
		return newItem;
	}
	

	/**
	 * Dispatches by the id given in buildTextButtonViewItem; any other id is ignored.
	 */
	protected void onTextButtonClicked(int id) {
		switch (id) {
		case R.id.sendFeedbackButton:
			doSendFeedback();
		    break;
		case R.id.helpButton:
			doHelp();
			break;
        case R.id.signoutButton:
        	showLogoutDialog();
        	break;
        case R.id.aboutButton:
        	doAbout();
        	break;
        case R.id.likeKlipfans:
        	doLikeKlipfansOnFacebook();
        	break;
		default:
			break;
		}
	}
	

	private void showLogoutDialog() {
        // Only the negative button gets a listener here; clicking it dismisses the dialog and
        // signs out through klipController, while the other button keeps the dialog's own
        // behaviour.
        final TwoButtonMessageDialog messageDialog = new TwoButtonMessageDialog(this,  
                getResources().getString(R.string.TITLE_SIGNOUT_LABEL) ,  getResources().getString(R.string.TEXT_SIGNOUT_LABEL), 										   
                getResources().getString(R.string.NO), getResources().getString(R.string.YES));
         
        messageDialog.setOnShowListener(new OnShowListener() {
              @Override
              public void onShow(DialogInterface dialog) {
                    messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                              messageDialog.dismiss();
                              klipController.signout();
                         }
                    });
              }

         });
       messageDialog.show();
	}

	/**
	 * Build a basic view item.
	 * @param templateId The layout to inflate.
	 * @return The inflated view.
	 */
	private View buildViewItem(int templateId) {
		// Inflating with a null parent means the template root's layout parameters are not applied
		// at this point.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(templateId, null);
	}

		
	
	/**
	 * Date picker dialog whose title shows the picked date as weekday name then day/month/year,
	 * for example month index 2 and day 5 give a title ending "05/03/" and the year, unlike the
	 * month/day/year order of the birthdate field.
	 */
	class CustomTitleDatePickerDialog extends DatePickerDialog {
	    public CustomTitleDatePickerDialog(Context context,
                                                             OnDateSetListener callBack, 
                                                             int year,
                                                             int monthOfYear, 
                                                             int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			updateTitle(year, monthOfYear, dayOfMonth);
		}
	    
	    @Override
	    public void onDateChanged(DatePicker view, int year, int month, int day) {
	      updateTitle(year, month, day);
	    }

	    private void updateTitle(int year, int month, int day) {
	    	// Starts from now and replaces year, month and day, keeping the current time of day;
	    	// month is zero-based, as the picker gives it.
	    	Calendar mCalendar = Calendar.getInstance();
	    	mCalendar.set(Calendar.YEAR, year);
	    	mCalendar.set(Calendar.MONTH, month);
	    	mCalendar.set(Calendar.DAY_OF_MONTH, day);
	    	setTitle(getFormat().format(mCalendar.getTime()));
	    }

	    public SimpleDateFormat getFormat() {
	       // A new format in the default locale is built on every call.
	       return new SimpleDateFormat("EEEE dd/MM/yyyy");
	    }
	  }
	
	
	/**
	 * Build a view item for the Button.
	 * @param templateId The layout to inflate.
	 * @param viewId The id given to the checkbox.
	 * @param labelResource The toggle label.
	 * @return The inflated view.
	 */
	private View buildToggleViewItem(int templateId, int viewId, int labelResource) {
		View newItem = buildViewItem(templateId);
		final TextView targetTextView = (TextView) newItem.findViewById(R.id.templateToggleButtonId);
		if ( targetTextView != null ){
			targetTextView.setText(labelResource);
		}
		final CheckBox targetCheckboxView = (CheckBox) newItem.findViewById(R.id.templateToggleCheckboxId);
		if ( targetCheckboxView != null ){
			targetCheckboxView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					doToggleOptionChanged(buttonView.getId(), isChecked);
				}
			});
			targetCheckboxView.setId(viewId);
		}
		targetTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// User can click on the text, which will affect the check box action.
				if ( targetCheckboxView != null ){
					targetCheckboxView.toggle();
				}
			}
		});
		
		return newItem;
	}
	

	/**
	 * Empty hook reached from the listener set in buildToggleViewItem; buildServicesSection
	 * replaces that listener on all four toggles it creates.
	 */
	protected void doToggleOptionChanged(int id, boolean isChecked) {
	}
	
	/**
	 * Build a view item for the EditText.
	 * @param templateId The layout to inflate.
	 * @param viewId The id given to the edit field.
	 * @param hintResource The hint of the edit field.
	 * @return The inflated view.
	 */
	private View buildTextEditViewItem(int templateId, 
			                                  int viewId, 
			                                  int hintResource, 
			                                  int inputType, 
			                                  String defaultValue) {
		  // A maximum length of 0 means no length filter is installed.
		  return buildTextEditViewItem(templateId, 
                                   viewId, 
			                             hintResource, 
			                             inputType, 
			                             defaultValue, 
			                             0);
   }
	
	private View buildTextEditViewItem(int templateId, 
			                                  int viewId, 
			                                  int hintResource, 
			                                  int inputType, 
			                                  String defaultValue,
			                                  int maxLength) {
		 View newItem = buildViewItem(templateId);
		 EditText targetView = (EditText) newItem.findViewById(R.id.editBoxFieldId);
		 if ( targetView != null ){
			 targetView.setId(viewId);
			 targetView.setHint(hintResource);
			 targetView.setInputType(inputType);
			 targetView.setText(defaultValue);
			 // setFilters replaces the field's filters with only this LengthFilter.
			 if (maxLength != 0) {
				 InputFilter[] fArray = new InputFilter[1];
				 fArray[0] = new InputFilter.LengthFilter(maxLength);
				 targetView.setFilters(fArray);
			 }
		 }
		 return newItem;
   }
	
	/**
	 * If the package lookup fails, the version name stays blank and the subject is formatted with
	 * it. The chooser is started only when a mail intent could be built.
	 */
	private void doSendFeedback() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		String email = getResources().getString(R.string.SETTINGS_SEND_FEEDBACK_MESSAGE_BODY);
		String subject = getResources().getString(R.string.SETTINGS_SEND_FEEDBACK_SUBJECT, versionName);
		String to = getResources().getString(R.string.SETTINGS_SEND_FEEDBACK_SUPPORT_ADDRESS);
		ArrayList<String> recipients = new ArrayList<String>();
		recipients.add(to);
		Intent emailIntent = IntentUtils.buildSendEmailIntent(this, email, subject, recipients);
		
		if (emailIntent != null) {
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.SETTINGS_SEND_FEEDBACK_CHOOSER_TITLE)));
		}
	}

	/**
	 * Shows the application version in a one-button dialog.
	 */
	private void doAbout() {
		showDialogMessage(R.string.SETTINGS_ABOUT_TITLE, klipController.getApplicationVersion(), R.string.SETTINGS_ABOUT_BUTTON);
	}

	/**
	 * Records a help-centre event before opening the help page in a browser intent.
	 */
	private void doHelp() {
		Event event = new Event("View-help-center");
		klipController.sendEvent(event);
		
		final Intent webIntent = IntentUtils.buildWebNavigateIntent(getResources().getString(R.string.SETTINGS_HELP_PAGE_URI));
		startActivity(webIntent);
	}

	/**
	 * Records the event first, then opens the fixed page address in a browser intent.
	 */
	private void doLikeKlipfansOnFacebook() {
		Event event = new Event("FB-klipfans");
		klipController.sendEvent(event);
		
		final String facebookUri = "http://m.facebook.com/examplepage?id=000000000000000&_rdr";
		final Intent webIntent = IntentUtils.buildWebNavigateIntent(facebookUri);
		startActivity(webIntent);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
	}

	@Override
	protected void doOnPause() {
		Event event = new Event("Discovery-page-view");
		event.addProperty("Page", "Settings");
		event.addProperty("Visit-duration", (System.currentTimeMillis() - visitDurationTimestamp) / 1000L);
		klipController.sendEvent(event);
		googleEventsService.trackGooglePageView(event);
	}
	

	@Override
	public void doOnConfigurationChanged(Configuration newConfig) {
		
	    // Check if we are going into Tablet orientation and adjust using the new layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ // For 2.x devices ignore this change.
		  if ( DisplayUtils.amIOnTablet(this) ){
			changeContentView();
		  }
		}

	}
	
	
	/**
	 * Order matters: the new layout is set, the current edits are read from the old widgets before
	 * resetViews clears the references, the rows are rebuilt, and refreshContent repaints from the
	 * cached profile. The captured edits are then written back over the profile values so unsaved
	 * changes survive; setting the username text starts another name check.
	 */
	private void changeContentView(){		
		int screenWidth = DisplayUtils.getDisplayWidth(this);
		this.initContentView(screenWidth);
		
		String firstNameEdited = firstNameEdit.getText().toString();
		String emailEdited = emailEdit.getText().toString();
		String lastNameEdited = lastNameEdit.getText().toString();
		String usernameEdited = usernameEdit.getText().toString();
		String birthdateEdited = birthdayEdit.getText().toString();
		String birthyearEdited = birthyearEdit.getText().toString();
		String genderValue = "male";
		if (genderOption.getCheckedRadioButtonId() == R.id.optionFemale){
			genderValue = "female";
		}
		resetViews();
		
		initViews();
		refreshContent();
		
		firstNameEdit.setText(firstNameEdited);
		emailEdit.setText(emailEdited);
		lastNameEdit.setText(lastNameEdited);
		usernameEdit.setText(usernameEdited);
		birthdayEdit.setText(birthdateEdited);
		birthyearEdit.setText(birthyearEdited);
		
		// Gender is restored the same way updateUserValues reads it: male first, then female only
		// for "female".
		genderOption.check(R.id.optionMale);
		if (genderValue != null) {
			if ( genderValue.equals("female")) {
				genderOption.check(R.id.optionFemale);
			} 
		}
   }

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Builds the widgets once; the user data is loaded later in doOnResume.
		initViews();	
	}

	/**
	 * Looks up the top-level views in whatever layout is current, then builds feedback, personal
	 * and services sections in that order; the services section uses userProfile, and the show
	 * methods called during the build need their rows already assigned.
	 */
	private void initViews() {

		// Initialize views.
		cancelButton = (ImageButton) findViewById(R.id.settingsCancelButton);
		doneButton = (ImageButton) findViewById(R.id.settingsDoneButton);
		feedbackSection = (UITableView) findViewById(R.id.feedbackSection);
		personalSection = (UITableView) findViewById(R.id.personalSection);
		servicesSection = (UITableView) findViewById(R.id.servicesSection);
		birthyearEdit = (EditText) findViewById(R.id.birthyearHidden);
		
		birthdayPickerResult = (DatePicker) findViewById(R.id.birthdayPickerResult);

		buildFeedbackSection();
		buildPersonalSection();
		buildServicesSection();
		connectButtons();
	}
	
	
	/**
	 * Clears widget references and the update and dirty flags before a rebuild;
	 * checkUsernameTaskRunning is left alone, so a request still in flight finishes and clears it
	 * in its callback.
	 */
	private void resetViews() {
		socialModeSettings = null;
		changePasswordButton = null;
		toggleWebmailButton = null;
		likeKlipfansButton = null;
		firstNameEdit = null;
		lastNameEdit = null;
		usernameEdit = null;
		emailEdit = null;
		birthdayEdit = null;
		birthyearEdit = null;
		wifiOnlyUpload = null;
		facebookEnabled = null;
		twitterEnabled = null;
		webmailEnabled = null;
		genderOption = null;
		inValuesUpdateMode = false;
		usernameEditDirty = false;
	}
	

}
