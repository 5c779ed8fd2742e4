/*
 * Shows a web page from the configured web URL for the logged-in user and, when that page follows
 * a klipaction:inviteAll link, invites the user's contacts. The web client intercepts that link,
 * sends an event, switches the flipper to its second child and starts a background task. After
 * Facebook permissions are ensured, the controller's inviteAll runs. On success, if a Facebook
 * sharing account exists, a second task pages through the user's Facebook friends and sends them a
 * Facebook invite, and the ids it reaches are reported back to the controller. fbAccount and
 * fbFriends are shared between these steps, and every exit path sets RESULT_OK and finishes.
 */
package com.solbera.view.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.FilterService;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.User;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.SocialService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.FacebookInviteSender;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.SocialChannelUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * Screen that lets the user raise the recording limit by inviting friends.
 */
public class IncreaseRecordLimitActivity extends BaseKlipActivity {
	
	private static Logger logger = LoggerFactory.getLogger(IncreaseRecordLimitActivity.class);
	/**
	 * Number of friends requested per findFriends call in findFacebookFriends.
	 */
	private static final int PAGESIZE = 30;
	
	@InjectView(R.id.recorderLimitWebView)
	private WebView webView;
	
	@InjectView(R.id.viewFlipper)
	private ViewFlipper viewFlipper;
	
	@InjectView(R.id.limitsCancelButton)
	private ImageButton cancelButton;
	
	@Inject
    protected SocialService socialService;
	
	@Inject
    private AccountManagerService accountManager;
	
	@Inject @Named("webUrl")
	private String webUrl;
	
	@Inject @Named("facebookAppId")
	private String facebookAppId;
	
	private KlipAccount fbAccount;
	
	private ArrayList<Friend> fbFriends;
	
	// **********************************************************************************
	// ***** Methods that handle initialization
	// **********************************************************************************
		
	@Override
	protected void initContentView(int screenWidth) {
		// Widths below 720 take the 480 layout: 600 picks recorder_limit_480, while 720 or more
		// picks recorder_limit_720.
		if (screenWidth < 720) {
			setContentView(R.layout.recorder_limit_480);
		} else {
			setContentView(R.layout.recorder_limit_720);
		}
	}
	
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Null when no Facebook account is available for sharing; the Facebook invite step is
		// skipped in that case.
		fbAccount = SocialChannelUtils.getFacebookAccountForSharing(accountManager);
		
		// With no model or no logged-in id, the page is loaded with an empty id, e.g. webUrl +
		// limits/ instead of webUrl + limits/42.
		String uid = "";
		if (klipController.getKlipModel() != null && klipController.getLoggedInUserId() != null) {
			uid = klipController.getLoggedInUserId();
		}
		// The client is attached before the page loads so that the inviteAll link is intercepted
		// from the first page on; JavaScript is enabled for the page.
		webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(webUrl + "limits/" + uid);
		// Starts on the first child; doInviteAll switches to the second, and showCouldNotInvite
		// switches back.
		viewFlipper.setDisplayedChild(0);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancel();
			}
		});
	}
	
	/**
	 * Closes this screen when the user cancels.
	 */
	protected void doCancel() {
		// Cancel reports RESULT_OK like every other exit, so the caller cannot tell a cancel from
		// a completed invite by the result code.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Overriding {@link WebViewClient} to listen for Klip-specific commands.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the klipaction URL; any other URL
			// returns false and loads normally.
			boolean result = false;
			// Intercept clicks for special Klip commands used on this screen
			if (url != null && url.startsWith("klipaction:inviteAll")) {
				doInviteAll();
				// The seconds-to-record preference is written as soon as the link is handled,
				// whatever the later invites return.
				SharingPrefs.instance().setSecondsToRecord(klipController.getLoggedInUserId(), 180);
				result = true;
			} 
			return result;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	};
	
	private void doInviteAll() {
		Event ev = new Event("Upgrade-max-duration-button");
		klipController.sendEvent(ev);
		viewFlipper.setDisplayedChild(1);
		// false selects the non-Facebook path; the Facebook path is started later from that path's
		// success callback.
		new InviteAllTask(false).execute();
	}
	
	private class InviteAllTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Chooses the branch in doInBackground; a true task does nothing when fbAccount is null.
		 */
		boolean inviteFromFacebook;
		
		InviteAllTask(boolean inviteFromFacebook) {
			this.inviteFromFacebook = inviteFromFacebook;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			if (!inviteFromFacebook) {
				doInviteAllFromNonFacebook();
			} else if (fbAccount != null) {
				doInviteAllFromFacebook();
			}
			return null;
		}
	}
	
	/**
	 * This method will try to get the Facebook permission bits we need from facebook before
	 * calling the inviteAll method from klipController
	 */
	private void doInviteAllFromNonFacebook() {
		klipController.ensureFacebookPermissions(this, SocialChannelUtils.SocialAction.INVITE, new AsyncOperationCompletedHandlerableObserver<Void>() {

			@Override
			public Handler getHandler() {
				return IncreaseRecordLimitActivity.this.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Void result) {
				klipController.inviteAll("all",
						new AsyncOperationCompletedHandlerableObserver<Boolean>() {
							
							@Override
							public void onAsyncOperationCompleted(Boolean result) {
								// On failure the user sees a dialog. On success the Facebook step
								// follows only if a sharing account was found, otherwise the
								// screen closes at once; refreshLoggedInUser runs in both success
								// branches.
								if (!result) {
									showCouldNotInvite();
								} else {
									if (fbAccount != null) {
										new InviteAllTask(true).execute();
									} else {
										setResult(RESULT_OK);
										finish();
									}
									refreshLoggedInUser();
								}
							}

							@Override
							public Handler getHandler() {
								return IncreaseRecordLimitActivity.this.getHandler();
							}
						});
			}
		});
	}
	
	private void doInviteAllFromFacebook() {
		// Friends are gathered on the background thread and kept in fbFriends so that
		// TrackInvitationsTask can match the ids the sender returns.
		fbFriends = findFacebookFriends();
		// Switches to the UI thread to build and run the sender, because this method runs inside
		// InviteAllTask's background work.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FacebookInviteSender facebookInviteSender = new FacebookInviteSender(
						IncreaseRecordLimitActivity.this, fbAccount, new FacebookInviteSender.FacebookInviteListener() {
							@Override
							public void onFacebookInviteSuccessful(
									ArrayList<String> toFacebookIds, String requestId,
									String facebookToken) {
								// Reports the invited ids to the server in a background task while
								// the user record is re-fetched.
								new TrackInvitationsTask(toFacebookIds, requestId, facebookToken)
										.execute();
								refreshLoggedInUser();
							}

							@Override
							public void onFacebookInviteFailed(String errorMessage) {
								showCouldNotInvite();
							}

							@Override
							public void onFacebookInviteCancelled() {
								setResult(RESULT_OK);
								finish();
							}
						}, facebookAppId, klipController);
				facebookInviteSender.sendInvite(fbFriends);
			}
		});
	}
	
	private class TrackInvitationsTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> toFacebookIds;
		String requestId;
		String facebookToken;

		TrackInvitationsTask(ArrayList<String> toFacebookIds, String requestId,
				String facebookToken) {
			this.toFacebookIds = toFacebookIds;
			this.requestId = requestId;
			this.facebookToken = facebookToken;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Track all the invitations
			ArrayList<Friend> trackInvitations = new ArrayList<Friend>();
			// Keeps only friends whose Facebook id is among those the invite went to, stamping
			// each with the invite's token; e.g. 50 gathered friends and 3 returned ids give at
			// most 3 entries.
			for (Friend friend : fbFriends) {
				if (toFacebookIds.contains(friend.getFacebookId())) {
					friend.setFacebookToken(facebookToken);
					trackInvitations.add(friend);
				}
			}

			// When nothing matches, the server call is skipped and the screen closes directly.
			if (trackInvitations.size() > 0) {
				klipController.inviteFacebookFriends(requestId, trackInvitations,
						new AsyncOperationCompletedHandlerableObserver<Boolean>() {

							@Override
							public Handler getHandler() {
								return IncreaseRecordLimitActivity.this.handler;
							}

							@Override
							public void onAsyncOperationCompleted(Boolean result) {
								setResult(RESULT_OK);
								finish();
							}

						});
			} else {
				setResult(RESULT_OK);
				finish();
			}
			return null;
		}
	}
	
	protected void showCouldNotInvite() {
		// Flips back to the first child before showing the dialog; its OK button closes the screen
		// with RESULT_OK.
		viewFlipper.setDisplayedChild(0);
		new AlertDialog.Builder(this).setIcon(
				android.R.drawable.ic_dialog_alert).setTitle(R.string.COULD_NOT_INVITE_TITLE).setMessage(
				R.string.COULD_NOT_INVITE_MESSAGE).setPositiveButton(R.string.BTN_OK_LABEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				}).show();
	}
	
	private void refreshLoggedInUser() {
		// Refresh the logged-in user from the server.
		klipController.getUserAsync(klipController.getLoggedInUserId(), true, true, new AsyncOperationCompletedHandlerableObserver<User>() {

			@Override
			public Handler getHandler() {
				return IncreaseRecordLimitActivity.this.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(User result) {
			}
			
		});
	}
	
	private ArrayList<Friend> findFacebookFriends() {
		ArrayList<Friend> friendList = new ArrayList<Friend>();
		try {
			// Tags errors with this method's name for the lookup; the finally block clears the tag
			// even when the loop throws.
			ExceptionUtils.setTag("findFacebookFriends");

			FriendFilter filter = new FriendFilter();
			filter.setFeatured(false);
			filter.setFilterService(FilterService.FACEBOOK);
			filter.setFbToken(fbAccount.getAuthorizationKey());

			boolean finishedGathering = false;
			// Page through the friends until a page brings no new ones
			while (!finishedGathering) {
				// The offset is the number of distinct friends kept so far: a 30-friend first page
				// moves the next request to offset 30, and a page of 12 new friends then moves it
				// to 42.
				Friends theFriends = socialService.findFriends(filter, friendList.size(), PAGESIZE);
				if (theFriends == null || theFriends.getFriends() == null
						|| theFriends.getFriends().isEmpty()) {
					finishedGathering = true;

				} else {
					// The loop continues only if this page added at least one friend not already
					// in the list (by equals), so a server that repeats its last page still ends
					// the loop.
					finishedGathering = true;
					for (Friend f : theFriends.getFriends()) {
						if (!friendList.contains(f)) {
							friendList.add(f);
							finishedGathering = false;
						}
					}
				}
			}
		} catch (Exception pEx) {
			// Any failure ends gathering and returns whatever was collected, possibly an empty
			// list.
			logger.error("Facebook friend lookup failed after " + friendList.size() + " friends", pEx);
			// Return the friends gathered so far
		} finally {
			ExceptionUtils.setTag(null);
		}
		return friendList;
	}
}
