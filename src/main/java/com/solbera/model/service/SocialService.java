/*
 * Declares the social calls on other users: paged friend, webmail-contact and follow-me request
 * lookups; follow, like, block and circle actions, each with an undo; friend invitations; and
 * reading and updating Facebook action settings and permissions. Most action and invite calls
 * report their outcome as a boolean.
 */
package com.solbera.model.service;

import com.solbera.model.domain.FacebookPermissions;
import com.solbera.model.domain.FollowMeRequests;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.domain.LastAccessed;
import com.solbera.model.domain.SocialModeSettings;

import java.util.List;
import java.util.Set;

public interface SocialService {
	
	/**
	 * start and count page the results here and in the other paged lookups.
	 */
	public Friends findFriends(FriendFilter friendFilter, int start, int count);
	public Friends findAllFriends(int start, int count);
	public Friends getWebmailFriends(int start, int count, String key);
	public boolean follow(String userId);
	public boolean followMany(List<Friend> friends);
	public boolean unfollow(String userId);
	public boolean likeKlip(String userId, boolean isFacebook);
	public boolean unlikeKlip(String userId, boolean isFacebook);
	public boolean block(String userId);
	public boolean unblock(String userId);
	public boolean circle(String userId);
	public boolean uncircle(String userId);
	public boolean inviteFacebookFriends(String custom_msg, List<Friend> friends) ;
	public boolean inviteFriends(String message, List<Friend> friends);
	public boolean inviteAll(String string);
	public SocialModeSettings getFacebookAction();
	/**
	 * The two update forms take either a set of selected action names or a whole
	 * SocialModeSettings object, the type getFacebookAction returns.
	 */
	public void updateFacebookActions(Set<String> selected);
	public void updateFacebookAction(SocialModeSettings socialMode);
	
	// KLIPZ TODO: add only until policy is cleared
	public LastAccessed getLatestKlipAccessed(String username_target);
	public FacebookPermissions getFacebookPermissions();
	public FollowMeRequests getFollowMeRequests(int start, int count);
	public boolean sendRequestToFollow(String userId);
	public String[] getFacebookPermissionsForLogin();


}
