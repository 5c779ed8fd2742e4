package com.solbera.view.activities;

import com.facebook.android.Facebook;
import com.google.inject.Inject;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;

import java.util.List;

import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationContext;

/**
 * Base of the login activities: the services they sign in with and the helpers that store the
 * resulting login as the active KlipAccount of its type. A stored Twitter account keeps the token
 * as authorization key, the user id as social id and "username|tokenSecret|userId" as extra; a
 * Facebook account keeps the e-mail as username, the token, its expiry, the Facebook id as social
 * id and the signup auth state (if any) as extra.
 */
public abstract class BaseKlipAuthenticationActivity extends BaseKlipActivity {

	/** Created lazily by the subclasses with the Facebook application id. */
	protected Facebook facebook;

	@Inject
	protected AccountManagerService accountManager;

	@Inject
	protected UserSessionService userSessionService;

	@Inject
	protected UsersService usersService;

	/**
	 * Deletes the active e-mail login, after a failed e-mail or Google login.
	 */
	protected void deleteEmailLogin() {
		KlipAccount account = accountManager.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL);
		if (account != null) {
			accountManager.deleteAccount(account);
			accountManager.writeAccountDefinitions();
		}
	}

	protected void saveFacebookLogin(String email, String token, String facebookId, long expires) {
		saveFacebookLogin(email, token, facebookId, expires, "");
	}

	/**
	 * @param authState one of SignupActivity's AUTH_STATE_SIGNUP_FACEBOOK_* values, kept in the
	 *            account's extra
	 */
	protected void saveFacebookLogin(String email, String token, String facebookId, long expires, int authState) {
		saveFacebookLogin(email, token, facebookId, expires, String.valueOf(authState));
	}

	private void saveFacebookLogin(String email, String token, String facebookId, long expires, String extra) {
		KlipAccount account = new KlipAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
		account.setUsername(email != null ? email : "");
		account.setAuthorizationKey(token);
		account.setExpires(expires);
		account.setSocialId(facebookId != null ? facebookId : "");
		account.setExtra(extra);
		saveOrUpdateSocialLogin(account);
	}

	protected void saveTwitterToken(AccessToken token, String username) {
		saveTwitterToken(token, username, AccountManagerService.ACCOUNT_TYPE_TWITTER);
	}

	/**
	 * @param accountType ACCOUNT_TYPE_TWITTER for a login, ACCOUNT_TYPE_TWITTER_SHARING for a
	 *            Twitter connection used only for sharing
	 */
	protected void saveTwitterToken(AccessToken token, String username, int accountType) {
		String userId = String.valueOf(token.getUserId());
		KlipAccount account = new KlipAccount(accountType);
		account.setUsername(username);
		account.setAuthorizationKey(token.getToken());
		account.setSocialId(userId);
		account.setExtra(username + "|" + token.getTokenSecret() + "|" + userId);
		saveOrUpdateSocialLogin(account);
	}

	/**
	 * Same scheme as SignupActivity's e-mail login: every account of the type is made inactive,
	 * the one with the same social id takes the new values (or the new definition is added) and
	 * becomes the active one, and the accounts are written.
	 */
	private void saveOrUpdateSocialLogin(KlipAccount accountDefinition) {
		List<KlipAccount> accts = accountManager.getAccounts(accountDefinition.getAccountType());

		KlipAccount accountToUpdate = null;
		for (KlipAccount account : accts) {
			if (accountDefinition.getSocialId().equals(account.getSocialId())) {
				accountToUpdate = account;
				accountToUpdate.setUsername(accountDefinition.getUsername());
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
	 * The consumer key and secret come from twitter4j's own configuration (twitter4j.properties
	 * on the class path, or the twitter4j.oauth.* system properties).
	 */
	protected String getTwitterConsumerToken() {
		return ConfigurationContext.getInstance().getOAuthConsumerKey();
	}

	protected String getTwitterConsumerTokenSecret() {
		return ConfigurationContext.getInstance().getOAuthConsumerSecret();
	}
}
