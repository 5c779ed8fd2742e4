/*
 * Runs signup and login for the app's own accounts through Facebook, Google, Twitter or an email
 * address, switching between several layouts inside a single screen. Button handlers, intent
 * extras and stored-account picks start a flow: they set signupState and newAccountDefinition,
 * then run an AsyncTask that calls usersService.signIn off the UI thread. Each task posts its
 * result back through handler to an on*Finished or on*Error method, and those methods choose the
 * next layout with the show* helpers. The finished and task callbacks return early when
 * newAccountDefinition is null, so clearing that field drops a result that is still pending.
 * Successful sign-ins record the account through accountManager, track a Sign-in event, and then
 * close the screen or open the main or webmail screen.
 */
package com.solbera.view.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.KlipErrors;
import com.solbera.model.domain.LoggedInState;
import com.solbera.model.domain.PingResult;
import com.solbera.model.domain.SignIn;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.PingService;
import com.solbera.utils.ApplicationUtils;
import com.solbera.utils.DeviceIdUtils;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.utils.TapjoyUtils;
import com.solbera.view.KlipAccountsAdapter;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipPopupDialog;
import com.solbera.view.KlipTextView;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.EmailUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;

import roboguice.inject.InjectView;

public class SignupActivity extends BaseKlipAuthenticationActivity implements KlipAccountsAdapter.OnLoginOptionSelectedHandler, KlipAccountsAdapter.OnCreateNewLoginSelectedHandler {

	/**
	 * Intent extra key whose value, AUTH_MODE_SIGNUP or AUTH_MODE_LOGIN, is read with
	 * getSerializable in handleActivityInitialization to set uiMode and lay out the screen
	 * straight away.
	 */
	public final static String AUTH_MODE_EXTRA = "AuthMode";
	public final static String AUTH_MODE_SIGNUP = "SIGNUP";	
	public final static String AUTH_MODE_LOGIN = "LOGIN";
	/**
	 * The SOURCE_* extras are copied into fields in doOnCreate and attached to every
	 * User-registration event through addCommonUserRegistrationEventProperties.
	 */
	public final static String SOURCE_PAGE = "source_page";
	public final static String SOURCE_ACTION = "source_action";
	public final static String SOURCE_KLIP_ID = "source_klip_id";
	public final static String SOURCE_USER_ID = "source_user_id";
	public final static String SOURCE_TAG_ID = "source_tag_id";
	/**
	 * When this extra is true, onBackPressed returns a running flow to method selection instead of
	 * leaving, and the OK button of showErrorMessage keeps the activity open.
	 */
	public final static String HARDWALLED = "hardwalled";
	
	/**
	 * Extra key: the value "login" starts a Facebook login, and "loginNoKlip" also sets
	 * dontLoginToKlip so that the Facebook identity is attached to the already logged-in user.
	 */
	public final static String FACEBOOK_LOGIN = "FacebookLogin";
	
	/**
	 * Steps stored in signupState. Some code writes the raw numbers instead: 0 for
	 * AUTH_STATE_SELECT_METHOD and 3 for AUTH_STATE_SIGNUP_FACEBOOK_COMPLETE_SIGNUP.
	 */
	public final static int AUTH_STATE_SELECT_METHOD = 0;
	public final static int AUTH_STATE_SIGNUP_FACEBOOK_INIT_SSO = 1;
	public final static int AUTH_STATE_SIGNUP_FACEBOOK_RETRIEVE_PROFILE = 2;
	public final static int AUTH_STATE_SIGNUP_FACEBOOK_COMPLETE_SIGNUP = 3;
	public final static int AUTH_STATE_SIGNUP_TWITTER = 4;
	public final static int AUTH_STATE_SIGNUP_EMAIL = 5;
	public final static int AUTH_STATE_SIGNUP_EMAIL_COMPLETE_SIGNUP = 6;
	public final static int AUTH_STATE_SIGNUP_EMAIL_WELCOME_BACK = 7;
	public final static int AUTH_STATE_SIGNUP_EMAIL_GET_INFO = 8;
	public final static int AUTH_STATE_SIGNUP_EMAIL_GET_PASSWORD = 9;
	public final static int AUTH_STATE_SIGNUP_EMAIL_SET_PASSWORD = 10;
	public final static int AUTH_STATE_SIGNUP_EMAIL_UPDATE_INFO = 11;
	public final static int AUTH_STATE_SIGNUP_GOOGLE = 12;
	public final static int AUTH_STATE_SIGNUP_GOOGLE_COMPLETE_SIGNUP = 13;
	public final static int AUTH_STATE_SIGNUP_GOOGLE_GET_INFO = 14;
	public final static int AUTH_STATE_SIGNUP_GOOGLE_UPDATE_INFO = 15;
	
	/**
	 * Request codes compared in onActivityResult; the Google one is passed to
	 * startActivityForResult when the account manager asks for user consent.
	 */
	private static final int FACEBOOK_AUTH_ACTIVITY_CODE = 32665;
	private static final int GOOGLE_PERMISSIONS_ACTIVITY_CODE = 32666;
	/**
	 * Compared against the trimmed password, so "  abcdef " trims to 6 characters and is rejected,
	 * while "abcdefg" passes.
	 */
	private static final int MIN_PASSWORD_LEN = 7;
	private static final String GOOGLE_AUTH_TOKEN_TYPE = "ah";
	/**
	 * Key looked up in the latest ping result's buckets. With bucket A the Google button shows on
	 * the first signup screen and hides on the other-ways screen; with bucket B it is the other
	 * way round.
	 */
	private static final String GMAIL_SIGNUP_BUCKET_KEY = "Android-gmail-signup";
	private static final String GMAIL_SIGNUP_BUCKET_A = "Current-flow";
	private static final String GMAIL_SIGNUP_BUCKET_B = "Ios-flow";
	private static final String DEFAULT_GMAIL_SIGNUP_BUCKET_KEY = GMAIL_SIGNUP_BUCKET_A;
	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog to build the Google account
	 * picker.
	 */
	private static final int DIALOG_ACCOUNTS = 0;

	private static Logger logger = LoggerFactory.getLogger(SignupActivity.class);

	/**
	 * Values for the test bucket can be: GMAIL_SIGNUP_BUCKET_A, GMAIL_SIGNUP_BUCKET_B
	 */
	private String gmailSignupTestingBucket = GMAIL_SIGNUP_BUCKET_A;

	
	@InjectView(R.id.signupScreenTitle)
	private KlipTextView screenTitle;
	
	@InjectView(R.id.contentLayout)
	private View contentLayout;

	@InjectView(R.id.contentLayoutNoAccounts)
	private ViewGroup contentLayoutNoAccounts;
	
	@InjectView(R.id.contentLayoutExistingAccounts)
	private ViewGroup contentLayoutExistingAccounts;

	@InjectView(R.id.progressLayout)
	private View progressLayout;

	@InjectView(R.id.tableRowFacebook)
	private View facebookButton;

	@InjectView(R.id.tableRowGoogle)
	private View googleButton;
	
	@InjectView(R.id.tableRowFacebookLogin)
	private View buttonFacebookLogin;

	@InjectView(R.id.tableRowTwitterLogin)
	private View buttonTwitterLogin;

	@InjectView(R.id.tableRowTwitter)
	private View twitterButton;

	@InjectView(R.id.signupOtherWays)
	private View signupOtherWays;
	
	@InjectView(R.id.signupNextButton)
	private KlipTextView nextButton;

	@InjectView(R.id.next_button_divider)
	private ImageView nextButtonDivider;

	@InjectView(R.id.signupCancelButton)
	private ImageButton cancelButton;

	@InjectView(R.id.cancel_button_divider)
	private ImageView cancelButtonDivider;

	@InjectView(R.id.emailTxtLogin)
	private EditText emailTxtLogin;

	@InjectView(R.id.emailTxt)
	private KlipEditText emailField;

	@InjectView(R.id.troubleLoggingInTxtLogin)
	private KlipTextView troubleLoggingInTxtLogin;
	
	/**
	 * Used in handleActivityInitialization to build the Facebook instance when the facebook field
	 * is still null.
	 */
	@Inject
	@Named("facebookAppId")
	protected String facebookAppId;

	/**
	 * Base of the locked-out page opened by doTroubleLoggingIn.
	 */
	private String webUrl;

	/**
	 * GetCookieTask appends the raw Google auth token to this value to form the GET request URL.
	 */
	private String googleLoginUrl;

	protected PingService pingService;

	@InjectView(R.id.troubleLoggingInTxt)
	private KlipTextView troubleLoggingInTxt;

	@InjectView(R.id.welcomeBackLayout)
	private View welcomeBackLayout;
	
	@InjectView(R.id.welcomeMessageField)
	private KlipTextView welcomeMessageField;
	
	@InjectView(R.id.emailSignupFormLayout)
	private View emailSignupFormLayout;
	
	@InjectView(R.id.emailSignupPasswordLayout)
	private View emailSignupPasswordLayout;
	
	@InjectView(R.id.userNameEdit)
	private KlipEditText userNameEdit;

	@InjectView(R.id.accountsList)
	private ListView accountsList;

	@InjectView(R.id.disclaimerTxt)
	private KlipTextView disclaimerView;

	@InjectView(R.id.disclaimerTxtLogin)
	private KlipTextView disclaimerViewLogin;
	
	@InjectView(R.id.disclaimerTxtLogin)
	private KlipTextView disclaimerLoginView;

	@InjectView(R.id.firstNameEdit)
	private KlipEditText firstNameEdit;

	@InjectView(R.id.lastNameEdit)
	private KlipEditText lastNameEdit;

	@InjectView(R.id.passwordEdit)
	private KlipEditText passwordEdit;

	@InjectView(R.id.passwordConfirmEdit)
	private KlipEditText passwordConfirmEdit;

	@InjectView(R.id.pwdConfirmPasswordField)
	private KlipEditText pwdConfirmPasswordField;

	@InjectView(R.id.pwdPasswordField)
	private KlipEditText pwdPasswordField;
	
	@InjectView(R.id.pwdEmailField)
	private KlipEditText pwdEmailField;
	
	@InjectView(R.id.pwdDetails)
	private KlipTextView pwdDetails;

	@InjectView(R.id.pwdSignupError)
	private KlipTextView pwdSignupError;
	
	@InjectView(R.id.pwdLoginError)
	private KlipTextView pwdLoginError;

	@InjectView(R.id.pwdResetOption)
	private KlipTextView pwdResetOption;
	
	// The current step in the signup process, one of the AUTH_STATE_* values
	private int signupState = 0;
	
	/**
	 * The account being signed into or created. Callbacks bail out when it is null, and it must be
	 * non-null before completeLoginByEmail, doPasswordReset, the GET_INFO and GET_PASSWORD Next
	 * actions, or the set-password screen run.
	 */
	private KlipAccount newAccountDefinition = null;
	
	// A flag indicating whether the activity is presented in Sign up mode or Login mode. In sign up mode
	// a list of available account types will be presented. In login more the user must choose one login 
	// option and login into the selected service.
	private int uiMode = UI_MODE_SIGNUP;
	public final static int UI_MODE_SIGNUP = 0;
	public final static int UI_MODE_LOGIN = 1;
	
	/**
	 * Set only by the "loginNoKlip" extra. Facebook authorization then updates the logged-in user
	 * through updateUser instead of signing in, and a Facebook cancel closes the screen.
	 */
	private boolean dontLoginToKlip = false;
	
	/**
	 * Social id of the stored Facebook account being logged into. ProfileRequestListener compares
	 * it with the id returned by /me and asks the user to confirm when they differ.
	 */
	private String postLoginIdValue = null;
	
	private boolean showWebmailConnectScreen = false;
	
	/**
	 * GetCookieTask retries once, with a fresh token, after a failed cookie fetch. Each Google
	 * start resets this to 0, so the first failure retries and the second shows the error.
	 */
	private int googleRetryCount = 0;
	
	// The following fields store the values passed to the activity through an Intent.
	private String sourcePage;
	private String sourceAction;
	private String sourceKlipId;
	private String sourceUserId;
	private String sourceTagId;
	
	/**
	 * Temp secret from the lostpassword link. updateAccountWithNewPassword sends it as oldpassword
	 * when the user sets a new password.
	 */
	private String lastTempSecretReceived = null;

	/**
	 * Read from the HARDWALLED extra. onEmailLoginProcessFinished clears it before the
	 * set-password step.
	 */
	private boolean hardwalled = false;

	@Inject
	public void setWebUrl(@Named("webUrl") String webUrl) {
		this.webUrl = webUrl;
	}

	@Inject
	public void setGoogleLoginUrl(@Named("googleLoginUrl") String googleLoginUrl) {
		this.googleLoginUrl = googleLoginUrl;
	}

	@Inject
	public void setPingService(PingService pingService) {
		this.pingService = pingService;
	}

	/**
	 * Picks the layout by device class and width. Tablets get signup_800, and phones get
	 * signup_480 below 720 and signup_720 from 720 up; a 600-wide phone gets signup_480 and a
	 * 720-wide one gets signup_720.
	 */
	@Override
	protected void initContentView(int screenWidth) {
		if (DisplayUtils.amIOnTablet(this)) {
			setContentView(R.layout.signup_800);
		} else {							
			if (screenWidth < 720) {
				setContentView(R.layout.signup_480);
			} else {
				setContentView(R.layout.signup_720);
			}
		}
		
	}
	
	/**
	 * One client shared by every GetCookieTask run. Its cookie store persists between runs, and
	 * the task toggles the client's redirect handling around each request.
	 */
	DefaultHttpClient http_client = new DefaultHttpClient(); 

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// Extras are read first so that the registration events sent below and from the click
		// handlers carry the source page and action.
		sourcePage = getIntent().getStringExtra(SOURCE_PAGE);
		sourceAction = getIntent().getStringExtra(SOURCE_ACTION);
		sourceKlipId = getIntent().getStringExtra(SOURCE_KLIP_ID);
		sourceUserId = getIntent().getStringExtra(SOURCE_USER_ID);
		sourceTagId = getIntent().getStringExtra(SOURCE_TAG_ID);
		hardwalled = getIntent().getBooleanExtra(HARDWALLED, false);
		
		// The bucket has to be resolved before handleActivityInitialization, because
		// setupUiForAuthMode reads it to show or hide the Google button.
		gmailSignupTestingBucket = getGmailAbTestingBucket();
		
		String disclaimer = getString(R.string.SIGNUP_DISCLAIMER_TXT);

		// Turning off auto-linking and using LinkMovementMethod makes only the anchors in the HTML
		// disclaimer clickable.
		disclaimerView.setAutoLinkMask(0);
		disclaimerView.setText(Html.fromHtml(disclaimer));
		disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());

		disclaimerLoginView.setAutoLinkMask(0);
		disclaimerLoginView.setText(Html.fromHtml(disclaimer));
		disclaimerLoginView.setMovementMethod(LinkMovementMethod.getInstance());

		// Input filters limit which characters each field accepts; names, the username and every
		// password field get their own filter.
		firstNameEdit.filterIllegalCharactersName();
		lastNameEdit.filterIllegalCharactersName();

		userNameEdit.filterIllegalCharactersUsername();
		
		passwordEdit.filterIllegalCharactersPassword();
		passwordConfirmEdit.filterIllegalCharactersPassword();
		pwdPasswordField.filterIllegalCharactersPassword();
		pwdConfirmPasswordField.filterIllegalCharactersPassword();
		
		// Caps the username and all password fields at 60 characters.
		userNameEdit.setMaxLength(60);
		passwordEdit.setMaxLength(60);
		passwordConfirmEdit.setMaxLength(60);
		pwdPasswordField.setMaxLength(60);
		pwdConfirmPasswordField.setMaxLength(60);
		
		// Signup listeners are attached first. handleActivityInitialization may switch to login
		// mode, and setupUiForAuthMode then calls connectLoginButtons, which replaces the
		// listeners on the shared Next, cancel and reset views.
		connectSignupButtons();
		handleActivityInitialization();
		
		// uiMode is checked after initialization, so a screen opened for login, through an extra
		// or a stored account, sends no registration event.
		if (uiMode == SignupActivity.UI_MODE_SIGNUP){
			Event event = new Event("User-registration");
			if (gmailSignupTestingBucket.equals(GMAIL_SIGNUP_BUCKET_A)) 
				event.addProperty("Sign-up-page-fb-google", "Yes");
			else
				event.addProperty("Sign-up-page-fb" , "Yes");
			
			addCommonUserRegistrationEventProperties(event);
			klipController.sendEvent(event);
		}
	}

	/**
	 * Page and action are always added, even when null. The klip, user and tag ids are added only
	 * when the intent supplied them.
	 */
	private void addCommonUserRegistrationEventProperties(Event event) {
		event.addProperty("Page", sourcePage);
		event.addProperty("action", sourceAction);
		if(sourceKlipId!=null){
			event.addProperty("klipid", sourceKlipId);
		}
		if(sourceUserId!=null){
			event.addProperty("userid", sourceUserId);
		}
		if(sourceTagId!=null){
			event.addProperty("tagid", sourceTagId);
		}
	}
	
	/**
	 * Sent when the backend reports a new user; the login tasks call it from their background
	 * threads. It carries page, action and the optional klip and user ids.
	 */
	private void sendUserRegistrationCompleteEvent(){
		Event event = new Event("User-registration-complete");
		event.addProperty("Page", sourcePage);
		event.addProperty("action", sourceAction);
		if(sourceKlipId!=null){
			event.addProperty("klipid", sourceKlipId);
		}
		if(sourceUserId!=null){
			event.addProperty("userid", sourceUserId);
		}

		klipController.sendEvent(event);
	}

	/**
	 * Finishes a Facebook authorization. Normally FacebookLoginTask signs in with the email and
	 * token; in no-login mode the Facebook id, token and expiry are written onto the logged-in
	 * user instead.
	 */
	private void completeLoginWithFacebook(final String email, final String token, final String facebookId) {
		signupState = 3;
		
		if (!dontLoginToKlip){
			new FacebookLoginTask(email, token).execute();			
		} else {
			//Update the user's Facebook data in the users Klip account.			
			HashMap<String, String> valuesToUpdate = new HashMap<String, String>();
			valuesToUpdate.put("facebookid", facebookId);
			valuesToUpdate.put("facebooktoken", token);
			// Expiry is sent as the decimal string of the SDK's access-expires value.
			valuesToUpdate.put("fbtokenexpiresat", String.format("%d",facebook.getAccessExpires()));
			klipController.updateUser(valuesToUpdate, new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {
				@Override
				public Handler getHandler() {
					return SignupActivity.this.handler;
				}
				@Override
				public void onAsyncOperationCompleted(final UpdateUserResult result) {
					// A failed update logs out of the Facebook SDK, with logout errors only
					// logged, and leaves the activity open.
					if (result == null || !result.isSuccess()) {
						try {
							facebook.logout(SignupActivity.this);
						} catch (MalformedURLException e) {
							logger.warn("Warning while trying to logout: " + e.getMessage(), e);
						} catch (IOException e) {
							logger.warn("Warning while trying to logout: " + e.getMessage(), e);
						}

					} else {
						if (dontLoginToKlip) {
							
								saveFacebookLogin(email, token, facebookId, facebook.getAccessExpires(), 
										SignupActivity.AUTH_STATE_SIGNUP_FACEBOOK_COMPLETE_SIGNUP);
								setShowOpenGraphAlert(result.isNewuser());
						}
						else {
							saveFacebookLogin(email, token, facebookId, facebook.getAccessExpires());
						}
						
						// With a user already in the model, it is flagged as Facebook-connected
						// and the screen closes. Otherwise the user is fetched by the logged-in id
						// and stored first; a null fetch leaves the screen open.
						User klipModelUser = klipController.getKlipModel().getUser();
						if (klipModelUser != null) {
							klipModelUser.setFacebookStatus(true);
							finish();
						} else {
							final String loggedInUserId = klipController.getLoggedInUserId(); 
							klipController.getUserAsync(loggedInUserId, new AsyncOperationCompletedHandlerableObserver<User>() {
								@Override
								public Handler getHandler() {
									return SignupActivity.this.getHandler();
								}
								@Override
								public void onAsyncOperationCompleted(User result) {
									if (result != null) {
										result.setFacebookStatus(true);
										klipController.getKlipModel().setUser(result);
										finish();
									}
								}
							});
						}
					}
				}
			});
		}
	}
	
	/**
	 * Uses the EMAIL_AND_SECRET call type with the current account's username, which signs in
	 * directly and later leads to the set-password step.
	 */
	private void completeLoginByEmail(final String tempSecret) {
		new EmailLoginTask(newAccountDefinition.getUsername(), tempSecret).execute();			
	}

	/**
	 * Login-mode handlers. setOnClickListener replaces any listener set earlier by
	 * connectSignupButtons on the same view.
	 */
	private void connectLoginButtons(){
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		buttonFacebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Next stays hidden while Facebook authorizes; the authorize callbacks make it
				// visible again.
				doFacebookLogin();
				setNextButtonVisibility(View.INVISIBLE);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Rest any previous errors showing
				resetLoginErrorMessage();
				resetSignupErrorMessage();
				
				// Next acts according to signupState. At method selection the login email box is
				// copied into emailField because doEmailLogin reads only emailField.
				if(signupState == AUTH_STATE_SELECT_METHOD)
				{
					String email = emailTxtLogin.getText().toString();
					
					// check e-mail validity
					if (EmailUtils.isEmailValid(email)) {
						emailField.setText(email.toString());
	
						doEmailLogin();
					} else {
						showDialogMessage(R.string.SETTINGS_INVALID_EMAIL_TITLE, 
									R.string.SETTINGS_INVALID_EMAIL_MESSAGE,
									R.string.SETTINGS_INVALID_EMAIL_BUTTON);
					}

				} 
				// Email signup
				else if( signupState == AUTH_STATE_SIGNUP_EMAIL_GET_INFO) {
					
					// New email accounts fill in the name and password form, and the values are
					// sent with the EMAIL_AND_NAME call type.
					if (validateEmailUpdateValues()) {
			
						String firstNameStr = firstNameEdit.getText().toString();
						String lastNameStr = lastNameEdit.getText().toString();
						String userNameStr = userNameEdit.getText().toString();
						String passwordStr = passwordEdit.getText().toString();
						
						doEmailUpdateAccount(newAccountDefinition.getUsername(), firstNameStr, lastNameStr, userNameStr, passwordStr);
					}
				} 
				// Google signup
				else if (signupState == AUTH_STATE_SIGNUP_GOOGLE_GET_INFO) {
					// A new Google account uses the same form; the SACSID cookie stored as the
					// account's authorization key goes along as the Google token.
					if (validateEmailUpdateValues()) {
						
						String firstNameStr = firstNameEdit.getText().toString();
						String lastNameStr = lastNameEdit.getText().toString();
						String userNameStr = userNameEdit.getText().toString();
						String passwordStr = passwordEdit.getText().toString();
						
						doGoogleUpdateAccount( newAccountDefinition.getAuthorizationKey(), 
								newAccountDefinition.getUsername(),					
								firstNameStr, lastNameStr, userNameStr, passwordStr);
						
					}
				}
				else if( signupState == AUTH_STATE_SIGNUP_EMAIL_GET_PASSWORD) {
					// An existing account with a password: the typed email must match the account
					// before the EMAIL_AND_PASSWORD sign-in runs.
					if (validateEmailAndPasswordUpdateValues()) {
						String emailStr = pwdEmailField.getText().toString();					
						String passwordStr = pwdPasswordField.getText().toString();					
						doEmailUpdateAccount(emailStr, passwordStr);
					}					
				}
				else if (signupState == AUTH_STATE_SIGNUP_EMAIL_SET_PASSWORD) {
					// After a temp-secret login, the password update is fired without waiting for
					// its result, and the flow continues with pwd=true so it moves on to the next
					// screen.
					if (validateNewPasswordValues()) {
						String newPassword = pwdPasswordField.getText().toString();
						
						if (newPassword.length() > 0) {
							updateAccountWithNewPassword(newPassword);
						}
						UserSession session = userSessionService.getCurrentUserSession();
						onEmailLoginProcessFinished(session, true);
					}
				}
			}
		});
		
		buttonTwitterLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the Twitter
				// screen, and this activity finishes so that screen replies to the original
				// caller.
				Intent intent = new Intent(SignupActivity.this, TwitterXAuthActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra(HARDWALLED, hardwalled);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
			}
		});

		troubleLoggingInTxtLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doTroubleLoggingIn();
			}
		});

		pwdResetOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doPasswordReset();
			}
		});

		troubleLoggingInTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doTroubleLoggingIn();
			}
		});
		
		// onKey also fires on key release, so only the ENTER key-down starts a login. Returning
		// false lets the EditText handle the key as well.
		emailTxtLogin.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                (keyCode == KeyEvent.KEYCODE_ENTER)) {
	            	
	          		String email = emailTxtLogin.getText().toString();
					
					// check e-mail validity
					if (EmailUtils.isEmailValid(email)) {
						emailField.setText(email.toString());

						doEmailLogin();
					} else {
						showDialogMessage(R.string.SETTINGS_INVALID_EMAIL_TITLE, 
									R.string.SETTINGS_INVALID_EMAIL_MESSAGE,
									R.string.SETTINGS_INVALID_EMAIL_BUTTON);
					}	  
				}
	            return false;
			}
		});
	
	}

	/**
	 * Shows a one-button dialog. The OK listener is attached in onShow, once the dialog's button
	 * exists, and it only dismisses the dialog.
	 */
	private void showDialogMessage(int titleId, int message, int buttonLabel) {
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this, getResources().getString(titleId), getResources().getString(message), getResources().getString(buttonLabel));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				messageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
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
	 * The old password is included only when a temp secret was received from the link. The null
	 * observer means the outcome is not reported back to this screen.
	 */
	protected void updateAccountWithNewPassword(String newPassword) {
		HashMap<String, String> valuesToUpdate = new HashMap<String, String>();		
		
		if (lastTempSecretReceived != null) {
			valuesToUpdate.put("oldpassword", lastTempSecretReceived);
		}
		valuesToUpdate.put("newpassword", newPassword);
		
		klipController.updateUser(valuesToUpdate, null);		
	}

	/**
	 * Both checks always run and each writes to the same login error label, so the last message
	 * wins. For "abc" confirmed as "abd", PASSWORD_TOO_SHORT is replaced by
	 * CHANGE_PASSWORD_DONT_MATCH.
	 */
	protected boolean validateNewPasswordValues() {
		boolean valid = false;
			
		boolean passwordConfirmed = false;
		boolean passwordValid = false;

		String password = pwdPasswordField.getText().toString();
		if (password == null || password.isEmpty()) {			
			setLoginErrorMessage(R.string.CHANGE_PASSWORD_EMPTY_VALUE);
		} else {
			if (password.trim().length() < MIN_PASSWORD_LEN) { 
				setLoginErrorMessage(R.string.PASSWORD_TOO_SHORT);
			} else {
				passwordValid = true;
			}
		}

		String confirmPassword = pwdConfirmPasswordField.getText().toString();
		if (password != null) {
			if (confirmPassword.equals(password) ) {
				passwordConfirmed = true;
			} else {
				setLoginErrorMessage(R.string.CHANGE_PASSWORD_DONT_MATCH);
			}
		}

		valid = passwordConfirmed && passwordValid;

		return valid;
	}
	
	
	/**
	 * Next and its divider change together. INVISIBLE keeps their space in the bar, while GONE, as
	 * used for cancel in the set-password step, removes it.
	 */
	private void setNextButtonVisibility(int newVisibility) {
		nextButtonDivider.setVisibility(newVisibility);
		nextButton.setVisibility(newVisibility);
	}

	private void setCancelButtonVisibility(int newVisibility) {
		cancelButton.setVisibility(newVisibility);
		cancelButtonDivider.setVisibility(newVisibility);
	}

	/**
	 * Signup-mode handlers for the first screen. They are reattached every time setupUiForAuthMode
	 * runs in signup mode.
	 */
	private void connectSignupButtons(){
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startFacebookSignup();
			}
		});

		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Event event = new Event("User-registration");
				event.addProperty("Sign-up-page-google-form", "Yes");
				addCommonUserRegistrationEventProperties(event);
				klipController.sendEvent(event);
				
				startGoogleSignup();
			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike login mode, this activity stays underneath. The TWITTER state lets
				// doOnResume return to method selection when the user comes back.
				signupState = AUTH_STATE_SIGNUP_TWITTER;
				Intent intent = new Intent(SignupActivity.this, TwitterXAuthActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra(HARDWALLED, hardwalled);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Rest any previous errors showing
				resetLoginErrorMessage();
				resetSignupErrorMessage();
				
				// In signup mode the email is typed directly into emailField.
				if (signupState == AUTH_STATE_SELECT_METHOD) {					
					String email = emailField.getText().toString();
					
					// check e-mail validity
					if (EmailUtils.isEmailValid(email)) {
						emailField.setText(email.toString());
	
						doEmailLogin();
					} else {
						showDialogMessage(R.string.SETTINGS_INVALID_EMAIL_TITLE, 
									R.string.SETTINGS_INVALID_EMAIL_MESSAGE,
									R.string.SETTINGS_INVALID_EMAIL_BUTTON);
					}
					
				} 
				// Email signup
				else if( signupState == AUTH_STATE_SIGNUP_EMAIL_GET_INFO) {
					
					if (validateEmailUpdateValues()) {
			
						String firstNameStr = firstNameEdit.getText().toString();
						String lastNameStr = lastNameEdit.getText().toString();
						String userNameStr = userNameEdit.getText().toString();
						String passwordStr = passwordEdit.getText().toString();
						
						doEmailUpdateAccount(newAccountDefinition.getUsername(), firstNameStr, lastNameStr, userNameStr, passwordStr);
					}
				} 
				// Google signup
				else if (signupState == AUTH_STATE_SIGNUP_GOOGLE_GET_INFO) {
					if (validateEmailUpdateValues()) {
						String firstNameStr = firstNameEdit.getText().toString();
						String lastNameStr = lastNameEdit.getText().toString();
						String userNameStr = userNameEdit.getText().toString();
						String passwordStr = passwordEdit.getText().toString();
						
						doGoogleUpdateAccount(newAccountDefinition.getAuthorizationKey(), newAccountDefinition.getUsername(),					
								firstNameStr, lastNameStr, userNameStr, passwordStr);
					}
				}
				else if( signupState == AUTH_STATE_SIGNUP_EMAIL_GET_PASSWORD) {
					if (validateEmailAndPasswordUpdateValues()) {
						String emailStr = pwdEmailField.getText().toString();					
						String passwordStr = pwdPasswordField.getText().toString();					
						doEmailUpdateAccount(emailStr, passwordStr);
					}					
				}
				else if (signupState == AUTH_STATE_SIGNUP_EMAIL_SET_PASSWORD) {
					if (validateNewPasswordValues()) {
						String newPassword = pwdPasswordField.getText().toString();
						
						if (newPassword.length() > 0) {
							updateAccountWithNewPassword(newPassword);
						}
						
						UserSession session = userSessionService.getCurrentUserSession();
						onEmailLoginProcessFinished(session, true);
					}
				}
			}
		});

		emailField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                (keyCode == KeyEvent.KEYCODE_ENTER)) {
	          		String email = emailField.getText().toString();
					
					// check e-mail validity
					if (EmailUtils.isEmailValid(email)) {
						emailField.setText(email.toString());

						doEmailLogin();
					} else {
						showDialogMessage(R.string.SETTINGS_INVALID_EMAIL_TITLE, 
									R.string.SETTINGS_INVALID_EMAIL_MESSAGE,
									R.string.SETTINGS_INVALID_EMAIL_BUTTON);
					}	  
				}
	            return false;
			}
		});
		
		// Asks whether to use Facebook before revealing the email, Twitter and bucket-dependent
		// Google options.
		signupOtherWays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOtherWaysConfirmation();	
			}
		});
		
		pwdResetOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doPasswordReset();
			}
		});

	}
	
	/**
	 * With more than one Google account on the device the user picks one from the dialog. With
	 * zero or one, a null account lets AccountManager choose or add the account itself.
	 */
	protected void startGoogleSignup() {
		signupState = AUTH_STATE_SIGNUP_GOOGLE;
		
		googleRetryCount = 0;
		
		GoogleAccountManager accountManager = new GoogleAccountManager(this);
		Account[] accts = accountManager.getAccounts();
		if (accts.length > 1) {
			showDialog(DIALOG_ACCOUNTS);
		} else {
			getGoogleAccountToken(null);
		}		
	}

	/**
	 * Only acts while the password screen is shown. The EMAIL_ONLY request leaves noemail false,
	 * unlike doEmailLogin, and its result goes through onEmailLoginTaskFinished, whose emailSent
	 * branch shows the welcome-back screen.
	 */
	private void doPasswordReset() {
		if (signupState == AUTH_STATE_SIGNUP_EMAIL_GET_PASSWORD) {
			EmailLoginTask loginTask = new EmailLoginTask(newAccountDefinition.getUsername());
			loginTask.execute();			
		}
	}

	/**
	 * Android calls this only the first time an id is shown and reuses the dialog afterwards, so
	 * the names come from the accounts present at that first display.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_ACCOUNTS:
            final AccountManager manager = AccountManager.get(this); 
            // The same final array feeds both the names and the click handler, so the index
            // "which" picks the account whose name was tapped.
            final Account[] accounts = manager.getAccountsByType("com.google"); 
            final int size = accounts.length;
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = accounts[i].name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Google account");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	getGoogleAccountToken(accounts[which]);
                }
            });
            // Cancelling the picker returns to method selection and restores the other-ways layout
            // if it had been opened.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	signupState = AUTH_STATE_SELECT_METHOD;
                	newAccountDefinition = null;

					setNextButtonVisibility(View.INVISIBLE);
					
					setupUiForAuthMode();
					if (switchedToOthersUi) {
						showOthersUi();
					}
                }
            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

	/**
	 * Gets a Google auth token, then hands the account name and token to GetCookieTask. The
	 * progress screen stays up until that chain ends in a form, a finished login or
	 * onGoogleLoginError.
	 */
	private void getGoogleAccountToken(final Account account) {
		GoogleAccountManager accountManager = new GoogleAccountManager(this);

		showProgressScreen();
		
		if (account == null) {

			// With no account given, AccountManager picks or adds a Google account itself, using
			// this activity. A user cancel returns to method selection; other failures show the
			// Google login error.
			accountManager.manager.getAuthTokenByFeatures("com.google", GOOGLE_AUTH_TOKEN_TYPE, null, this, null, null, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					Bundle bundle;
					try {
						bundle = future.getResult();
						String acctName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
						String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
						logger.debug("Google auth token received");
						
						new GetCookieTask().execute(acctName, token);
					} catch (OperationCanceledException e) {
				    	signupState = AUTH_STATE_SELECT_METHOD;
				    	newAccountDefinition = null;

						setNextButtonVisibility(View.INVISIBLE);
						
						setupUiForAuthMode();
					} catch (AuthenticatorException e) {
						logger.error("Exception getting token for default google account.", e);
						onGoogleLoginError();
					} catch (IOException e) {
						logger.error("Exception getting token for default google account.", e);
						onGoogleLoginError();
					}
				}
				
			}, null);
		} else {
			// The definition is created before the token request so that onActivityResult can find
			// the account by username after the consent screen.
			newAccountDefinition = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_GOOGLE);
			newAccountDefinition.setUsername(account.name);
	
			accountManager.manager.getAuthToken(account, GOOGLE_AUTH_TOKEN_TYPE, true, new AccountManagerCallback<Bundle>() {
	            @Override
	            public void run(AccountManagerFuture<Bundle> future) {
	                try {
	                    Bundle bundle = future.getResult();
	                    // A KEY_INTENT result means the user must grant access. NEW_TASK is
	                    // cleared because startActivityForResult with that flag returns a cancel
	                    // immediately instead of waiting for the user.
	                    if (bundle.containsKey(AccountManager.KEY_INTENT)) {
	    					// Ask the user for permission to access the Google account
	                         Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
	                         int flags = intent.getFlags();
	                         flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
	                         intent.setFlags(flags);
	                         startActivityForResult(intent, GOOGLE_PERMISSIONS_ACTIVITY_CODE);
	                    } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
							String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
							logger.debug("Google auth token received");
							
							new GetCookieTask().execute(account.name, token);
	                    }
	                } catch (Exception e) {
	                    logger.error("Exception getting google auth token.", e);
	                    onGoogleLoginError();
	                }
	            }
	        }, null);
		}
	}

	/**
	 * Skipped while finishing because a dialog cannot be shown then. The message is centered after
	 * show(), once the dialog's message view exists.
	 */
	protected void showOtherWaysConfirmation() {
		if(!isFinishing()) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.SIGNUP_OTHERS_MESSAGE)
	        	.setCancelable(false)
	        	.setNegativeButton(getString(R.string.SIGNUP_OTHERS_FACEBOOK), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.dismiss();
	                	startFacebookSignup();
	                }
	            })
	            .setPositiveButton(getString(R.string.SIGNUP_OTHERS_NO_THANKS), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.dismiss();
	                	showOthersUi();
	                }
	            });
	        AlertDialog alertDialog = builder.show();
	        TextView msgTxt = (TextView)alertDialog.findViewById(android.R.id.message);
	        msgTxt.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Reads the bucket from the latest ping result. For example, buckets {"Android-gmail-signup":
	 * "Ios-flow"} give bucket B, while no ping result or no key gives bucket A.
	 */
	private String getGmailAbTestingBucket(){
		PingResult pingResult = pingService.getLatestPingResult();
		if (pingResult != null) {
			Map<String, Object> buckets = pingResult.getBuckets();
			if (buckets.containsKey(GMAIL_SIGNUP_BUCKET_KEY)) {
				return (String)buckets.get(GMAIL_SIGNUP_BUCKET_KEY);
			}
		}
		
		return DEFAULT_GMAIL_SIGNUP_BUCKET_KEY;
	}

	/**
	 * Remembers that the other-ways layout was opened, so the reset paths show it again after
	 * setupUiForAuthMode.
	 */
	private boolean switchedToOthersUi = false;

	/**
	 * Reveals the email field, Twitter, the disclaimer and Next. The Google button's visibility is
	 * the reverse of what setupUiForAuthMode chose for the same bucket.
	 */
	protected void showOthersUi() {
		switchedToOthersUi  = true;
		if (uiMode == SignupActivity.UI_MODE_SIGNUP) {
			Event event = new Event("User-registration");
			event.addProperty("Sign-up-page-all-options", "Yes");
			addCommonUserRegistrationEventProperties(event);
			klipController.sendEvent(event);
		}
		
		signupOtherWays.setVisibility(View.GONE);
		emailField.setVisibility(View.VISIBLE);
		// Null checks let this run on layout variants that lack these views.
		View signUpEmailDetailsTxt = findViewById(R.id.signUpEmailDetailsTxt);
		if (signUpEmailDetailsTxt != null) {
			signUpEmailDetailsTxt.setVisibility(View.VISIBLE);
		}
		View signUpEmailTxt = findViewById(R.id.signUpEmailTxt);
		if (signUpEmailTxt != null) {
			signUpEmailTxt.setVisibility(View.VISIBLE);
		}

		if (gmailSignupTestingBucket.equals(GMAIL_SIGNUP_BUCKET_A))
			googleButton.setVisibility(View.GONE);
		else
			googleButton.setVisibility(View.VISIBLE);
		disclaimerView.setVisibility(View.VISIBLE);
		twitterButton.setVisibility(View.VISIBLE);

		setNextButtonVisibility(View.VISIBLE);
		
		TableLayout tl = (TableLayout) findViewById(R.id.signupButtonsLayout);
		if (tl!=null){
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)tl.getLayoutParams();
    		
			// Sets a 50 dp top margin converted to pixels; at a density of 2.0 that is 100 px.
			float dp = 50;
			Resources r = getResources();
    		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

    		linearParams.setMargins(linearParams.leftMargin, (int)px, linearParams.rightMargin, linearParams.bottomMargin);	            			
		} 
	}
	
	/**
	 * The dialog's button opens the browser at webUrl + "/lockedout/" + the device id hash, clears
	 * the hardwall flag and closes this screen.
	 */
	protected void doTroubleLoggingIn() {
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this, getResources().getString(R.string.TITLE_TROUBLE_LOGGINGIN_DIALOG),
			getResources().getString(R.string.MESSAGE_TROUBLE_LOGGINGIN_DIALOG),
			getResources().getString(R.string.BUTTON_TROUBLE_LOGGINGIN_DIALOG));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				messageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
						launchAccountUnlock();
					}
					private void launchAccountUnlock() {
						// This launches the browser with the device id hash
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webUrl + "/lockedout/" + DeviceIdUtils.getDeviceIdHash(SignupActivity.this)));
						startActivity(myIntent);
						BaseKlipActivity.hardwalledSignupDisplayed = false;
						finish();
					}
				});
			}
		});
		messageDialog.show();
	}

	protected boolean validateEmailAndPasswordUpdateValues() {
		boolean valid = false;
		
		boolean emailValid = false;
		boolean passwordValid = false;

		String email = pwdEmailField.getText().toString().trim();
		if (email != null) {
			emailValid = EmailUtils.isEmailValid(email);		
		}
		if (email.compareToIgnoreCase(newAccountDefinition.getUsername()) != 0) {
			setLoginErrorMessage(R.string.INCORRECT_EMAIL_ADDRESS);	
		} else {
			String password = pwdPasswordField.getText().toString();
			if (password == null || password.isEmpty()) {			
				setLoginErrorMessage(R.string.CHANGE_PASSWORD_EMPTY_VALUE);
			} else {
				if (password.trim().length() < MIN_PASSWORD_LEN) { 
					setLoginErrorMessage(R.string.PASSWORD_TOO_SHORT);
				} else {
					passwordValid = true;
				}
			}

	
			valid = passwordValid && emailValid;
		}

		return valid;
	}

	/**
	 * pwdLoginError belongs to the password layout and pwdSignupError to the name form. Next
	 * clears both before validating.
	 */
	private void resetLoginErrorMessage() {
		pwdLoginError.setText("");		
	}

	private void setLoginErrorMessage(int message) {
		pwdLoginError.setText(message);
	}

	private void setLoginErrorMessage(String message) {
		pwdLoginError.setText(message);
	}

	private void resetSignupErrorMessage() {
		pwdSignupError.setText("");
	}

	private void setSignupErrorMessage(int message) {
		pwdSignupError.setText(message);
	}

	private void setSignupErrorMessage(String message) {
		pwdSignupError.setText(message);
	}

	/**
	 * The first name must contain non-blank text; last name and handle are passed on unchecked.
	 * Password rules match validateNewPasswordValues, but the messages go to the signup label.
	 */
	protected boolean validateEmailUpdateValues() {
		boolean valid = false;
		
		boolean usernameValid = false;
		boolean passwordValid = false;
		boolean passwordMatches = false;

		String firstName = firstNameEdit.getText().toString();
		if (firstName != null && firstName.trim().length() > 0) {			
			usernameValid = true;
		}

		if(!usernameValid)
		{
			setSignupErrorMessage(R.string.USERNAME_EMPTY_VALUE);
		} 
		else 
		{

			String password = passwordEdit.getText().toString();
			if (password == null || password.isEmpty()) {			
				setSignupErrorMessage(R.string.CHANGE_PASSWORD_EMPTY_VALUE);
			} else {
				if (password.trim().length() < MIN_PASSWORD_LEN) { 
					setSignupErrorMessage(R.string.PASSWORD_TOO_SHORT);
				} else {
					passwordValid = true;
				}
			}
	
			String confirmPassword = passwordConfirmEdit.getText().toString();
			if (password != null) {
				if (confirmPassword.equals(password) ) {
					passwordMatches = true;
				} else {
					setSignupErrorMessage(R.string.CHANGE_PASSWORD_DONT_MATCH);
				}
			}
	
			valid = usernameValid && passwordValid && passwordMatches;
		}

		return valid;
	}
	
	/**
	 * Sends the name, handle and password with the EMAIL_AND_NAME call type, which signs in or
	 * creates the account.
	 */
	protected void doEmailUpdateAccount(String email, String firstNameStr, String lastNameStr, String userNameStr, String passwordStr) {		
		//Update the email identity with the additional information:
		showProgressScreen();
		
		showWebmailConnectScreen = true;
		
		EmailLoginTask loginTask = new EmailLoginTask(email, firstNameStr, lastNameStr, userNameStr, passwordStr);
		loginTask.execute();			
	}
	
	/**
	 * The two-argument constructor starts as EMAIL_ONLY with noemail true, and setPassword then
	 * upgrades it to EMAIL_AND_PASSWORD.
	 */
	protected void doEmailUpdateAccount(String email, String passwordStr) {		
		//Update the email identity with the additional information:
		showProgressScreen();
		
		showWebmailConnectScreen = true;
		
		EmailLoginTask loginTask = new EmailLoginTask(email, true);
		loginTask.setPassword(passwordStr);
		loginTask.execute();			
	}
	
	/**
	 * Runs GoogleLoginTask in COOKIE_AND_NAME mode, sending the cookie together with the form
	 * values.
	 */
	protected void doGoogleUpdateAccount(String cookie, String email, String firstNameStr, String lastNameStr, String userNameStr, String password) {
		//Update the email identity with the additional information:
		showProgressScreen();
		
		if (uiMode == SignupActivity.UI_MODE_SIGNUP) {
			Event event = new Event("User-registration");
			event.addProperty("Sign-up-page-google-form", "Yes");
			addCommonUserRegistrationEventProperties(event);
			klipController.sendEvent(event);
		}

		new GoogleLoginTask(email, cookie, firstNameStr, lastNameStr, userNameStr, password).execute();			
	}
	
	protected void doFacebookLogin(){
		// The login buttons and intents start the flow here; without an account definition
		// onFacebookLoginProcessFinished would drop the result (see startFacebookSignup).
		if (newAccountDefinition == null) {
			newAccountDefinition = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
		}
		// Permissions arrive asynchronously. A null array ends the flow here with no callback, and
		// authorize runs on the UI thread only while the activity is not finishing.
		klipController.getFacebookPermissionsForLogin(new AsyncOperationCompletedHandlerableObserver<String[]>() {
			@Override
			public void onAsyncOperationCompleted(final String[] permissions) {
				if (permissions != null) {
					SignupActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!isFinishing()){
								doFacebookLogin(permissions);
							}
						}
					});
				}
			}
			@Override
			public Handler getHandler() {
				return SignupActivity.this.getHandler();
			}
		});
	}
	
	/**
	 * Returns to method selection with Next visible, and restores the other-ways layout if it was
	 * open.
	 */
	protected void resetUiState(){
		signupState = AUTH_STATE_SELECT_METHOD;
		newAccountDefinition = null;
		setNextButtonVisibility(View.VISIBLE);
		setupUiForAuthMode();
		if (switchedToOthersUi) {
			showOthersUi();
		}
	}
	
	/**
	 * Opens the Facebook SDK authorization. On success the "/me" profile is requested, and
	 * ProfileRequestListener continues the flow from there.
	 */
	protected void doFacebookLogin(String[] permissions) {
		facebook.authorize(this, permissions, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				showProgressScreen();
				
				signupState = AUTH_STATE_SIGNUP_FACEBOOK_RETRIEVE_PROFILE;
				
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
				asyncRunner.request("/me", new ProfileRequestListener());				

				setNextButtonVisibility(View.VISIBLE);
			}

			@Override
			public void onFacebookError(FacebookError error) {
				// In no-login mode showErrorMessage also resets the UI before its dialog;
				// otherwise the layout is reset here and a popup appears only when
				// canDisplayDialog allows it.
				signupState = AUTH_STATE_SELECT_METHOD;
				newAccountDefinition = null;
				setNextButtonVisibility(View.VISIBLE);
				
				if (!dontLoginToKlip) {
					setupUiForAuthMode();
					if (canDisplayDialog()) {
						new KlipPopupDialog(SignupActivity.this).showErrorMessage("Facebook Signup", "Your Sign up using Facebook failed.\nPlease try again at a later time.");
					}
				} else {
    				showErrorMessage("Your Sign up using Facebook failed.\nPlease try again at a later time.");
				}
			}

			@Override
			public void onCancel() {
				setNextButtonVisibility(View.VISIBLE);
				
				// In no-login mode the cancel closes the screen; otherwise the user returns to
				// method selection.
				if (dontLoginToKlip) {
					finish();
				} else {
					signupState = AUTH_STATE_SELECT_METHOD;
					newAccountDefinition = null;
					setupUiForAuthMode();
					if (switchedToOthersUi) {
						showOthersUi();
					}
				}
			}

			@Override
			public void onError(DialogError error) {
				resetUiState();
				if(canDisplayDialog()){
					new KlipPopupDialog(SignupActivity.this).showErrorMessage("Facebook Signup", "Your Sign up using Facebook failed.\nPlease try again at a later time.");
				}
			}
		});
	}

	/**
	 * Turns a Google auth token into a SACSID cookie. params[0] is the account name and params[1]
	 * is the token; true means the cookie was found.
	 */
	private class GetCookieTask extends AsyncTask <String, Void, Boolean> {
		
		String SacsidCookie = null;
		String accountName = null;
		String authToken = null;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				
				// Redirects are off so the 302 response itself is seen and its cookies remain in
				// the client's store.
				http_client.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
				
				HttpGet http_get;
				
				authToken = params[1];
				accountName = params[0];

				http_get = new HttpGet(googleLoginUrl + authToken); 

				HttpResponse resp = http_client.execute(http_get);

				// Only a 302 counts as success, and only when the store then holds a cookie named
				// SACSID; any other status or an I/O error gives false.
				if (resp.getStatusLine().getStatusCode() == 302) {
					// Forwarder is good 
					List<Cookie> cookies = http_client.getCookieStore().getCookies();
				    for (Cookie cookie : cookies) {       
				    	if (cookie.getName().equals("SACSID")) {
		    				SacsidCookie = cookie.getValue();
		    				return true;
		    			}
				    }				
				} 
				
			} catch (ClientProtocolException e) {
				logger.error(e.getMessage(), e);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				// Redirect handling is restored on every exit path because the client is shared.
				http_client.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the Google account definition, holding the cookie as its authorization
			// key, replaces any previous one before the cookie-only sign-in.
			if (result) {
				newAccountDefinition = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_GOOGLE);
				newAccountDefinition.setUsername(accountName);
				newAccountDefinition.setAuthorizationKey(SacsidCookie);

				new GoogleLoginTask(SacsidCookie).execute();			
			}
			else  {
				// First failure: googleRetryCount goes from 0 to 1, the token is invalidated and a
				// new one is requested for the same account. Second failure: the Google error is
				// shown.
				if (googleRetryCount == 0) {
					googleRetryCount++;
					GoogleAccountManager accountManager = new GoogleAccountManager(SignupActivity.this);
					accountManager.invalidateAuthToken(authToken);
					final Account existingAccount = accountManager.getAccountByName(accountName);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							getGoogleAccountToken(existingAccount);            			
						}
					});
				} else {				
					handler.post(new Runnable() {
						@Override
						public void run() {
							onGoogleLoginError();            			
						}
					});
				}
			}
		}
	};
	
	/**
	 * Receives the /me response on the runner's background thread, so every UI step is posted
	 * through handler. json.get throws JSONException when email, id or name is missing; that is
	 * logged and an error message is shown. The other callbacks do nothing.
	 */
	private class ProfileRequestListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			JSONObject json;
			try {
				json = new JSONObject(response);
				final String facebookEmail = (String) json.get("email");
				final String facebookId = (String) json.get("id");
				final String facebookName = (String) json.get("name");

				// Only set when logging into a stored Facebook account. If the profile id differs,
				// the user must acknowledge the dialog, and login then continues with the new
				// identity.
				if (postLoginIdValue != null && !postLoginIdValue.equals(facebookId)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String message = getString(R.string.LOGIN_DIFFERENT_FACEBOOK_IDENTITY_MESSAGE, facebookName); 
							new AlertDialog.Builder(SignupActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.LOGIN_DIFFERENT_FACEBOOK_IDENTITY_TITLE)
							.setMessage(message)
							.setPositiveButton(R.string.BTN_OK_LABEL, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									completeLogin(facebookEmail, facebookId);            			
								}
							})
							.setCancelable(false)
							.show();
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							completeLogin(facebookEmail, facebookId);            			
						}
					});
				}
			} catch (JSONException e) {
	    		logger.warn("Warning while trying to request profile: " + e.getMessage(), e);
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				showErrorMessage("Your Sign up using Facebook failed.\nPlease try again at a later time.");
	    			}
	    		});
			}			
		}

		@Override
		public void onIOException(IOException e, Object state) {
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
		}
		
		/**
		 * In normal mode the Facebook login is saved with the RETRIEVE_PROFILE state before
		 * signing in. In no-login mode saving waits until updateUser succeeds.
		 */
		private void completeLogin(String facebookEmail, String facebookId) {
			if (!dontLoginToKlip) {
				saveFacebookLogin(facebookEmail, facebook.getAccessToken(), facebookId, facebook.getAccessExpires(), SignupActivity.AUTH_STATE_SIGNUP_FACEBOOK_RETRIEVE_PROFILE);				
			}

			completeLoginWithFacebook(facebookEmail, facebook.getAccessToken(), facebookId);
		}
	}
	
	/**
	 * Every result first resets signupState to method selection. Facebook results go to the SDK;
	 * Google consent either retries the token fetch for the stored username or, when refused,
	 * clears the account and shows the picker again.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		signupState = AUTH_STATE_SELECT_METHOD;
		switch (requestCode) {
		case FACEBOOK_AUTH_ACTIVITY_CODE:			
			facebook.authorizeCallback(requestCode, resultCode, data);
			break;		
			
		case GOOGLE_PERMISSIONS_ACTIVITY_CODE:
			if (resultCode == RESULT_OK) {
				logger.debug("Google account permissions granted");
				GoogleAccountManager accountManager = new GoogleAccountManager(this);
				final Account existingAccount = accountManager.getAccountByName(newAccountDefinition.getUsername());
				getGoogleAccountToken(existingAccount);
			} else {
				logger.debug("Google account permissions denied");
				newAccountDefinition = null;
				showDialog(DIALOG_ACCOUNTS);
			}
			break;
		}
	}
	
    /**
     * Warns that the Facebook account is not the expected one; OK closes the screen and clears the
     * hardwall flag.
     */
    protected void showIncorrectFacebookAccount() {
    	new AlertDialog.Builder(this)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(R.string.LOGIN_INCORRECT_ACCOUNT_TITLE)
    	.setMessage(R.string.LOGIN_INCORRECT_FACEBOOK_ACCOUNT_MESSAGE)
    	.setPositiveButton(R.string.BTN_OK_LABEL, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
				finish();
				hardwalledSignupDisplayed = false;
    		}
    	})
    	.show();
	}
	
	/**
	 * validateValue accepts every string, so each call creates an email account definition and
	 * sends an EMAIL_ONLY request with noemail true; the result goes to onEmailLoginTaskFinished.
	 */
	protected void doEmailLogin() {
		final String email = emailField.getText().toString();

		if (validateValue(email)) {
			
			
			newAccountDefinition = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL);
			newAccountDefinition.setUsername(email);
			
			signupState = AUTH_STATE_SIGNUP_EMAIL;
			
			showProgressScreen();
			
			EmailLoginTask loginTask = new EmailLoginTask(email, true);
			loginTask.execute();			
		}
	}

	/**
	 * The show* helpers each set every content layout, so exactly one of them is visible
	 * afterwards; this one shows the spinner and hides Next.
	 */
	private void showProgressScreen() {
		welcomeBackLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		emailSignupFormLayout.setVisibility(View.GONE);
		emailSignupPasswordLayout.setVisibility(View.GONE);
		contentLayoutNoAccounts.setVisibility(View.GONE);
		contentLayoutExistingAccounts.setVisibility(View.GONE);
		screenTitle.setText(getString(R.string.TITLE_KLIP_LABEL));
		setNextButtonVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shown after the backend reports that it sent a login email. Next is hidden, so only back or
	 * returning through doOnResume leaves this state.
	 */
	private void showWelcomeScreen() {
		welcomeBackLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		emailSignupFormLayout.setVisibility(View.GONE);
		emailSignupPasswordLayout.setVisibility(View.GONE);
		contentLayoutNoAccounts.setVisibility(View.GONE);
		contentLayoutExistingAccounts.setVisibility(View.GONE);
		screenTitle.setText(getString(R.string.TITLE_WELCOMEBACK_LABEL));
		setNextButtonVisibility(View.INVISIBLE);
	
	}
	
	/**
	 * Name and password form used by both new email accounts and new Google accounts.
	 */
	private void showEmailSignupForm() {
		welcomeBackLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		contentLayoutNoAccounts.setVisibility(View.GONE);
		contentLayoutExistingAccounts.setVisibility(View.GONE);
		emailSignupFormLayout.setVisibility(View.VISIBLE);
		emailSignupPasswordLayout.setVisibility(View.GONE);
		screenTitle.setText(getString(R.string.TITLE_SIGNUP_LABEL));
		setNextButtonVisibility(View.VISIBLE);
	}

	/**
	 * Asks a user who signed in with a temp secret to choose a password.
	 */
	private void showEmailSignupSetPassword() {
		welcomeBackLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		contentLayoutNoAccounts.setVisibility(View.GONE);
		contentLayoutExistingAccounts.setVisibility(View.GONE);
		emailSignupFormLayout.setVisibility(View.GONE);
		emailSignupPasswordLayout.setVisibility(View.VISIBLE);
		screenTitle.setText(getString(R.string.TITLE_SIGNUP_PASSWORD));
		
		String setPasswdMessage = getResources().getString(R.string.PASSWORD_SET_DETAILS_TXT);
		// The details text is formatted with the account's username, so newAccountDefinition must
		// be set here.
		setPasswdMessage = String.format(setPasswdMessage, newAccountDefinition.getUsername());
		pwdDetails.setText(setPasswdMessage);
		
		pwdEmailField.setVisibility(View.GONE);
		pwdConfirmPasswordField.setVisibility(View.VISIBLE);
		pwdResetOption.setVisibility(View.GONE);		
		setNextButtonVisibility(View.VISIBLE);
		// Cancel is hidden because, when not hardwalled, onBackPressed ignores back in this state.
		setCancelButtonVisibility(View.GONE);
	}

	/**
	 * Password screen for an existing email account: the email field is prefilled, confirm is
	 * hidden and the reset link is offered.
	 */
	private void showEmailSignupFormWithPassword() {
		welcomeBackLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		contentLayoutNoAccounts.setVisibility(View.GONE);
		contentLayoutExistingAccounts.setVisibility(View.GONE);
		emailSignupFormLayout.setVisibility(View.GONE);
		emailSignupPasswordLayout.setVisibility(View.VISIBLE);
		pwdEmailField.setText(newAccountDefinition.getUsername());
		screenTitle.setText(getString(R.string.TITLE_SIGNUP_EMAIL));
		setNextButtonVisibility(View.VISIBLE);

		pwdDetails.setText(R.string.PASSWORD_INPUT_DETAILS_TXT);
		pwdEmailField.setVisibility(View.VISIBLE);
		pwdConfirmPasswordField.setVisibility(View.GONE);
		pwdResetOption.setVisibility(View.VISIBLE);		
	}

	/**
	 * Returns to the first signup content after an error, without changing signupState.
	 */
	private void showContentScreen() {
		welcomeBackLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		screenTitle.setText(getString(R.string.TITLE_SIGNUP_LABEL));
		setNextButtonVisibility(View.VISIBLE);		
		emailSignupFormLayout.setVisibility(View.GONE);
		emailSignupPasswordLayout.setVisibility(View.GONE);
	}	
	
	private boolean validateValue(String email) {
		//TODO: check validation for data
		return true;
	}
	

	/**
	 * If the user reached the welcome-back state and is now logged in, the model is set to
	 * LOGGED_OUT and the screen closes. A return from the Twitter screen resets the state to
	 * method selection.
	 */
	@Override
	protected void doOnResume() {
		
		if ((signupState == AUTH_STATE_SIGNUP_EMAIL_WELCOME_BACK) && klipController.isUserLoggedIn()) {
			klipController.getKlipModel().setLoggedInState(LoggedInState.LOGGED_OUT);

			finish();
			hardwalledSignupDisplayed = false;
		}
		else if (signupState == AUTH_STATE_SIGNUP_TWITTER) {
			signupState = AUTH_STATE_SELECT_METHOD;
		}
	}

	private void handleActivityInitialization(){
        if (facebook == null) {
            facebook = new Facebook(facebookAppId);
        }

		Bundle bundle = getIntent().getExtras();

		boolean callerRequestedAuthMode = false;
		
		if (bundle != null) { 
		    String authSignupMode = (String) bundle.getSerializable(AUTH_MODE_EXTRA); 
		    if (authSignupMode != null){
		    	if (authSignupMode.compareTo(AUTH_MODE_SIGNUP) == 0) {
		    		uiMode = UI_MODE_SIGNUP;
		    		callerRequestedAuthMode = true;
		    	} else if (authSignupMode.compareTo(AUTH_MODE_LOGIN) == 0) {
		    		uiMode = UI_MODE_LOGIN;		    		
		    		callerRequestedAuthMode = true;
		    	}
		    }
		}
		
		if (callerRequestedAuthMode) {
			logger.debug("before setupUiForAuthMode()");
			setupUiForAuthMode();
		}
		// Check for an intent containing a URL to open.
		Uri intentURI = getIntent().getData();
		if (intentURI != null) {
			logger.debug("Intent URI=" + intentURI.toString());
			String scheme = intentURI.getScheme();
			String action = intentURI.getHost();
			List<String> parms = intentURI.getPathSegments();
			
			if (parms != null) {
				String tempSecret = intentURI.getQueryParameter("tempsecret");

				if (scheme != null && scheme.compareToIgnoreCase("klip") == 0 && 
					action != null && action.compareToIgnoreCase("lostpassword") == 0 &&
					tempSecret != null && tempSecret.trim().length() > 0) {
					
					showProgressScreen();

					signupState = AUTH_STATE_SIGNUP_EMAIL_COMPLETE_SIGNUP;
					
					if (newAccountDefinition == null) {
						// Without a definition in memory, the active stored email account is used.
						// If there is none, onEmailLoginError(false) shows the content screen and
						// the email error.
						newAccountDefinition = accountManager.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL);
						if (newAccountDefinition == null) {
							onEmailLoginError(false);
							return;
						}
						logger.debug("Will attempt signIn using email: " + newAccountDefinition.getUsername() +
							" and a temp secret");
					}
					
					lastTempSecretReceived = tempSecret;
					
					// It has a Klip account, so we can login using email and tempSecret
					completeLoginByEmail(tempSecret);
					return;
				}
			}
		}

		if (bundle != null) {
			KlipAccount accountForLogin = (KlipAccount) bundle.getParcelable("KlipAccountLogin");
			if (accountForLogin != null) {
				uiMode = UI_MODE_LOGIN;
				
			    // Only email and Facebook parcels start a flow here. Other account types leave
			    // uiMode set to login with nothing started.
			    switch (accountForLogin.getAccountType()) {
			    case AccountManagerService.ACCOUNT_TYPE_EMAIL:
					loginUsingExistingEmailAccount(accountForLogin);					
					break;
				case AccountManagerService.ACCOUNT_TYPE_FACEBOOK:
					postLoginIdValue = accountForLogin.getSocialId();
					loginUsingExistingFacebookAccount(accountForLogin);					
					break;
			    }
			} else {
				String email = (String) bundle.getSerializable("EmailLogin"); 
			    if (email != null){
			    	uiMode = UI_MODE_LOGIN;

			    	emailField.setText(email);
					doEmailLogin();

			    }
			    else {
			    	String login = (String) bundle.getSerializable(FACEBOOK_LOGIN);
			    	if(login!=null && login.compareTo("login") == 0){
			    		uiMode = UI_MODE_LOGIN;
					    doFacebookLogin();
			    	} else if(login!=null && login.compareTo("loginNoKlip")==0){
			    		uiMode = UI_MODE_LOGIN;
			    		dontLoginToKlip = true;
			    		setupUiForAuthMode();
			    		showProgressScreen();

			    		doFacebookLogin();
			    	}
			    }
			}
		}	
	}
	
	/**
	 * The stored Facebook account becomes the current definition, which doFacebookLogin keeps
	 * because it is not null.
	 */
	private void loginUsingExistingFacebookAccount(KlipAccount accountForLogin) {
		newAccountDefinition = accountForLogin;
		
		signupState = AUTH_STATE_SIGNUP_FACEBOOK_INIT_SSO;
		
		showProgressScreen();

		doFacebookLogin();

		
	}

	/**
	 * Sends the stored username as an EMAIL_ONLY request with noemail true, the same as a typed
	 * email.
	 */
	private void loginUsingExistingEmailAccount(KlipAccount accountForLogin) {
		newAccountDefinition = accountForLogin;
		
		signupState = AUTH_STATE_SIGNUP_EMAIL;
		
		showProgressScreen();
		
		EmailLoginTask loginTask = new EmailLoginTask(newAccountDefinition.getUsername(), true);
		loginTask.execute();
		
	}

	/**
	 * Looks up the device account by its stored name. If it is gone, getAccountByName returns null
	 * and getGoogleAccountToken lets AccountManager choose instead.
	 */
	private void loginUsingExistingGoogleAccount(KlipAccount accountForLogin) {
		newAccountDefinition = accountForLogin;
		
		signupState = AUTH_STATE_SIGNUP_GOOGLE;
		
		googleRetryCount = 0;
		
		showProgressScreen();

		GoogleAccountManager accountManager = new GoogleAccountManager(this);
		Account existingAccount = accountManager.getAccountByName(newAccountDefinition.getUsername());
		getGoogleAccountToken(existingAccount);            			
	}
	
	/**
	 * Hardwalled: back from the welcome-back state exits, back from any other flow returns to
	 * method selection, and back at selection exits. Otherwise back closes the screen except
	 * during the set-password step.
	 */
	@Override
	public void onBackPressed() {
		if (hardwalled) {
			if (signupState != AUTH_STATE_SELECT_METHOD) {
				if (signupState == AUTH_STATE_SIGNUP_EMAIL_WELCOME_BACK) {
					hardwallExit = true;
					finish();
					hardwalledSignupDisplayed = false;
				}
				else {
					signupState = AUTH_STATE_SELECT_METHOD;
					newAccountDefinition = null;
					setupUiForAuthMode();
					if (switchedToOthersUi) {
						showOthersUi();
					}
				}
			} else {
				hardwallExit = true;
				finish();
				
			}
		}
		else {
			// If we are completing the signup process we don't let the user leave.
			if (signupState != AUTH_STATE_SIGNUP_EMAIL_SET_PASSWORD) {
				finish();
				overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);				
			}
		}
	}

	/**
	 * Unsuccessful results do nothing. Otherwise branches are tried in order: new email goes to
	 * the form, a password goes to the password screen, a sent email goes to welcome back, a
	 * secret saves the account and goes back, and anything else retries.
	 */
	protected void onEmailLoginTaskFinished(SignInResult signInResult, final String email) {
		// Ignore the result if the activity is closing or the login was reset
		if (isFinishing() ||
			newAccountDefinition == null) {
			return;
		}
		
		if (signInResult.isSuccess()) {
			boolean newEmail = signInResult.isNewemail();
			if (newEmail){
				// New email address
				showWebmailConnectScreen = true;
				signupState = AUTH_STATE_SIGNUP_EMAIL_GET_INFO;
				
				if(uiMode==SignupActivity.UI_MODE_SIGNUP){
					Event event = new Event("User-registration");
					event.addProperty("Sign-up-page-email-form", "Yes");
					addCommonUserRegistrationEventProperties(event);
					klipController.sendEvent(event);
				}

				showEmailSignupForm();				
			} 
			else {
				boolean password = signInResult.getPassword();
			    if (password) {
			    	// User needs to enter the password for his existing account
				    signupState = AUTH_STATE_SIGNUP_EMAIL_GET_PASSWORD;
				    
				    showEmailSignupFormWithPassword();			    
			    } else {
				    boolean emailSent = signInResult.isEmailsent();
					if (emailSent){
						// We sent an email notification for the user to login
						signupState = AUTH_STATE_SIGNUP_EMAIL_WELCOME_BACK;
						
						welcomeMessageField.setText(getString(R.string.LOGIN_WELCOME_BACK_TXT, email));
						showWelcomeScreen();			
						
						// Store the Klip account as an active klip account - user should be able to access it later on
						saveOrUpdateEmailLogin(newAccountDefinition);
					} 
					// Finally the signInResult may contain the tempSecret
				    else if (signInResult.getSecret() != null && 
				    		 signInResult.getSecret().trim().length() > 0) {
						// Store the Klip account as an active klip account - user should be able to access it later on
						saveOrUpdateEmailLogin(newAccountDefinition);
						// Depending on the hardwall flag, this either closes the screen or returns
						// to method selection.
						onBackPressed();
				    } else {
				    	// This is a fall through case, we go to login again...
				    	
				    	showProgressScreen();
					    
						// The fallback retry sends EMAIL_ONLY with noemail false.
						EmailLoginTask loginTask = new EmailLoginTask(newAccountDefinition.getUsername());
						loginTask.execute();
				    }
			    }
			}
		}
	}
	
	/**
	 * Only a new Google email is handled. The account is saved before the form is filled, so it is
	 * already stored when the COOKIE_AND_NAME sign-in runs.
	 */
	protected void onGoogleLoginTaskFinished(SignInResult signInResult, final String email) {
		if (newAccountDefinition != null && !isFinishing() && signInResult.isSuccess()) {
			boolean newEmail = signInResult.isNewemail();
			if (newEmail){
				// New email address
				showWebmailConnectScreen = false;
				signupState = AUTH_STATE_SIGNUP_GOOGLE_GET_INFO;

				saveOrUpdateGoogleLogin(newAccountDefinition);

				showEmailSignupForm();		
			}
		}
	}
	
	/**
	 * Makes the given Google account the only active one and writes the definitions. For stored
	 * a@x and b@x, saving b@x deactivates a@x and activates b@x; saving c@x adds it as active.
	 */
	private void saveOrUpdateGoogleLogin(KlipAccount newAccountDefinition) {
		if (newAccountDefinition == null || isFinishing()) {
			return;
		}
		
		// Store or update the Google account definition
		List<KlipAccount> accts = accountManager.getAccounts(AccountManagerService.ACCOUNT_TYPE_GOOGLE);

		KlipAccount accountToUpdate = null;
		for (KlipAccount account:accts) {
			// Usernames compare case-sensitively, and if several match, the last one wins. A
			// matching stored entry is reused without copying fields from the new definition.
			if (account.getUsername().compareTo(newAccountDefinition.getUsername()) == 0) {
				accountToUpdate = account;
			}
			account.setActive(false);
		}
		
		if (accountToUpdate == null) {
			accountToUpdate = newAccountDefinition;
			accountManager.addAccount(accountToUpdate);
		}
		
		accountToUpdate.setActive(true);
		accountManager.writeAccountDefinitions();
	}

	/**
	 * Same rules as the Google version, except that a matching stored entry takes the new
	 * authorization key, expiry and extra.
	 */
	private void saveOrUpdateEmailLogin(KlipAccount accountDefinition) {
		if (accountDefinition == null) {
			return;
		}
		
		// Store or update the email account definition
		List<KlipAccount> accts = accountManager.getAccounts(AccountManagerService.ACCOUNT_TYPE_EMAIL);

		KlipAccount accountToUpdate = null;
		for (KlipAccount account:accts) {
			if (account.getUsername().compareTo(accountDefinition.getUsername()) == 0) {
				accountToUpdate = account;
				accountToUpdate.setAuthorizationKey(accountDefinition.getAuthorizationKey());
				accountToUpdate.setExpires(accountDefinition.getExpires());
				accountToUpdate.setExtra(accountDefinition.getExtra());
			}
			account.setActive(false);
		}
		
		if (accountToUpdate == null) {
			accountToUpdate = accountDefinition;
			
			accountManager.addAccount(accountToUpdate);
		} 
		
		accountToUpdate.setActive(true);
		accountManager.writeAccountDefinitions();
	}


	/**
	 * silenceError is true when the sign-in threw an HttpStatusCodeException that was passed to
	 * klipController.handleException. The current form is then shown again without resetting;
	 * otherwise the email login is removed, the flow resets and a popup appears.
	 */
	protected void onEmailLoginError(boolean silenceError) {
		if (!silenceError) {
			deleteEmailLogin();			
			showContentScreen();
			signupState = 0;
			newAccountDefinition = null;
			if (canDisplayDialog()) {
				new KlipPopupDialog(this).showErrorMessage("Email Signup", "Your Sign up using provided email address failed.\nPlease try again at a later time or use a different email address.");
			}
		} else {
		    if (signupState == AUTH_STATE_SIGNUP_EMAIL_GET_PASSWORD) {
		    	showEmailSignupFormWithPassword();
		    } else if (signupState == AUTH_STATE_SIGNUP_EMAIL_SET_PASSWORD) {
		    	showEmailSignupSetPassword();
		    } else if (signupState == AUTH_STATE_SIGNUP_EMAIL_GET_INFO) {
		    	showEmailSignupForm();
		    }
		}
	}

	/**
	 * Popups are shown only while the activity is not finishing and the application is in the
	 * foreground.
	 */
	private boolean canDisplayDialog() {
		return !isFinishing() && ApplicationUtils.isApplicationInForeground(activityManager);
	}

	protected void onGoogleLoginError() {
		deleteEmailLogin();			
		showContentScreen();
		signupState = 0;
		newAccountDefinition = null;
		if (canDisplayDialog()) {
			new KlipPopupDialog(this).showErrorMessage("Google Signup", "Your Sign up using provided Google account failed.\nPlease try again at a later time or use a different Google account.");
		}
	}

	/**
	 * pwd=false comes from a temp-secret login and leads to the set-password step. pwd=true opens
	 * the webmail connect screen for webmail addresses and closes this one; otherwise it opens
	 * MainActivity with CLEAR_TOP.
	 */
	protected void onEmailLoginProcessFinished(UserSession userSession, boolean pwd) {
		if (isFinishing() ||
			newAccountDefinition == null) {
			return;
		}
		
		if (userSession != null) {
			SharingPrefs.instance().setHardwalled(0);
			// Store or update the email account definition
			saveOrUpdateEmailLogin(newAccountDefinition);

			Event event = new Event(userSession, "Sign-in");
			googleEventsService.trackGoogleEvent(event, Event.GoogleEventCategory.Authentication);
			if (!pwd) {
				signupState = AUTH_STATE_SIGNUP_EMAIL_SET_PASSWORD;

				showEmailSignupSetPassword();				
				hardwalled = false;
			} else {
				if (EmailUtils.isWebmailAddress(newAccountDefinition.getUsername())) {
					Intent intent = new Intent(this, WebmailConnectActivity.class);
					intent.putExtra("WebmailAddress", newAccountDefinition.getUsername());
					intent.putExtra("ComesFromSignup", true);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
			}
		} else {
			signupState = AUTH_STATE_SELECT_METHOD;
			newAccountDefinition = null;
			if (canDisplayDialog()) {
				new KlipPopupDialog(this).showErrorMessage("Email Signup", "Your Sign up using provided email address failed.\nPlease try again at a later time or use a different email address.");
			}
		}
	}

	/**
	 * showErrorMessage resets the UI before showing its dialog.
	 */
	protected void onFacebookLoginError() {
		deleteEmailLogin();			
		showContentScreen();
		showErrorMessage("Your Sign up using Facebook failed.\nPlease try again at a later time.");
	}
	
	/**
	 * A non-null session clears the hardwall, tracks Sign-in, closes the screen and may open video
	 * recording; a null session resets and shows the error.
	 */
	protected void onFacebookLoginProcessFinished(UserSession userSession, boolean isNewUser) {
		if (isFinishing() || newAccountDefinition == null) {
			return;
		}
		
		if (userSession != null) {
			SharingPrefs.instance().setHardwalled(0);
			Event event = new Event(userSession, "Sign-in");
			googleEventsService.trackGoogleEvent(event, Event.GoogleEventCategory.Authentication);
			finish();
			overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);	
			setShowOpenGraphAlert(isNewUser);
			klipController.openVideoRecodingActivityIfNeeded();
		} else {
			signupState = 0;
			newAccountDefinition = null;
			showErrorMessage("Your Sign up using Facebook failed.\nPlease try again at a later time.");
		}
	}
	

	/**
	 * Login mode rereads stored accounts and shows the list when there is at least one, otherwise
	 * the login options. Signup mode shows the first content with Next hidden. Both end at method
	 * selection, overriding any state set by the caller.
	 */
	protected void setupUiForAuthMode(){
		if (uiMode == UI_MODE_LOGIN) {			
			screenTitle.setText(getString(R.string.TITLE_LOGIN_LABEL));
			
			disclaimerViewLogin.setAutoLinkMask(0);
			String disclaimer = getString(R.string.SIGNUP_DISCLAIMER_TXT);
			disclaimerViewLogin.setText(Html.fromHtml(disclaimer));
			
			accountManager.readAccountDefinitions();
			List<KlipAccount> accts = SocialChannelUtils.getLoginAccounts(accountManager);

			if (accts.size() > 0) switchToExistingAccountsUi();

			connectLoginButtons();
			
			contentLayout.setVisibility(View.GONE);
			welcomeBackLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
			emailSignupFormLayout.setVisibility(View.GONE);
			emailSignupPasswordLayout.setVisibility(View.GONE);
			// Without stored accounts the login options (Facebook, Twitter, email) are the screen.
			contentLayoutNoAccounts.setVisibility(accts.size() > 0 ? View.GONE : View.VISIBLE);
			
		} else {			
			connectSignupButtons();
			
			screenTitle.setText(getString(R.string.TITLE_SIGNUP_LABEL));
	
			contentLayoutNoAccounts.setVisibility(View.GONE);
			contentLayoutExistingAccounts.setVisibility(View.GONE);
			emailSignupFormLayout.setVisibility(View.GONE);
			emailSignupPasswordLayout.setVisibility(View.GONE);
			welcomeBackLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			setNextButtonVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.GONE);
			if (gmailSignupTestingBucket.equals(GMAIL_SIGNUP_BUCKET_A))
				googleButton.setVisibility(View.VISIBLE);
			else
				googleButton.setVisibility(View.GONE);
		}
		
		signupState = AUTH_STATE_SELECT_METHOD;
	}
	
	private void switchToExistingAccountsUi() {
		if (contentLayoutNoAccounts!=null) contentLayoutNoAccounts.setVisibility(View.GONE);
		if (contentLayoutExistingAccounts!=null) contentLayoutExistingAccounts.setVisibility(View.VISIBLE);

		populateAccountsList();

		setNextButtonVisibility(View.INVISIBLE);		
	}

	/**
	 * The adapter reports taps back to this activity through the two handler interfaces.
	 */
	private void populateAccountsList() {
		List<KlipAccount> loginAccounts = SocialChannelUtils.getLoginAccounts(accountManager); 
		KlipAccountsAdapter adapter = new KlipAccountsAdapter(this, loginAccounts);
		accountsList.setAdapter(adapter);		
		adapter.setLoginHandler(this);
		adapter.setCreateNewLoginHandler(this);
	}

	/**
	 * The "create new" row switches to the signup layout.
	 */
	@Override
	public void handleCreateNewLoginSelectedHandler() {
		uiMode = UI_MODE_SIGNUP;
		
		setupUiForAuthMode();
	}
	
	/**
	 * Twitter accounts are handed to the Twitter screen and this one closes. Email, Facebook and
	 * Google start their login flows in login mode, and Facebook also records the stored social id
	 * for the identity check.
	 */
	@Override
	public void handleLoginOptionSelectedHandler(KlipAccount selectedAccount) {
		if (selectedAccount.getAccountType() == AccountManagerService.ACCOUNT_TYPE_TWITTER) {
			Intent intent = new Intent(SignupActivity.this, TwitterXAuthActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra(HARDWALLED, hardwalled);
			bundle.putParcelable("KlipAccountLogin", selectedAccount);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
		} else if (selectedAccount.getAccountType() == AccountManagerService.ACCOUNT_TYPE_EMAIL) {
			uiMode = UI_MODE_LOGIN;
			loginUsingExistingEmailAccount(selectedAccount);			
		}
		else if (selectedAccount.getAccountType() == AccountManagerService.ACCOUNT_TYPE_FACEBOOK) {
			uiMode = UI_MODE_LOGIN;
			postLoginIdValue = selectedAccount.getSocialId();
			loginUsingExistingFacebookAccount(selectedAccount);
		} else if (selectedAccount.getAccountType() == AccountManagerService.ACCOUNT_TYPE_GOOGLE) {
			uiMode = UI_MODE_LOGIN;
			loginUsingExistingGoogleAccount(selectedAccount);
		}
	}
	
	/**
	 * Returns true when the error was shown here. A server error named DUPLICATE_USER opens the
	 * error dialog; a 4xx named TOO_LONG shows the server message, and NOT_FOUND shows the
	 * incorrect-password text, in both labels. Anything else, or a body that cannot be parsed,
	 * returns false.
	 */
	@Override
	protected boolean customHandleHttpStatusCodeException(
			HttpStatusCodeException e) {

		boolean handled = true;
        if(e instanceof HttpServerErrorException)
        {
        	
        	ObjectMapper objectMapper = new ObjectMapper();
        	HttpServerErrorException ex = (HttpServerErrorException) e;
        	String message = ex.getResponseBodyAsString();
    		try {
    			KlipErrors klipErrors = objectMapper.readValue(message,KlipErrors.class);

    			if (klipErrors.getFirstErrorName().equals("DUPLICATE_USER")) {
    				showErrorMessage(klipErrors.getFirstErrorMessage());
    			}
    			else {
    				return false;
    			}
    		} catch (IOException readException) {
    			logger.warn("Warning while trying to logout: " + readException.getMessage(), readException);
    			return false;
    		}
        }
		else if(e instanceof HttpClientErrorException)
		{
			ObjectMapper objectMapper = new ObjectMapper();
			
			HttpClientErrorException ex = (HttpClientErrorException) e;
			String message = ex.getResponseBodyAsString();
			try {
				KlipErrors klipErrors = objectMapper.readValue(message,KlipErrors.class);
				
				if(klipErrors.getFirstErrorName().equals("TOO_LONG")) {
					setLoginErrorMessage(klipErrors.getFirstErrorMessage());
					setSignupErrorMessage(klipErrors.getFirstErrorMessage());
				}
				else if (klipErrors.getFirstErrorName().equals("NOT_FOUND")) {
					setLoginErrorMessage(R.string.INCORRECT_PASSWORD);
					setSignupErrorMessage(R.string.INCORRECT_PASSWORD);
				}
				else {
					return false;
				}
			} catch (IOException readException) {
				logger.warn("Warning while trying to login: " + readException.getMessage(), readException);
				return false;
			}
			
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * The UI is reset before the dialog. Its OK button closes the screen unless hardwalled, in
	 * which case the user stays at method selection.
	 */
	private void showErrorMessage(String errorMessage) {
		resetUiState();
		if(!isFinishing()){
			final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(SignupActivity.this, getResources().getString(R.string.error_title), errorMessage,getResources().getString(R.string.BTN_OK_LABEL));
			messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					messageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							messageDialog.dismiss();
							if (!hardwalled) {
								finish();
							}
						}
					});
				}
			});
			messageDialog.show();
		}
	}
	
	/**
	 * Every Facebook signup gets a fresh account definition, so a result from an earlier flow is
	 * not mixed with this one.
	 */
	protected void startFacebookSignup() {
		Event event = new Event("User-registration");
		event.addProperty("Sign-up-page-fb", "Yes");
		addCommonUserRegistrationEventProperties(event);
		klipController.sendEvent(event);

		showProgressScreen();
		signupState = AUTH_STATE_SIGNUP_FACEBOOK_INIT_SSO;
		newAccountDefinition = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);

		doFacebookLogin();
	}	

	/**
	 * On success the Google account is saved and made active, then the screen closes and either
	 * video recording or MainActivity opens. On failure the flow resets and a popup may appear.
	 */
	protected void onGoogleLoginProcessFinished(UserSession userSession) {

		if (isFinishing() || newAccountDefinition == null) {
			return;
		}
		
		if (userSession != null) {
			// Store or update the Google account definition
			saveOrUpdateGoogleLogin(newAccountDefinition);

			SharingPrefs.instance().setHardwalled(0);
			
			// Send Google analytics event
			Event event = new Event(userSession, "Sign-in");
			googleEventsService.trackGoogleEvent(event, Event.GoogleEventCategory.Authentication);
			
			finish();
			if (!(klipController.openVideoRecodingActivityIfNeeded())) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);	
		} else {
			signupState = 0;
			newAccountDefinition = null;
			if (canDisplayDialog()) {
				new KlipPopupDialog(this).showErrorMessage("Google Signin", "Your Sign up using selected Google account failed.\nPlease try again at a later time or use a different Google account.");
			}
		}
	}

	/**
	 * Signs in with email and Facebook token. The result is posted through handler and
	 * doInBackground returns null, so onPostExecute plays no part.
	 */
	private class FacebookLoginTask extends AsyncTask <Void, Void, SignInResult> {

		private String email;
		private String accessToken;
		
		FacebookLoginTask(String email, String accessToken) { 
			this.email = email;
			this.accessToken = accessToken;
		}
		
		@Override
		protected SignInResult doInBackground(Void... params) {
			
			
			SignInResult signInResult = null;
			SignIn signIn = new SignIn();
			signIn.setEmail(email);
			signIn.setFbtoken(accessToken);
			try {
				ExceptionUtils.setTag("signin");
				signInResult = usersService.signIn(signIn);
				
				Event event = new Event(signInResult.getUid(), "User-successful-login");
            	klipController.sendEvent(event);
            	
			} catch (final Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				ExceptionUtils.setTag(null);
			}
			
			// A thrown exception leaves the result null, which leads to the Facebook error dialog.
			if (signInResult == null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onFacebookLoginError();            			
					}
				});
			} else if (signInResult.isSuccess()){
				// For new users the registration-complete event and signup actions are sent from
				// this background thread before the session is created.
				if (signInResult.isNewuser()) {
					sendUserRegistrationCompleteEvent();
					TapjoyUtils.triggerSignUpForKlipWithFacebookAction();	
				}
				final UserSession userSession = userSessionService.createUserSession(signInResult);				
				if (signInResult.isNewuser()) {
					Event event = new Event("Tapjoy-ActionComplete");
	            	event.addProperty("action", TapjoyUtils.getTapjoyDeviceId());
	            	klipController.sendEvent(event);
				}	
				final boolean isNewUser = signInResult.isNewuser();
				handler.post(new Runnable() {
					@Override
					public void run() {
						onFacebookLoginProcessFinished(userSession, isNewUser);            			
					}
				});
			}
			
			return null;
		}
	};

	/**
	 * COOKIE_ONLY, from GetCookieTask, checks the cookie and either signs in or asks for details.
	 * COOKIE_AND_NAME, from the form, completes the signup.
	 */
	private class GoogleLoginTask extends AsyncTask <Void, Void, SignInResult> {

		private static final int CALL_TYPE_COOKIE_ONLY = 0;
		private static final int CALL_TYPE_COOKIE_AND_NAME = 1;
		
		private String cookie = null;
		private String firstName = null;
		private String lastName = null;
		private String handle = null;
		private String email = null;
		private String password = null;
		
		private int callType = CALL_TYPE_COOKIE_ONLY;
		
		GoogleLoginTask(String cookie) { 
			this.cookie = cookie;
		}

		GoogleLoginTask(String email, String cookie, String firstName, String lastName, String handle, String password) { 
			this.cookie = cookie;
			this.firstName = firstName;
			this.lastName = lastName;
			this.handle = handle;
			this.email = email;
			this.password = password;
			
			callType = CALL_TYPE_COOKIE_AND_NAME;
		}

		@Override
		protected SignInResult doInBackground(Void... params) {
			
			SignInResult signInResult = null;
			SignIn signIn = new SignIn();
			signIn.setGtoken(cookie);
			
			if (callType == CALL_TYPE_COOKIE_AND_NAME) {
				signIn.setFirstname(firstName);
				signIn.setLastname(lastName);
				signIn.setHandle(handle);
				signIn.setPassword(password);
			} 
			try {
				ExceptionUtils.setTag("signin");
				signupState = AUTH_STATE_SIGNUP_GOOGLE_COMPLETE_SIGNUP;
				signInResult = usersService.signIn(signIn);
				
				Event event = new Event(signInResult.getUid(), "User-successful-login");
            	klipController.sendEvent(event);
            	
			} catch (Exception ex) {
				logger.error("Exception occured while signing up using Google signin: " + ex.getMessage());
			} finally {
				ExceptionUtils.setTag(null);
			}
			
			// Any exception leaves the result null and shows the Google error.
			if (signInResult == null) {
				showWebmailConnectScreen = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onGoogleLoginError();            			
					}
				});
			} else {
				final SignInResult value = signInResult;
				// In COOKIE_AND_NAME mode an unsuccessful result posts nothing. In cookie-only
				// mode a new email goes to the form, and any other result creates a session and
				// finishes.
				if (callType == CALL_TYPE_COOKIE_AND_NAME) {
					if (signInResult.isSuccess()) {
						if (signInResult.isNewuser()) {
							sendUserRegistrationCompleteEvent();
							TapjoyUtils.triggerSignUpForKlipGenericAction();
						}
						final UserSession userSession = userSessionService.createUserSession(signInResult);				
						handler.post(new Runnable() {
							@Override
							public void run() {
								onGoogleLoginProcessFinished(userSession);            			
							}
						});
					}
				} else {
					if (value.isNewemail()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onGoogleLoginTaskFinished(value, email);            			
							}
						});
					} else {
						// Existing Google account logging in - process login. 
						final UserSession userSession = userSessionService.createUserSession(signInResult);
						handler.post(new Runnable() {
							@Override
							public void run() {
								onGoogleLoginProcessFinished(userSession);            			
							}
						});
					}
				}
			}
			
			return null;
		}
	};
	
	/**
	 * Call type follows the constructor: email alone, or email with the noemail flag, is
	 * EMAIL_ONLY; email and secret is EMAIL_AND_SECRET; email and names is EMAIL_AND_NAME;
	 * setPassword upgrades EMAIL_ONLY to EMAIL_AND_PASSWORD.
	 */
	private class EmailLoginTask extends AsyncTask <Void, Void, SignInResult> {
		
		private static final int CALL_TYPE_EMAIL_ONLY = 0;
		private static final int CALL_TYPE_EMAIL_AND_SECRET = 1;
		private static final int CALL_TYPE_EMAIL_AND_NAME = 2;
		private static final int CALL_TYPE_EMAIL_AND_PASSWORD = 3;

		private String email = null;
		private String tempSecret = null;
		private String firstName = null;
		private String lastName = null;
		private String handle = null;
		private String password = null;
		private boolean noemail = false;
		
		private int callType = CALL_TYPE_EMAIL_ONLY;
		
		EmailLoginTask(String email) {
			this.email = email;
		}

		EmailLoginTask(String email, String tempSecret) { 
			this.email = email;
			this.tempSecret = tempSecret;
			
			callType = CALL_TYPE_EMAIL_AND_SECRET;
		}

		EmailLoginTask(String email, String firstName, String lastName, String handle, String password) { 
			this.email = email;
			this.firstName = firstName;
			this.lastName = lastName;
			this.handle = handle;
			this.password = password;
			
			callType = CALL_TYPE_EMAIL_AND_NAME;
		}
		
		EmailLoginTask(String email, boolean noemail) {
			this.email = email;
			
			this.noemail = noemail;
		}
		
		/**
		 * Only EMAIL_ONLY is upgraded; a task built with a secret or names keeps its call type.
		 */
		public void setPassword(String passwordStr) {
			this.password = passwordStr;
			if (callType == CALL_TYPE_EMAIL_ONLY) {
				callType = CALL_TYPE_EMAIL_AND_PASSWORD;
			}
		}

		@Override
		protected SignInResult doInBackground(Void... params) {
			
			SignInResult signInResult = null;
			SignIn signIn = new SignIn();
			signIn.setEmail(email);
			signIn.setNoEmail(noemail);
			
			// EMAIL_ONLY falls through to the last branch, where lastName and handle are still
			// null. EMAIL_AND_NAME additionally sends the first name and password.
			if (callType == CALL_TYPE_EMAIL_AND_SECRET) {
				if (tempSecret != null && tempSecret.trim().length() > 0) {
					signIn.setTempsecret(tempSecret);
				}
			} else if (callType == CALL_TYPE_EMAIL_AND_PASSWORD) {
				signIn.setPassword(password);
			} else {
				if (callType == CALL_TYPE_EMAIL_AND_NAME) {
					signIn.setFirstname(firstName);
					signIn.setPassword(password);
				} 
				signIn.setLastname(lastName);
				signIn.setHandle(handle);
			}
			// Becomes true only for HttpStatusCodeException, which klipController.handleException
			// receives, so the generic error popup is suppressed for those.
			boolean silenceError = false;
			try {
				ExceptionUtils.setTag("signin");
				signInResult = usersService.signIn(signIn);
				signupState = AUTH_STATE_SIGNUP_EMAIL_COMPLETE_SIGNUP;
			} catch (HttpStatusCodeException ex) {
			    klipController.handleException(ex);
			    silenceError = true;
			} catch (Exception ex) {
			    logger.error("Exception occured while signing up using email: " + ex.getMessage(), ex);
			} finally {
				ExceptionUtils.setTag(null);
			}
			
			final boolean silenceErrorMessage = silenceError;
			
			if (signInResult == null) {
				showWebmailConnectScreen = false;
				// Keep the current form state when the error was already handled
				handler.post(new Runnable() {
					@Override
					public void run() {
						onEmailLoginError(silenceErrorMessage);         			
					}
				});
			} else {
				final SignInResult value = signInResult;
				// These three call types sign the user in; an unsuccessful result posts nothing.
				if (callType == CALL_TYPE_EMAIL_AND_NAME || 
				    callType == CALL_TYPE_EMAIL_AND_SECRET || 
				    callType == CALL_TYPE_EMAIL_AND_PASSWORD) {
					// Signin with tempsecret or an email with firstname, lastname, etc. -> this signs in the user
					if (signInResult.isSuccess()) {
						if (signInResult.isNewuser()) {
							sendUserRegistrationCompleteEvent();
							TapjoyUtils.triggerSignUpForKlipGenericAction();
					    }

						final UserSession userSession = userSessionService.createUserSession(signInResult);
						
						// The password flag steers onEmailLoginProcessFinished. A password login
						// is forced to true so it goes forward, and a temp-secret login is forced
						// to false so the set-password screen appears.
						if (callType == CALL_TYPE_EMAIL_AND_PASSWORD && password != null) {
							signInResult.setPassword(true);
						}
						
						if (callType == CALL_TYPE_EMAIL_AND_SECRET ) {
							signInResult.setPassword(false);
						}
						
						final boolean hasPassword = signInResult.getPassword();
						Event event = new Event(signInResult.getUid(), "User-successful-login");
		            	klipController.sendEvent(event);
		            	
						handler.post(new Runnable() {
							@Override
							public void run() {
								onEmailLoginProcessFinished(userSession, hasPassword);            			
							}
						});
					}
				} else {
					// Send email request -> this may result in existing etc
					handler.post(new Runnable() {
						@Override
						public void run() {
							onEmailLoginTaskFinished(value, email);            			
						}
					});
				}
			}
			
			return null;
		}
	};
}
