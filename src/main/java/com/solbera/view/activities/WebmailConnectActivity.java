/*
 * Runs a multi-step flow that links a webmail account, switching one ViewFlipper between the
 * provider selector (child 4), import/invite options (0), a progress throbber (1), an embedded web
 * login (2) and an email/password form (3). For two providers, klipController returns a request
 * URL that loads in a WebView, and a "klip"-scheme redirect starts status polling. For the other
 * two, the typed credentials go to fetchWebmailByOpenInviter and then the same polling runs.
 * webmailStatusHandler polls every 200 ms until it gets a final answer; success or failure then
 * ends in doFinishCurrentImport. That method either closes the activity or resets to the selector,
 * depending on flowType. The async handlers and the click code share connectPhase, providerType
 * and connectedProviders, so a phase change decides whether a late status result is still acted
 * on.
 */
package com.solbera.view.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.PingResult;
import com.solbera.model.domain.User;
import com.solbera.model.service.PingService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipTextView;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.EmailUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class WebmailConnectActivity extends BaseKlipActivity {
	
	/**
	 * Only SIGNUP and SETTINGS are ever assigned to flowType, and doFinishCurrentImport branches
	 * on exactly these two.
	 */
	public enum ImportFlowType {SIGNUP, SETTINGS, FINDFRIENDS};
	public enum WebmailProviderType {YAHOO, GMAIL, HOTMAIL, AOL, UNKNOWN}
	/**
	 * connectPhase holds one of these values; webmailStatusHandler drops any result that arrives
	 * when the phase is not WEBMAIL_QUERY_STATUS.
	 */
	public enum WebmailConnectPhase {
		WEBMAIL_SELECT_PROVIDER,
		WEBMAIL_OPTIONS,
		WEBMAIL_AUTHORIZE,
		WEBMAIL_QUERY_STATUS,
		WEBMAIL_SUCCESS,
		WEBMAIL_FAILED
	}
	
	private String emailAddress;
	private WebmailProviderType providerType = WebmailProviderType.UNKNOWN;
	/**
	 * Stays at WEBMAIL_OPTIONS unless doOnResume finds extras without an address, which moves the
	 * flow to the selector.
	 */
	private WebmailConnectPhase connectPhase = WebmailConnectPhase.WEBMAIL_OPTIONS;
	/**
	 * Lowercase keys ("yahoo", "gmail", "hotmail", "aol") taken from the "WebmailConnected" extra
	 * or appended by addCurrentlyConnectedProvider; null until one of those runs.
	 */
	private String[] connectedProviders;
	private ImportFlowType flowType = ImportFlowType.SETTINGS;
	protected PingService pingService;
	
	@Inject
	public void setPingService(final PingService pingService) {
		this.pingService = pingService;
	}

	private static Logger logger = LoggerFactory.getLogger(WebmailConnectActivity.class);
		
	@InjectView(R.id.webmailLoginEmailTxt)
	protected KlipEditText webmailLoginEmailTxt;
	
	@InjectView(R.id.webmailLoginPasswordTxt)
	protected KlipEditText webmailLoginPasswordTxt;
		
	@InjectView(R.id.viewFlipper)
	protected ViewFlipper viewFlipper;
	
	@InjectView(R.id.connectCancelButton)
	protected ImageButton connectCancelButton;
	
	@InjectView(R.id.connectNextButton)
	protected KlipTextView connectNextButton;
	
	@InjectView(R.id.aolTableRow)
	protected View aolTableRow;
	@InjectView(R.id.gmailTableRow)
	protected View gmailTableRow;
	@InjectView(R.id.yahooTableRow)
	protected View yahooTableRow;
	@InjectView(R.id.hotmailTableRow)
	protected View hotmailTableRow;
	
	@InjectView(R.id.done_button_divider)
	protected ImageView connectNextButtonDivider; 
	
	@InjectView(R.id.connectScreenTitle)
	protected KlipTextView connectScreenTitle;
	
	@InjectView(R.id.connectDisclaimer)
	private KlipTextView connectDisclaimer;
	
	@InjectView(R.id.webmailConnectControl)
	private UITableView connectTableView;
	
	@InjectView(R.id.webmailInviteControl)
	private UITableView inviteTableView;
	
	private CheckBox importFriends;
	private CheckBox inviteFriends;
	
	private KlipTextView txtImportWebmail;
	private KlipTextView txtInviteWebmail;
	
	/**
	 * Set around setText calls made by the code itself, so the text watchers do not re-evaluate
	 * the login button for text the user did not type.
	 */
	private boolean internalUpdate = false;
	
	/**
	 * Keeps doOnResume from applying the intent extras again on later resumes, which would undo
	 * the user's progress.
	 */
	private boolean extrasApplied = false;
	
	@Inject
	protected UserSessionService userSessionService;

	/**
	 * Layout choice, for example: a tablet gets the tablet layout; otherwise displayMode 600 picks
	 * the 480 layout and 720 or more picks the 720 layout.
	 */
	@Override
	protected void initContentView(int displayMode) {
		if (DisplayUtils.amIOnTablet(this)) {
			setContentView(R.layout.webmail_connect_tablet);
		} else {
			if (displayMode < 720) {
				setContentView(R.layout.webmail_connect_480);
			} else {
				setContentView(R.layout.webmail_connect_720);
			}
		}
		
		// setup import table item
		int layoutTemplate;
		if(DisplayUtils.amIOnTablet(this)) {
			layoutTemplate = R.layout.template_import_webmail_tablet;
		} else {
			layoutTemplate = R.layout.template_import_webmail;
		}
		
		// The checkbox and label references must be looked up here, before connectButtons runs,
		// because it registers listeners on importFriends and inviteFriends.
		ViewItem viewItemImport = new ViewItem(buildTextViewItem(layoutTemplate));
		connectTableView.addViewItem(viewItemImport);
		this.importFriends = (CheckBox) viewItemImport.getView().findViewById(R.id.optionImportWebmail);
		this.txtImportWebmail = (KlipTextView) viewItemImport.getView().findViewById(R.id.txtImportWebmail);
		connectTableView.commit();
		
		// setup invite table item
		int layoutTemplate2;
		if(DisplayUtils.amIOnTablet(this)) {
			layoutTemplate2 = R.layout.template_invite_webmail_tablet;
		} else {
			layoutTemplate2 = R.layout.template_invite_webmail;
		}
		ViewItem viewItemInvite = new ViewItem(buildTextViewItem(layoutTemplate2));
		inviteTableView.addViewItem(viewItemInvite);
		this.inviteFriends = (CheckBox) viewItemInvite.getView().findViewById(R.id.optionInviteWebmail);
		this.txtInviteWebmail = (KlipTextView) viewItemInvite.getView().findViewById(R.id.txtInviteWebmail);
		inviteTableView.commit();
		
		connectButtons();
		connectValidators();
		
		// reportToMixpanel reads the intent extras and may overwrite emailAddress and
		// providerType, so it runs last here.
		this.reportToMixpanel("Webmail-invite-all-prompt");
	}
	
	/**
	 * Each watcher passes the current email/password pair to updateAuthorizeNextButtonState, so
	 * the next button follows whichever field changed last.
	 */
	private void connectValidators() {
		webmailLoginEmailTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!internalUpdate) {
					updateAuthorizeNextButtonState(s.toString(),
							WebmailConnectActivity.this.webmailLoginPasswordTxt
									.getText().toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		webmailLoginPasswordTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!internalUpdate) {
					updateAuthorizeNextButtonState(WebmailConnectActivity.this.webmailLoginEmailTxt
									.getText().toString(), s.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
	}
	
	private boolean validLoginValues(String userValue, String passValue) {
		boolean valid = false;
		if(userValue != null && passValue != null) {
			if(passValue.trim().length() == 0) {
				valid = false;
			} else {
				valid = EmailUtils.isEmailValid(userValue);
			}
		} 
		
		return valid;
	}
	
	private void connectButtons() {
		// next 
		connectNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doNextButtonClicked();
			}
		});
		
		connectCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancelButtonClicked();
			}
		});
		
		this.aolTableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doProviderSelected(WebmailProviderType.AOL);
			}
		});
		
		this.yahooTableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doProviderSelected(WebmailProviderType.YAHOO);
			}
		});
		
		this.hotmailTableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doProviderSelected(WebmailProviderType.HOTMAIL);
			}
		});
		
		this.gmailTableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doProviderSelected(WebmailProviderType.GMAIL);
			}
		});
		
		// Invite depends on import: unchecking import clears invite. The resulting call to the
		// invite listener with false changes nothing, so the two listeners do not loop.
		this.importFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked) {
					inviteFriends.setChecked(false);
				}
				updateImportOptionsNextButtonState();
			}
			
		});
		
		// Checking invite forces import on; the import listener then sees true and leaves invite
		// alone.
		this.inviteFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					importFriends.setChecked(true);
				}
				updateImportOptionsNextButtonState();
			}

		});
		
	}
	
	/**
	 * Labels must be set before the options screen shows, because the import/invite texts are
	 * built from providerType.
	 */
	private void doProviderSelected(WebmailProviderType type) {
		this.providerType = type;
		
		updateUiWithProviderStrings();
		this.connectPhase = WebmailConnectPhase.WEBMAIL_OPTIONS;
		showImportOptionsScreen();
	}
	
	/**
	 * Only the selector phase closes the activity directly. In every other phase,
	 * doFinishCurrentImport(false) either finishes (signup) or resets to the selector (settings).
	 */
	@Override
	public void onBackPressed() {
		boolean shouldCloseActivity = false;
		if (this.connectPhase == WebmailConnectPhase.WEBMAIL_SELECT_PROVIDER) {
			shouldCloseActivity = true;
		}

		this.doFinishCurrentImport(false);		
		
		if (shouldCloseActivity) {
			finish();
			overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
		}
	}
	
	protected void doCancelButtonClicked() {
		// Mixpanel Event - Webmail-invite-all-cancel
		this.reportToMixpanel("Webmail-invite-all-cancel");
		onBackPressed();	
	}

	/**
	 * This runs on every resume, but the extras are applied only on the first one. An address
	 * extra starts the signup flow at the options screen.
	 * Extras without an address start the settings flow at the selector. With no extras the
	 * current state is kept.
	 */
	@Override
	protected void doOnResume() {
		// see if there is an extra on the intent
		Bundle extras = this.getIntent().getExtras();
		// getExtras() is read again inside, so emailAddress always comes from the current intent.
		if (extras != null && !this.extrasApplied) {
			this.extrasApplied = true;
			this.emailAddress = this.getIntent().getExtras().getString("WebmailAddress");
			if (this.emailAddress != null) {
				this.connectPhase = WebmailConnectPhase.WEBMAIL_OPTIONS; 
				this.flowType = ImportFlowType.SIGNUP;
				
				// Filling the email field programmatically must not trigger validation of the
				// login button.
				this.internalUpdate = true;
				this.webmailLoginEmailTxt.setText(this.emailAddress);
				this.internalUpdate = false;
				// An address with an unrecognised domain gives UNKNOWN, and the layout's default
				// texts are left in place.
				this.providerType = detectProviderType();
				if (this.providerType != WebmailProviderType.UNKNOWN) {
					updateUiWithProviderStrings();
				}
			} else {
				// The settings entry starts at the selector, with rows for providers that are
				// already connected hidden.
				this.connectPhase = WebmailConnectPhase.WEBMAIL_SELECT_PROVIDER;
				this.flowType = ImportFlowType.SETTINGS;
				// hide next button
				showNextButton(false);
				// check for already setup webmail launched from settings
				this.connectedProviders = extras.getStringArray("WebmailConnected");
				updateProviderSelectionButtons();
				showSelectorScreen();
			}
		}
	}
	
	/**
	 * Only hides rows and never shows them again. Null entries and unknown keys are skipped, and
	 * an empty or null array leaves all four rows visible.
	 */
	protected void updateProviderSelectionButtons() {
		if (this.connectedProviders != null && this.connectedProviders.length > 0) {
			for(String provider : this.connectedProviders) {
				if (provider != null) {
					if (provider.equals("yahoo")) {
						this.yahooTableRow.setVisibility(View.GONE);
					} else if (provider.equals("gmail")) {
						this.gmailTableRow.setVisibility(View.GONE);
					} else if (provider.equals("hotmail")) {
						this.hotmailTableRow.setVisibility(View.GONE);
					} else if (provider.equals("aol")) {
						this.aolTableRow.setVisibility(View.GONE);
					}
				}
			}
		}
		
	}
	
	private void updateUiWithProviderStrings() {
		connectDisclaimer.setText(String.format(getString(R.string.LINK_TO_WEBMAIL_PASS_SPLIT_FLOW),
				getProviderLabelByType(providerType)));
		txtImportWebmail.setText(String.format(getString(R.string.WEBMAIL_IMPORT_LABEL), getProviderLabelByType(providerType)));
		txtInviteWebmail.setText(String.format(getString(R.string.WEBMAIL_INVITE_LABEL), getProviderLabelByType(providerType)));
		connectScreenTitle.setText(getProviderLabelByType(providerType));
	}
	
	/**
	 * UNKNOWN maps to an empty string, so formatted labels then have nothing inserted.
	 */
	private String getProviderLabelByType(WebmailProviderType providerType) {
		String label = "";
		switch(providerType) {
			case YAHOO:		
				label = "Yahoo"; 
				break; 
			case GMAIL:	
				label = "Gmail"; 
				break; 
			case HOTMAIL:	
				label = "Hotmail"; 
				break; 
			case AOL:			
				label = "AOL"; 
				break;
			default:
				break;
		}
		
		return label;
	}
	
	/**
	 * Returns the same lowercase keys stored in connectedProviders, or null for UNKNOWN, which
	 * addCurrentlyConnectedProvider treats as nothing to add.
	 */
	private String getProviderTypeAsString(WebmailProviderType providerType) {
		return (providerType == WebmailProviderType.HOTMAIL) ? "hotmail" : (providerType == WebmailProviderType.YAHOO) ? "yahoo"
				: (providerType == WebmailProviderType.AOL) ? "aol" : (providerType == WebmailProviderType.GMAIL) ? "gmail" : null;
	}

	/**
	 * Matches substrings of the domain in a fixed order, and the first hit wins. For example,
	 * "live.com" gives HOTMAIL, "aim.com" gives AOL, and a domain containing both "gmail" and
	 * "live" gives GMAIL.
	 */
	private WebmailProviderType detectProviderType() {
		String domain = EmailUtils.getDomainFromEmailAddress(emailAddress);

		if (domain.contains("gmail")) {
			return WebmailProviderType.GMAIL;
		} else if (domain.contains("yahoo")) {
			return WebmailProviderType.YAHOO;
		} else if (domain.contains("ymail")) {
			return WebmailProviderType.YAHOO;
		} else if (domain.contains("rocketmail")) {
			return WebmailProviderType.YAHOO;
		} else if (domain.contains("aol")) { 
			return WebmailProviderType.AOL;
		} else if (domain.contains("aim")) {
			return WebmailProviderType.AOL;
		} else if (domain.contains("hotmail")) {
			return WebmailProviderType.HOTMAIL;
		} else if (domain.contains("live")) {
			return WebmailProviderType.HOTMAIL;
		}
		
		return WebmailProviderType.UNKNOWN;
	}
	
	/**
	 * Inflated with no parent; the view stays detached until UITableView.addViewItem takes it.
	 */
	private View buildTextViewItem(int LayoutTemplate) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(LayoutTemplate, null);
		return inflatedView;
	}
		
	/**
	 * On success in the settings flow, this records the provider, updates the user model and then
	 * either closes or returns to the selector. Signup always closes after
	 * openVideoRecodingActivityIfNeeded.
	 */
	private void doFinishCurrentImport(boolean success) {
		if (this.flowType == ImportFlowType.SIGNUP) {
			if (success) {
				// Mixpanel Event - Webmail-invite-all-prompt
				this.reportToMixpanel("Webmail-invite-all-prompt");
			}
			
			this.klipController.openVideoRecodingActivityIfNeeded();
			finish();
			overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
		} else if (this.flowType == ImportFlowType.SETTINGS) {
			if (success) {
				// Adding first lets updateProviderSelectionButtons hide the row of the provider
				// just connected.
				addCurrentlyConnectedProvider();
				updateProviderSelectionButtons();
				if (this.klipController.getKlipModel() != null) {
					User user = this.klipController.getKlipModel().getUser();
					if (user != null) {
						// Marks every provider in the list as enabled on the user, including those
						// that came in with the extras, not just the new one.
						for (String provider : this.connectedProviders) {
							if (provider != null) { 
								if (provider.equals("yahoo")) {
									user.setYahooMailStatus("enabled");
								} else if (provider.equals("gmail")) {
									user.setGMailStatus("enabled");
								} else if (provider.equals("hotmail")) {
									user.setHotmailStatus("enabled");
								} else if (provider.equals("aol")) {
									user.setAolMailStatus("enabled");
								}
							}
						}
					}
				}
				// Four is the number of provider rows. For example, three from the extras plus one
				// just added gives 4, so nothing is left to connect and the activity closes.
				if (this.connectedProviders.length == 4) {	// if we already have 4, then we are done
					finish();
					overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
				} else {
					resetState();
					showSelectorScreen();
				}
			} else {
				resetState();
				showSelectorScreen();
			}
		}
	}
	
	/**
	 * Grows the array by one copy each call. For example, ["gmail"] with YAHOO selected becomes
	 * ["gmail", "yahoo"].
	 */
	private void addCurrentlyConnectedProvider() {
		String providerType = getProviderTypeAsString(this.providerType);
		if (providerType != null) {
			if (this.connectedProviders == null) {
				this.connectedProviders = new String[1];
				this.connectedProviders[0] = providerType;
			} else {
				String[] providers = new String[this.connectedProviders.length + 1];
				System.arraycopy(this.connectedProviders, 0, providers, 0, this.connectedProviders.length);
				providers[this.connectedProviders.length] = providerType;
				
				this.connectedProviders = providers;
			}
		}
	}
	
	/**
	 * Returns to the selector with both boxes checked. internalUpdate keeps the cleared fields
	 * from re-running login validation.
	 */
	private void resetState() {
		this.providerType = WebmailProviderType.UNKNOWN;
		this.connectPhase = WebmailConnectPhase.WEBMAIL_SELECT_PROVIDER;
		this.emailAddress = "";
		this.internalUpdate = true;
		this.webmailLoginEmailTxt.setText("");
		this.webmailLoginPasswordTxt.setText("");
		this.importFriends.setChecked(true);
		this.inviteFriends.setChecked(true);
		this.internalUpdate = false;
	}
	
	/**
	 * First click in WEBMAIL_OPTIONS routes by provider: two providers go to web authorization and
	 * the other two to the credential form. A click in WEBMAIL_AUTHORIZE on the form then submits
	 * the credentials.
	 */
	private void doNextButtonClicked() {
		// With both options unchecked there is nothing to import, so the flow ends as a
		// non-success.
		if(!this.importFriends.isChecked() && !this.inviteFriends.isChecked()) {
			doFinishCurrentImport(false);
			return;
		}
		
		// Both fields are hidden separately because the keyboard may belong to either window
		// token.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webmailLoginEmailTxt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(webmailLoginPasswordTxt.getWindowToken(), 0);
		
		if (connectPhase == WebmailConnectPhase.WEBMAIL_OPTIONS) {
			if(!this.importFriends.isChecked() && !this.inviteFriends.isChecked()) {
				doFinishCurrentImport(false);
				return;
			}
			// Phase becomes WEBMAIL_AUTHORIZE before the URL request, and the throbber stays shown
			// until requestUrlHandler opens the web login.
			if (providerType == WebmailProviderType.GMAIL || providerType == WebmailProviderType.YAHOO) {
				connectPhase = WebmailConnectPhase.WEBMAIL_AUTHORIZE;
				showNextButton(false);
				showProgressThrobber();
				getRequestUrl();
				return;
			} else if (providerType == WebmailProviderType.AOL || providerType == WebmailProviderType.HOTMAIL) {
				// show the emailAddress & password fields
				this.connectPhase = WebmailConnectPhase.WEBMAIL_AUTHORIZE;
				showLoginUi();
				return;
			}
		} 
		// Reached on the second click for the form-based providers; the result arrives in
		// openInviterHandler.
		if (connectPhase == WebmailConnectPhase.WEBMAIL_AUTHORIZE &&
			(providerType == WebmailProviderType.AOL || providerType == WebmailProviderType.HOTMAIL)) {
			String email = webmailLoginEmailTxt.getText().toString();
			String password = webmailLoginPasswordTxt.getText().toString();
			String provider = (providerType == WebmailProviderType.HOTMAIL) ? "hotmail" : "aol";
			klipController.fetchWebmailByOpenInviter(provider, email, password, this.openInviterHandler);
		} else if (connectPhase == WebmailConnectPhase.WEBMAIL_QUERY_STATUS) {
		}					
	}
	
	/**
	 * INVISIBLE keeps the button's space in the layout, so the title bar does not shift when it is
	 * hidden.
	 */
	private void showNextButton(boolean enable) {
		connectNextButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		this.connectNextButtonDivider.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Only the two web-authorized providers have a request URL; the answer is delivered to
	 * requestUrlHandler.
	 */
	private void getRequestUrl() {
		if (providerType == WebmailProviderType.GMAIL) {
			klipController.getGmailRequestUrl(this.requestUrlHandler);
		} else if (providerType == WebmailProviderType.YAHOO) {
			klipController.getYahooRequestUrl(this.requestUrlHandler);
		}
	}
	
	/**
	 * Per-provider identifiers passed to getWebmailStatus; UNKNOWN yields an empty string.
	 */
	private String getServiceIdByType() {
		String service = "";
		switch(providerType) {
			case YAHOO:		service = "y"; break;
			case GMAIL:		service = "g"; break;
			case AOL:		service = "a"; break;
			case HOTMAIL:	service = "h"; break;
		}
		
		return service;
	}
	
	/**
	 * Invites are sent only when the invite box is checked. inviteAll runs after
	 * ensureFacebookPermissions calls back, but the completion event and
	 * doFinishCurrentImport(true) run immediately without waiting.
	 */
	protected void doConnectSuccessful() {
		if (inviteFriends.isChecked()) {
			String webmailSource = null;
			switch (providerType) {
			case YAHOO:
				webmailSource = "Yahoo";
				break;
			case GMAIL:
				webmailSource = "Gmail";
				break;
			case HOTMAIL:
				webmailSource = "Hotmail";
				break;
			case AOL:
				webmailSource = "Aol";
				break;
			default:
				break;
			}

			if (webmailSource != null) {
				final String source = webmailSource;
				this.klipController.ensureFacebookPermissions(this,
						SocialChannelUtils.SocialAction.INVITE,
						new AsyncOperationCompletedHandlerableObserver<Void>() {

							@Override
							public Handler getHandler() {
								return WebmailConnectActivity.this.getHandler();
							}

							@Override
							public void onAsyncOperationCompleted(Void response) {
								WebmailConnectActivity.this.klipController.inviteAll(source, null);
							}

						});
				this.reportToMixpanel("Webmail-invite-all-completion");
			}
		}
		doFinishCurrentImport(true);
	}
	
	/**
	 * Skipped while finishing, because showing a dialog on a closing activity is not allowed.
	 * Pressing OK ends the import as a non-success.
	 */
	protected void showErrorDialog() {
		if (!isFinishing()) {
			String errorMessageString = String.format(getString(R.string.WEBMAIL_UNABLE_TO_IMPORT), getProviderLabelByType(providerType));
			new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.WEBMAIL_CONNECT_ERROR_TITLE)
	        .setMessage(errorMessageString)
	        .setPositiveButton(R.string.BTN_OK_LABEL, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	doFinishCurrentImport(false);
	            }
	        })
	        .show();
		}
	}
	
	/**
	 * Rebuilt each time showWebAuth runs; at most one instance sits in webviewLayout.
	 */
	private WebView webView;
	private void showWebAuth(String url) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.webviewLayout);
		if (layout != null) {
			// The old WebView is removed first so repeated authorizations do not stack views in
			// the layout.
			if (this.webView != null) {
				layout.removeView(this.webView);
				this.webView = null;
			}
			this.webView = new WebView(this);
			layout.addView(this.webView);
			
			this.webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled = false;
					logger.debug("WebAuth got load url for [" + url + "]");
					// check for callback
					Uri uri = Uri.parse(url);
					if (uri.getScheme() != null && uri.getScheme().equals("klip")) {
						String webmail = uri.getQueryParameter("webmail");
						String status = uri.getQueryParameter("status");
						if (webmail != null && status != null
								&& (webmail.equals("yahoo") || webmail.equals("gmail")) && status.equals("1")) {
							showProgressThrobber();
							connectPhase = WebmailConnectPhase.WEBMAIL_QUERY_STATUS;
							String serviceId = getServiceIdByType();
							klipController.getWebmailStatus(serviceId, webmailStatusHandler);
						} else {
							connectPhase = WebmailConnectPhase.WEBMAIL_FAILED;
							showErrorDialog();
						}
					} else {
						// The default returns false, so the WebView keeps loading normal pages
						// itself.
						handled = super.shouldOverrideUrlLoading(view, url);
					}
					return handled;
				}
				
			});
			this.webView.setWebChromeClient(new WebChromeClient());
			// JavaScript and wide-viewport settings are set before loadUrl so the first page
			// renders with them.
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setPluginsEnabled(true);
	        this.webView.getSettings().setBuiltInZoomControls(true);
	        this.webView.getSettings().setLoadWithOverviewMode(true);
	        this.webView.getSettings().setUseWideViewPort(true);
			this.webView.loadUrl(url);
			this.webView.requestFocus(View.FOCUS_DOWN);
			// Requests focus on touch down/up so form fields inside the page can take keyboard
			// input. Returning false leaves the touch to the WebView.
			this.webView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				        case MotionEvent.ACTION_DOWN:
				        case MotionEvent.ACTION_UP:
				            if (!v.hasFocus()) {
				                v.requestFocus();
				            }
				            break;
				    }
					return false;
				}
			});
			// Child 2 holds webviewLayout.
			this.viewFlipper.setDisplayedChild(2);
		}
	}
	
	private void showSelectorScreen() {
		this.viewFlipper.setDisplayedChild(4);
		connectScreenTitle.setText(getString(R.string.WEBMAIL_DEFAULT_TITLE));
		showNextButton(false);
	}
	
	private void showImportOptionsScreen() {
		this.viewFlipper.setDisplayedChild(0);
		updateImportOptionsNextButtonState();
		// Re-enables the button that login validation may have disabled during an earlier pass
		// through the form.
		connectNextButton.setEnabled(true);
		showNextButton(true);
	}
	
	private void showProgressThrobber() {
		this.viewFlipper.setDisplayedChild(1);
		showNextButton(false);
	}
	
	private void showLoginUi() {
		this.viewFlipper.setDisplayedChild(3);
		showNextButton(true);
		// The watchers fire only on changes, so text already present, such as a prefilled address,
		// is checked here.
		updateAuthorizeNextButtonState( this.webmailLoginEmailTxt.getText().toString(), 
										this.webmailLoginPasswordTxt.getText().toString() );
	}
	
	private void updateAuthorizeNextButtonState(String userValue, String passValue) {
		if(validLoginValues(userValue, passValue)) {
			connectNextButton.setEnabled(true);
		} else {
			connectNextButton.setEnabled(false);
		}
	}
	
	private void updateImportOptionsNextButtonState() {
	}
	
	/**
	 * Results are ignored once the activity finishes or the phase moves on, for example after a
	 * back press reset; this also stops the polling loop. "unknown", "fail" or null fail,
	 * "processing" or "disabled" re-query, "enabled" succeeds, and any other string stops without
	 * action.
	 */
	private AsyncOperationCompletedHandlerableObserver<String> webmailStatusHandler = new AsyncOperationCompletedHandlerableObserver<String>() {

		@Override
		public void onAsyncOperationCompleted(String result) {
			if (isFinishing() || connectPhase != WebmailConnectPhase.WEBMAIL_QUERY_STATUS) {
				return;
			}
			if (result != null) {
				logger.debug("webmailStatusHandler got result [" + result + "]");
				if (result.equals("unknown") || result.equals("fail")) {
					connectPhase = WebmailConnectPhase.WEBMAIL_FAILED;
					showErrorDialog();
				} else if (result.equals("processing") || result.equals("disabled")) {
					// query again after a short delay
					getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							String serviceId = getServiceIdByType();
							klipController.getWebmailStatus(serviceId, webmailStatusHandler);
						} 
					}, 200L);
				} else if (result.equals("enabled")) {
					doConnectSuccessful();
				} 
				
			} else {
				connectPhase = WebmailConnectPhase.WEBMAIL_FAILED;
				showErrorDialog();
			}
		}

		@Override
		public Handler getHandler() {
			return WebmailConnectActivity.this.getHandler();
		}
	};
	
	/**
	 * A true result starts the same status polling used by the web flow; false or null fails.
	 * Unlike webmailStatusHandler, this does not check the current phase.
	 */
	private AsyncOperationCompletedHandlerableObserver<Boolean> openInviterHandler = new AsyncOperationCompletedHandlerableObserver<Boolean>() {

		@Override
		public void onAsyncOperationCompleted(Boolean result) {
			if (result != null) {
				if (result) {
					// hide everything & show throbber
					showProgressThrobber();
					showNextButton(false);
					String serviceId = getServiceIdByType();
					connectPhase = WebmailConnectPhase.WEBMAIL_QUERY_STATUS;
					klipController.getWebmailStatus(serviceId, webmailStatusHandler);
				} else {
					connectPhase = WebmailConnectPhase.WEBMAIL_FAILED;
					showErrorDialog();
				}
			} else {
				connectPhase = WebmailConnectPhase.WEBMAIL_FAILED;
				showErrorDialog();
			}
		}

		@Override
		public Handler getHandler() {
			return WebmailConnectActivity.this.getHandler();
		}
		
	};
	
	/**
	 * A non-null URL opens the web login; the throbber shown by doNextButtonClicked stays until
	 * then.
	 */
	private AsyncOperationCompletedHandlerableObserver<String> requestUrlHandler = new AsyncOperationCompletedHandlerableObserver<String>() {

		@Override
		public void onAsyncOperationCompleted(String result) {
			if (result != null) {
				showWebAuth(result);
			}
			
		}

		@Override
		public Handler getHandler() {
			return WebmailConnectActivity.this.getHandler();
		}
		
	};
	
	/**
	 * Acts only when the intent carries "ComesFromSignup" true and an address. It reloads
	 * emailAddress and re-detects providerType as a side effect. The bucket falls back to "n/a"
	 * when there is no ping result or no "webmail_signup" bucket.
	 */
	private void reportToMixpanel(String eventName) {
		boolean fromSignup = this.getIntent().getExtras().getBoolean("ComesFromSignup",false);
		if (fromSignup) {
			this.emailAddress = this.getIntent().getExtras().getString("WebmailAddress");
			if (this.emailAddress != null) {
				String userId = this.klipController.getLoggedInUserId();
				this.providerType = detectProviderType();
				Event event = new Event(eventName);
				event.addProperty("User-id", userId);
				event.addProperty("Webmail-medium", getProviderLabelByType(this.providerType));
				
				PingResult ping = pingService.getLatestPingResult();
				String webmailBucket = "n/a";
				if (ping != null) {
					String variation = ping.getBucket("webmail_signup");
					webmailBucket = (variation != null) ? variation
							: webmailBucket;
				}

				event.addProperty("Webmail-signup-variation", webmailBucket);
				this.klipController.sendEvent(event);
			}
		}
		
	}
	
}
