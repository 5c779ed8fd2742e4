/*
 * Fetches one page of friends for a given filter on a background thread and delivers it to a
 * callback on the handler's thread. doInBackground configures the caller's FriendFilter in place
 * and asks the social service for a page, returning any failure instead of throwing it.
 * onPostExecute posts a Runnable that checks cancellation again and asks the callback whether the
 * task is still valid before appending.
 */
package com.solbera.view.findfriends.tasks;

import android.os.Handler;

import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.service.SocialService;
import com.solbera.utils.ExceptionUtils;

/**
 * Retrieves features or found friends in a separate thread and notifies the handler
 * when work is done.
 */
public class FriendsFetchTask extends CustomTask {
	// arguments
	private FriendFilter friendFilter;
	
	private FetchedFriendsCallback callback;
	private Friends resultList = null;
	private Handler uiHandlerForUpdate = null;
	
	private SocialService socialService = null;
	
	private int startPosition = 0;
	private String search = null;

	public FriendsFetchTask(FriendFilter friendFilter, FetchedFriendsCallback callback, Handler uiHandlerForUpdate, SocialService socialService, int startPosition, String search) {
		super();
		
		this.friendFilter = friendFilter;
		this.uiHandlerForUpdate = uiHandlerForUpdate;
		this.socialService = socialService;
		this.startPosition = startPosition;
		this.callback = callback;
		this.search = search;

	}
	
	
	@Override
	protected Exception doInBackground() {
		
		Exception ex = null;
		System.currentTimeMillis();
		
		try {
				ExceptionUtils.setTag("findfriends");
				//filter the results
				friendFilter.setFilterNonFriends(true);
				friendFilter.setGrouped(true);
				friendFilter.setFilterFollowees(true);
				friendFilter.setSearch(search);
				ExceptionUtils.setTag("findfriends");
				// Requests up to PAGESIZE (26) entries starting at startPosition, using the filter
				// as modified just above.
				resultList = socialService.findFriends(friendFilter, startPosition, PAGESIZE);
				
		} 
		catch (Exception e) {
			ex = e;			
		} finally {
			// Runs in finally so the tag is reset whether the lookup succeeds or throws.
			ExceptionUtils.setTag(null);
		}

		
		return ex;
	}
	
	@Override
	protected void onPostExecute(Exception ex) {
		if (!this.isCancelled()) {


			if(ex != null) {
				// On failure the callback receives null rather than a partial list.
				resultList = null;	
			}

			uiHandlerForUpdate.post(new Runnable() {
				public void run() { 
					// Checked again on the handler's thread because cancel can happen between
					// posting and running.
					if (FriendsFetchTask.this.isCancelled()) {
						resultList = null;
					} 
					else {
						if ((callback != null) && callback.taskIsStillValid(FriendsFetchTask.this, friendFilter.getFilterService()) ) {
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
