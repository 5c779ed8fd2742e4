/*
 * Runs a Twitter username-and-password login screen. It builds a form with username, password and
 * two option checkboxes, checks the input when Next is tapped, and passes the credentials to a
 * background task. The task trades them through Twitter4J for an OAuth access token. It then
 * either signs in to the Klip service with that token or, when the screen was opened with the
 * no-Klip extra, attaches the token to the current user through the controller's updateUser.
 * Results return to the main thread through the handler created in initContentView. Failures show
 * error dialogs and bring the form back, and onBackPressed can reopen the signup screen for
 * hardwalled launches.
 */
package com.solbera.view.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.KlipErrors;
import com.solbera.model.domain.SignIn;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.UsersService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.utils.TapjoyUtils;
import com.solbera.view.KlipTextView;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.EmailUtils;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

import roboguice.inject.InjectView;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.BasicAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterXAuthActivity extends BaseKlipAuthenticationActivity {
    
    public static final int UI_MODE_LOGIN = 1;
    public static final int UI_MODE_SIGNUP = 0;
    /**
     * Uses the same view id as twitterLoginControl below, so both fields refer to one view, and
     * hiding twitterLoginControl in showThrobber hides this table.
     */
    @InjectView(R.id.twitterLoginControl)
    private UITableView tableView;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox followKlipfans;
    private CheckBox inviteFollowers;
    @Inject
    UsersService userService;
    /**
     * Set to true only in doOnResume, when the intent carries TWITTER_LOGIN_NO_KLIP. Nothing here
     * sets it back to false. When true, the task skips the Klip sign-in and instead sends the
     * token to updateUser.
     */
    private boolean dontLoginToKlip = false;
    /**
     * Intent extra key. Only its presence is checked, so any value, even false, turns on the
     * no-Klip mode.
     */
    public static final String TWITTER_LOGIN_NO_KLIP = "TWITTER_LOGIN_NO_KLIP";
    
    /** progress bar */
    @InjectView(R.id.loginProgress)
    private View loginProgress;
    @InjectView(R.id.twitterLoginControl)
    private View twitterLoginControl;
    @InjectView(R.id.signupCancelButton)
    private ImageButton cancelButton;
    @InjectView(R.id.signupNextButton)
    private KlipTextView nextButton;
    /**
     * Social id of an existing Twitter account passed in by the caller. While it is non-null, a
     * login succeeds only if the token's numeric user id, as a decimal string, equals it.
     */
    private String postLoginIdValue=null;
    public static final String HARDWALLED  = "hardwalled";
    private boolean hardwalled = false;
    @Override
    protected void doOnResume() {
        // Reads the intent on every resume, so hardwalled and the account prefill follow whatever
        // intent the activity currently holds.
        Bundle extras = getIntent().getExtras();
        hardwalled = getIntent().getBooleanExtra(HARDWALLED, false);
        if (extras != null) {
            KlipAccount account = (KlipAccount) extras.getParcelable("KlipAccountLogin");
            // An existing Twitter account takes priority. It fills the form and returns early, so
            // the no-Klip key is not checked and the username field does not take focus.
            if (account != null && account.getAccountType() == AccountManagerService.ACCOUNT_TYPE_TWITTER) {
                postLoginIdValue=account.getSocialId();
                loginUsingExistingTwitterAccount(account);
                return;
            }else if(extras.containsKey(TWITTER_LOGIN_NO_KLIP)){
                dontLoginToKlip = true;
            }
        }
        
        setFocusAndKeyboard(usernameField);
    }

    /**
     * Refills the form for an already known account. Either field is looked up again if it is
     * still null. The username is locked so the login stays on that account, and the password is
     * cleared so the user must type it.
     */
    private void loginUsingExistingTwitterAccount(KlipAccount account) {
        if(usernameField==null){
            usernameField = (EditText) this.findViewById(R.id.twitterLoginUsernameField);
        }
        if(passwordField==null){
            passwordField = (EditText) this.findViewById(R.id.twitterLoginPasswordField);
        }
        String extra = account.getExtra();
        // Takes the text before the first pipe as the username. For example, "name|other" gives
        // "name", and text without a pipe is used whole.
        String extraParts[] = extra.split("\\|");
        String username = extraParts[0];
        usernameField.setText(username);
        usernameField.setEnabled(false);
        passwordField.setText("");
        setFocusAndKeyboard(passwordField);
    }
    /**
     * Requests focus now, then 200 ms later dispatches a down and then an up touch event at point
     * 0,0 to the field, as a tap would.
     */
    private void setFocusAndKeyboard(final EditText txt) {
        txt.requestFocus();
        new Handler().postDelayed(new Runnable() {
        @Override public void run() {
            txt.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            txt.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }
        }, 200);
    }
    @Override
    protected void initContentView(int screenWidth) {
    	// Tablets always get the 800 layout. On other devices a width below 720 picks the 480
    	// layout. For example, 600 gives the 480 layout, while 720 or more gives the 720 layout.
    	if(DisplayUtils.amIOnTablet(this)) {
    		setContentView(R.layout.twitter_login_800);
    	} else {
    		if(screenWidth < 720) {
    			setContentView(R.layout.twitter_login_480);
        	} else {
        		setContentView(R.layout.twitter_login_720);
        	}
    	}
        // Rows are added in display order: username, password, follow option, invite option.
        // commit() then builds the table, and only after that are the text fields looked up from
        // the whole window.
        ViewItem usernameItem = new ViewItem(
                this.buildTextViewItem(R.layout.template_username, R.id.twitterUsername));
        tableView.addViewItem(usernameItem);
        ViewItem passwordItem = new ViewItem(
                this.buildTextViewItem(R.layout.template_password, R.id.twitterPassword));
        tableView.addViewItem(passwordItem);
        ViewItem followKlipfansItem = new ViewItem(
                this.buildTextViewItem(R.layout.template_followklipfans, R.id.twitterFollowKlipfans));
        tableView.addViewItem(followKlipfansItem);
        // Each checkbox is found inside its own inflated row, so it can be read before the table
        // is committed.
        followKlipfans = (CheckBox) followKlipfansItem.getView().findViewById(
                R.id.optionFollowKlipfans);
        ViewItem inviteFollowersItem = new ViewItem(
                this.buildTextViewItem(R.layout.template_invitefollowers,
                        R.id.twitterInviteFollowers));
        tableView.addViewItem(inviteFollowersItem);
        inviteFollowers = (CheckBox) inviteFollowersItem.getView().findViewById(
                R.id.optionInviteFollowers);
        tableView.commit();
        usernameField = (EditText) this.findViewById(R.id.twitterLoginUsernameField);
        passwordField = (EditText) this.findViewById(R.id.twitterLoginPasswordField);
        this.connectButtons();

        // The handler is created here on the main thread. The background task posts all its UI
        // updates through it, so this method must run before any login task starts.
        this.handler = new Handler();

    }
    
    private void connectButtons() {
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	onBackPressed();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                // The username must pass the email check and the password must not be blank. If
                // either fails, the task does not start.
                if (validLoginValues(username, password)) {
                    doTwitterLogin(username, password);
                }else{
                    if (!EmailUtils.isEmailValid(username)) {
    					showDialogMessage(R.string.SETTINGS_INVALID_EMAIL_TITLE, R.string.SETTINGS_INVALID_EMAIL_MESSAGE, R.string.SETTINGS_INVALID_EMAIL_BUTTON);
    				} else {
    				    showDialogMessage(R.string.SIGNUP_BLANK_PASSWORD_TITLE, R.string.SIGNUP_BLANK_PASSWORD_MESSAGE, R.string.SIGNUP_BLANK_PASSWORD_BUTTON);
    				}
                }
            }
        });
    }
    
    private boolean validLoginValues(String username, String password){
        // A password of only spaces trims to length 0 and fails here. A null username fails before
        // the email check is reached.
        if ( (username == null) || (password == null) || (password.trim().length() == 0) )
            return false;
        return EmailUtils.isEmailValid(username);
    }
    
    private void showDialogMessage(int titleId, int messageId, int buttonTxt) {
		final OneButtonMessageDialog dialog = new OneButtonMessageDialog(
				this, 
	    		getResources().getString(titleId),
	    		getResources().getString(messageId), 
	    		getResources().getString(buttonTxt));
		
		// The positive button is looked up in onShow because an alert dialog creates its buttons
		// only once it is shown. Its click only dismisses the dialog.
		dialog.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				
			     Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			        btn.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                dialog.dismiss();
			            }
			        });
			}
			
		});
		
		dialog.show();
	}
    
    private View buildTextViewItem(int layoutId, int id) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with no parent, so the view gets no layout parameters from a container until
        // the table adds it.
        View view = inflater.inflate(layoutId, null);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    public void onBackPressed() {
    		// Finishes first and then picks what follows. A normal launch only plays the
    		// slide-down animation. A hardwalled launch reopens SignupActivity.
    		TwitterXAuthActivity.this.finish();
    		
    		if (!hardwalled) {
    		    overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
            } else {
                // A stored hardwall value of 1 reopens signup in SIGNUP mode. Any other value uses
                // LOGIN mode. Both intents carry the Hardwall source and set HARDWALLED again.
                if(SharingPrefs.instance().isHardwalled()==1) {
                    Intent intent = new Intent(this, SignupActivity.class);
                    intent.putExtra("AuthMode", "SIGNUP");
                    intent.putExtra("source_page", "Hardwall");
                    intent.putExtra("source_action",  "Hardwall");
                    intent.putExtra(HARDWALLED, true);
                    this.startActivity(intent);
                } else {
                    Intent intent = new Intent(this, SignupActivity.class);
                    intent.putExtra("AuthMode", "LOGIN");
                    intent.putExtra("source_page", "Hardwall");
                    intent.putExtra("source_action",  "Hardwall");
                    intent.putExtra(HARDWALLED, true);
                    this.startActivity(intent);
                }
    		}
    }

    
    
    /**
     * Starts the Twitter login task with the given credentials and the
     * chosen options.
     */
    private void doTwitterLogin(String username,String password) {
        // Reads the checkboxes at tap time, so changing them while the task runs has no effect on
        // that login.
        new TwitterConnectTask(username, password, this.followKlipfans.isChecked(),
                this.inviteFollowers.isChecked()).execute();
    }
    /**
     * Shows the progress indicator and hides the login form, or the reverse.
     */
    private void showThrobber(boolean show) {
        if (show) {
            this.twitterLoginControl.setVisibility(View.GONE);
            this.loginProgress.setVisibility(View.VISIBLE);
            // Hides the soft keyboard for both fields, since either one may own it when the login
            // starts.
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.usernameField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
        } else {
            this.twitterLoginControl.setVisibility(View.VISIBLE);
            this.loginProgress.setVisibility(View.GONE);
        }
    }
    
    protected void showCouldNotLoginError(String twitterErrorMessage) {
        // Skips the dialog when the activity is finishing, because a dialog cannot be shown for a
        // window that is going away.
        if (!this.isFinishing()) {
            String errMsgTitle = this.getResources().getString(R.string.TWITTER_COULD_NOT_LOGIN_MESSAGE);
            String errMessage = this.getResources().
                    getString(R.string.TWITTER_COULD_NOT_LOGIN_MESSAGE_WITH_DETAILS);
            AlertDialog errDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.TWITTER_COULD_NOT_LOGIN_TITLE)
                    .setMessage(twitterErrorMessage != null ? 
                            String.format(errMessage, twitterErrorMessage) : errMsgTitle)
                    .setPositiveButton(R.string.BTN_OK_LABEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        	arg0.dismiss();
                        }
                    })
                    .show();
        }
    }
    
    protected void showIncorrectAccountError() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.LOGIN_INCORRECT_ACCOUNT_TITLE)
                .setMessage(R.string.LOGIN_INCORRECT_TWITTER_ACCOUNT_MESSAGE)
                .setPositiveButton(R.string.BTN_OK_LABEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming leaves through onBackPressed, which finishes this screen and,
                        // when hardwalled, reopens signup.
                        TwitterXAuthActivity.this.onBackPressed();
                    }
                }).show();
    }

    /**
     * Runs the whole login off the main thread. onPreExecute hides the form, doInBackground does
     * the network calls, and every later UI change is posted through the activity handler instead
     * of onPostExecute.
     */
    private class TwitterConnectTask extends AsyncTask<Void, Void, Void> {

        private String username;
        private String password;
        private boolean followKlipFansFlag;
        private boolean inviteFollowersFlag;

        TwitterConnectTask(String username, String password, boolean followKlipFans,
                boolean inviteFollowers) {
            this.username = username;
            this.password = password;
            this.followKlipFansFlag = followKlipFans;
            this.inviteFollowersFlag = inviteFollowers;
        }

        @Override
        protected void onPreExecute() {
            TwitterXAuthActivity.this.showThrobber(true);
        };

        @Override
        protected Void doInBackground(Void... arg0) {
            UserSession value = null;
            String twitterErrorDetails = null;
            AccessToken token = null;
            // The consumer key and secret come from the base activity. The user's own username and
            // password go into both the configuration and a BasicAuthorization on the Twitter
            // instance.
            ConfigurationBuilder b = new ConfigurationBuilder();
            b.setOAuthConsumerKey(TwitterXAuthActivity.this.getTwitterConsumerToken());
            b.setOAuthConsumerSecret(TwitterXAuthActivity.this.getTwitterConsumerTokenSecret());
            b.setUser(this.username);
            b.setPassword(this.password);
            b.setDebugEnabled(true);
            Configuration conf = b.build();
            // TwitterFactory instance and OAuth setup
            TwitterFactory factory = new TwitterFactory(conf);
            Twitter twitter = factory.getInstance(new BasicAuthorization(this.username, this.password));

            try {
                // Twitter4J communication
                token = twitter.getOAuthAccessToken();
                token.getScreenName();
                // Rejects a token for a different Twitter user than the expected account. For
                // example, user id 12345 is formatted as "12345" and compared as a string. The
                // early return still runs the finally block, which clears the tag.
                if(postLoginIdValue!=null && !postLoginIdValue.equals(String.format("%d",token.getUserId()))){
                    TwitterXAuthActivity.this.handler.post(new Runnable(){
                        @Override
                        public void run() {
                            TwitterXAuthActivity.this.showThrobber(false);
                            TwitterXAuthActivity.this.showIncorrectAccountError();
                        }}
                        );
                    return null;
                }

                // The sign-in request carries the token pair, the follow choice and the typed
                // username as the email.
                SignIn signin = new SignIn();
                signin.setTwtoken(token.getToken());
                signin.setTwsecret(token.getTokenSecret());
                signin.setTwfollow(this.followKlipFansFlag);
                signin.setEmail(this.username);

                // Tell Klip about the twitter credentials.
                if (!TwitterXAuthActivity.this.dontLoginToKlip) {
                    ExceptionUtils.setTag("signin");
                    SignInResult signInResult = TwitterXAuthActivity.this.usersService.signIn(signin);
                    // value is set only when sign-in succeeds, so a failed Klip sign-in leaves the
                    // session null and leads to the error branch below.
                    if (signInResult.isSuccess()) { 
                        if(signInResult.isNewuser()) {
                            TapjoyUtils.triggerSignUpForKlipGenericAction();
                        }
                        value = TwitterXAuthActivity.this.userSessionService.createUserSession(signInResult);
                        Event event = new Event(signInResult.getUid(), "User-successful-login");
                        klipController.sendEvent(event);
                    }
                }
            } catch (TwitterException te) {
                // Even the act of getting the OAuth token shows the login failure. In this case,
                // we will store the details and show a friendly error message later
                twitterErrorDetails = te.getMessage();
            } catch (ResourceAccessException e) {
                // A network failure is reported with the network-unavailable string instead of the
                // exception text, and then follows the same error path as a Twitter failure.
                twitterErrorDetails = TwitterXAuthActivity.this.getString(R.string.error_network_unavailable);
            } finally {
                // Clears the signin tag on every path, including the early return and caught
                // exceptions.
                ExceptionUtils.setTag(null);
            }

            // passing these objects as final so the following handler works
            final UserSession userSession = value;
            final AccessToken accessToken = token;
            final String twitterErrorMessage = twitterErrorDetails;
            // Invites run only after a full Klip sign-in. userSession is non-null only in that
            // mode, so no-Klip logins never send invites. The invite itself happens in the
            // completion callback, after the Facebook permission check finishes.
            if (this.inviteFollowersFlag && accessToken != null && userSession != null) {
                klipController.ensureFacebookPermissions(TwitterXAuthActivity.this,
                        SocialChannelUtils.SocialAction.INVITE,
                        new AsyncOperationCompletedHandlerableObserver<Void>() {

                            @Override
                            public Handler getHandler() {
                                return TwitterXAuthActivity.this.getHandler();
                            }

                            @Override
                            public void onAsyncOperationCompleted(Void result) {
                                TwitterXAuthActivity.this.klipController.inviteAll("twitter", null);
                            }
                });
            }

            // Switch back to the main thread, closing the dialog, updating the view etc
            if(dontLoginToKlip){
                TwitterXAuthActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null token means the Twitter step failed, so only the error dialog and
                        // the form are shown. The update request is never sent.
                        if(accessToken!=null){
                            HashMap<String, String> userParamsMap = new HashMap<String, String>();
                            userParamsMap.put("twitterid", accessToken.getScreenName());
                            userParamsMap.put("twittersecret", accessToken.getTokenSecret());
                            userParamsMap.put("twittertoken",  accessToken.getToken());
                            // twfollow is sent only when the option is checked. An unchecked box
                            // leaves the key out instead of sending false.
                            if(followKlipFansFlag)
                                userParamsMap.put("twfollow",  "true");
                            TwitterXAuthActivity.this.klipController.updateUser(userParamsMap, new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>(){

                            @Override
                            public void onAsyncOperationCompleted(UpdateUserResult result) {
                                // Only a successful result saves the token and closes the screen.
                                // Any other result shows the login error and the form again.
                                if (result!=null){
                                    if(result.isSuccess()) {
                                        User user = klipController.getKlipModel().getUser();
                                        if(user != null) {
                                            user.setTwitterStatus(true);
                                        }
                                        // Saves the token under the sharing account type. This
                                        // differs from the plain save used after a full Klip
                                        // sign-in below.
                                        TwitterXAuthActivity.this.saveTwitterToken(accessToken, username, AccountManagerService.ACCOUNT_TYPE_TWITTER_SHARING);
                                        TwitterXAuthActivity.this.finish();
                                        TwitterXAuthActivity.this.overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
                                        klipController.openVideoRecodingActivityIfNeeded();
                                    }
                                }
                                // A null result and an unsuccessful result both end here with the
                                // generic message, since no Twitter details are passed.
                                if (result == null || !result.isSuccess()) {
                                    TwitterXAuthActivity.this.showCouldNotLoginError(null);
                                    TwitterXAuthActivity.this.showThrobber(false);
                                }
                            }

                            @Override
                            public Handler getHandler() {
                                return TwitterXAuthActivity.this.getHandler();
                            }});
                        }else{
                            TwitterXAuthActivity.this.showCouldNotLoginError(twitterErrorMessage);
                            TwitterXAuthActivity.this.showThrobber(false);
                        }
                    }
                });
            } else {
                TwitterXAuthActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null session covers a Twitter failure, a wrong account and a failed
                        // Klip sign-in. In the wrong-account case the runnable posted earlier has
                        // already shown its own dialog.
                        if (userSession != null) {
                            TwitterXAuthActivity.this.saveTwitterToken(accessToken, username);
                            TwitterXAuthActivity.this.finish();
                            // MainActivity opens only when the controller does not open the video
                            // recording screen. CLEAR_TOP brings back an existing MainActivity
                            // instead of stacking a new one.
                            if(!klipController.openVideoRecodingActivityIfNeeded()){
                                Intent intent = new Intent(TwitterXAuthActivity.this,
                                        MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                TwitterXAuthActivity.this.startActivity(intent);
                                TwitterXAuthActivity.this.overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
                            }
                        } else {
                            TwitterXAuthActivity.this.showCouldNotLoginError(twitterErrorMessage);
                            TwitterXAuthActivity.this.showThrobber(false);
                        }
                    }
                });
            }
            return null;
        }
    }

	@Override
	protected boolean customHandleHttpStatusCodeException(
			HttpStatusCodeException e) {
		// Only server errors are examined. Their JSON body is parsed into KlipErrors, and only a
		// first error named DUPLICATE_USER is handled here, returning true after showing its
		// message.
		if (e instanceof HttpServerErrorException) {
			ObjectMapper mapper = new ObjectMapper();
			HttpServerErrorException servExc = (HttpServerErrorException) e;
			String json = servExc.getResponseBodyAsString();
			try {
				KlipErrors errors = mapper.readValue(json, KlipErrors.class);
				if (errors.getFirstErrorName().equals("DUPLICATE_USER")) {
					// show your message
					String msg =  errors.getFirstErrorMessage();
					showErrorMessage(msg);
					return true;
				}
			} catch (IOException e1) {
				// fail silently
			}
		}
		// Client errors, unreadable bodies and any other error name all return false, so this
		// override reports them as not handled.
		return false;
	}

	private void showErrorMessage(String msg) {
		final OneButtonMessageDialog dialog = new OneButtonMessageDialog(
				this, 
	    		getResources().getString(R.string.error_title),
	    		msg, 
	    		getResources().getString(R.string.BTN_OK_LABEL));
		
		dialog.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				
			     // The button is looked up on show, like in showDialogMessage. Here, after
			     // dismissing, onBackPressed also closes the screen, so a duplicate-user message
			     // ends this login attempt.
			     Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			        btn.setOnClickListener(new View.OnClickListener() {
			        		
			            @Override
			            public void onClick(View v) {
			                dialog.dismiss();
			                TwitterXAuthActivity.this.onBackPressed();
			            }
			        });
			}
			
		});
		
		dialog.show();
		
	}
}
