/*
 * Declares the operations that screens call on one central controller: moving between application
 * states, opening activities, paging lists of klips, users, hashtags, notifications and messages,
 * and sending social actions such as follow, like, reklip, share and invite. Shared state is
 * exposed through getKlipModel and getApplicationState, and because the type extends
 * ModelChangedObservable, callers can also observe model changes. Most data operations return void
 * and hand their result later to an observer argument, so a caller must act on the result inside
 * that observer rather than expect it on return. Paging parameters differ in name, type and order
 * from method to method, so each signature must be read closely.
 */
package com.solbera.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.ModelChangedObservable;
import com.solbera.controller.observer.MoreConversationsLoadedHandlerableObserver;
import com.solbera.controller.observer.MoreKlipsLoadedHandlerableObserver;
import com.solbera.controller.observer.MoreSuggestedLoadedHandlerableObserver;
import com.solbera.controller.observer.PreviewAvailableHandlerableObserver;
import com.solbera.controller.observer.SuggestionsLoadedHandlerableObserver;
import com.solbera.model.domain.AddCommentResult;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.FollowMeRequests;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.Hashtag;
import com.solbera.model.domain.Hashtags;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipComments;
import com.solbera.model.domain.KlipModel;
import com.solbera.model.domain.LastAccessed;
import com.solbera.model.domain.Message;
import com.solbera.model.domain.Messages;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.Notifications;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.domain.Place;
import com.solbera.model.domain.SocialModeSettings;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.MainActivity;

import java.util.List;
import java.util.Map;

public interface KlipController extends ModelChangedObservable {

	/**
	 * Takes the activity that later calls may act on; several launch methods below take no
	 * activity parameter, so nothing else in their signatures identifies one.
	 */
	void setCurrentActivity(final BaseKlipActivity baseKlipActivity);

	/**
	 * Returns a boolean, so a caller can learn whether the requested state was entered; the next
	 * two methods take no target and move relative to the current state instead.
	 */
	boolean transitionApplicationState(ApplicationState applicationState);
	
	void transitionApplicationStateToPreviousState();
	
	void transitionApplicationStateToRootState();

	void handleException(Exception exception);

    /**
     * Same as the one-argument form but with an added isOnBackground flag, which the shorter
     * overload does not let the caller pass.
     */
    void handleException(Exception exception, boolean isOnBackground);

    String getApplicationVersion();

	boolean isLocationEnabled();

	boolean isRequestToFollowEnabled();

	KlipModel getKlipModel();

	ApplicationState getApplicationState();

	/**
	 * Both a positive and a negated check are declared, so an implementation must keep them
	 * consistent because callers may use either one for the same test.
	 */
	boolean isNotKlipViewState();

    boolean isKlipViewState();

	void launch();
	
	void signout();

	void initializeModel();

	void launchMessagingActivity(final String userId);
	
	void launchPostTextMessageActivity(final String userId);
	
	void launchVideoMessageActivity(final String userId);
	
	void showUserProfile(final BasicUser basicUser, final String userProfileHost);
	
	void launchUserProfileActivity(final String userId);
	
	void launchEditKlipTitle(final String klipId, final String title, final boolean reklip);
	
	void launchKlipPlayerActivity(final BaseKlipActivity baseKlipActivity, final String klipId);

	void launchFindFriendsIfFirstTime(final BaseKlipActivity baseKlipActivity);

	void launchFollowMeRequests();

	/**
	 * Pages by startIndex and maxResults and hands each page to the observer instead of returning
	 * it.
	 */
	void loadMoreFollowMeRequests(int startIndex, int maxResults, AsyncOperationCompletedHandlerableObserver<FollowMeRequests> handlerableObserver);

	void launchVideoReply(String klipId);
	
	void search(final MainActivity mainActivity, final String term);
	
	void showSearchHistory(final MainActivity mainActivity);
	
	/**
	 * The refresh flag is passed together with the observer, and the loaded conversations reach
	 * the caller only through handlerableObserver.
	 */
	void loadMoreConversations(final boolean refresh, final MoreConversationsLoadedHandlerableObserver handlerableObserver);
	
	void setTextMessageTypingStatus(final String userId, final boolean isTyping);

	void launchKlipViewActivity(final String klipId, final int internalIndex);
	
	/**
	 * Takes a fetchComments flag as well as forceRefresh; the overload below omits fetchComments,
	 * so use this form when that choice must be explicit.
	 */
	void getKlip(final String klipId, final boolean fetchComments, final boolean forceRefresh, final AsyncOperationCompletedHandlerableObserver<Klip> handlerableObserver);

	void getKlip(final String klipId, final boolean forceRefresh, final AsyncOperationCompletedHandlerableObserver<Klip> handlerableObserver);

	/**
	 * Feeds come in seven pairs, all time, week, popular, favorite, latest, search and following,
	 * each made of a loadMore call taking a MoreKlipsLoadedHandlerableObserver and a matching
	 * parameterless on...Loaded method.
	 */
	void loadMoreAllTimeKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver);
	
	void onAllTimeKlipsLoaded();

	void loadMoreWeekKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver);
	
	void onWeekKlipsLoaded();
	
	void loadMorePopularKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver);
	
	void onPopularKlipsLoaded();
	
	void loadMoreFavoriteKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver);

	void onFavoriteKlipsLoaded();

	/**
	 * Of the feed loaders, only this one and the search loader take an isPollRequest flag.
	 */
	void loadMoreLatestKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver, final boolean isPollRequest);

	void onLatestKlipsLoaded();

	/**
	 * The search term sits between the observer and the poll flag, whereas findUsers and
	 * findHashtags take their search text first.
	 */
	void loadMoreSearchKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver, String term, final boolean isPollRequest);

	void onSearchKlipsLoaded();

	void loadMoreFollowingKlips(final MoreKlipsLoadedHandlerableObserver handlerableObserver);

	void onFollowingKlipsLoaded();

	void watch(String klipId, int duration);

	/**
	 * Like and unlike take the same three arguments in the same order, with parentKlipId placed
	 * next to isReklip.
	 */
	void likeKlip(String klipId, boolean isReklip, String parentKlipId);

	void unlikeKlip(String klipId, boolean isReklip, String parentKlipId);

	void reportAbusiveKlip(String klipId);

	/**
	 * The reserved id comes back as a String through the observer, not as a return value.
	 */
	void reserveKlipId(final AsyncOperationCompletedHandlerableObserver<String> handlerableObserver);

	void updateKlip(String klipId, String title, final AsyncOperationCompletedHandlerableObserver<String> handlerableObserver);

	void addComment(String klipId, String comment,String origin, final AsyncOperationCompletedHandlerableObserver<AddCommentResult> asyncOperationCompletedHandlerableObserver);

	/**
	 * Klips and reklips are removed through separate calls, and each reports a Boolean to its
	 * observer.
	 */
	void deleteKlip(String klipId, final AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);

	void deleteReklip(String klipId, final AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);

	void findUsers(String searchText, int startIndex, int maxResults, AsyncOperationCompletedHandlerableObserver<ExistingUsers> handlerableObserver);

	void findHashtags(String searchText, int startIndex, int maxResults, AsyncOperationCompletedHandlerableObserver<Hashtags> handlerableObserver);

	void fetchSuggestions(SuggestionsLoadedHandlerableObserver handlerableObserver);

	/**
	 * Unlike the other pagers, start and numResults are Strings here, so numeric values must be
	 * converted before the call.
	 */
	void loadMoreSuggested(String start, String numResults, MoreSuggestedLoadedHandlerableObserver handlerableObserver);

	/**
	 * Two overloads exist: this one takes a User plus a source and reports a User back, while the
	 * next takes only a user name and reports a Boolean.
	 */
	void followUser(User user, String source, AsyncOperationCompletedHandlerableObserver<User> handlerableObserver, String relationship);

	void followUser(String userName, AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver, String relationship);
	
	void followHashtag(String tag, AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);
	
	/**
	 * Mirrors the User-based followUser overload; there is no name-based form for unfollowing.
	 */
	void unFollowUser(User user, String source, AsyncOperationCompletedHandlerableObserver<User> asyncOperationCompletedHandlerableObserver, String relationship);

	void unfollowHashtag(String tag, AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);
	
	void blockUser(User user, AsyncOperationCompletedHandlerableObserver<User> asyncOperationCompletedHandlerableObserver);
	
	void unBlockUser(User user, AsyncOperationCompletedHandlerableObserver<User> asyncOperationCompletedHandlerableObserver);

	/**
	 * Notifications are paged by pageNumber and pageSize rather than by a start index;
	 * getNotificationsForTarget adds an int targetId before those two.
	 */
	void getNotifications(int pageNumber, int pageSize, AsyncOperationCompletedHandlerableObserver<Notifications> handlerableObserver);

	void getNotificationsForTarget(int targetId, int pageNumber, int pageSize, AsyncOperationCompletedHandlerableObserver<Notifications> handlerableObserver);

	/**
	 * Takes the ids of the notifications that were processed and reports a Boolean through the
	 * observer.
	 */
	void setReadNotifications(final List<String> processedNotificationIds, final AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);

	void sendLocalVideo(Uri uri);

	boolean openVideoRecodingActivityIfNeeded();

	void clearLocalVideo();

	void clearLoadingMessages();

	void loadMoreFollowersFromUser(final User user, final AsyncOperationCompletedHandlerableObserver<User> asyncOperationCompletedHandlerableObserver);

	void loadMoreFolloweesFromUser(final User user, final boolean forceNetworkCall, final AsyncOperationCompletedHandlerableObserver<User> asyncOperationCompletedHandlerableObserver);

	void ping();

	void postTextMessage(String userId, String text, AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);

	/**
	 * maxResults comes before startIndex here, the reverse of loadMoreFollowMeRequests and
	 * loadMoreCommentsForKlip; both are ints, so swapping them still compiles.
	 */
	void loadMoreMessages(String correspondentId, int maxResults, int startIndex, final AsyncOperationCompletedHandlerableObserver<Messages> handlerableObserver);

	void addPendingVideoMessage(String klipId, String toId, String receiverName, boolean facebookChat, String description, AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);

	void getFirstPreviewAsync(Klip conversation, PreviewAvailableHandlerableObserver handlerableObserver);

    void loadMoreKlipsFromUser(User user, AsyncOperationCompletedHandlerableObserver<User> handlerableObserver);

    void getUsers(String name, AsyncOperationCompletedHandlerableObserver<ExistingUsers> handlerableObserver);

	void getSocialModeSettings(AsyncOperationCompletedHandlerableObserver<SocialModeSettings> handler);

	void updateFacebookAction(SocialModeSettings socialModeSettings);

    String getLoggedInUserId();

	void reklip(String klipId, String message, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

	void updateReklip(String reklipId, String updatedMessage, AsyncOperationCompletedHandlerableObserver<String> handler);

	void share(String klipId, String channel, Map<String, String> channelSpecificData, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

    void addUserPhoto(String dataString, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

    void updateUser(Map<String, String> data, AsyncOperationCompletedHandlerableObserver<UpdateUserResult> handler);

    void disableWebmailUser();

	void ensureFacebookPermissions(Activity scope, SocialChannelUtils.SocialAction socialAction, AsyncOperationCompletedHandlerableObserver<Void> handler);

	void getFacebookPermissionsForLogin(AsyncOperationCompletedHandlerableObserver<String[]> handler);

    void refreshFacebookPermissions();

	// statistics
	void sendEvent(Event event);

    /**
     * This overload searches around an explicit latitude, longitude and term, while the next one
     * takes only the observer.
     */
    void getPlaces(double latitude, double longitude, String term, AsyncOperationCompletedHandlerableObserver<List<Place>> asyncOperationCompletedHandlerableObserver);

    void getPlaces(AsyncOperationCompletedHandlerableObserver<List<Place>> asyncOperationCompletedHandlerableObserver);

	void getHashtag(String hashTagText, boolean featureStatistics, AsyncOperationCompletedHandlerableObserver<Hashtag> handlerableObserver);

	/**
	 * Hashtag pagers take maxResults before start; of the three, only the klips variant adds
	 * forceNetworkCall.
	 */
	void loadMoreHashtagContributors(String hashTagText, int maxResults, int start,
                                     AsyncOperationCompletedHandlerableObserver<List<BasicUser>> handlerableObserver);

	void loadMoreHashtagFollowers(String hashTagText, int maxResults, int start,
                                  AsyncOperationCompletedHandlerableObserver<List<BasicUser>> handlerableObserver);

	void loadMoreHashtagKlips(String hashTagText, int maxResults, int start, boolean forceNetworkCall,
                              AsyncOperationCompletedHandlerableObserver<List<Klip>> handlerableObserver);

	/**
	 * Returns void and takes no observer, so this method gives callers no completion signal of its
	 * own.
	 */
	void deleteComment(String klipId , String commentId, String userId);

	void getWebmailStatus(String webmailRequestId, AsyncOperationCompletedHandlerableObserver<String> handlerableObserver);

	void fetchWebmailByOpenInviter(String login, String password, String provider, AsyncOperationCompletedHandlerableObserver<Boolean> handlerableObserver);

	void inviteFriends(String klipId, List<Friend> klipShareData, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

	void inviteFacebookFriends(String klipId, List<Friend> klipShareData, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

	void inviteAll(String klipId, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

	void followMany(List<Friend> klipShareData, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

	void initTimedEvent(int category, Activity scope, BasicUser user, String url, String title, Handler mBackendLogHandler);

	/**
	 * getUserPhotoAsync has three overloads: one for a Klip that reports the Klip, one for a
	 * BasicUser and PhotoSize that reports a Photo, and one for a BasicUser alone.
	 */
	void getUserPhotoAsync(Klip klip, AsyncOperationCompletedHandlerableObserver<Klip> handlerableObserver);

	void getOtherThumbnails(Klip klip, AsyncOperationCompletedHandlerableObserver<Klip> handlerableObserver);

	void getFirstThumbnailAsync(Klip klip, AsyncOperationCompletedHandlerableObserver<Klip> asyncOperationCompletedHandlerableObserver);

	void getUserPhotoAsync(BasicUser basicUser, PhotoSize photoSize, AsyncOperationCompletedHandlerableObserver<Photo> handlerableObserver);

	/**
	 * The wildcard lets callers pass an observer typed for any subtype of BasicUser.
	 */
	void getUserPhotoAsync(BasicUser basicUser, AsyncOperationCompletedHandlerableObserver<? extends BasicUser> handlerableObserver);

	boolean isUserLoggedIn();

	void getLastAccessed(String klipId, AsyncOperationCompletedHandlerableObserver<LastAccessed> handler);

	void eventStartKlip(final String klipId);

    void eventViewKlip(final String klipId);

    void eventEndKlip(final String klipId);

    void getUserAsync(String userId, AsyncOperationCompletedHandlerableObserver<User> handlerableObserver);

    void loadMoreCommentsForKlip(String klipId, int startIndex, int maxResults, AsyncOperationCompletedHandlerableObserver<KlipComments> handlerableObserver);

    void getUserByHandle(String userHandle, AsyncOperationCompletedHandlerableObserver<User> handlerableObserver);

	void getGmailRequestUrl(AsyncOperationCompletedHandlerableObserver<String> handlerableObserver);

	void getYahooRequestUrl(AsyncOperationCompletedHandlerableObserver<String> handlerableObserver);

	void onClearHistory(MainActivity mainActivity);

	void openSenderProfileMessages(final String senderId);

	void retrySendMessage(Message message, AsyncOperationCompletedHandlerableObserver<Boolean> handler);

	/**
	 * Longer overload of getUserAsync that adds forceRefresh and showKlips flags before the
	 * observer.
	 */
	void getUserAsync(String userId, boolean forceRefresh, boolean showKlips, AsyncOperationCompletedHandlerableObserver<User> handlerableObserver);

	/**
	 * Answers a yes or no question about a single int error code.
	 */
	boolean isAutomaticBackErrrorCode(int errorCode);

	void openNotification(Notification notification);

	void sendRequestToFollow(String toId, AsyncOperationCompletedHandlerableObserver<User> handlerableObserver);
}
