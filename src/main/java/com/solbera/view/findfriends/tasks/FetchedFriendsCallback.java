package com.solbera.view.findfriends.tasks;

import com.solbera.model.domain.FilterService;
import com.solbera.model.domain.Friends;

/**
 * Both methods are called by the fetch tasks on the thread of their Handler. appendFetchedFriends
 * gets a null list when the fetch failed.
 */
public interface FetchedFriendsCallback {
	
	/**
	 * Append a list of fetched friends to the Adapter.
	 *  
	 * @see {@link FriendsFetchTask}
	 *  
	 * @param resultList The list of friends.
	 * @param filterService The corresponding Filterservice that was used when creating the fetch task (e.g. FilterService.KLIP).
	 */
	public void appendFetchedFriends(Friends resultList, FilterService filterService);
	
	/**
	 * Called when a FriendFetchTask intents to notify with 
	 * work that has already been canceled.
	 *  
	 * @param task The CustomTaks that references the FriendFetchTask.
	 * @return true if the task is ok for processing (i.e. notification), false of not.
	 */
	public boolean taskIsStillValid(CustomTask task, FilterService filterService);
}
