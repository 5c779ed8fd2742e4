/*
 * Keeps the app's Facebook sharing-account token usable and tracks whether it needs
 * re-authorization. refreshToken loads the stored account into the SDK session and asks the SDK to
 * extend the token. If no extension request starts, it falls back to a "/me" Graph request. Any
 * failure goes through handleReauthNeeded, which deactivates and saves the account, then pushes
 * the new FacebookTokenState to registered listeners. New tokens go to the server through
 * KlipController.updateUser and are written to the account only after the server reports success.
 * Both refresh paths share the facebookRequestRunning flag, so only one token request is in flight
 * at a time.
 */
package com.solbera.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solbera.R;
import com.solbera.application.KlipApplication;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.FacebookPermissions;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.service.AccountManagerService;
import com.solbera.view.KlipPopupDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound as a Guice singleton, so the token state, the listener set and the in-flight flag are
 * shared by every place that injects this service.
 */
@Singleton
public class FacebookTokenHelper implements FacebookTokenService {

	private static Logger logger = LoggerFactory.getLogger(FacebookTokenHelper.class);
	
	/**
	 * SDK session that holds the current access token and expiry; refreshToken and
	 * requestPermissions both read and overwrite it.
	 */
	private Facebook facebook = null;
	/**
	 * Created on first use by refreshTokenNoSso and reused for later Graph requests.
	 */
	private AsyncFacebookRunner asyncRunner = null; 
	/**
	 * Set before a refresh request starts and cleared in each of its callbacks; while true,
	 * refreshToken and refreshTokenNoSso start no new request.
	 */
	private boolean facebookRequestRunning = false;
	
	/**
	 * Starts as NO_ACCOUNT and is changed by handleReauthNeeded or setFbTokenState.
	 */
	private FacebookTokenState fbTokenState = null;
	/**
	 * Keyed by the listener itself, so the map works as a set and one listener registered twice
	 * keeps one entry; access is guarded by this object's lock.
	 */
	private HashMap<FacebookTokenStateListener, FacebookTokenStateListener> listeners = new HashMap<FacebookTokenStateListener, FacebookTokenStateListener>();
	
	/**
	 * Used by the permission dialog callbacks to check that the app is in the foreground before
	 * they show an error.
	 */
	private ActivityManager activityManager;
	
	/**
	 * Filled by field injection after construction, so these are still null inside the
	 * constructor.
	 */
	@Inject protected AccountManagerService accountManager;
	@Inject protected KlipController klipController;
	
	public FacebookTokenHelper(String fbAppId) {
		
		this.setFbTokenState(FacebookTokenState.NO_ACCOUNT);
		this.facebook = new Facebook(fbAppId);
		// Taken from the application context, so KlipApplication must already have its context
		// when this object is built.
		this.activityManager = ((ActivityManager)KlipApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE));
	}

	/**
	 * Used to refresh the oauth key automatically. In the event the key cannot 
	 * be refreshed, it will be marked inactive and registered listeners are notified
	 * of the new account status. The handlerable supplies the handler used when
	 * a refreshed token is saved.
	 */
	@Override
	public boolean refreshToken(final Handlerable handlerable) {

		// Stays false when there is no sharing account or its known expiry has passed; becomes
		// true once a refresh was started, or was skipped because one is already running.
		boolean result = false;
		final KlipAccount fbAccount = SocialChannelUtils.getFacebookAccountForSharing(this.accountManager);

		if (fbAccount != null)
		{
			// The stored token is loaded into the SDK session first, because both the validity
			// check and the extension request read it from there.
			this.facebook.setAccessToken(fbAccount.getAuthorizationKey());
			// An expiry of 0 skips the local validity check and goes straight to the extension
			// request.
			if (fbAccount.getExpires() != 0)
			{
				this.facebook.setAccessExpires(fbAccount.getExpires());
				// An invalid session here means the stored expiry has passed, so re-authorization
				// is flagged and no request is sent.
				if (!this.facebook.isSessionValid())
				{					
					this.handleReauthNeeded(fbAccount);
					return result;
				}
			}
						
			if( !facebookRequestRunning )
			{
				facebookRequestRunning = true;
				
				// A false result means no extension request was started, so this listener will not
				// be called for it.
				final boolean boundToRefreshService = this.facebook.extendAccessTokenIfNeeded(KlipApplication.getAppContext(), new Facebook.ServiceListener() {
					@Override
					public void onComplete(Bundle values) {
						
						try
						{
							// Only a token that differs from the stored one is saved; a missing or
							// unchanged token is ignored.
							final String newToken = values.getString("access_token");
							if (newToken != null && !newToken.equals(fbAccount.getAuthorizationKey()))
							{
								// expires_in is a lifetime in seconds; processNewFacebookToken
								// turns it into an absolute time.
								final Long newExpiration = values.getLong("expires_in");
								
								processNewFacebookToken(newToken, newExpiration, handlerable);
							}
						}
						catch(Exception e)
						{
						}
						finally
						{
							// Cleared in every case, including an exception swallowed above, so
							// later refreshes are not blocked.
							facebookRequestRunning = false;
						}
					}
					
					// Both SDK error callbacks clear the in-flight flag and treat the failure as
					// needing re-authorization.
					@Override
					public void onFacebookError(FacebookError e) {
												
						facebookRequestRunning = false;
						
						//authorization is required
						handleReauthNeeded(fbAccount);
					}
					
					@Override
					public void onError(Error e) {
						
						facebookRequestRunning = false;
						
						//authorization is required
						handleReauthNeeded(fbAccount);
					}
				});				
					
				// The flag is reset before the fallback because refreshTokenNoSso checks it and
				// would otherwise return without sending its request.
				if (!boundToRefreshService)
				{
					this.facebookRequestRunning = false;
					
					//resort to old way of checking tokens if extendToken fails
					this.refreshTokenNoSso(fbAccount);
				}
			}

			result = true;
		}

		return result;
	}
	
	/**
	 * Handles updated facebook token data by setting and saving the new auth/oauth
	 * key and expiration in the account manager. The handlerable supplies the
	 * handler the update result is delivered on.
	 * @param newToken
	 * @param newExpiration
	 * @param handlerable
	 */
	@Override
	public void processNewFacebookToken(final String newToken, final long newExpiration, final Handlerable handlerable) {
		
		// Only the token is sent to the server; the expiry is kept locally.
		HashMap<String, String> valuesToUpdate = new HashMap<String, String>();
		valuesToUpdate.put("facebooktoken", newToken);
		
		this.klipController.updateUser(valuesToUpdate, new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {

			@Override
			public void onAsyncOperationCompleted(final UpdateUserResult result)
			{
				// A null or unsuccessful result leaves the stored account untouched.
				if (result != null && result.isSuccess()) {
					
					// The account is read again when the result arrives, not captured earlier, so
					// the update goes to the sharing account current at that time and is skipped
					// if there is none.
					final KlipAccount account = SocialChannelUtils.getFacebookAccountForSharing(accountManager);

					if (account != null) {

						account.setAuthorizationKey(newToken);
						// Converts the lifetime in seconds to absolute milliseconds; for example,
						// expires_in 5184000 at time T gives T + 5,184,000,000.
						account.setExpires(System.currentTimeMillis()
								+ (newExpiration * 1000));
						accountManager.writeAccountDefinitions();
					}
				}
			}

			@Override
			public Handler getHandler() {
				// The caller's handler decides which thread receives the update result.
				return handlerable.getHandler();
			}
		});
	}
	
	
	/**
	 * Opens the SDK authorize dialog for the comma-separated extraPermissions and marks matching
	 * FacebookPermissions fields as "ok". It then saves any new token and calls the observer with
	 * null. With no sharing account the observer is called at once. With a null extraPermissions
	 * no dialog opens and the observer is not called.
	 */
	@Override
	public void requestPermissions(final Activity activity, final String extraPermissions, final AsyncOperationCompletedHandlerableObserver<Void> observer) {

		final KlipAccount fbAccount = SocialChannelUtils.getFacebookAccountForSharing(this.accountManager);

		if (fbAccount != null) {

			String[] extraPermissionsStringArray = null;
			
			if (extraPermissions != null)
			{
				// For example "a,b" becomes {"a","b"}; nothing is trimmed, so a space after a
				// comma stays in the name.
				extraPermissionsStringArray = extraPermissions.split(",");
			}
			
			if(extraPermissionsStringArray != null)
			{
				// The result arrives only when authorizeCallback passes the activity result for
				// this request code on to the SDK.
				this.facebook.authorize(activity, extraPermissionsStringArray, FacebookTokenService.FACEBOOK_AUTHORIZE_ACTIVITY_CODE,
						new Facebook.DialogListener() {
							
							@Override
							public void onComplete(Bundle values) {
						
								FacebookPermissions permissions = klipController.getKlipModel().getFacebookPermissions();
								
								if(permissions != null)
								{
									// Each field is compared with the whole extraPermissions
									// string, not with the split names, so a field matches only
									// when it holds exactly the same text.
									if (extraPermissions.equals(permissions.getComment()))
									{
										permissions.setComment("ok");
									}
									if (extraPermissions.equals(permissions.getFollow()))
									{
										permissions.setFollow("ok");
									}
									if (extraPermissions.equals(permissions.getInvite()))
									{
										permissions.setInvite("ok");
									}
									if (extraPermissions.equals(permissions.getLike()))
									{
										permissions.setLike("ok");
									}
									if (extraPermissions.equals(permissions.getSend()))
									{
										permissions.setSend("ok");
									}
									if (extraPermissions.equals(permissions.getShare()))
									{
										permissions.setShare("ok");
									}
									if (extraPermissions.equals(permissions.getUpload()))
									{
										permissions.setUpload("ok");
									}
									if (extraPermissions.equals(permissions.getWatch()))
									{
										permissions.setWatch("ok");
									}
								}
								
								// After authorize, the SDK session holds the token the dialog
								// returned, which may equal the stored one.
								final String newToken = facebook.getAccessToken();
								
								if (newToken != null && !newToken.equals(fbAccount.getAuthorizationKey()))
								{
									// Read from the SDK session as it stands, so it is stored
									// without the seconds-to-milliseconds conversion used in
									// processNewFacebookToken.
									final Long newExpiration = facebook.getAccessExpires();
									
									HashMap<String, String> valuesToUpdate = new HashMap<String, String>();
									valuesToUpdate.put("facebooktoken", newToken);
									
									klipController.updateUser(valuesToUpdate, new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() { 
										
										@Override
										public void onAsyncOperationCompleted(final UpdateUserResult result)
										{
											if (result != null && result.isSuccess())
											{
												final KlipAccount account = SocialChannelUtils.getFacebookAccountForSharing(accountManager);
												if (account != null)
												{
													account.setAuthorizationKey(newToken);
													account.setExpires(newExpiration);
													
													accountManager.writeAccountDefinitions();
												}
												// The observer is called here only when the server
												// update succeeds.
												observer.onAsyncOperationCompleted(null);
											}
										}
										
										@Override
										public Handler getHandler() {
											return observer.getHandler();
										}
									});
								}
								else
								{
									// With no new token there is nothing to save, so the caller is
									// released at once.
									observer.onAsyncOperationCompleted(null);
								}
							}
							
							// The error, dialog-error and cancel callbacks all show the same
							// message, and none of them calls the observer.
							@Override
							public void onFacebookError(FacebookError e) {
								
								if(canDisplayDialog(activity))
								{
									KlipPopupDialog errorDialog = new KlipPopupDialog(activity);
									errorDialog.showErrorMessage(activity.getString(R.string.error_title), activity.getString(R.string.ERR_FAILED_TO_OBTAIN_FACEBOOK_PERMISSIONS));
								}
							}
							
							@Override
							public void onError(DialogError e) {
								
								if(canDisplayDialog(activity))
								{
									KlipPopupDialog errorDialog = new KlipPopupDialog(activity);
									errorDialog.showErrorMessage(activity.getString(R.string.error_title), activity.getString(R.string.ERR_FAILED_TO_OBTAIN_FACEBOOK_PERMISSIONS));
								}
							}
							
							@Override
							public void onCancel() {
								
								if(canDisplayDialog(activity))
								{
									KlipPopupDialog errorDialog = new KlipPopupDialog(activity);
									errorDialog.showErrorMessage(activity.getString(R.string.error_title), activity.getString(R.string.ERR_FAILED_TO_OBTAIN_FACEBOOK_PERMISSIONS));
								}
							}
							
							// Shows the dialog only while the activity is not finishing and the
							// app is in the foreground.
							private boolean canDisplayDialog(Activity activity)
							{
								return !activity.isFinishing() && ApplicationUtils.isApplicationInForeground(FacebookTokenHelper.this.activityManager); 
							}
						});
			}
		}else
		{
			//move on
			observer.onAsyncOperationCompleted(null);
		}

	}

	/**
	 * Method used as a callback to track the activity result ie account got authorized, logged out, etc.
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void authorizeCallback(int resultCode, Intent data) {
		
		// The fixed request code lets the SDK match this result to the authorize call started in
		// requestPermissions.
		this.facebook.authorizeCallback(FacebookTokenService.FACEBOOK_AUTHORIZE_ACTIVITY_CODE, resultCode, data);
		
	}
	
	
	/**
	 * Sets the state of facebook token and sends a notification 
	 * to all registered listeners informing them
	 * that a re-authorization may be needed. The appropriate action
	 * is based on the account type:
	 * 	- 2 - needs logout
	 * 	- 3 - needs authorization
	 * @param fbAccount
	 */
	private void handleReauthNeeded(final KlipAccount fbAccount){
		
		// A null account is ignored, and no one is notified.
		if (fbAccount != null) {
			
			if (fbAccount.getAccountType() == AccountManagerService.ACCOUNT_TYPE_FACEBOOK) {
				this.setFbTokenState(FacebookTokenState.NEEDS_LOGOUT);
			} else if (fbAccount.getAccountType() == AccountManagerService.ACCOUNT_TYPE_FACEBOOK_SHARING) {
				this.setFbTokenState(FacebookTokenState.NEEDS_AUTH);
			}

			// This runs for any account type: for a type other than the two above the state keeps
			// its old value, but the account is still deactivated and listeners are still
			// notified.
			fbAccount.setActive(false);
			this.accountManager.writeAccountDefinitions();
			
			// Listeners run on whatever thread called this method.
			this.notifyAllListeners(this.fbTokenState);
		}		
	}
	
	/**
	 * Check facebook token validity by performing an async request to 
	 * facebook's graph api. A callback provides the ability to perform the 
	 * necessary actions to update the account manager and reset the facebook token state.
	 * 
	 * @param fbAccount
	 */
	private void refreshTokenNoSso(final KlipAccount fbAccount)
	{
		// Built on the same SDK session, so its request carries the token that refreshToken
		// loaded.
		if( this.asyncRunner == null )
		{
			this.asyncRunner = new AsyncFacebookRunner(this.facebook);
		}
		
		if( !facebookRequestRunning )
		{
			try{
				
				facebookRequestRunning = true;
			
				// The "/me" response is parsed only to look for an error object.
				this.asyncRunner.request("/me", new AsyncFacebookRunner.RequestListener() {
				
					// Network and SDK failures only clear the flag and are not treated as an
					// expired token.
					@Override
					public void onMalformedURLException(MalformedURLException e, Object state)
					{
						facebookRequestRunning = false;
					}
					@Override
					public void onIOException(IOException e, Object state)
					{
						facebookRequestRunning = false;
					}
					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state)
					{
						facebookRequestRunning = false;
					}
					@Override
					public void onFacebookError(FacebookError e, Object state)
					{
						facebookRequestRunning = false;
					}
					@Override
					public void onComplete(String response, Object state)
					{
						try
						{
							JSONObject fbResponse = new JSONObject(response);
							
							if (fbResponse.has("error"))
							{
								JSONObject error = fbResponse.getJSONObject("error"); 
								if (error.has("type"))
								{									
									String typeValue = (String)error.get("type");
									// Only an OAuthException marks the account for
									// re-authorization; any other error type is ignored.
									if (typeValue != null && typeValue.equals("OAuthException"))
									{
										//authorization is needed
										handleReauthNeeded(fbAccount);
									}
								}
							}
							
						}
						catch(JSONException e)
						{
							logger.error(e.getMessage(), e);
						}
						finally
						{
							// Cleared even when the response is not valid JSON.
							facebookRequestRunning = false;
						}
					}
				});
			}
			catch(Exception exception){
				// If sending throws, no callback will run, so the flag has to be cleared here.
				facebookRequestRunning = false;
			}			
		}		
	}



	/**
	 * Returns the same field as getTokenState.
	 */
	public FacebookTokenState getFbTokenState() {
		return fbTokenState;
	}

	/**
	 * Changes the state without notifying listeners; in this class only handleReauthNeeded
	 * notifies.
	 */
	public void setFbTokenState(FacebookTokenState fbTokenState) {
		this.fbTokenState = fbTokenState;
	}
	
	/**
	 * Sends a new facebook token state notification to all listeners
	 * that have registered against this service.
	 * 
	 * @param newState
	 */
	private void notifyAllListeners(FacebookTokenState newState)
	{
		final HashMap<FacebookTokenStateListener, FacebookTokenStateListener> snapshot;
		synchronized (this)
		{
			// Copied under the lock so that a listener can register or unregister during a
			// callback without changing the map being iterated, and callbacks run outside the
			// lock.
			snapshot = new HashMap<FacebookTokenStateListener, FacebookTokenStateListener>(this.listeners);
		}
		for (FacebookTokenStateListener listener : snapshot.keySet())
		{
			listener.onTokenStatusChanged(newState);
		}
	}


	@Override
	public synchronized void registerListener(FacebookTokenStateListener listener) {
		// A listener that is already registered is left as it is.
		if (!this.listeners.containsKey(listener))
		{
			this.listeners.put(listener, listener);
		}		
	}

	@Override
	public synchronized void unregisterListener(FacebookTokenStateListener listener) {
		if (this.listeners.containsKey(listener))
		{
			this.listeners.remove(listener);
		}
	}

	@Override
	public FacebookTokenState getTokenState() { 
		
		return this.fbTokenState;
	}
	
}
