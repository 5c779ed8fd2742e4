/*
 * Fetches one page of webmail contacts on a background thread and delivers it through the same
 * post-and-validate flow as FriendsFetchTask, using the given handler. The task builds its own
 * FriendFilter set to WEBMAIL, which serves only to tell the callback which service the result
 * belongs to. A failure is returned from doInBackground and turns the delivered list into null.
 */
package com.solbera.view.findfriends.tasks;

import android.os.Handler;

import com.solbera.model.domain.FilterService;
import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.service.SocialService;
import com.solbera.utils.ExceptionUtils;

/**
 * Retrieves webmail friends in a separate thread and notifies the handler
 * when work is done.
 */
public class WebmailFriendsFetchTask extends CustomTask {
	
	private FriendFilter friendFilter;
	
	private FetchedFriendsCallback callback;
	Friends resultList = null;
	private Handler uiHandlerForUpdate = null;
	
	private SocialService socialService = null;
	
	private int startPosition = 0;
	private String search = null;
	
	public WebmailFriendsFetchTask(FetchedFriendsCallback callback, Handler uiHandlerForUpdate, SocialService socialService, int startPosition, String search) {
		super();
		
		this.friendFilter = friendFilter;
		this.uiHandlerForUpdate = uiHandlerForUpdate;
		this.socialService = socialService;
		this.startPosition = startPosition;
		this.callback = callback;
		this.search = search;
		
		// Replaces the value from the earlier assignment; the callback's validity check and append
		// both key on this WEBMAIL filter service.
		this.friendFilter = new FriendFilter();
		this.friendFilter.setFilterService(FilterService.WEBMAIL);
		
		
	}
	
	@Override
	protected Exception doInBackground() {
		
		Exception ex = null;
		System.currentTimeMillis();
		
		try {
	
				ExceptionUtils.setTag("getwebmailfriends");
				// Passes the search text straight to the service and asks for up to PAGESIZE (26)
				// rows from startPosition.
				resultList = socialService.getWebmailFriends(startPosition, PAGESIZE, search);
				
		}
		catch (Exception e) {
			ex = e;
		} finally {
			ExceptionUtils.setTag(null);
		}
		
		
		return ex;
	}
	@Override
	protected void onPostExecute(Exception e) {
		// The list is cleared on error before the cancellation check, so a failed task drops its
		// result whether or not it was cancelled.
		if(e != null) {
			resultList = null;
		}
		
		if (!this.isCancelled()) {
		
			uiHandlerForUpdate.post(new Runnable() {
				public void run() { 
					if (WebmailFriendsFetchTask.this.isCancelled()) {
						resultList = null;
					}
					else {
						if ((callback != null) && callback.taskIsStillValid(WebmailFriendsFetchTask.this, friendFilter.getFilterService())) {
							callback.appendFetchedFriends(resultList, friendFilter.getFilterService());
						}
						// prevent memory leaks
						resultList = null;
					}
				}
			});
   
		}

	}

}
