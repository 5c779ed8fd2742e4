/*
 * Callback surface through which the fetch logic drives a sectioned friends list. It marks each
 * section as logged out, fetching, empty or pageable, adds friends one by one or in bulk, and
 * reorders sections from a list of strings.
 */
package com.solbera.view.findfriends;

import com.solbera.model.domain.Friend;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.FriendsSectionType;

import java.util.List;

public interface FriendsAppender {
	public void updateSectionsOrder(List<String> newOrder);
	public void setLoggedOut(FriendsSectionType type);
	public void setNoResults(FriendsSectionType type);
	public void setFetching(FriendsSectionType type);
	public void setMoreDataAvailable(FriendsSectionType type, boolean moreDataAvailable);
	public void addFriend(FriendsSectionType featured, Friend friend);
	public void addFriends(FriendsSectionType sectionType,  List<Friend> friendsList);
	public void addFriends(FriendsSectionType sectionType,
			com.solbera.model.domain.Friend[] resultArray);
}
