/*
 * Mutable public fields with no logic, holding the main screen's tab, feed, search and unread
 * badge state.
 */
package com.solbera.model.domain;

public class MainActivityState {
	public int selectedTab;
	public int unreadMessagesFollowing;
	public int unreadMessagesYou;

	public Feed feed = Feed.POPULAR;

	/** search state */
	public boolean searchHistoryVisible = false;
	public int noOfBadgesShowing;
}
