/*
 * Runs the invite and follow actions of the find-friends screen for an activity, using the
 * controller taken from that activity. Each action method first asks the controller to ensure
 * Facebook permissions for the matching social action (INVITE or FOLLOW). Only in that completion
 * callback does it send the invite or follow request. Every observer returns the activity's
 * handler from getHandler. The result of the final request is ignored, so a true return only means
 * the chain was started.
 */
package com.solbera.view.findfriends;

import android.os.Handler;

import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Friend;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.activities.BaseKlipActivity;

import java.util.ArrayList;
import java.util.List;

public class FriendsInviteManager {
	
	/**
	 * Read from the activity once, in the constructor. When it is null, every action method stops
	 * at once, returning false where a result is expected.
	 */
	private KlipController klipController;
	private BaseKlipActivity context;
	private ArrayList<Friend> invitedUsers;
	
	private ArrayList<Friend> facebookFriendsToInvite;
	
	public FriendsInviteManager(BaseKlipActivity context) {
		this.context = context;
		this.klipController = context.getKlipController();
		
		invitedUsers = new ArrayList<Friend>();
		facebookFriendsToInvite = new ArrayList<Friend>();
	}
	
	/**
	 * Maps a section type to its medium name. KLIP and FEATURED both give "Klip", and any type not
	 * listed gives the empty string.
	 */
	public static String getInviteMediumByType(SectionedFindFriendsAdapter.FriendsSectionType type) { 
		 String medium = "";
		 switch(type) {
		 	case FACEBOOK:
		 		medium = "Facebook";
		 		break;
		 	case TWITTER:
		 		medium = "Twitter";
		 		break;
		 	case FEATURED:
		 		medium = "Klip";
		 		break;
		 	case KLIP:
		 		medium = "Klip";
		 		break;
		 	case ADDRESSBOOK:
		 		medium = "Addressbook";
		 		break;
		 	case WEBMAIL:
		 		medium = "Email";
		 		break;
		 	default:
		 		medium = "";
		 }
		 return medium;
	}
	
	/**
	 * Returns false only when there is no controller. True means the permission check was started,
	 * not that invites were sent, because the Boolean result is discarded. The message text is
	 * read from resources once permissions are confirmed.
	 */
	boolean doInviteFriends(final List<Friend> selectedFriends, String origin) {
		if(klipController == null) {
			return false;
		}
		klipController.ensureFacebookPermissions(context, SocialChannelUtils.SocialAction.INVITE, 
                new AsyncOperationCompletedHandlerableObserver<Void>() {

			@Override
			public Handler getHandler() {
				return context.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Void result) {
				
				klipController.inviteFriends(
						context.getResources().getString(R.string.INVITE_FRIENDS_MESSAGE), 
						selectedFriends, 
						new AsyncOperationCompletedHandlerableObserver<Boolean>() {
							@Override
							public void onAsyncOperationCompleted(Boolean result) {
							}
		
							@Override
							public Handler getHandler() {
								return context.getHandler();
							}
						});
            }
		});
		return true;
	}
	
	/**
	 * Following is allowed only for friends whose origin is exactly "klip" or "featured"
	 * (case-sensitive); any other origin returns false. getOrigin is dereferenced, so the friend
	 * must carry an origin. The follow request is tagged with the source "findfriends".
	 */
	boolean doFollowFriend(final Friend selectedFriend, String origin) {
		if(klipController == null || !(
				selectedFriend.getOrigin().equals("klip") || 
				selectedFriend.getOrigin().equals("featured")
				)) {
			return false;
		}
		
		klipController.ensureFacebookPermissions(context, SocialChannelUtils.SocialAction.FOLLOW, 
                new AsyncOperationCompletedHandlerableObserver<Void>() {

			@Override
			public Handler getHandler() {
				return context.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Void result) {
				klipController.followUser(selectedFriend.getUid(), 
						new AsyncOperationCompletedHandlerableObserver<Boolean>() {
							@Override
							public void onAsyncOperationCompleted(Boolean result) { }
		
							@Override
							public Handler getHandler() {
								return context.getHandler();
							}
						}, "findfriends");
            }
		});
		return true;
	}
	
	/**
	 * Same permission-then-act chain as the invite method, but it covers a whole category and
	 * gives the caller no result.
	 */
	void doInviteAll(final String category) {
		if(klipController == null) {
			return;
		}
		
		klipController.ensureFacebookPermissions(context, SocialChannelUtils.SocialAction.INVITE, 
                new AsyncOperationCompletedHandlerableObserver<Void>() {

			@Override
			public Handler getHandler() {
				return context.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Void result) {
				klipController.inviteAll(category, new AsyncOperationCompletedHandlerableObserver<Boolean>() {
					@Override
					public void onAsyncOperationCompleted(Boolean result) { }

					@Override
					public Handler getHandler() {
						return context.getHandler();
					}
				});
            }
		});
	}
	
	/**
	 * Follows all selected friends with one controller call once FOLLOW permissions are ensured.
	 * It returns true as soon as the chain is started.
	 */
	boolean doFollowMany(final ArrayList<Friend> selectedFriends) {
		if(klipController == null) {
			return false;
		}
		klipController.ensureFacebookPermissions(context, SocialChannelUtils.SocialAction.FOLLOW, 
                new AsyncOperationCompletedHandlerableObserver<Void>() {

			@Override
			public Handler getHandler() {
				return context.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Void result) {
				klipController.followMany(selectedFriends, new AsyncOperationCompletedHandlerableObserver<Boolean>() {
 					@Override
					public void onAsyncOperationCompleted(Boolean result) {
 						//do nothing here
					}

					@Override
					public Handler getHandler() {
						return context.getHandler();
					}
				});
            }
		});
		return true;
	}

	/**
	 * Returns the field itself, not a copy, so a caller that adds to the list changes this
	 * manager's state.
	 */
	public ArrayList<Friend> getFacebookFriendsToInvite() {
		return facebookFriendsToInvite;
	}
}
