/*
 * Lets the user add a comment to a klip and send it to Twitter, Facebook and/or as a reklip. On
 * each resume it reads the klip id from the intent extras, loads the user profile (from the model
 * or asynchronously), sets the three toggles from saved sharing preferences and linked accounts,
 * and wires the buttons and character counter. The toggle listeners store each choice in
 * SharingPrefs, open a login screen when a network is chosen without a linked account, and keep
 * the next button enabled only while at least one toggle is on. doShare builds one parameter map
 * for the social share, waits for Facebook permissions when Facebook is chosen, sends any reklip
 * separately, and closes the activity.
 */
package com.solbera.view.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.User;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.SocialService;
import com.solbera.model.service.UsersService;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.KlipEditText;
import com.solbera.view.KlipTextView;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class ShareActivity extends BaseKlipActivity {
	
	/**
	 * Base for the counter, which shows this minus the typed length. Nothing here cuts the text,
	 * so 160 typed characters shows -10.
	 */
	public static final int MAX_COMMENT_LENGTH_IN_CHARS = 150;

	public static final int SHARE_REQUEST_CODE = 20;
	
	@Inject protected SocialService socialService;
	/**
	 * Filled through the injected setter below rather than by field injection.
	 */
	AccountManagerService accountManager;
	protected UsersService usersService;
	
	@InjectView(R.id.twitterSharingToggleButton) private ToggleButton twitterSharingToggleButton;
	@InjectView(R.id.facebookSharingToggleButton) private ToggleButton facebookSharingToggleButton;
	@InjectView(R.id.reklipSharingToggleButton) private ToggleButton reklipSharingToggleButton;
	@InjectView(R.id.shareCancelButton) private ImageButton cancelButton;
	@InjectView(R.id.shareNextButton) private ImageButton nextButton;
	@InjectView(R.id.charCounter) private KlipTextView charCounter;
	@InjectView(R.id.commentEditor) private KlipEditText commentEditor;
	
	/**
	 * Decides whether the social toggles may start checked. refreshContent sets it either at once
	 * or in its async callback.
	 */
	User userProfile;
	/**
	 * Read from the "KlipId" extra on every resume, then passed to share, reklip and the Facebook
	 * login intent.
	 */
	private String klipIdToShare = null;
	/**
	 * Kept so connectTypingEvents can remove the previous watcher before adding a new one. Without
	 * that, each resume would stack another watcher on the editor.
	 */
	private TextWatcher commentWatcher;
	
	@Inject
	public void setAccountManagerService(AccountManagerService accountManager) {
		this.accountManager = accountManager;
	}
	
	@Inject
	public void setUsersService(UsersService usersService) {
		this.usersService = usersService;
	}
	
	@Override
	protected void initContentView(int width) {
		// Picks the layout by width: 600 gets share_480, while 720 or more gets share_720.
		if(width < 720) {
			setContentView(R.layout.share_480);
		} else {
			setContentView(R.layout.share_720);
		}
	}
	
	@Override
	protected void doOnResume() {
		boolean hasIntentData = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			klipIdToShare = (String) extras.getSerializable("KlipId");
			hasIntentData = klipIdToShare != null;
		}
		// Nothing can be shared without a klip id, so the activity asks to finish. The setup calls
		// below still run in this pass.
		if (!hasIntentData) {
			finish();
		}
		refreshContent();
		connectButtons();
		connectTypingEvents();
		// The counter starts at the full 150 on each resume. The watcher recomputes it only when
		// the text changes.
		updateRemainingChars(MAX_COMMENT_LENGTH_IN_CHARS);
		showOpenGraphAlertIfNeeded();
	}
	
	@Override
	public void refreshContent() {
		// Prefers the user the model already holds. Otherwise it fetches the logged-in user, and
		// the callback arrives through the activity's handler before it updates the toggles.
		User test = klipController.getKlipModel().getUser();
		if (test != null) {
			userProfile = test;
			updateUserValues();
		} else {
			klipController.getUserAsync(klipController.getLoggedInUserId(), new AsyncOperationCompletedHandlerableObserver<User>() {
				@Override
				public void onAsyncOperationCompleted(User result) {
					userProfile = result;
					updateUserValues();
				}		
				@Override
				public Handler getHandler() {
					return handler;
				}
			});
		}
	}

	/**
	 * Does nothing until userProfile is set, so while the async fetch runs the toggles keep their
	 * layout state and get no listeners.
	 */
	protected void updateUserValues() {
		if (userProfile != null) {
			KlipAccount tw = SocialChannelUtils.getTwitterAccountForSharing(accountManager);
			KlipAccount fc = SocialChannelUtils.getFacebookAccountForSharing(accountManager);
			// A network starts checked only when the profile reports it linked, the stored
			// preference is on, and the account manager has a sharing account for it.
			if (userProfile.getFacebookStatus() && SharingPrefs.instance().getUseFacebookSharingOption() && fc != null) {
				facebookSharingToggleButton.setChecked(true);
			} else {
				facebookSharingToggleButton.setChecked(false);
			}
			if (userProfile.getTwitterStatus() && SharingPrefs.instance().getUseTwitterSharingOption() && tw != null) {
				twitterSharingToggleButton.setChecked(true);
			} else {
				twitterSharingToggleButton.setChecked(false);
			}
			// Reklip needs no linked account, so only the stored preference decides it.
			if (!SharingPrefs.instance().getUseReklipSharingOption()) {
				reklipSharingToggleButton.setChecked(false);
			} else {
				reklipSharingToggleButton.setChecked(true);
			}
			// Each call replaces the button's previous listener, so repeated resumes do not stack
			// listeners.
			facebookSharingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					toggleFacebookSharingOption(isChecked);
					// Checking any toggle enables next. Unchecking disables it only when the other
					// two are also off. The Twitter and reklip listeners below follow the same
					// rule.
					if (isChecked) {
						nextButton.setEnabled(true);
					} else {
						if (!twitterSharingToggleButton.isChecked() && !reklipSharingToggleButton.isChecked()) {
							nextButton.setEnabled(false);
						}
					}
				}
			});
			twitterSharingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					toggleTwitterSharingOption(isChecked);
					if (isChecked) {
						nextButton.setEnabled(true);
					} else {
						if (!facebookSharingToggleButton.isChecked() && !reklipSharingToggleButton.isChecked()) {
							nextButton.setEnabled(false);
						}
					}
				}
			});
			reklipSharingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					toggleReklipSharingOption(isChecked);
					if (isChecked) {
						nextButton.setEnabled(true);
					} else {
						if (!twitterSharingToggleButton.isChecked() && !facebookSharingToggleButton.isChecked()) {
							nextButton.setEnabled(false);
						}
					}
				}
			});
			// Sets the starting state of next: disabled exactly when all three toggles are off.
			if (!facebookSharingToggleButton.isChecked() && !twitterSharingToggleButton.isChecked() && !reklipSharingToggleButton.isChecked()) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
		}
	}
	
	protected void toggleReklipSharingOption(boolean isChecked) {
		SharingPrefs.instance().setUseReklipSharingOption(isChecked);
	}
	
	/**
	 * Stores the preference first, then opens Facebook login if the box was checked but the
	 * profile is unlinked or no account exists. For example, an unlinked user who checks Facebook
	 * gets the preference set to true and the login screen opened. On return, the resume pass
	 * checks the box again only if an account now exists.
	 */
	private void toggleFacebookSharingOption(boolean isChecked) {
		SharingPrefs.instance().setUseFacebookSharingOption(isChecked);
		KlipAccount fc = SocialChannelUtils.getFacebookAccountForSharing(accountManager);
		if (isChecked && (!userProfile.getFacebookStatus() || fc == null)) {
			doFacebookLogin();
		}
	}
	
	private void doFacebookLogin() {
		// Labels the login request with a share context, the toggle action and the klip id.
		Intent intent = IntentUtils.buildFacebookLoginIntent(this, "share", 
				"toggle-facebook-sharing-option", klipIdToShare, null);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}
	
	private void toggleTwitterSharingOption(boolean isChecked) {
		SharingPrefs.instance().setUseTwitterSharingOption(isChecked);
		KlipAccount tw = SocialChannelUtils.getTwitterAccountForSharing(accountManager);
		if (isChecked && (!userProfile.getTwitterStatus() || tw == null)) {
			doTwitterLogin();
		}
	}
	
	private void doTwitterLogin() {
		Intent intent = IntentUtils.buildTwitterLoginIntent(this);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}
	
	private void connectTypingEvents() {
		if (commentWatcher != null) {
			commentEditor.removeTextChangedListener(commentWatcher);
		}
		commentWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, 40 typed characters gives 150 - 40 = 110 remaining.
				int maxAllowed = MAX_COMMENT_LENGTH_IN_CHARS;
				int charsUsed = s.length();
				int charsLeft = maxAllowed - charsUsed;
				updateRemainingChars(charsLeft);
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		commentEditor.addTextChangedListener(commentWatcher);
	}
	
	protected void updateRemainingChars(int i) {
		// "%d" prints the value in decimal, so an overrun shows with a minus sign.
		charCounter.setText(String.format("%d", i));
	}
	
	private void connectButtons() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// The transition override comes after finish so that it applies to this activity's
				// closing animation.
				overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});

	}
	
	protected void doShare() {
		final String comment = commentEditor.getText().toString();
	
		// build the list of share locations		
		boolean finishActivityEnabled = true;
		
		// Set when either Twitter or Facebook is checked. It gates the single social share call,
		// which carries both networks in one "services" value.
		boolean facebookData = false;
		// Comma-separated with Twitter first: both networks give "twitter,facebook", and Facebook
		// alone gives "facebook".
		String providers = "";
		if (twitterSharingToggleButton.isChecked()) {
			facebookData = true;
			providers = "twitter";
		}
		if (facebookSharingToggleButton.isChecked()) {
			facebookData = true;
			if (providers.length() > 0) {
				providers += ",";
			}
			providers += "facebook";
		}
		if (facebookData) {
			final HashMap<String, String> socialChannelsParams = new HashMap<String, String>();
			socialChannelsParams.put("services", providers);
			
			if (twitterSharingToggleButton.isChecked()) {
				// Add Twitter Parameters
				KlipAccount tw = SocialChannelUtils.getTwitterAccountForSharing(accountManager);
				socialChannelsParams.put("twtoken", tw.getAuthorizationKey());
				socialChannelsParams.put("twid", tw.getSocialId());
				// The account's extra field is split on "|". Only with exactly three parts is the
				// third sent as "twsecret", so "a|b|c" sends "c" and "a|b" sends nothing.
				String[] extra = tw.getExtra().split("\\|");
				if (extra.length == 3) {
					socialChannelsParams.put("twsecret", extra[2]);
				}				
			}

			if (facebookSharingToggleButton.isChecked()) {
				// With Facebook chosen, the share waits until permissions are confirmed. The
				// closing step at the end is therefore skipped, and the callback finishes the
				// activity instead.
				finishActivityEnabled = false;
				klipController.ensureFacebookPermissions(this, SocialChannelUtils.SocialAction.SHARE, new AsyncOperationCompletedHandlerableObserver<Void>() {
					@Override
					public Handler getHandler() {
						return handler;
					}
					@Override
					public void onAsyncOperationCompleted(Void result) {
						// add facebook parameters
						KlipAccount fc = SocialChannelUtils.getFacebookAccountForSharing(accountManager);
						// The Facebook token joins the map only after the permission step. That is
						// why the map is final: the anonymous observer captures it and adds the
						// token later.
						socialChannelsParams.put("facebooktoken", fc.getAuthorizationKey());
						klipController.share(klipIdToShare, comment, socialChannelsParams, null);

						reportShareToMixpanel();

						finish();
						overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
					}
				});
			} else {

				// Twitter alone needs no permission step, so the share goes out at once and the
				// closing step at the end runs.
				klipController.share(klipIdToShare, comment, socialChannelsParams, null);
				reportShareToMixpanel();
			}
		}
		
		// The reklip goes out on its own with the same comment, whatever the social share does.
		// Its result is ignored.
		if (reklipSharingToggleButton.isChecked()) {
			klipController.reklip(klipIdToShare, comment, new AsyncOperationCompletedHandlerableObserver<Boolean>() {
				@Override
				public void onAsyncOperationCompleted(Boolean result) {
					// Do nothing right now on success
				}
				@Override
				public Handler getHandler() {
					return handler;
				}
			});
		}
		
		if (finishActivityEnabled) {
			finish();
			overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
		}
	}
	
	@Override
	protected void doOnConfigurationChanged(Configuration newConfig) {
		super.doOnConfigurationChanged(newConfig);
	}
	
	private void reportShareToMixpanel() {
		// Records which of the three targets were chosen as 1/0 properties. It reads the toggles
		// when called, so it runs before the activity finishes.
		Event event = new Event("Find-friends");
		event.addProperty("Reklip", reklipSharingToggleButton.isChecked() ? 1 : 0);
		event.addProperty("Facebook", facebookSharingToggleButton.isChecked() ? 1 : 0);
		event.addProperty("Twitter", twitterSharingToggleButton.isChecked() ? 1 : 0);
		klipController.sendEvent(event);
	}	
}
