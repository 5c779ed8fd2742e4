/*
 * Fetches one page of a user's followers from ReachabilityService, starting at a given offset and
 * filtered by a search string, and converts it into a Users page. The result is handed to the
 * FetchedMessageesCallback through the supplied Handler. This happens only if the task was not
 * cancelled and the callback still accepts it for FOLLOWERS. Exceptions are caught and returned,
 * and the callback then receives null.
 */
package com.solbera.view.messaging;

import android.os.Handler;

import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Followers;
import com.solbera.model.domain.Users;
import com.solbera.model.service.ReachabilityService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.view.Follower;
import com.solbera.view.findfriends.tasks.CustomTask;
import com.solbera.view.messaging.FindMessageesAdapter.MessageesSectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reusable fetch task for a page of the user's followers
 */
public class FollowersFetchTask extends CustomTask  {
	private Users resultList = null;
	private Handler uiHandlerForUpdate = null;
	private ReachabilityService reachabilityService = null;
	/**
	 * Offset of the first follower to request; the fetcher passes its fetched count.
	 */
	private int startPosition = 0;
	private String search = null;
	private FetchedMessageesCallback callback;
	private String userId;
	
	
	public FollowersFetchTask(String userId,FetchedMessageesCallback callback, 
			Handler uiHandlerForUpdate, 
			ReachabilityService reachabilityService, int startPosition, String search) {
		this.uiHandlerForUpdate = uiHandlerForUpdate;
		this.reachabilityService = reachabilityService;
		this.startPosition = startPosition;
		this.callback = callback;
		this.search = search;
		this.userId = userId;
	}

	/**
	 * Cancellation is checked both before and after the remote call, so a cancelled task skips the
	 * request and does not build a result. An empty page leaves resultList null, which the fetcher
	 * treats like a failure.
	 */
	@Override
	protected Exception doInBackground() {
        Exception result = null;     
        System.currentTimeMillis();
        try {                     	               	
            // The finally block clears the tag even when the call throws, so it does not outlive
            // this fetch.
            ExceptionUtils.setTag("getfollowers");
            if (isCancelled()) {
                return result;
            }
            // page size of 26
            Followers followers = reachabilityService.findReachable(userId, startPosition, PAGESIZE, search);

            if (isCancelled()) {
                return result;
            }

            // populating resultlist

            if (followers!= null ){

            	if(followers.getFollowers().size()>0){

            		resultList = new Users();

            		// count is this page's size, while the total comes from the server and drives
            		// the fetcher's more-data check.
            		resultList.setCount(followers.getFollowers().size());
            		resultList.setTotalCount(followers.getTotalCount());
            		List<BasicUser> users= new ArrayList<BasicUser>();
            		for (Follower f :followers.getFollowers() ) {
                        users.add(f);
                    }
            		resultList.setUsersList(users);
            	}
            }

        } catch (Exception e) {
            result = e;
        } finally { 
            ExceptionUtils.setTag(null);
        }
        return result;
	}

	/**
	 * Validity is checked again inside the posted Runnable because the task may be cancelled or
	 * replaced between post and run.
	 */
	@Override
	protected void onPostExecute(Exception result) {
        if (isCancelled()) {
            return;
        } else if (result != null) {
            // On failure any partial list is dropped, so the callback gets null.
            resultList = null;
        }
        
        uiHandlerForUpdate.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    resultList = null;
                } else {
                    if (callback != null && callback.taskIsStillValid(FollowersFetchTask.this, MessageesSectionType.FOLLOWERS)) {
                        callback.appendFetchedMessagees(resultList, MessageesSectionType.FOLLOWERS);
                    }
                    // Cleared after delivery so the task does not keep holding the users.
                    resultList = null;
                }
            }
        });
    }
	
	
	
}
