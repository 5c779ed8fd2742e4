/*
 * Acts as the singleton controller between the activities and the model and service layer. Most
 * operations wrap one service call in an AsyncCallable or SimpleAsyncExecutable and hand it to the
 * inherited executeAsyncCall or executeAsyncExecutable. They set an ExceptionUtils tag for the
 * duration of the call and return results to observers through executeAsyncCallback. The
 * controller keeps a navigation state machine (applicationState plus a history stack, both guarded
 * by transitionsLock) and a KlipModel whose paged lists grow through "load more" methods, each
 * guarded by a one-permit semaphore. Failures go to handleException, which either hands them to
 * the visible activity or starts ErrorHandlerActivity. It also turns pushed notifications,
 * messages and follow-me requests into status-bar entries or calls on the current activity.
 */
package com.solbera.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.facebook.android.Facebook;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.application.KlipApplication;
import com.solbera.controller.async.AsyncCallable;
import com.solbera.controller.async.SimpleAsyncExecutable;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.async.tasks.FirstThumbnailRetriever;
import com.solbera.controller.async.tasks.OtherThumbnailsRetriever;
import com.solbera.controller.async.tasks.PingTask;
import com.solbera.controller.async.tasks.UserDetailsRetriever;
import com.solbera.controller.async.tasks.UserPhotoRetriever;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.AsyncOperationCompletedObserver;
import com.solbera.controller.observer.ModelChangedHandlerableObserver;
import com.solbera.controller.observer.MoreConversationsLoadedHandlerableObserver;
import com.solbera.controller.observer.MoreConversationsLoadedObserver;
import com.solbera.controller.observer.MoreKlipsLoadedHandlerableObserver;
import com.solbera.controller.observer.MoreKlipsLoadedObserver;
import com.solbera.controller.observer.MoreSuggestedLoadedHandlerableObserver;
import com.solbera.controller.observer.MoreSuggestedLoadedObserver;
import com.solbera.controller.observer.PreviewAvailableHandlerableObserver;
import com.solbera.controller.observer.PreviewAvailableObserver;
import com.solbera.controller.observer.SuggestionsLoadedHandlerableObserver;
import com.solbera.controller.observer.SuggestionsLoadedObserver;
import com.solbera.model.domain.AddCommentResult;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Conversation;
import com.solbera.model.domain.Conversations;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.FacebookPermissions;
import com.solbera.model.domain.FollowMeRequests;
import com.solbera.model.domain.Followee;
import com.solbera.model.domain.Followees;
import com.solbera.model.domain.Followers;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.Hashtag;
import com.solbera.model.domain.Hashtags;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.KlipComment;
import com.solbera.model.domain.KlipComments;
import com.solbera.model.domain.KlipModel;
import com.solbera.model.domain.Klips;
import com.solbera.model.domain.LastAccessed;
import com.solbera.model.domain.Message;
import com.solbera.model.domain.Messages;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.Notifications;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.domain.Place;
import com.solbera.model.domain.Preview;
import com.solbera.model.domain.SocialModeSettings;
import com.solbera.model.domain.SuggestedKlips;
import com.solbera.model.domain.SuggestedUsers;
import com.solbera.model.domain.Suggestions;
import com.solbera.model.domain.Thumbnail;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.EventsService;
import com.solbera.model.service.FollowMeRequestListener;
import com.solbera.model.service.FrameService;
import com.solbera.model.service.GoogleEventsService;
import com.solbera.model.service.HashtagService;
import com.solbera.model.service.KlipService;
import com.solbera.model.service.LocationService;
import com.solbera.model.service.MessageListener;
import com.solbera.model.service.MessagingService;
import com.solbera.model.service.NewContentService;
import com.solbera.model.service.NotificationListener;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.PingService;
import com.solbera.model.service.ReachabilityService;
import com.solbera.model.service.SearchService;
import com.solbera.model.service.SocialService;
import com.solbera.model.service.SuggestionsService;
import com.solbera.model.service.UserNotLoggedInException;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.VideoSharingService;
import com.solbera.model.service.VideoUploadService;
import com.solbera.model.service.WebConnectService;
import com.solbera.utils.ApplicationUtils;
import com.solbera.utils.EmojiFilter;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.FacebookTokenService;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.Follower;
import com.solbera.view.KlipNotificationBuilder;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.ErrorHandlerActivity;
import com.solbera.view.activities.FollowMeRequestsActivity;
import com.solbera.view.activities.KlipPlayerActivity;
import com.solbera.view.activities.KlipViewActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.MessagingActivity;
import com.solbera.view.activities.PostCommentActivity;
import com.solbera.view.activities.PostTextMessageActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.activities.UserProfileActivity;
import com.solbera.view.activities.VideoRecordingFlowActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

@Singleton
public class KlipAsyncController extends AsyncController implements KlipController, NotificationListener, MessageListener, FollowMeRequestListener {

	/**
	 * Event types accepted by initTimedEvent; any other value creates a timer but schedules
	 * nothing.
	 */
	public static final int FOLLOW = 1;
	public static final int UNFOLLOW = 2;
	/**
	 * Values for the VIEW_TYPE_SOURCE extra set in launchKlipViewActivity; any type other than
	 * VIEW_TYPE_REPLY is sent as VIEW_TYPE_REGULAR.
	 */
	public static final int VIEW_TYPE_REGULAR = 1;
	public static final int VIEW_TYPE_REPLY = 2;
	
	/**
	 * Page sizes for the paged loaders. A list that is still empty asks for KLIPS_FIRST_BATCH_SIZE
	 * items, and every later page asks for KLIPS_BATCH_SIZE. For example, the first popular-klips
	 * call requests offset 0, count 8, and the next requests offset 8, count 26.
	 */
	public static final int KLIPS_FIRST_BATCH_SIZE = 8;
	private static final int KLIPS_BATCH_SIZE = 26;
	/**
	 * User lists (followees, followers, hashtag contributors and followers, suggested users)
	 * always ask for this many per page, with no smaller first page.
	 */
	private static final int USERS_BATCH_SIZE = 26;
	private static final int CONVERSATIONS_BATCH_SIZE = 26;

	/**
	 * Delay in milliseconds before a scheduled TimedFollow or TimedUnfollow runs. Each new
	 * initTimedEvent call cancels the pending one, so only the last follow/unfollow tap inside
	 * this window reaches the server.
	 */
	private static final long FOLLOW_EVENT_THRESHOLD = 1000;	

	/**
	 * Filled in the static block with string resource ids, not HTTP codes;
	 * isAutomaticBackErrrorCode tests an error message id for membership.
	 */
	private static final Set<Integer> KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES = new HashSet<Integer>();

	/**
	 * Lock for applicationState and applicationStateHistory in transitionApplicationState and
	 * transitionApplicationStateToRootState, and for the pop in
	 * transitionApplicationStateToPreviousState.
	 */
	private final Object transitionsLock = new Object();
	/**
	 * Current navigation state; null before the first transition and after going back past the
	 * oldest history entry. Null lets the next transition through unconditionally.
	 */
	private ApplicationState applicationState = null;
	/**
	 * States left behind by transitionApplicationState, most recent on top; transitional states
	 * are never pushed. initializeModel replaces it with an empty stack.
	 */
	private Stack<ApplicationState> applicationStateHistory = new Stack<ApplicationState>();
	/**
	 * Null until initializeModel runs. The loaders dereference it inside their try blocks, so
	 * calling them earlier ends in handleException rather than a load.
	 */
	private KlipModel klipModel;
	/**
	 * Keyed by the observer itself, so registering the same observer twice leaves one entry.
	 */
	private Map<ModelChangedHandlerableObserver, ModelChangedHandlerableObserver> modelChangedObservers;

	@Inject protected KlipService klipService;
	@Inject protected FrameService frameService;
	@Inject protected GoogleEventsService googleEventsService;
	@Inject protected AccountManagerService accountManagerService;
	@Inject protected PhotoService photoService;
	@Inject protected NewContentService newContentService;
	@Inject protected SearchService searchService;
	@Inject protected EventsService eventsService;
	@Inject protected SocialService socialService;
	@Inject protected UsersService usersService;
	@Inject protected UserSessionService userSessionService;
	@Inject protected PingService pingService;
	@Inject protected LocationService locationService;
	@Inject protected WebConnectService webmailConnectService;
	@Inject protected VideoSharingService videoSharingService;
	@Inject protected FacebookTokenService facebookTokenService;
	@Inject protected SuggestionsService suggestionsService;
	@Inject protected VideoUploadService videoUploadService;
	@Inject protected KlipNotificationBuilder klipNotificationBuilder;
	@Inject protected ReachabilityService reachabilityService;
	@Inject protected MessagingService messagingService;
	@Inject protected HashtagService hashtagService;
	@Inject protected ApplicationVersionService applicationVersionService;
	/**
	 * Application id used to build the Facebook client that logs out each linked Facebook account
	 * during signout.
	 */
	@Inject @Named("facebookAppId") protected String facebookAppId;

	/**
	 * One permit per paged list. The loaders use tryAcquire, so a second request made while one is
	 * running is dropped, not queued. Every loader releases its permit in finally, so a failed
	 * fetch does not leave the list locked.
	 */
	private Semaphore loadMorePopularKlipsSemaphore = new Semaphore(1);
	private Semaphore loadMoreWeekKlipsSemaphore = new Semaphore(1);
	private Semaphore loadMoreSearchKlipsSemaphore = new Semaphore(1);
	private Semaphore loadMoreLatestKlipsSemaphore = new Semaphore(1);
	private Semaphore loadMoreAllTimeKlipsSempahore = new Semaphore(1);
	private Semaphore loadMoreFollowingKlipsSempahore = new Semaphore(1);
	private Semaphore loadMoreFavoriteKlipsSemaphore = new Semaphore(1);
	private Semaphore loadMoreKlipsFromUserSemaphore = new Semaphore(1);
	private Semaphore loadMoreFolloweesFromUserSemaphore = new Semaphore(1);
	private Semaphore loadMoreFollowersFromUserSemaphore = new Semaphore(1);
	private Semaphore refreshFacebookPermissionsSemaphore = new Semaphore(1);
	private Semaphore fetchSuggestionsSemaphore = new Semaphore(1);
	/**
	 * One semaphore per suggestion title, created lazily in loadMoreSuggested while synchronized
	 * on this map, so different titles can load at the same time but one title cannot load twice
	 * at once.
	 */
	protected Map<String, Semaphore> loadMoreSuggestedSemaphores = new HashMap<String, Semaphore>();
	private Semaphore loadMoreConversationsSemaphore = new Semaphore(1);

	/**
	 * Pending follow/unfollow timer from initTimedEvent; replaced, after cancelling the old one,
	 * on each call.
	 */
	private Timer timer;
	/**
	 * Lets launchFindFriendsIfFirstTime act once per logged-in session; signout sets it back to
	 * true.
	 */
	private boolean isFindFriendsFirstTime = true;

	/**
	 * Injected setter that also fetches the NotificationManager and registers this controller for
	 * notifications, messages and follow-me requests. It reads context, so context must already be
	 * set when this runs.
	 */
	@Inject
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
		notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationService.addNotificationListener(this);
		notificationService.addMessageListener(this);
		notificationService.addFollowMeRequestListener(this);
	}

	/**
	 * Set in setContext; used by every ApplicationUtils.isApplicationInForeground check.
	 */
	private ActivityManager activityManager;
	private NotificationManager notificationManager;
	private NotificationService notificationService;

	private static Logger logger = LoggerFactory.getLogger(KlipAsyncController.class);

	/**
	 * True for the eight list and search screens. isApplicationStateChangeAllowed lets these move
	 * only to each other or toward a klip view.
	 */
	private boolean isMosaicViewState(ApplicationState applicationState) {
		return applicationState == ApplicationState.ALL_TIME_KLIPS ||
		applicationState == ApplicationState.FOLLOWING_KLIPS ||
		applicationState == ApplicationState.LATEST_KLIPS ||
		applicationState == ApplicationState.POPULAR_KLIPS ||
		applicationState == ApplicationState.WEEK_KLIPS ||
		applicationState == ApplicationState.FAVORITE_KLIPS ||
		applicationState == ApplicationState.SEARCH_HEADER ||
		applicationState == ApplicationState.SEARCH_RESULTS;
	}

	/**
	 * Decides whether navigation may move from applicationState to newApplicationState, checking
	 * rules in order and stopping at the first refusal. From POPULAR_KLIPS, PROFILE passes at
	 * once, LATEST_KLIPS passes every rule, and CONVERSATIONS is refused by the mosaic rule. The
	 * loaders also call this as a guard, so they fetch nothing while the state would refuse their
	 * target. An example is SEARCH_HEADER, which refuses everything except FOLLOW_ME_REQUESTS and
	 * PROFILE.
	 */
	private boolean isApplicationStateChangeAllowed(ApplicationState newApplicationState) {

		boolean result = true;

		// No current state, or a target of FOLLOW_ME_REQUESTS or PROFILE, skips every rule below.
		if (this.applicationState == null || newApplicationState == ApplicationState.FOLLOW_ME_REQUESTS ||newApplicationState == ApplicationState.PROFILE ) {
			//ALWAYS pass
			return true;
		}

		// While a klip view is opening, only the klip view itself may follow.
		if (this.applicationState == ApplicationState.TRANSITION_TO_KLIP_VIEW && newApplicationState != ApplicationState.KLIP_VIEW) {
			logger.debug("Transition NOT allowed from " + this.applicationState + " to " + newApplicationState);
			return false;
		}

		// A mosaic screen may move only to another mosaic screen or into a klip view.
		if (isMosaicViewState(this.applicationState) && newApplicationState != ApplicationState.KLIP_VIEW && newApplicationState != ApplicationState.TRANSITION_TO_KLIP_VIEW && !isMosaicViewState(newApplicationState)) {
			logger.debug("Transition NOT allowed from " + this.applicationState + " to " + newApplicationState);
			return false;
		}

		// Full-screen playback can be entered only from KLIP_VIEW.
		if (this.applicationState != ApplicationState.KLIP_VIEW && newApplicationState == ApplicationState.KLIP_VIEW_FULLSCREEN) {
			logger.debug("Transition NOT allowed from " + this.applicationState + " to " + newApplicationState);
			return false;
		}

		// Full screen accepts no forward transition; leaving it goes through
		// transitionApplicationStateToPreviousState.
		if (this.applicationState == ApplicationState.KLIP_VIEW_FULLSCREEN) {
			logger.debug("Transition NOT allowed from " + this.applicationState + " to any state. Only back is allowed.");
			return false;
		}

		// An open klip view cannot start another opening transition.
		if (this.applicationState == ApplicationState.KLIP_VIEW && newApplicationState == ApplicationState.TRANSITION_TO_KLIP_VIEW) {
			logger.debug("Transition NOT allowed from " + this.applicationState + " to " + newApplicationState);
			return false;
		}

		// SEARCH_HEADER is mosaic, so it passes the rule above for mosaic targets and is stopped
		// here instead.
		if (this.applicationState == ApplicationState.SEARCH_HEADER) {
			logger.debug("Transition NOT allowed from " + this.applicationState + " to " + newApplicationState);
			return false;	
		}

		// From FOLLOW_ME_REQUESTS, only a profile or one of the three klip-view states may follow.
		if (this.applicationState == ApplicationState.FOLLOW_ME_REQUESTS && newApplicationState != ApplicationState.PROFILE && newApplicationState != ApplicationState.KLIP_VIEW && newApplicationState != ApplicationState.TRANSITION_TO_KLIP_VIEW && newApplicationState != ApplicationState.KLIP_VIEW_FULLSCREEN) {
			return false;
		}

		return result;
	}

	@Override
	public ApplicationState getApplicationState() {
		return applicationState;
	}

	@Override
	public boolean isKlipViewState() {
		// Covers the opening transition as well as the normal and full-screen klip views.
		return applicationState == ApplicationState.KLIP_VIEW || applicationState == ApplicationState.KLIP_VIEW_FULLSCREEN || applicationState == ApplicationState.TRANSITION_TO_KLIP_VIEW;
	}

	@Override
	public boolean isNotKlipViewState() {
		return !isKlipViewState();
	}

	/**
	 * Applies newApplicationState when isApplicationStateChangeAllowed permits it and returns
	 * whether it did. The check and the update share transitionsLock, so two threads cannot both
	 * pass the check against the same old state. The old state is pushed for back navigation
	 * unless it is null or reports isTransitional(), which keeps opening states out of the
	 * history.
	 */
	@Override
	public boolean transitionApplicationState(ApplicationState newApplicationState) {

		synchronized (transitionsLock) {

			boolean result;

			if (result = isApplicationStateChangeAllowed(newApplicationState)) {
				if (this.applicationState != null && !this.applicationState.isTransitional()) {
					applicationStateHistory.push(this.applicationState);
				}
				this.applicationState = newApplicationState;
			}

			return result;
		}
	}

	@Override
	public KlipModel getKlipModel() {
		return klipModel;
	}

	/**
	 * Must run before anything that reads klipModel. It also discards navigation history, so back
	 * navigation cannot return to states from before the reset.
	 */
	@Override
	public void initializeModel() {
		applicationStateHistory = new Stack<ApplicationState>();
		klipModel = new KlipModel();

		// Stores the running application version through the version service.
		applicationVersionService.updateCurrentApplicationVersion();//Log application version
	}

	/**
	 * Creates the map on first use. A later put with the same observer replaces the entry rather
	 * than adding a second one.
	 */
	@Override
	public void registerModelChangedObserver(ModelChangedHandlerableObserver observer) {
		if(modelChangedObservers == null) {
			modelChangedObservers = new HashMap<ModelChangedHandlerableObserver, ModelChangedHandlerableObserver>();
		}

		modelChangedObservers.put(observer, observer);
	}

	@Override
	public void unregisterModelChangedObserver(ModelChangedHandlerableObserver observer)	{
		// Unregistering before any registration is a no-op.
		if(modelChangedObservers != null ) {
			modelChangedObservers.remove(observer);
		}
	}

	/**
	 * Delivers the preview only on success. On failure, the observer gets no callback and the
	 * error goes to handleException.
	 */
	@Override
	public void getFirstPreviewAsync(final Klip klip, final PreviewAvailableHandlerableObserver previewAvailableHandlerableObserver) {

		executeAsyncCall(new AsyncCallable() {
			public void call() {
				try {
					Preview preview = frameService.getFirstPreview(klip.getKlipId());
					executeAsyncCallback(previewAvailableHandlerableObserver, PreviewAvailableObserver.class, preview);
				} catch (Exception e) {
					logger.error("Error while getting the first preview for " +  klip.getKlipId(), e);
					handleException(e);
				}
			}
		});
	}

	/**
	 * The onXKlipsLoaded callbacks move navigation to the matching list state; a refused
	 * transition is ignored, since the boolean result is dropped.
	 */
	@Override
	public void onPopularKlipsLoaded() {
		transitionApplicationState(ApplicationState.POPULAR_KLIPS);
	}

	@Override
	public void onLatestKlipsLoaded() {
		transitionApplicationState(ApplicationState.LATEST_KLIPS);
	}

	@Override
	public void onWeekKlipsLoaded() {
		transitionApplicationState(ApplicationState.WEEK_KLIPS);
	}

	@Override
	public void onSearchKlipsLoaded() {
	}

	@Override
	public void onAllTimeKlipsLoaded() {
		transitionApplicationState(ApplicationState.ALL_TIME_KLIPS);
	}

	@Override
	public void onFollowingKlipsLoaded() {
		transitionApplicationState(ApplicationState.FOLLOWING_KLIPS);
	}

	@Override
	public void onFavoriteKlipsLoaded() {
		transitionApplicationState(ApplicationState.FAVORITE_KLIPS);
	}

	/**
	 * Pops the previous state. With an empty history the state becomes null, so the next
	 * transition is allowed unconditionally.
	 */
	@Override
	public void transitionApplicationStateToPreviousState() {

		if(!applicationStateHistory.isEmpty()) {
			synchronized (transitionsLock)	{
				applicationState = applicationStateHistory.pop();
			}
		} else {
			applicationState = null;
		}
	}

	/**
	 * Pops until the history is empty, leaving applicationState at the oldest saved state. With
	 * history [POPULAR_KLIPS, KLIP_VIEW] and current PROFILE, the result is POPULAR_KLIPS with an
	 * empty history. An empty history leaves the current state unchanged.
	 */
	@Override
	public void transitionApplicationStateToRootState() {
		synchronized (transitionsLock) {
			while(!applicationStateHistory.isEmpty()) {
				applicationState = applicationStateHistory.pop();
			}
		}
	}

	/**
	 * Sends the like, then always logs a Like event, even when the service call failed.
	 */
	@Override
	public void likeKlip(final String klipId, final boolean isReklip, final String ownerId) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {
				try	{
					// The tag is set before the service call because handleException runs inside
					// the catch, before finally clears the tag, and reads it with
					// ExceptionUtils.getTag. The tag then selects the error message. The same
					// pattern repeats in the methods below.
					ExceptionUtils.setTag("likeklip");
					socialService.likeKlip(klipId, isReklip);					
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}

				Event event = new Event("Like");
				event.addProperty("owner-id", ownerId);
				event.addProperty("Video-id", klipId);
				eventsService.send(event);

				//Log Social mode Like event
				if(getKlipModel() != null) {
					FacebookPermissions fbPermissions = getKlipModel().getFacebookPermissions();
					if(fbPermissions != null) {
						if(fbPermissions.hasLikePermission()) {
							final Event sharingEvent = new Event("Facebook-social-mode-actions");
							sharingEvent.addProperty("Action", "Like");
							eventsService.send(sharingEvent);
						}
					}
				}
			}
		});
	}

	/**
	 * Mirrors likeKlip, but logs an Unlike event and sends no social-mode event.
	 */
	@Override
	public void unlikeKlip(final String klipId, final boolean isReklip, final String ownerId) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {
				try	{
					ExceptionUtils.setTag("unlikeklip");
					socialService.unlikeKlip(klipId, isReklip);					
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}

				Event event = new Event("Unlike");
				event.addProperty("owner-id", ownerId);
				event.addProperty("Video-id", klipId);
				eventsService.send(event);
			}
		});
	}

	/**
	 * Convenience overload that does not force a refresh.
	 */
	@Override
	public void getKlip(String klipId, final boolean isReklip, AsyncOperationCompletedHandlerableObserver<Klip> handlerableObserver) {
		getKlip(klipId, isReklip, false, handlerableObserver);
	}

	/**
	 * The callback is in finally, so the observer always hears back, with null when the fetch
	 * failed. The reklip flag picks both the service method and the error tag.
	 */
	@Override
	public void getKlip(final String klipId, final boolean isReklip, final boolean forceRefresh, final AsyncOperationCompletedHandlerableObserver<Klip> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				Klip result = null;

				try	{
					if(isReklip) {
						ExceptionUtils.setTag("getreklip");
						result = klipService.getReKlip(klipId, forceRefresh);						
					} else {
						ExceptionUtils.setTag("getklip");
						result = klipService.getKlip(klipId, forceRefresh);						
					}
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, result);
				}
			}
		});
	}

	/**
	 * Appends the next page of popular klips to the model list. It fetches only while the total is
	 * still unknown (-1) or larger than what is held. With 50 available and 34 held, it asks for
	 * offset 34, count 26. Once 50 are held, no further request is made. The observer is called
	 * only when a non-empty page arrived.
	 */
	@Override
	public void loadMorePopularKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				
				if(loadMorePopularKlipsSemaphore.tryAcquire()) {
					
					try {
						ExceptionUtils.setTag("getpopularklips");
						List<Klip> popularKlips = klipModel.getPopularKlips();
	
						if(isApplicationStateChangeAllowed(ApplicationState.POPULAR_KLIPS)) {
							if(klipModel.getAvailablePopularKlipsCount() == -1 || klipModel.getAvailablePopularKlipsCount() > popularKlips.size()){
	
								// The offset is the current list size, so pages follow each other
								// without overlap as long as nothing else edits the list.
								Klips klips = newContentService.getPopularKlips(popularKlips.size(), popularKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE);
	
								if(klips != null && klips.getCount() > 0) {
	
									popularKlips.addAll(klips.getKlips());
									// The total from the server replaces the -1 "unknown" marker
									// and bounds later requests.
									klipModel.setAvailablePopularKlipsCount(klips.getTotalCount());
									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMorePopularKlipsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}

	/**
	 * Same paging rules as loadMorePopularKlips, over the most-viewed-last-week list.
	 */
	@Override
	public void loadMoreWeekKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				if(loadMoreWeekKlipsSemaphore.tryAcquire()) {
					try {

						ExceptionUtils.setTag("getklips");
						List<Klip> weekKlips = klipModel.getWeekKlips();

						if(isApplicationStateChangeAllowed(ApplicationState.WEEK_KLIPS)) {
							if(klipModel.getAvailableWeekKlipsCount() == -1 || klipModel.getAvailableWeekKlipsCount() > weekKlips.size()){

								Klips klips = newContentService.getMostViewedLastWeekKlips(weekKlips.size(), weekKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE);

								if(klips != null && klips.getCount() > 0) {

									weekKlips.addAll(klips.getKlips());
									klipModel.setAvailableWeekKlipsCount(klips.getTotalCount());
									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreWeekKlipsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}


	/**
	 * Blank queries return before any work is queued. Unlike the other klip loaders, this one has
	 * no navigation-state guard, and it notifies the observer after every fetch, including empty
	 * results, so the screen can show "no results".
	 */
	@Override
	public void loadMoreSearchKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver, final String searchQuery, final boolean forceRefresh) {

		if(searchQuery == null || searchQuery.trim().length() == 0) {
			return;
		}

		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {

				if(loadMoreSearchKlipsSemaphore.tryAcquire()) {

					try {

						List<Klip> searchKlips = klipModel.getSearchKlips();
						ExceptionUtils.setTag("searchklips");

						//Log search-query event
						if(klipModel.getAvailableSearchKlipsCount() == -1){
							Event event = new Event("Search-query");
							event.addProperty("Query", searchQuery);
							eventsService.send(event);
						}

						if(klipModel.getAvailableSearchKlipsCount() == -1 || klipModel.getAvailableSearchKlipsCount() > searchKlips.size()){
							Klips klips = searchService.searchKlips(searchQuery, searchKlips.size(), searchKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE, forceRefresh);
							if(klips != null && klips.getCount() > 0) {

								searchKlips.addAll(klips.getKlips());
								klipModel.setAvailableSearchKlipsCount(klips.getTotalCount());
							}
							executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreSearchKlipsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}

	/**
	 * Same paging rules as loadMorePopularKlips, over the recent list; forceRefresh is passed on
	 * to the content service.
	 */
	@Override
	public void loadMoreLatestKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver, final boolean forceRefresh) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {

				if(loadMoreLatestKlipsSemaphore.tryAcquire()) {

					try {

						ExceptionUtils.setTag("getrecentklips");
						List<Klip> latestKlips = klipModel.getLatestKlips();

						if(isApplicationStateChangeAllowed(ApplicationState.LATEST_KLIPS)) {
							if(klipModel.getAvailableLatestKlipsCount() == -1 || klipModel.getAvailableLatestKlipsCount() > latestKlips.size()){

								Klips klips = newContentService.getRecentKlips(latestKlips.size(), latestKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE, forceRefresh);

								if(klips != null && klips.getCount() > 0) {

									latestKlips.addAll(klips.getKlips());
									klipModel.setAvailableLatestKlipsCount(klips.getTotalCount());

									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreLatestKlipsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}


	/**
	 * Same paging rules as loadMorePopularKlips, over the most-viewed-ever list.
	 */
	@Override
	public void loadMoreAllTimeKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				if(loadMoreAllTimeKlipsSempahore.tryAcquire()) {
					try {

						ExceptionUtils.setTag("getklips");
						List<Klip> allTimeKlips = klipModel.getAllTimeKlips();

						// LATEST_KLIPS and ALL_TIME_KLIPS are both mosaic states, so this gate
						// gives the same answer as a check against ALL_TIME_KLIPS.
						if(isApplicationStateChangeAllowed(ApplicationState.LATEST_KLIPS)) {

							if(klipModel.getAvailableAllTimeKlipsCount() == -1 || klipModel.getAvailableAllTimeKlipsCount() > allTimeKlips.size()){

								Klips klips = newContentService.getMostViewedEverKlips(allTimeKlips.size(), allTimeKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE);

								if(klips != null && klips.getCount() > 0) {

									allTimeKlips.addAll(klips.getKlips());
									klipModel.setAvailableAllTimeKlipsCount(klips.getTotalCount());

									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreAllTimeKlipsSempahore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}

	/**
	 * Pages the feed of followed users. Unlike the popular loader, it also notifies the observer
	 * when the page is null or empty, so the screen can stop waiting on an empty feed.
	 */
	@Override
	public void loadMoreFollowingKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				if(loadMoreFollowingKlipsSempahore.tryAcquire()) {
					try {

						ExceptionUtils.setTag("getfeed");
						List<Klip> followingKlips = klipModel.getFollowingKlips();

						if(isApplicationStateChangeAllowed(ApplicationState.FOLLOWING_KLIPS)) {
							if(klipModel.getAvailableFollowingKlipsCount() == -1 || klipModel.getAvailableFollowingKlipsCount() > followingKlips.size()){

								Klips klips = newContentService.getFollowingKlips(followingKlips.size(), followingKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE);

								if(klips != null && klips.getCount() > 0) {

									followingKlips.addAll(klips.getKlips());
									klipModel.setAvailableFollowingKlipsCount(klips.getTotalCount());

									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
								// Covers the null/empty case that the block above skips; together
								// the two notify once after every fetch.
								if(klips == null || klips.getCount() == 0) {
									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreFollowingKlipsSempahore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}

	/**
	 * Pages favourite klips. Any non-null page is appended and its total stored, even an empty
	 * one. The observer is notified after every fetch.
	 */
	@Override
	public void loadMoreFavoriteKlips(final MoreKlipsLoadedHandlerableObserver moreKlipsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				if(loadMoreFavoriteKlipsSemaphore.tryAcquire()) {
					try {

						ExceptionUtils.setTag("getklips");
						List<Klip> favoriteKlips = klipModel.getFavoriteKlips();

						if(isApplicationStateChangeAllowed(ApplicationState.FAVORITE_KLIPS)) {
							if(klipModel.getAvailableFavoriteKlipsCount() == -1 || klipModel.getAvailableFavoriteKlipsCount() > favoriteKlips.size()){

								Klips klips = newContentService.getFavoriteKlips(favoriteKlips.size(), favoriteKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE);

								if(klips != null) {
									favoriteKlips.addAll(klips.getKlips());
									klipModel.setAvailableFavoriteKlipsCount(klips.getTotalCount());
									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								} else {
									executeAsyncCallback(moreKlipsLoadedHandlerableObserver, MoreKlipsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreFavoriteKlipsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}


	/**
	 * A cached first thumbnail is attached immediately, with no observer callback. Otherwise
	 * FirstThumbnailRetriever fetches it and reports through the observer.
	 */
	@Override
	public void getFirstThumbnailAsync(final Klip klip, final AsyncOperationCompletedHandlerableObserver<Klip> observer) {

		Thumbnail firstThumbnail = frameService.getCachedFirstThumbnail(klip.getKlipId());

		if (firstThumbnail != null) {
			klip.getFirstThumbnail().setReference(firstThumbnail);
		} else {
			executeAsyncExecutable(new FirstThumbnailRetriever(this, frameService, klip, observer));
		}
	}

	/**
	 * Uses the 64x64 cached owner photo of the klip, with no URL; on a miss, UserPhotoRetriever
	 * loads it.
	 */
	@Override
	public void getUserPhotoAsync(final Klip klip, final AsyncOperationCompletedHandlerableObserver<Klip> observer) {

		Photo photo = photoService.getCachedPhoto(klip.getOwnerUid(), PhotoSize.SIZE_64X64, null);

		if (photo != null) {
			klip.getOwnerPhoto().setReference(photo);
		} else {
			executeAsyncExecutable(new UserPhotoRetriever(this, photoService, klip, observer));
		}
	}

	//Get user photo of size 128x128
	@Override
	public void getUserPhotoAsync(final BasicUser user, final AsyncOperationCompletedHandlerableObserver<? extends BasicUser> observer) {

		// Looks up the cache by user id, 128x128 size and the user's photo URL.
		Photo photo = photoService.getCachedPhoto(user.getUserId(), PhotoSize.SIZE_128X128, user.getPhotoUrl());

		if (photo != null) {
			user.getUserPhoto().setReference(photo);
		} else {
			executeAsyncExecutable(new UserPhotoRetriever(this, photoService, user, observer));
		}
	}

	/**
	 * On a cache hit, the observer is called directly on the calling thread, not through
	 * executeAsyncCallback; on a miss, the retriever reports later.
	 */
	@Override
	public void getUserPhotoAsync(final BasicUser user, final PhotoSize photoSize, final AsyncOperationCompletedHandlerableObserver<Photo> observer) {

		Photo photo = photoService.getCachedPhoto(user.getUserId(), photoSize, user.getPhotoUrl());

		if (photo != null) {
			observer.onAsyncOperationCompleted(photo);
		} else {
			executeAsyncExecutable(new UserPhotoRetriever(this, photoService, user, photoSize, observer));
		}
	}

	@Override
	public void getOtherThumbnails(final Klip klip, final AsyncOperationCompletedHandlerableObserver<Klip> observer) {
		executeAsyncExecutable(new OtherThumbnailsRetriever(this, frameService, klip, observer));
	}

	/**
	 * PingTask receives the ping service and this controller and does the work itself.
	 */
	@Override
	public void ping() {
		executeAsyncExecutable(new PingTask(pingService, this));
	}

	/**
	 * Defaults: no sign-out if the user was deleted, and no forced refresh.
	 */
	@Override
	public void getUserAsync(final String userId, AsyncOperationCompletedHandlerableObserver<User> observer) {
		getUserAsync(userId, false, false, observer);
	}

	@Override
	public void getUserAsync(final String userId, final boolean signOutIfUserDeleted, final boolean forceRefresh, final AsyncOperationCompletedHandlerableObserver<User> observer) {
		executeAsyncExecutable(new UserDetailsRetriever(this,  usersService, userId, signOutIfUserDeleted, forceRefresh, userSessionService, notificationService, observer));

	}

	/**
	 * Pages comments by explicit start and count, with no semaphore, so overlapping calls can run
	 * together. Each comment text is replaced with its emoji-filtered form before the observer
	 * sees the list.
	 */
	@Override
	public void loadMoreCommentsForKlip(final String klipId, final int start, final int count, final AsyncOperationCompletedHandlerableObserver<KlipComments> observer) {

		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("getklipcomments");
					KlipComments klipComments = klipService.getKlipComments(klipId, start, count);

					//sanitize output: remove emoji from strings
					if(klipComments!=null && klipComments.getComments().size()>0) {
						for(KlipComment comment : klipComments.getComments()) {
							String filtered = EmojiFilter.filter(comment.getComment(), comment);
							comment.setComment(filtered);
						}
					}

					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, klipComments);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null); 
				}
			}
		});
	}

	/**
	 * Pages klips into the User object itself, tracking progress with its getAvailableUserKlips
	 * total. One semaphore serves all users, so a load for one profile blocks loads for any other
	 * while it runs. The observer is notified after every fetch, even an empty one.
	 */
	@Override
	public void loadMoreKlipsFromUser(final User user, final AsyncOperationCompletedHandlerableObserver<User> observer) {

		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				if(loadMoreKlipsFromUserSemaphore.tryAcquire()) {
					try	{

						ExceptionUtils.setTag("getklipsfromuser");
						List<Klip> userKlips = user.getUserKlips();

						if(user.getAvailableUserKlips() == -1 || user.getAvailableUserKlips() > userKlips.size()) {

							Klips klips = usersService.getUserKlips(user.getUserId(), userSessionService.getCurrentUserSession(), userKlips.size(), userKlips.isEmpty() ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE);
							if(klips != null && klips.getCount() > 0) {

								userKlips.addAll(klips.getKlips());
								user.setAvailableUserKlips(klips.getTotalCount());
							}
							executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
						}
					} catch (Exception ex) {
						handleException(ex);
					} finally {
						loadMoreKlipsFromUserSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}

	@Override
	public boolean isUserLoggedIn() {
		return userSessionService.isUserLoggedIn();
	}

	@Override
	public String getLoggedInUserId() {
		return userSessionService.getLoggedInUserId();
	}

	/**
	 * Pages followees into the User. When addPlaceholder is set and the list is empty, an "add
	 * followee" entry goes in first, and the placeholder slot is counted on both sides. With 3
	 * available and the list [placeholder], 3+1 > 1, so it fetches from server offset 1-1 = 0.
	 * With [placeholder, a, b, c], 4 is not greater than 4, so it stops.
	 */
	@Override
	public void loadMoreFolloweesFromUser(final User user, final boolean addPlaceholder, final AsyncOperationCompletedHandlerableObserver<User> observer) {

		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				if(loadMoreFolloweesFromUserSemaphore.tryAcquire()) {
					try	{

						ExceptionUtils.setTag("getfollowees");
						List<Followee> userFollowees = user.getUserFollowees();

						if(user.getAvailableUserFollowees() == -1 || user.getAvailableUserFollowees() + (addPlaceholder ? 1 : 0) > userFollowees.size()) {

							//Add the "add followee" placeholder for users with no followees
							if(addPlaceholder && userFollowees.isEmpty()) {
								Followee addFolloweePlaceholder = new Followee();
								addFolloweePlaceholder.setPlaceholder(true);
								addFolloweePlaceholder.setPlaceholderHandleStringId(R.string.ADD_FOLLOWEE_PLACEHOLDER_TEXT);
								addFolloweePlaceholder.setPlaceholderDrawableId(R.drawable.avatar_add_128);
								userFollowees.add(addFolloweePlaceholder);									
							}

							// The placeholder is not a server item, so it is subtracted from the
							// offset.
							Followees followees = usersService.getUserFollowees(user.getUserId(), userSessionService.getCurrentUserSession(), userFollowees.size() - (addPlaceholder ? 1 : 0), USERS_BATCH_SIZE);
							if(followees != null && followees.getCount() > 0) {
								userFollowees.addAll(followees.getFollowees());
								user.setAvailableUserFollowees(followees.getTotalCount());
							}

							executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
						}
					} catch (Exception ex) {
						handleException(ex);
					} finally {
						loadMoreFolloweesFromUserSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}


	/**
	 * Pages followers into the User, always USERS_BATCH_SIZE at a time, with the same -1 "unknown
	 * total" rule as the klip loaders.
	 */
	@Override
	public void loadMoreFollowersFromUser(final User user, final AsyncOperationCompletedHandlerableObserver<User> observer) {

		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				if(loadMoreFollowersFromUserSemaphore.tryAcquire()) {

					try	{

						ExceptionUtils.setTag("getfollowers");
						List<Follower> userFollowers = user.getUserFollowers();
						if(user.getAvailableUserFollowers() == -1 || user.getAvailableUserFollowers() > userFollowers.size()) {

							Followers followers = usersService.getUserFollowers(user.getUserId(), userSessionService.getCurrentUserSession(), userFollowers.size(), USERS_BATCH_SIZE);
							if(followers != null && followers.getCount() > 0) {
								userFollowers.addAll(followers.getFollowers());
								user.setAvailableUserFollowers(followers.getTotalCount());
							}
							executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
						}
					} catch (Exception ex) {
						handleException(ex);	
					} finally {
						ExceptionUtils.setTag(null);
						loadMoreFollowersFromUserSemaphore.release();
					}
				}
			}
		});
	}

	/**
	 * The blocked flag is set only on a server-confirmed success, but the observer always receives
	 * the user. The User-block event is logged whether or not the call succeeded.
	 */
	@Override
	public void blockUser(final User user, final AsyncOperationCompletedHandlerableObserver<User> observer) {

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("blockuser");
					boolean success = socialService.block(user.getUserId());
					if(success) {
						user.setBlockedByCaller(true);
					}
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
				}

				Event event = new Event("User-block");
				event.addProperty("blockee-id", user.getUserId());
				eventsService.send(event);
			}
		});
	}

	/**
	 * On success, clears both the blocked flag and the followed flag, then always returns the user
	 * and logs a User-unblock event.
	 */
	@Override
	public void unBlockUser(final User user, AsyncOperationCompletedHandlerableObserver<User> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("unblockuser");
					boolean success = socialService.unblock(user.getUserId());
					if(success) {
						user.setBlockedByCaller(false);
						user.setFollowedByCaller(false);
					}
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
				}

				Event event = new Event("User-unblock");
				event.addProperty("blockee-id", user.getUserId());
				eventsService.send(event);
			}
		});
	}

	/**
	 * Marks the user followed only on success and always returns it. The User-follow event records
	 * the klip and the UI source. A social-mode event follows when the Facebook follow permission
	 * is present.
	 */
	@Override
	public void followUser(final User user, final String klipId, final AsyncOperationCompletedHandlerableObserver<User> observer, final String source) {

		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("follow");
					boolean success = socialService.follow(user.getUserId());
					if(success) {
						user.setFollowedByCaller(true);
					}
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
				}

				Event event = new Event("User-follow");
				event.addProperty("followee-id", user.getUserId());
				event.addProperty("Video-id", klipId);
				event.addProperty("Location", source);

				logger.debug("---source= " + source);

				eventsService.send(event);

				//Log Social mode sharing event for follow
				if(getKlipModel() != null) {
					FacebookPermissions fbPermissions = getKlipModel().getFacebookPermissions();
					if(fbPermissions != null) {
						if(fbPermissions.hasFollowPermission()) {
							final Event sharingEvent = new Event("Facebook-social-mode-actions");
							sharingEvent.addProperty("Action", "Follow");
							eventsService.send(sharingEvent);
						}
					}
				}
			}
		});
	}

	/**
	 * Id-only variant: the observer gets the success flag instead of a User, and the event carries
	 * no klip id.
	 */
	@Override
	public void followUser(final String userId, final AsyncOperationCompletedHandlerableObserver<Boolean> observer, final String source) {

		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {
				boolean success = false;

				try	{
					ExceptionUtils.setTag("follow");
					success = socialService.follow(userId);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}

				Event event = new Event("User-follow");
				event.addProperty("followee-id", userId);
				event.addProperty("Location", source);
				eventsService.send(event);

				//Log Social mode sharing event for follow
				if(getKlipModel() != null) {
					FacebookPermissions fbPermissions = getKlipModel().getFacebookPermissions();
					if(fbPermissions != null) {
						if(fbPermissions.hasFollowPermission()) {
							final Event sharingEvent = new Event("Facebook-social-mode-actions");
							sharingEvent.addProperty("Action", "Follow");
							eventsService.send(sharingEvent);
						}
					}
				}
			}
		});
	}

	/**
	 * Clears the followed flag only on success; always returns the user and logs User-unfollow.
	 */
	@Override
	public void unFollowUser(final User user, final String klipId, final AsyncOperationCompletedHandlerableObserver<User> observer, final String source) {

		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("unfollow");
					boolean success = socialService.unfollow(user.getUserId());
					if(success) {
						user.setFollowedByCaller(false);
					}
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
				}

				Event event = new Event("User-unfollow");
				event.addProperty("followee-id", user.getUserId());
				event.addProperty("Video-id", klipId);
				event.addProperty("Location", source);

				eventsService.send(event);
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread and pushes the saved queries straight to the
	 * activity.
	 */
	@Override
	public void showSearchHistory(MainActivity mainActivity) {
		List<String> searchHistoryItems = searchService.getSearchQueries();
		mainActivity.showSearchHistory(searchHistoryItems);
	}

	@Override
	public void search(MainActivity mainActivity, String searchQuery) {
		mainActivity.startSearch(searchQuery, false);
	}

	/**
	 * Shows the stored queries again even when clearing failed, so the list reflects what actually
	 * remains.
	 */
	@Override
	public void onClearHistory(MainActivity mainActivity) {
		try	{
			searchService.clearSearchQueries();
		} catch (Exception ex) {
			handleException(ex);
		}
		mainActivity.showSearchHistory(searchService.getSearchQueries());
	}

	/**
	 * Sets no error tag, and gives no callback on failure.
	 */
	@Override
	public void getPlaces(final AsyncOperationCompletedHandlerableObserver<List<Place>> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try {
					List<Place> places = locationService.getPlaces();
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, places);
				} catch (Exception ex) {
					handleException(ex);
				}
			}
		});
	}

	/**
	 * Nearby-place lookup; the observer is called only on success.
	 */
	@Override
	public void getPlaces(final double latitude, final double longitude, final String search, final AsyncOperationCompletedHandlerableObserver<List<Place>> observer) {

		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("getplace");
					List<Place> places = locationService.getPlaces(latitude, longitude, search);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, places);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * The three event-reporting methods fire and forget; failures go to handleException and
	 * nothing is returned.
	 */
	@Override
	public void eventStartKlip(final String klipId) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("startklip");
					eventsService.eventStartKlip(klipId);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	@Override
	public void eventEndKlip(final String klipId) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("endklip");
					eventsService.eventCompletedKlip(klipId);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	@Override
	public void eventViewKlip(final String klipId) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("viewklip");
					eventsService.eventViewKlip(klipId);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * The observer receives an AddCommentResult carrying the new comment id only when posting
	 * succeeded. The Comment event and the optional social-mode event are logged regardless.
	 */
	@Override
	public void addComment(final String klipId, final String comment, final String ownerId, final AsyncOperationCompletedHandlerableObserver<AddCommentResult> observer) {

		executeAsyncCall(new AsyncCallable() {

			public void call() {
				try	{
					ExceptionUtils.setTag("addcomment");
					String commentid = klipService.addComment(klipId, comment);

					//convert to result and send it back to the main looper
					AddCommentResult result = new AddCommentResult(commentid, klipId, comment);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, result);					
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}


				//Async reporting
				Event event = new Event("Comment");
				event.addProperty("owner-id", ownerId);
				event.addProperty("Video-id", klipId);
				eventsService.send(event);

				//Log Social mode sharing event for comment
				if(getKlipModel() != null) {
					FacebookPermissions fbPermissions = getKlipModel().getFacebookPermissions();
					if(fbPermissions != null) {
						if(fbPermissions.hasCommentPermission()) {
							final Event sharingEvent = new Event("Facebook-social-mode-actions");
							sharingEvent.addProperty("Action", "Comment");
							eventsService.send(sharingEvent);							
						}
					}
				}
			}
		});
	}

	/**
	 * Deletes the comment, then always logs a Comment-delete event.
	 */
	@Override
	public void deleteComment(final String commentId, final String klipId, final String ownerId) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				try	{
					ExceptionUtils.setTag("deletecomment");
					klipService.deleteComment(commentId, klipId);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}

				//Async reporting
				Event event = new Event("Comment-delete");
				event.addProperty("owner-id", ownerId);
				event.addProperty("Video-id", klipId);
				eventsService.send(event);
			}
		});
	}

	/**
	 * Failures are only logged here, not passed to handleException, so no error screen appears.
	 * The observer receives false instead, and the Add-profile-photo event is logged only on
	 * success.
	 */
	@Override
	public void addUserPhoto(String croppedImagePath, AsyncOperationCompletedHandlerableObserver<Boolean> observer) {

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				boolean success = true;
				try {
					ExceptionUtils.setTag("addpicture");
					usersService.addPicture(croppedImagePath, userSessionService.getCurrentUserSession());
				} catch(Exception ex) {
					logger.error(ex.getMessage(), ex);
					success = false;
				} finally {
					ExceptionUtils.setTag(null);
				}

				executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);

				//Async reporting
				if(success) {
					Event event = new Event("Add-profile-photo");
					event.addProperty("User-id", getLoggedInUserId());
					eventsService.send(event);
				}
			}
		});
	}

	/**
	 * Flags the klip, then always logs a Flag-video event.
	 */
	@Override
	public void reportAbusiveKlip(final String klipId) {

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				try {
					ExceptionUtils.setTag("reportabusiveklip");
					klipService.reportAbusiveKlip(klipId);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}

				//Async reporting
				Event event = new Event("Flag-video");
				eventsService.send(event);
			}
		});
	}

	/**
	 * The observer always hears back, with null when the update failed.
	 */
	@Override
	public void updateUser(final Map<String, String> valuesToUpdate, final AsyncOperationCompletedHandlerableObserver<UpdateUserResult> asyncOperationCompletedHandlerableObserver) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				UpdateUserResult res = null;
				try	{
					ExceptionUtils.setTag("updateuser");
					res = usersService.updateUser(valuesToUpdate, userSessionService.getCurrentUserSession());
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(asyncOperationCompletedHandlerableObserver, AsyncOperationCompletedObserver.class, res);
				}
			}
		});	
	}

	@Override
	public void inviteFriends(final String message, final List<Friend> friends, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try	{
					ExceptionUtils.setTag("invite");
					success = socialService.inviteFriends(message, friends);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * The observer is optional here; a null observer skips the callback.
	 */
	@Override
	public void inviteAll(final String type, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try	{
					ExceptionUtils.setTag("inviteAll");
					success = socialService.inviteAll(type);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					if(observer != null){
						executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
					}
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	@Override
	public void inviteFacebookFriends(final String requestId, final List<Friend> friends, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try	{
					ExceptionUtils.setTag("invite");
					success = socialService.inviteFacebookFriends(requestId, friends);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}
			}
		});
	}


	/**
	 * Reposts the klip with a comment. The observer gets the success flag, and a Share-open-send
	 * event with medium Reklip is logged regardless.
	 */
	@Override
	public void reklip(final String klipId, final String comment, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		logger.debug("--reklip klipId = " +  klipId);

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try {
					ExceptionUtils.setTag("reklip");
					success = klipService.reklip(klipId, comment);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}

				//Report social media share open send event
				Event event = new Event("Share-open-send");
				event.addProperty("Share-medium","Reklip");
				eventsService.send(event);
			}
		});
	}

	/**
	 * sharingChannelParams must be non-null, since its "services" entry is read after the call.
	 * One event is logged per channel whose name appears as a substring of that value, so a value
	 * naming both channels produces two events.
	 */
	@Override
	public void share(final String klipId, final String comment, final Map<String, String> sharingChannelParams, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		logger.debug("--share klipId = " +  klipId);

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try {
					ExceptionUtils.setTag("share");
					success = klipService.share(klipId, comment, sharingChannelParams);
				} catch (Exception ex) {
					success = false;
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}

				//Report social media share open send event
				String sharingChannels = sharingChannelParams.get("services");
				if(sharingChannels != null && sharingChannels.contains("facebook")) {
					Event event = new Event("Share-open-send");
					event.addProperty("Share-medium","Facebook");
					eventsService.send(event);
				}
				if(sharingChannels != null && sharingChannels.contains("twitter")) {
					Event event = new Event("Share-open-send");
					event.addProperty("Share-medium","Twitter");
					eventsService.send(event);
				}
			}
		});
	}

	/**
	 * The callback runs in finally and receives null on any failure. A not-logged-in failure is
	 * only logged. Every other failure goes to handleException with sign-out requested, so a
	 * deleted account is signed out.
	 */
	@Override
	public void getNotifications(final int start, final int count, final AsyncOperationCompletedHandlerableObserver<Notifications> callback) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				Notifications notifications = null;

				try	{
					ExceptionUtils.setTag("getmynews");
					notifications = notificationService.getNotifications(start, count);
				} catch (UserNotLoggedInException ex) {
					//Mute any not logged in exceptions (this can happen if the user logs out in between async callbacks)
					logger.debug(ex.getMessage());
				} catch (Exception ex) {
					//Sign out if the account was deleted when getting own notifications
					handleException(ex, true);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(callback, AsyncOperationCompletedObserver.class, notifications);
				}
			}
		});
	}

	/**
	 * Like getNotifications, but other failures are handled without the sign-out request.
	 */
	@Override
	public void getNotificationsForTarget(final int start, final int count, final int target, final AsyncOperationCompletedHandlerableObserver<Notifications> callback) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				Notifications notifications = null;

				try	{
					ExceptionUtils.setTag("getmynews");
					notifications = notificationService.getNotificationsForTarget(start, count, target);
				} catch (UserNotLoggedInException ex) {
					//Mute any not logged in exceptions (this can happen if the user logs out in between async callbacks)
					logger.debug(ex.getMessage());
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(callback, AsyncOperationCompletedObserver.class, notifications);
				}
			}
		});
	}

	/**
	 * The observer gets true only when the service call returned without throwing.
	 */
	@Override
	public void setReadNotifications(final List<String> idsList, final AsyncOperationCompletedHandlerableObserver<Boolean> callback) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				boolean succeeded = false;

				try	{
					ExceptionUtils.setTag("readmessages");
					notificationService.setReadNotifications(idsList);
					succeeded = true;						
				} catch (Exception ex) {
					handleException(ex);	
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(callback, AsyncOperationCompletedObserver.class, succeeded);					
				}
			}
		});
	}

	@Override
	public void getSocialModeSettings(final AsyncOperationCompletedHandlerableObserver<SocialModeSettings> callback) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				SocialModeSettings settings = null;

				try	{
					ExceptionUtils.setTag("getfbaction");
					settings = socialService.getFacebookAction();
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(callback, AsyncOperationCompletedObserver.class, settings);
				}
			}
		});
	}

	@Override
	public void updateFacebookAction(final SocialModeSettings settings) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				try	{
					ExceptionUtils.setTag("updatefbaction");
					socialService.updateFacebookAction(settings);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * Follows all selected friends in one call. A User-follow event with location findfriends is
	 * then logged for each friend, even when the call failed.
	 */
	@Override
	public void followMany(final List<Friend> selectedFriends, final AsyncOperationCompletedHandlerableObserver<Boolean> callback) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				boolean success = false;

				try	{
					ExceptionUtils.setTag("followmany");
					success = socialService.followMany(selectedFriends);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(callback, AsyncOperationCompletedObserver.class, success);
				}

				for(int i=0;i<selectedFriends.size();i++) {
					Event event = new Event("User-follow");
					event.addProperty("followee-id", selectedFriends.get(i).getUid());
					event.addProperty("Location", "findfriends");
					eventsService.send(event);
				}
			}
		});
	}

	/**
	 * The observer gets the success flag, false when the call threw.
	 */
	@Override
	public void deleteKlip(final String klipId, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try	{
					ExceptionUtils.setTag("deleteklip");
					success = klipService.deleteKlip(klipId);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}
			}
		});
	}

	@Override
	public void deleteReklip(final String reklipId, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				boolean success = false;

				try {
					ExceptionUtils.setTag("deletereklip");
					success = klipService.deleteReklip(reklipId);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}
			}
		});
	}

	/**
	 * The observer receives the klip id whether or not the update succeeded; failures surface only
	 * through handleException.
	 */
	@Override
	public void updateKlip(final String klipId, final String newTitle, final AsyncOperationCompletedHandlerableObserver<String> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("updateklip");
					klipService.updateKlip(klipId, newTitle);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, klipId);
				}
			}
		});
	}

	/**
	 * Same as updateKlip, for reklips.
	 */
	@Override
	public void updateReklip(final String reklipId, final String newTitle, final AsyncOperationCompletedHandlerableObserver<String> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("updatereklip");
					klipService.updateReklip(reklipId, newTitle);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, reklipId);
				}
			}
		});
	}

	/**
	 * Prefix search with paging; the observer gets null on failure.
	 */
	@Override
	public void findUsers(final String handlePrefix, final int start, final int count, final AsyncOperationCompletedHandlerableObserver<ExistingUsers> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				ExistingUsers users = null;

				try {
					ExceptionUtils.setTag("getusers");
					users = usersService.findUsers(handlePrefix, start, count, userSessionService.getCurrentUserSession());
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, users);
				}
			}
		});
	}

	@Override
	public void getUsers(final String startingWithPrefix, final AsyncOperationCompletedHandlerableObserver<ExistingUsers> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				ExistingUsers users = null;

				try {
					ExceptionUtils.setTag("getusers");
					users = usersService.getUsers(startingWithPrefix, userSessionService.getCurrentUserSession());
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, users);
				}
			}
		});
	}

	/**
	 * The observer gets null on failure.
	 */
	@Override
	public void getLastAccessed(final String requestIds, final AsyncOperationCompletedHandlerableObserver<LastAccessed> observer) {

		executeAsyncCall(new AsyncCallable() {
			public void call() {
				LastAccessed lastAccessed = null;

				try {
					ExceptionUtils.setTag("lastaccessed");
					lastAccessed = socialService.getLatestKlipAccessed(requestIds);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, lastAccessed); 
				}
			}
		});
	}

	/**
	 * Does nothing without a current activity. Otherwise it finishes that activity and opens the
	 * main activity with reset-to-root-state set.
	 */
	private void restartMainActivity() {
		if(currentActivity != null) {
			currentActivity.finish();

			//Restart main activity
			Intent intent = IntentUtils.resetToMainActivityIntent(KlipApplication.getAppContext());
			intent.putExtra("reset-to-root-state", true);

			KlipApplication.getAppContext().startActivity(intent);
		}
	}

	/**
	 * With no session, it only restarts the main screen. Otherwise it runs these steps in order.
	 * It deactivates and blanks each linked account, logging out of Facebook for the two Facebook
	 * account types. It persists the account definitions and resets the per-user sharing counters.
	 * It logs Sign-out and clears every status-bar notification. It deletes the local session,
	 * resets the model, restarts the main screen, and only then tells the server.
	 */
	@Override
	public void signout() {

		// Captured up front because deleteUserSession removes it later, while the final server
		// sign-out still needs it.
		final UserSession userSession = userSessionService.getCurrentUserSession();
		if(userSession == null) {

			restartMainActivity();
		} else {

			//Mark Facebook account as inactive
			KlipAccount klipAccount = accountManagerService.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
			if(klipAccount != null) {

				Facebook facebook = new Facebook(facebookAppId);
				// Logout failures are only logged, so local deactivation still happens.
				try {
					facebook.logout(currentActivity);
				} catch (MalformedURLException e) {
					logger.warn(e.getMessage(), e);
				} catch (IOException e) {
					logger.warn(e.getMessage(), e);
				}

				klipAccount.setActive(false);
				klipAccount.setAuthorizationKey("");
				klipAccount.setExpires(0);
				klipAccount.setExtra("");
			}

			//Mark Facebook account for sharing as inactive
			KlipAccount klipAccountSharing = accountManagerService.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK_SHARING);
			if(klipAccountSharing != null) {

				Facebook facebook = new Facebook(facebookAppId);
				try {
					facebook.logout(currentActivity);
				} catch (MalformedURLException e) {
					logger.warn(e.getMessage(), e);
				} catch (IOException e) {
					logger.warn(e.getMessage(), e);
				}

				klipAccountSharing.setActive(false);
				klipAccountSharing.setAuthorizationKey("");
				klipAccountSharing.setExpires(0);
				klipAccountSharing.setExtra("");
			}

			//Mark Twitter account as inactive
			klipAccount = accountManagerService.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_TWITTER);
			if(klipAccount != null) {
				klipAccount.setActive(false);
				klipAccount.setAuthorizationKey("");
				klipAccount.setExpires(0);
			}
			
			//Mark Email account as inactive
			klipAccount = accountManagerService.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_EMAIL);
			if(klipAccount != null) {
				
				klipAccount.setActive(false);
				klipAccount.setAuthorizationKey("");
				klipAccount.setExpires(0);
				klipAccount.setExtra("");
			}			
			
			// Persists the deactivated accounts; the setters above only change the in-memory
			// objects.
			accountManagerService.writeAccountDefinitions();

			
			String uid = userSession.getUid();
			SharingPrefs.instance().setFbCurrentNumRuns(uid, 0);
			SharingPrefs.instance().setFbForegroundCount(uid, 0);

			Event event = new Event(userSession, "Sign-out");
			eventsService.send(event);
			googleEventsService.trackGoogleEvent(event, Event.GoogleEventCategory.Authentication);

			//Remove all existing notifications
			notificationManager.cancelAll();

			//Clear current user session
			ExceptionUtils.setTag("signout");
			userSessionService.deleteUserSession();
			klipModel.reset();
			this.isFindFriendsFirstTime = true;

			restartMainActivity();

			//Notify server that the user has signed out
			executeAsyncCall(new AsyncCallable() {

				@Override
				public void call() {

					// Uses the captured session, since the local one is already gone; the ping is
					// forced afterwards.
					try {
						usersService.signOut(userSession);
						pingService.ping(true);//force the ping
					} catch (Exception ex) {
						handleException(ex);
					} finally {
						ExceptionUtils.setTag(null);
					}
				}
			});
		}
	}

	/**
	 * Acts once per session while logged in. It reads the per-user run count and stores count+1,
	 * and only when the count read was 0 does it open Find Friends. That happens one second later,
	 * through the activity's handler. A user with run count 2 is bumped to 3, and nothing opens.
	 */
	@Override
	public void launchFindFriendsIfFirstTime(final BaseKlipActivity activity) {

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				if(userSessionService.isUserLoggedIn() && isFindFriendsFirstTime) {

					UserSession userSession = userSessionService.getCurrentUserSession();
					int runcount = SharingPrefs.instance().getAppRunCount(userSession.getUid());
					SharingPrefs.instance().setAppRunCount(runcount + 1, userSession.getUid());

					if (runcount == 0) {
						//Launch find friends if first run
						activity.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent findFriendsIntent = IntentUtils.buildFindFriendsIntent(activity);
								activity.startActivity(findFriendsIntent);
								activity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);  
							}
						}, 1000);
					}
					isFindFriendsFirstTime = false;
				}
			}
		});
	}

	@Override
	public void getFacebookPermissionsForLogin(final AsyncOperationCompletedHandlerableObserver<String[]> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				String[] permissions = null;

				try	{
					ExceptionUtils.setTag("getFacebookPermissionsForLogin");
					permissions = socialService.getFacebookPermissionsForLogin();
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					// Wrapped in an Object[] so the String[] travels as one callback argument
					// rather than being taken as the argument array itself.
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, new Object[]{permissions});
				}
			}
		});
	}


	/**
	 * With a Facebook sharing account, it fetches permissions, keeping the old ones if the service
	 * returns null. Without one, it clears them synchronously. The semaphore drops overlapping
	 * refreshes.
	 */
	@Override
	public void refreshFacebookPermissions() {

		KlipAccount klipAccount = SocialChannelUtils.getFacebookAccountForSharing(accountManagerService);
		if(klipAccount != null) {

			executeAsyncExecutable(new SimpleAsyncExecutable() {
				@Override
				public void call() {				
					if (refreshFacebookPermissionsSemaphore.tryAcquire()) {
						
						try {
							
							ExceptionUtils.setTag("getFacebookPermissions");
							KlipModel klipModel = getKlipModel();
							FacebookPermissions facebookPermissions = socialService.getFacebookPermissions();
							if(facebookPermissions != null) {
								klipModel.setFacebookPermissions(facebookPermissions);
							}
						} catch (Exception e) {
							handleException(e);
						} finally {
							ExceptionUtils.setTag(null);
							refreshFacebookPermissionsSemaphore.release();
						}
					}
				}
			});
		} else {
			klipModel.setFacebookPermissions(null);
		}
	}


	/**
	 * Reads the permission status stored for the requested action. When it is present and not "ok"
	 * (case-insensitive), facebookTokenService is asked to obtain that permission and completes
	 * the observer. In every other case the observer completes at once, on the calling thread,
	 * with null. This covers no sharing account, no stored permissions, or an "ok" status.
	 */
	@Override
	public void ensureFacebookPermissions(final Activity activity, final SocialChannelUtils.SocialAction socialAction, final AsyncOperationCompletedHandlerableObserver<Void> observer) {

		KlipAccount klipAccount = SocialChannelUtils.getFacebookAccountForSharing(accountManagerService);
		if(klipAccount != null) {

			String socialActionPermission = null;
			switch(socialAction)
			{
			case FOLLOW:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getFollow();
				break;
			case COMMENT:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getComment();
				break;
			case LIKE:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getLike();
				break;
			case INVITE:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getInvite();
				break;
			case SHARE:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getShare();
				break;
			case WATCH:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getWatch();
				break;
			case UPLOAD:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getUpload();
				break;
			case SEND:
				socialActionPermission = getKlipModel().getFacebookPermissions() == null ? null : getKlipModel().getFacebookPermissions().getSend();
				break;
			}

			//Only ensure permissions if there is a problem with facebook permissions
			if(socialActionPermission != null && !"ok".equalsIgnoreCase(socialActionPermission)) {
				facebookTokenService.requestPermissions(activity, socialActionPermission, observer);
			} else {
				observer.onAsyncOperationCompleted(null);
			}
		} else {
			observer.onAsyncOperationCompleted(null);
		}
	}

	/**
	 * The observer gets null when the request URL could not be fetched; the Yahoo variant below
	 * works the same way.
	 */
	@Override
	public void getGmailRequestUrl(final AsyncOperationCompletedHandlerableObserver<String> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				String requestUrl = null;

				try	{
					ExceptionUtils.setTag("requesturl");
					requestUrl = webmailConnectService.getGmailRequestUrl();
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, requestUrl);
				}
			}
		});
	}

	@Override
	public void getYahooRequestUrl(final AsyncOperationCompletedHandlerableObserver<String> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {

				String requestUrl = null;

				try	{
					ExceptionUtils.setTag("requesturl");
					requestUrl = webmailConnectService.getYahooRequestUrl();
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, requestUrl);
				}
			}
		});
	}

	/**
	 * The observer gets null on failure.
	 */
	@Override
	public void getWebmailStatus(final String service, final AsyncOperationCompletedHandlerableObserver<String> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				String webmailstatus = null;

				try {
					ExceptionUtils.setTag("webmailstatus");
					webmailstatus = webmailConnectService.getWebmailStatus(service);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, webmailstatus);
				}
			}
		});
	}

	/**
	 * The observer gets false when the call threw.
	 */
	@Override
	public void fetchWebmailByOpenInviter(final String provider, final String email, final String password, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				Boolean success = false;

				try {
					ExceptionUtils.setTag("fetchwebmailbyopeninviter");
					success = webmailConnectService.fetchWebmailByOpenInviter(provider, email, password);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);
				}
			}
		});
	}

	/**
	 * Uses executeLocalAsyncCall, and failures are only logged, never shown to the user.
	 */
	@Override
	public void sendEvent(final Event event) {

		executeLocalAsyncCall(new AsyncCallable() {
			@Override
			public void call() {
				try {
					eventsService.send(event);
				} catch (Exception e) {
					logger.error("Could not save event: " + event + " because of: " + e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public void disableWebmailUser() {
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				try	{
					ExceptionUtils.setTag("disablewebmailuser");
					webmailConnectService.disableWebmailUser();
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});	
	}

	/**
	 * Dispatches on the lowercased action, checking prefixes in order, and opens the matching
	 * screen. Null notifications or actions are ignored. Most branches mark the notification read
	 * right after opening. An action matching no branch, or a "follow" action with any other
	 * target, does nothing and stays unread. For example, "NewKlip_x" becomes "newklip_x" and
	 * opens the klip view.
	 */
	@Override
	public void openNotification(final Notification notif) {

		if(notif == null || notif.getAction() == null)
		{
			return;
		}

		String action = notif.getAction().toLowerCase();
		if (action.startsWith("nonverifiedemail")) {

			openSettings();
			markNotificationAsRead(notif);
		} else if (action.startsWith("birthdayklip")) {

			//open create a klip page
			openVideoRecording(notif);
			markNotificationAsRead(notif);
		} else if (action.equals("newjoineduser")) {
			
			openSenderProfile(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("tag")) {

			//open view klip page
			openKlipView(notif);
			markNotificationAsRead(notif);
		} else if (action.equals("twitteruser")) {

			//open user profile page of the sender
			openSenderProfile(notif);
			markNotificationAsRead(notif);
		} else if (action.equals("facebookuser")) {

			//open user profile page of the sender
			openSenderProfile(notif);
			markNotificationAsRead(notif);	
		} else if (action.startsWith("fbuser")) {

			//open user profile page of the sender
			openSenderProfile(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("marketing")) {

			//open app market
			openMarket();
			markNotificationAsRead(notif);
		} else if (action.startsWith("circle")) {

			//open profile page of user that joined
			openSenderProfile(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("newklip")) {

			//open view klip page
			openKlipView(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("follow") && notif.getTarget() == Notifications.TARGET_YOU) {

			executeAsyncCall(new AsyncCallable() {

				@Override
				public void call() {
					try	{
						ExceptionUtils.setTag("getuser");
						usersService.getUser(notif.getSenderId(), true, userSessionService.getCurrentUserSession());
						openSenderProfile(notif);
						markNotificationAsRead(notif);
					} catch(Exception ex) {
						handleException(ex); 
					} finally {
						ExceptionUtils.setTag(null);
					}
				}
			});
		} else if (action.startsWith("follow") && notif.getTarget() == Notifications.TARGET_FOLLOWING) {

			//open user profile page of the author
			openAuthorProfile(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("like")) {

			//open view klip page
			openKlipView(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("comment")) {

			//open view klip page
			openKlipView(notif);
			markNotificationAsRead(notif);
		} else if (action.startsWith("reklip")) {

			//open view klip page
			openKlipView(notif);
			markNotificationAsRead(notif);
		}
	}

	/**
	 * Does nothing without a current activity.
	 */
	private void openSettings() {

		//Open Klip settings page if it's active
		if(currentActivity != null) {
			Intent intent = IntentUtils.buildSettingsIntent(currentActivity);
			currentActivity.startActivity(intent);
		}
	}

	private void openMarket() {
		if(currentActivity != null) {
			Intent intent = IntentUtils.buildWebNavigateIntent("market://details?id=" + currentActivity.getPackageName());
			currentActivity.startActivity(intent);
		}
	}

	/**
	 * Opens the klip view for a result, using the link built from the notification.
	 */
	private void openKlipView(Notification notif) {

		//Open KlipViewActivity if it's active
		if(currentActivity != null) {

			Intent intent = new Intent(currentActivity, KlipViewActivity.class);
			intent.setData(Uri.parse(getKlipViewLink(notif).toString()));

			currentActivity.startActivityForResult(intent, KlipViewActivity.SHOW_KLIP_REQUEST_CODE);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		}
	}

	private void openVideoRecording(Notification notif) {
		if(currentActivity != null) {
			Intent intent = new Intent(currentActivity, VideoRecordingFlowActivity.class);
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);  
		}
	}

	private void openSenderProfile(Notification notif) {
		showUserProfile(Uri.parse(getSenderLinkForAction(notif).toString()), "notifications");
	}

	private void openAuthorProfile(Notification notif) {
		showUserProfile(Uri.parse(getAuthorLinkForAction(notif).toString()), "notifications");
	}

	/**
	 * Builds the klip-view content URI with URL-encoded parameters. Comments are added only when
	 * non-empty. Klip id "a b" gives ...klip-view?klipId=a%20b.
	 */
	private StringBuilder getKlipViewLink(Notification notification) {

		StringBuilder sb = new StringBuilder();
		sb.append("content://com.solbera.provider.klip/klip-view").append("?");
		sb.append("klipId=").append(Uri.encode(notification.getKlipId()));
		if(notification.getComments() != null && notification.getComments().length() > 0) {
			sb.append("&comments=").append(Uri.encode(notification.getComments()));
		}
		return sb;
	}

	/**
	 * Builds the basic-user URI for the sender, carrying id, first and last name, and handle.
	 */
	private StringBuilder getSenderLinkForAction(Notification notification) {

		StringBuilder sb = new StringBuilder();
		sb.append("content://com.solbera.provider.user/basic-user").append("?");
		sb.append("userId=").append(Uri.encode(notification.getSenderId()));
		sb.append("&firstName=").append(Uri.encode(notification.getSenderFirstName()));
		sb.append("&lastName=").append(Uri.encode(notification.getSenderLastName()));
		sb.append("&handle=").append(Uri.encode(notification.getSenderHandle()));
		return sb;
	}

	/**
	 * Author variant: only the author id and first name are carried.
	 */
	private StringBuilder getAuthorLinkForAction(Notification notification) {

		StringBuilder sb = new StringBuilder();
		sb.append("content://com.solbera.provider.user/basic-user").append("?");
		sb.append("userId=").append(Uri.encode(notification.getAuthorId()));
		sb.append("&firstName=").append(Uri.encode(notification.getAuthorFirstName()));
		return sb;
	}

	/**
	 * Cancels the status-bar entry with the same tag/id pair that onNotification posted it with
	 * (the notification id and the create date truncated to int), then marks it read on the
	 * server.
	 */
	private void markNotificationAsRead(final Notification notification) {

		//Clear current notification out of the bar - cancel it
		notificationManager.cancel(notification.getId(), (int) notification.getCreateDate());

		//Mark it as read in the background
		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				try {

					ExceptionUtils.setTag("readmessages");
					List<String> nids = Collections.singletonList(notification.getId());
					notificationService.setReadNotifications(nids);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}



	/**
	 * Posts the built notification with the notification id as tag and the truncated create date
	 * as id, the pair markNotificationAsRead cancels.
	 */
	@Override
	public void onNotification(Notification notif) {
		android.app.Notification notification = klipNotificationBuilder.build(notif);
		notificationManager.notify(notif.getId(), (int) notif.getCreateDate(), notification);
	}

	/**
	 * Saves the URI before anything else, so openVideoRecodingActivityIfNeeded can resume it
	 * later, for example after login. currentActivity is read once into a local, so the null check
	 * and the use see the same activity. A logged-out user goes to SignupActivity in login mode
	 * instead of recording.
	 */
	@Override
	public void sendLocalVideo(Uri videoUri) {

		videoSharingService.saveCurrentVideoUri(videoUri);
		
		Activity localCurrentActivity = this.currentActivity;
		if (localCurrentActivity != null) {
			Intent i = null;
			if (isUserLoggedIn()) {
				i = new Intent(localCurrentActivity, VideoRecordingFlowActivity.class);
			} else {

				//Launch welcome screen
				i = new Intent(localCurrentActivity, SignupActivity.class);
				i.putExtra("AuthMode", "LOGIN");
				i.putExtra("source_page", "Import-outside-Klip-Android");
				i.putExtra("source_action", "Import-outside-Klip-Android");
			}
			localCurrentActivity.startActivity(i);
		} else {
			logger.warn(" Could not launch new activity from sendLocalVideo() because currentActivity is null!");
		}
	}

	@Override
	public void clearLocalVideo() {
		videoSharingService.saveCurrentVideoUri(null);
	}

	/**
	 * Returns true whenever a saved video URI exists, even when no activity was available to open
	 * the recorder.
	 */
	@Override
	public boolean openVideoRecodingActivityIfNeeded() {

		Uri videoUri = videoSharingService.getCurrentVideoUri();

		if(videoUri != null) {
			Activity localCurrentActivity = currentActivity;
			if (localCurrentActivity != null) {
				Intent i = new Intent(localCurrentActivity, VideoRecordingFlowActivity.class);
				localCurrentActivity.startActivity(i);
			} else {
				logger.warn(" Could not launch new Intent from openVideoRecodingActivityIfNeeded() because currentActivity is null!");
			}
		}
		return (videoUri != null);
	}

	/**
	 * Always posts under id -1, so each generic notification replaces the previous one.
	 */
	@Override
	public void onGenericNotification() {
		android.app.Notification notification = klipNotificationBuilder.buildGeneric();
		notificationManager.notify(-1, notification);
	}

	/**
	 * Suppressed while the app is in front showing MessagingActivity. Otherwise it is posted under
	 * the negated, truncated current time, giving each one a separate entry.
	 */
	@Override
	public void onNewKlipNotification(String senderId, String klipId) {

		if ( !(ApplicationUtils.isApplicationInForeground(activityManager) && 
				(currentActivity instanceof MessagingActivity))) {

			android.app.Notification notification = klipNotificationBuilder.buildNewKlip();
			// use timestamp as notification id to force a new notification bubble.
			notificationManager.notify(-(int)System.currentTimeMillis(), notification);
		}
	}

	@Override
	public boolean isAutomaticBackErrrorCode(int errorCode) {
		return KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.contains(errorCode);
	}

	static {
		KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.add(R.string.error_getklip_404_NOT_FOUND); 
		KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.add(R.string.error_getklip_404_DELETED);	
		KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.add(R.string.error_getklip_404_PENDING);
		KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.add(R.string.error_getklip_403_UNAUTHORIZED_ERROR);
		KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.add(R.string.error_getreklip_404_DELETED);
		KLIP_VIEW_AUTOMATIC_BACK_ERROR_CODES.add(R.string.error_getuser_404_DELETED);	       
	}

	/**
	 * Reports watched duration for a klip, fire and forget.
	 */
	@Override
	public void watch(final String klipId, final int duration) {

		executeAsyncCall(new AsyncCallable() {

			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("watch");
					eventsService.watch(klipId, duration);
				} catch(Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * Default form: never signs the user out.
	 */
	@Override
	public void handleException(Exception e) {
		handleException(e, false);
	}

	/**
	 * Ignores errors while the app is in the background, or while ErrorHandlerActivity is already
	 * showing. Otherwise it hands the exception to the visible activity through
	 * executeAsyncCallback. Without a usable activity it starts ErrorHandlerActivity.
	 */
	@Override
	public void handleException(Exception e, boolean signoutIfUserDeleted) {

		//If the application is not in foreground - the user is not interested in the result; avoid handling any exceptions
		if(!ApplicationUtils.isApplicationInForeground(activityManager)) {
			logger.warn("The application is not in foreground, abort handleException launching.", e);
			return;
		}

		//If the error handling activity is already active - do not do anything
		if(isAlreadyInErrorHandlingActivity()) {
			logger.warn("The application is already in the ErrorHandlerActivity activity, abort launching a new one.", e);
			return;
		}

		// Captured now because the caller's finally clears the tag, while the callback below may
		// run later.
		final String tag = ExceptionUtils.getTag();

		//Let the foreground activity handle the exception, otherwise launch the error handler activity
		final BaseKlipActivity foregroundActivity = currentActivity;
		if(foregroundActivity != null && !foregroundActivity.isFinishing() ) {
			// The callback checks currentActivity again, since the activity may have finished or
			// changed before the callback runs.
			executeAsyncCallback(foregroundActivity, new AsyncCallable() {

				@Override
				public void call() {
					BaseKlipActivity current = currentActivity;
					if(current != null && !current.isFinishing()) {

						try	{
							// Restores the captured tag so the activity's handler sees which
							// operation failed.
							ExceptionUtils.setTag(tag);
							current.handleException(e);
							//should force signout?
							if(signoutIfUserDeleted && isUserLoggedIn() && ExceptionUtils.isUserDeletedException(e)) {
								signout();
							}
						} finally {
							ExceptionUtils.setTag(null);
						}
					} else {
						launchErrorHandlerActivity(e, tag, signoutIfUserDeleted && isUserLoggedIn() && ExceptionUtils.isUserDeletedException(e));//force signout
					}
				}
			});
		} else {
			launchErrorHandlerActivity(e, tag, signoutIfUserDeleted && isUserLoggedIn() && ExceptionUtils.isUserDeletedException(e));//force signout
		}
	}

	/**
	 * True only when the current activity is the error screen itself.
	 */
	private boolean isAlreadyInErrorHandlingActivity() {
		Activity activity = currentActivity;
		return activity != null && activity instanceof ErrorHandlerActivity; 
	}

	/**
	 * Rechecks the foreground and error-screen conditions because the error may have come through
	 * the callback path. It chooses a message in this order. An HttpStatusCodeException, direct or
	 * as cause, is looked up by status, tag and body. A ResourceAccessException, direct or as
	 * cause, means network unavailable. Anything else gets the generic message.
	 */
	private void launchErrorHandlerActivity(Exception e, String tag, boolean signOutOnBack) {
		logger.error("Error while executing " + tag +  ": " + e.getMessage(), e);

		//If the application is not in foreground - the user is not interested in the result; avoid handling any exceptions
		if(!ApplicationUtils.isApplicationInForeground(activityManager)) {
			logger.warn("The application is not in foreground, abort ErrorHandlerActivity launching.");
		} else if(isAlreadyInErrorHandlingActivity()) {
			logger.warn("The application is already in the ErrorHandlerActivity activity, abort launching a new one.");
		} else {

			int messageId = 0;
			if(e instanceof HttpStatusCodeException) {
				messageId = findErrorMessageId((HttpStatusCodeException) e, tag);
			} else if(e.getCause() != null && e.getCause() instanceof HttpStatusCodeException) {
				messageId = findErrorMessageId((HttpStatusCodeException) e.getCause(), tag);
			} else if (e instanceof ResourceAccessException) {
				messageId = R.string.error_network_unavailable;
			} else if (e.getCause() != null && e.getCause() instanceof ResourceAccessException) {
				messageId = R.string.error_network_unavailable;
			} else {
				messageId = R.string.error_generic;
			}

			// Zero can come only from findErrorMessageId, and then no error screen is started.
			if (messageId != 0) {
				Intent intent = new Intent(context, ErrorHandlerActivity.class);
				// context need not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
				// when starting an activity from a non-Activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("message_id", messageId);
				intent.putExtra("sign_out_on_back", signOutOnBack);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Passes the numeric status, the response body and the operation tag to ExceptionUtils, which
	 * resolves them against the app resources.
	 */
	private int findErrorMessageId(HttpStatusCodeException ex, String tag) {

		int errorCode = ex.getStatusCode().value();
		String errorBody = ex.getResponseBodyAsString();

		return ExceptionUtils.findErrorMessageId(errorCode, tag, errorBody, context.getResources());
	}

	/**
	 * Injected; also caches the ActivityManager used by the foreground checks.
	 */
	@Override
	@Inject
	public void setContext(Context context) {
		super.setContext(context);
		this.activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
	}

	/**
	 * Loads the hashtag with its first page: offset 0, KLIPS_FIRST_BATCH_SIZE klips.
	 */
	@Override
	public void getHashtag(final String hashtagName, final boolean forceRefresh, final AsyncOperationCompletedHandlerableObserver<Hashtag> observer) {

		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				Hashtag hashtag = null;

				try	{
					ExceptionUtils.setTag("getklipswithtag");
					hashtag = hashtagService.getHashtag(hashtagName, 0, KLIPS_FIRST_BATCH_SIZE, forceRefresh);
				} catch(Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, hashtag);
				}
			}
		});
	}

	/**
	 * The caller supplies both counts; nothing in the model is updated, and no semaphore guards
	 * the call. With totalCount 30 and currentKlipsCount 8, it fetches offset 8, count 26; with 8
	 * of 8, it does nothing.
	 */
	@Override
	public void loadMoreHashtagKlips(final String hashtagName, final int totalCount, final int currentKlipsCount, final boolean forceRefresh, AsyncOperationCompletedHandlerableObserver<List<Klip>> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("getklipswithtag");
					if(totalCount > currentKlipsCount ) {
						Hashtag hashtag = hashtagService.getHashtag(hashtagName, currentKlipsCount, currentKlipsCount == 0 ? KLIPS_FIRST_BATCH_SIZE : KLIPS_BATCH_SIZE, forceRefresh);
						executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, hashtag.getKlips());
					}
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * The caller supplies the counts. When more contributors exist, it fetches the next
	 * USERS_BATCH_SIZE from the current count.
	 */
	@Override
	public void loadMoreHashtagContributors(final String hashtagName, final int totalContributorsCount, final int currentContributorsCount, AsyncOperationCompletedHandlerableObserver<List<BasicUser>> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {

					ExceptionUtils.setTag("getcontributorstotag");
					if(totalContributorsCount > currentContributorsCount) {

						//For the "contributors" tab, always fetch USERS_BATCH_SIZE items
						List<BasicUser> contributors = hashtagService.getContributors(hashtagName, currentContributorsCount, USERS_BATCH_SIZE);
						executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, contributors);
					} 
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});		
	}

	/**
	 * Same paging as the contributors loader, for hashtag followers.
	 */
	@Override
	public void loadMoreHashtagFollowers(final String hashtagName, final int totalFollowersCount, final int currentFollowersCount, AsyncOperationCompletedHandlerableObserver<List<BasicUser>> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("getfollowersoftag");
					if(totalFollowersCount > currentFollowersCount) {

						//For the "followers" tab, always fetch USERS_BATCH_SIZE items
						List<BasicUser> followers = hashtagService.getFollowers(hashtagName, currentFollowersCount, USERS_BATCH_SIZE);
						executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, followers);
					}
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});	
	}

	/**
	 * On success of the call, the observer gets the result and a Hashtag-follow event is logged.
	 * Both sit inside the try, so a failure produces neither.
	 */
	@Override
	public void followHashtag(final String hashtagName, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {

					ExceptionUtils.setTag("followtag");
					boolean success = hashtagService.follow(userSessionService.getLoggedInUserId(), hashtagName);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);

					//Report event
					Event event = new Event("Hashtag-follow");
					event.addProperty("Hashtag", hashtagName);
					eventsService.send(event);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});	
	}

	/**
	 * Same as followHashtag, logging Hashtag-unfollow.
	 */
	@Override
	public void unfollowHashtag(final String hashtagName, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("unfollowtag");
					boolean success = hashtagService.unfollow(userSessionService.getLoggedInUserId(), hashtagName);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, success);

					//Report event
					Event event = new Event("Hashtag-unfollow");
					event.addProperty("Hashtag", hashtagName);
					eventsService.send(event);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});	
	}

	/**
	 * Prefix search over hashtags with explicit paging.
	 */
	@Override
	public void findHashtags(final String startingWith, final int start, final int count, final AsyncOperationCompletedHandlerableObserver<Hashtags> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("gettags");
					Hashtags hashtags = hashtagService.findHashtags(startingWith, start, count);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, hashtags);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});	
	}

	/**
	 * Replaces the model's suggestion categories with the fetched set, clearing first so entries
	 * do not pile up. The observer is called only on success. Overlapping calls are dropped by the
	 * semaphore.
	 */
	@Override
	public void fetchSuggestions(final SuggestionsLoadedHandlerableObserver suggestionsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				if(fetchSuggestionsSemaphore.tryAcquire()) {
					try {
						ExceptionUtils.setTag("fetchSuggestions");
						Suggestions suggestions = suggestionsService.getSuggestions();
						klipModel.getSuggestedCategories().clear();
						klipModel.getSuggestedCategories().addAll(suggestions.getSuggestions());
						executeAsyncCallback(suggestionsLoadedHandlerableObserver, SuggestionsLoadedObserver.class);
					} catch (Exception ex) {
						handleException(ex);
					} finally {
						fetchSuggestionsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}
	
	/**
	 * Pages one suggestion list, keyed by title, under that title's own semaphore. USERS pages use
	 * USERS_BATCH_SIZE and KLIPS pages use KLIPS_BATCH_SIZE. A type matching neither code fetches
	 * nothing. The observer is called only when a non-empty page was appended.
	 */
	@Override
	public void loadMoreSuggested(final String type, final String title, final MoreSuggestedLoadedHandlerableObserver moreSuggestedLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				Semaphore semaphore;
				// The map is shared across loads, so the lookup and lazy creation happen under its
				// lock. Two first calls for one title then get the same semaphore.
				synchronized (loadMoreSuggestedSemaphores) {
					semaphore = loadMoreSuggestedSemaphores.get(title);
					if(semaphore == null) {
						semaphore = new Semaphore(1);
						loadMoreSuggestedSemaphores.put(title, semaphore);
					}
				}
				
				if(semaphore.tryAcquire()) {
					try {
						ExceptionUtils.setTag("loadMoreSuggested");
						List<Object> suggested = klipModel.getSuggested(title);
						Integer count = klipModel.getAvailableSuggestionCount(title);
						
						if(count == -1 || count > suggested.size()) {
							
							//Call suggestions service using the correct type
							if(SuggestionsService.SuggestedType.USERS.getCode().equals(type)) {
								SuggestedUsers suggestedFollowees = suggestionsService.getSuggestedFollowees(title, suggested.size(), USERS_BATCH_SIZE);
								if(suggestedFollowees != null && suggestedFollowees.getCount() > 0) {
									suggested.addAll(suggestedFollowees.getSuggestedUsers());
									klipModel.setAvailableSuggestionCount(title, suggestedFollowees.getTotalCount());
									executeAsyncCallback(moreSuggestedLoadedHandlerableObserver, MoreSuggestedLoadedObserver.class);
								}
							} else if (!SuggestionsService.SuggestedType.TAGS.getCode().equals(type) && SuggestionsService.SuggestedType.KLIPS.getCode().equals(type)) {
								SuggestedKlips suggestedKlips = suggestionsService.getSuggestedKlips(title, suggested.size(), KLIPS_BATCH_SIZE);
								if(suggestedKlips != null && suggestedKlips.getCount() > 0) {
									suggested.addAll(suggestedKlips.getKlips());
									klipModel.setAvailableSuggestionCount(title, suggestedKlips.getTotalCount());
									executeAsyncCallback(moreSuggestedLoadedHandlerableObserver, MoreSuggestedLoadedObserver.class);
								}
							}
						}
					} catch (Exception ex) {
						handleException(ex);
					} finally {
						semaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}
	
	/**
	 * The observer gets null when the lookup failed.
	 */
	@Override
	public void getUserByHandle(final String handle, final AsyncOperationCompletedHandlerableObserver<User> observer) {
		executeAsyncCall(new AsyncCallable() {
			@Override
			public void call() {

				User user = null;

				try {
					ExceptionUtils.setTag("getusers");
					user = usersService.getUserByHandle(handle, userSessionService.getCurrentUserSession());
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
				}
			}
		});
	}

	/**
	 * Opens the title editor for a result, passing the klip id, current title and reklip flag.
	 */
	@Override
	public void launchEditKlipTitle(String klipId, String originalTitle, boolean isReklip) {
		if(currentActivity != null) {
			Intent intent = IntentUtils.buildUpdateKlipTitleIntent(currentActivity, originalTitle, klipId, isReklip);
			currentActivity.startActivityForResult(intent, PostCommentActivity.UPDATE_TITLE_REQUEST_CODE);
		}
	}

	/**
	 * Opens the recorder with the parent klip id, so the new recording is made as a reply.
	 */
	@Override
	public void launchVideoReply(String parentKlipId) {

		if(currentActivity != null) {
			//Launch video recording flow activity
			Intent intent = new Intent(currentActivity, VideoRecordingFlowActivity.class);
			intent.putExtra("parentKlipId", parentKlipId);
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		}
	}

	/**
	 * The profile URI carries only the user id.
	 */
	@Override
	public void launchUserProfileActivity(String userId) {

		if(currentActivity != null) {
			logger.debug(" launching UserProfileActivity for userId = " + userId);

			Intent intent = new Intent(currentActivity, UserProfileActivity.class);
			StringBuilder sb = new StringBuilder();
	 		sb.append("content://com.solbera.provider.user/basic-user?userId=").append(Uri.encode(userId));
	 		intent.setData(Uri.parse(sb.toString()));
	 		
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		}
	}

	/**
	 * Any type other than VIEW_TYPE_REPLY is sent as VIEW_TYPE_REGULAR; for example, 5 becomes 1.
	 */
	@Override
	public void launchKlipViewActivity(String klipId, int type) {

		if(currentActivity != null) {
			logger.debug(" launching KlipViewActivity for klipId = " + klipId);

			Intent intent = new Intent(currentActivity, KlipViewActivity.class);
			int typeViewSource = VIEW_TYPE_REGULAR;  
			if(type == VIEW_TYPE_REPLY){
				typeViewSource = VIEW_TYPE_REPLY;
			}  
			intent.putExtra("VIEW_TYPE_SOURCE", typeViewSource);

			StringBuilder sb = new StringBuilder();
	 		sb.append("content://com.solbera.provider.klip/klip-view?klipId=").append(Uri.encode(klipId));
	 		intent.setData(Uri.parse(sb.toString()));
			
			currentActivity.startActivityForResult(intent, KlipViewActivity.SHOW_KLIP_REQUEST_CODE);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		}
	}

	/**
	 * Debounces follow and unfollow taps: a pending task is cancelled and a fresh Timer runs only
	 * the newest one, FOLLOW_EVENT_THRESHOLD ms later. A follow tap followed 300 ms later by an
	 * unfollow tap sends only the unfollow, 1000 ms after the second tap.
	 */
	@Override
	public void initTimedEvent(int eventType, Activity activity, BasicUser user, String klipId, String source, Handler handler) {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		timer = new Timer();

		switch(eventType)
		{
		case KlipAsyncController.FOLLOW:
			timer.schedule(new TimedFollow(activity, user, klipId, source, handler), FOLLOW_EVENT_THRESHOLD);
			break;
		case KlipAsyncController.UNFOLLOW:
			timer.schedule(new TimedUnfollow(activity, user, klipId, source, handler), FOLLOW_EVENT_THRESHOLD);
			break;
		}
	}


	/**
	 * Runs on the Timer thread. It first makes sure the Facebook follow permission is in order,
	 * then follows. activity must implement Handlerable, and user must be a User at run time, or
	 * the casts throw.
	 */
	private class TimedFollow extends TimerTask {

		private Activity activity;
		private BasicUser user;
		private String klipId;
		private String source;
		private Handler handler;

		public TimedFollow(Activity activity, BasicUser user, String klipId, final String source, Handler handler) {
			this.activity = activity;
			this.user = user;
			this.klipId = klipId;
			this.source = source;
			this.handler = handler;
		}

		public void run() {

			ensureFacebookPermissions(activity, SocialChannelUtils.SocialAction.FOLLOW, new AsyncOperationCompletedHandlerableObserver<Void>() {

				@Override
				public Handler getHandler() {
					return ((Handlerable)activity).getHandler();
				}

				@Override
				public void onAsyncOperationCompleted(Void result) {

					// The follow result is ignored; the caller's handler is supplied only so the
					// callback has somewhere to run.
					followUser((User) user, klipId, new AsyncOperationCompletedHandlerableObserver<User>() {

						@Override
						public void onAsyncOperationCompleted(User result) {
						}

						@Override
						public Handler getHandler() {
							return handler;
						}
					}, source);
				}
			});
		}
	}


	/**
	 * Unfollows with no permission check first; user must be a User at run time.
	 */
	private class TimedUnfollow extends TimerTask {

		private Activity activity;
		private BasicUser user;
		private String klipId;
		private String source;
		private Handler handler;

		public TimedUnfollow(Activity activity, BasicUser user, String klipId, final String source, Handler handler) {
			this.activity = activity;
			this.user = user;
			this.klipId = klipId;
			this.source = source;
			this.handler = handler;
		}

		public void run() {

			unFollowUser((User) user, klipId, new AsyncOperationCompletedHandlerableObserver<User>() {

				@Override
				public void onAsyncOperationCompleted(User result) {
				}

				@Override
				public Handler getHandler() {
					return handler;
				}
			}, source);
		}
	}

	@Override
	public String getApplicationVersion() {
		return applicationVersionService.getCurrentApplicationVersionString();
	}

	@Override
	public void launchMessagingActivity(String followerId) {

		if(currentActivity != null) {
			//Launch MessagingActivity
			Intent intent = new Intent(currentActivity, MessagingActivity.class);
			intent.putExtra("sender_id", followerId);
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		}
	}

	
	/**
	 * Runs three calls in order: send the request, follow, then reload the user with the refresh
	 * flag. The tag changes before each step, so an error is reported under the step that failed.
	 * The observer gets the refreshed user only if all three succeed.
	 */
	@Override
	public void sendRequestToFollow(final String followerId, final AsyncOperationCompletedHandlerableObserver<User> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("followme");
					socialService.sendRequestToFollow(followerId);

					ExceptionUtils.setTag("follow");
					socialService.follow(followerId);

					ExceptionUtils.setTag("getuser");
					User user = usersService.getUser(followerId, true, userSessionService.getCurrentUserSession());
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
				} catch (Exception ex) {
					handleException(ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}
	
	/**
	 * A total of -1 means unknown and still fetches. Pages use KLIPS_BATCH_SIZE from the caller's
	 * current count, with no semaphore.
	 */
	@Override
	public void loadMoreMessages(final String followerId, final int totalMessagesCount, final int currentMessagesCount, final AsyncOperationCompletedHandlerableObserver<Messages> observer) {

		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {

					ExceptionUtils.setTag("getklipmessages");
					if(totalMessagesCount > currentMessagesCount || totalMessagesCount == -1) {
						Messages messages = messagingService.getKlipMessages(followerId, currentMessagesCount, KLIPS_BATCH_SIZE);
						executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, messages);
					}
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}
	
	@Override
	public void launchKlipPlayerActivity(BaseKlipActivity activity, String klipId) {

		if(currentActivity != null) {
			logger.debug("launching KlipPlayerActivity for " + klipId);

			Intent intent = new Intent(currentActivity, KlipPlayerActivity.class);
			intent.putExtra("klip_id", klipId);
			
			currentActivity.startActivityForResult(intent, KlipPlayerActivity.PLAY_REQUEST_CODE);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_right);
		}
	}

	/**
	 * Opens the text composer for the recipient.
	 */
	@Override
	public void launchPostTextMessageActivity(String recipientId) {

		if(currentActivity != null) {
			logger.debug("launching PostTextMessageActivity for " + recipientId);
			Intent intent = new Intent(currentActivity, PostTextMessageActivity.class);
			intent.putExtra("recipient_id", recipientId);
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.slide_upward);
		}
	}

	/**
	 * Opens the recorder for a direct video message, for a result.
	 */
	@Override
	public void launchVideoMessageActivity(String recipientId) {

		if(currentActivity != null) {
			logger.debug("launching PostVideMessageActivity for " + recipientId);
			Intent intent = new Intent(currentActivity, VideoRecordingFlowActivity.class);
			intent.putExtra("recipient_id", recipientId);
			currentActivity.startActivityForResult(intent, VideoRecordingFlowActivity.DIRECT_VIDEO_MESSAGE);
			currentActivity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.slide_upward);
		}
	}

	/**
	 * Fire and forget; failures go to handleException.
	 */
	@Override
	public void setTextMessageTypingStatus(final String recipientId, final boolean typing) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("typingstatus");
					messagingService.setTypingStatus(recipientId, typing);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * The observer is called directly from the executable rather than through
	 * executeAsyncCallback, and gets false when sending threw. A Text message event is logged
	 * either way.
	 */
	@Override
	public void postTextMessage(final String recipientId, final String message, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				boolean success = false;
				try {
					ExceptionUtils.setTag("sendklipmessage");
					success = messagingService.sendKlipMessage(recipientId, message);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}

				observer.onAsyncOperationCompleted(success);

				//Log message event
				Event event = new Event("Klip-messages");
				event.addProperty("Klip-message-type", "Text");
				eventsService.send(event);
			}
		});
	}

	/**
	 * Same flow as postTextMessage, resending an existing message.
	 */
	@Override
	public void retrySendMessage(final Message message, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				boolean success = false;
				try {
					ExceptionUtils.setTag("sendklipmessage");
					success = messagingService.retrySend(message);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}

				observer.onAsyncOperationCompleted(success);

				//Log message event
				Event event = new Event("Klip-messages");
				event.addProperty("Klip-message-type", "Text");
				eventsService.send(event);
			}
		});
	}

	/**
	 * With reset, it fetches from offset 0 and replaces the list only when a non-empty page
	 * arrives, so a failed or empty refresh keeps what was shown. Without reset, it appends from
	 * the current size while the total is unknown or larger. With 26 held of 40, it fetches offset
	 * 26.
	 */
	@Override
	public void loadMoreConversations(final boolean reset, final MoreConversationsLoadedHandlerableObserver moreConversationsLoadedHandlerableObserver) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				if(loadMoreConversationsSemaphore.tryAcquire()) {

					try {

						ExceptionUtils.setTag("getklipmessages");
						List<Conversation> conversations = klipModel.getConversations();

						int offset = reset ? 0 : conversations.size();
						// The navigation-state rules also gate conversation loading.
						if(isApplicationStateChangeAllowed(ApplicationState.CONVERSATIONS)) {
							if(reset || klipModel.getAvailableConversationsCount() == -1 || klipModel.getAvailableConversationsCount() > offset){

								Conversations convs = messagingService.getKlipConversations(offset, KLIPS_BATCH_SIZE);

								if(convs != null && convs.getCount() > 0) {
									if(reset) {
										conversations.clear();
									}
									conversations.addAll(convs.getConversations());
									klipModel.setAvailableConversationsCount(convs.getTotalCount());
									executeAsyncCallback(moreConversationsLoadedHandlerableObserver, MoreConversationsLoadedObserver.class);
								}
							}
						}
					} catch (Exception e) {
						handleException(e);
					} finally {
						loadMoreConversationsSemaphore.release();
						ExceptionUtils.setTag(null);
					}
				}
			}
		});
	}

	
	/**
	 * Ignored when logged out; otherwise forwarded only to a MessagingActivity in the foreground.
	 */
	@Override
	public void onTypingStatusUpdate(String senderId, boolean typing) {
		if(!userSessionService.isUserLoggedIn()){
			return;
		}
		
		if (ApplicationUtils.isApplicationInForeground(activityManager) && (currentActivity != null) && ( currentActivity instanceof MessagingActivity) ) {
			MessagingActivity messagingActivity = (MessagingActivity)currentActivity;
			messagingActivity.onTypingStatusUpdate(senderId, typing);
		}
	}
	
	/**
	 * A foreground MessagingActivity gets the message directly. Otherwise the sender is loaded
	 * synchronously on this call's thread and a notification is posted. Its tag is the sender id
	 * and its id is the hash of that id, so repeated messages from one sender replace a single
	 * entry.
	 */
	@Override
	public void onMessage(String senderId, String message) {
		if(!userSessionService.isUserLoggedIn()){
			return;
		}

		if (ApplicationUtils.isApplicationInForeground(activityManager) && (currentActivity != null) && ( currentActivity instanceof MessagingActivity) ) {

			MessagingActivity messagingActivity = (MessagingActivity)currentActivity;
			messagingActivity.onMessage(senderId, message);

		} else {

			User sender = usersService.getUser(senderId, false, userSessionService.getCurrentUserSession());

			android.app.Notification notification = klipNotificationBuilder.buildNewMessage(sender, message);
			notificationManager.notify(senderId, senderId.hashCode(), notification);
		}
	}

	/**
	 * Forwarded only to a foreground MessagingActivity; otherwise dropped.
	 */
	@Override
	public void onReadMessages(String senderId, int count) {
		if(!userSessionService.isUserLoggedIn()){
			return;
		}
		
		if (ApplicationUtils.isApplicationInForeground(activityManager) && (currentActivity != null) && ( currentActivity instanceof MessagingActivity) ) {
			MessagingActivity messagingActivity = (MessagingActivity)currentActivity;
			messagingActivity.onReadMessages(senderId, count);
		} 
	}

	/**
	 * Opens the sender's profile with source klipdm. Without a current activity, it starts from
	 * context as a new task and gets no result.
	 */
	@Override
	public void openSenderProfileMessages(String senderId) {
		logger.debug(" senderId = " +  senderId);
		Uri uri = Uri.parse(buildSenderLinkForAction(senderId).toString());
		
		Intent intent = new Intent(currentActivity != null ? currentActivity : context, UserProfileActivity.class);
		intent.setData(uri);
		intent.putExtra("source", "klipdm");
		intent.putExtra("sender_id", senderId);
		
		if(currentActivity != null) {
			currentActivity.startActivityForResult(intent, UserProfileActivity.SHOW_USER_REQUEST_CODE);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	
	private StringBuilder buildSenderLinkForAction(String senderId) {
		StringBuilder sb = new StringBuilder();
		sb.append("content://com.solbera.provider.user/basic-user").append("?");
		sb.append("userId=").append(Uri.encode(senderId));
		return sb;
	}
	
	/**
	 * Starts for a result from the current activity. Otherwise it uses context with
	 * FLAG_ACTIVITY_NEW_TASK, which Android requires outside an Activity.
	 */
	private void showUserProfile(Uri uri, String source) {
		Intent intent = new Intent(currentActivity != null ? currentActivity : context, UserProfileActivity.class);
		intent.setData(uri);
		intent.putExtra("source", source);
		
		if(currentActivity != null) {
			currentActivity.startActivityForResult(intent, UserProfileActivity.SHOW_USER_REQUEST_CODE);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Builds an id-only profile URI and shows it through the Uri overload.
	 */
	@Override
	public void showUserProfile(BasicUser user, String source) {
		StringBuilder sb = new StringBuilder();
 		sb.append("content://com.solbera.provider.user/basic-user").append("?");
 		sb.append("userId=").append(Uri.encode(user.getUserId()));
 		logger.debug("-- uri: " + Uri.parse(sb.toString()));
 		showUserProfile(Uri.parse(sb.toString()), source);
	}

	/**
	 * The observer gets the reserved id only on success.
	 */
	@Override
	public void reserveKlipId(final AsyncOperationCompletedHandlerableObserver<String> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("uploadklip");
					String klipId = videoUploadService.reserveKlipId();
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, klipId);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * The observer gets true only when the message was stored without error.
	 */
	@Override
	public void addPendingVideoMessage(final String recipientId, final String klipId, final String comment, final boolean isPortrait, final String thumbnailPath, final AsyncOperationCompletedHandlerableObserver<Boolean> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {

			@Override
			public void call() {
				try {					
					ExceptionUtils.setTag("addPendingVideoMessage");
					messagingService.addPendingVideoMessage(recipientId, klipId, comment, isPortrait, thumbnailPath);
					executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, true);
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	/**
	 * Fire and forget; failures go to handleException.
	 */
	@Override
	public void clearLoadingMessages() {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {					
					ExceptionUtils.setTag("clearLoadingMessages");
					messagingService.clearLoadingMessages();
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	@Override
	public void launch() {
		userSessionService.getLoggedInUserId();

		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					String.format("%d", applicationVersionService.getCurrentApplicationVersion().getCode());
					ExceptionUtils.setTag("launch");
					// Failures here are only logged as warnings, never shown to the user.
					reachabilityService.launch();
				} catch(Exception ex) {
					logger.warn("Exception thrown while calling bot trigger: " + ex.getMessage(), ex);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
	}

	@Override
	public boolean isRequestToFollowEnabled() {
		// False until a ping result exists; afterwards it reflects the latest one.
		return pingService.getLatestPingResult() == null ? false : pingService.getLatestPingResult().isRequestToFollowEnabled();
	}

	@Override
	public void launchFollowMeRequests() {
		if(currentActivity != null) {
			logger.debug("open follow me requests activity ...");
			Intent intent = new Intent(currentActivity, FollowMeRequestsActivity.class);
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.slide_left);
		}
	}

	/**
	 * A total of -1 means unknown and still fetches. The current count is the offset, and pages
	 * use KLIPS_BATCH_SIZE.
	 */
	@Override
	public void loadMoreFollowMeRequests(final int totalCount, final int currentKlipsCount, final AsyncOperationCompletedHandlerableObserver<FollowMeRequests> observer) {
		executeAsyncExecutable(new SimpleAsyncExecutable() {
			@Override
			public void call() {
				try {
					ExceptionUtils.setTag("getfollowmerequests");
					if(totalCount > currentKlipsCount || totalCount == -1) {
						FollowMeRequests followMeRequests = socialService.getFollowMeRequests(currentKlipsCount, KLIPS_BATCH_SIZE);
						executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, followMeRequests);
					}
				} catch (Exception e) {
					handleException(e);
				} finally {
					ExceptionUtils.setTag(null);
				}
			}
		});
		
	}
	
	
	@Override
	public boolean isLocationEnabled() {
		return locationService.isLocationEnabled();
	}

	/**
	 * Ignored when logged out. A foreground MainActivity refreshes its request count, and a
	 * notification is posted every time.
	 */
	@Override
	public void onFollowMeRequest(String senderId, String alert) {

		if(userSessionService.isUserLoggedIn())
		{
			// update the follow me requests count on the main screen
			if (ApplicationUtils.isApplicationInForeground(activityManager) && (currentActivity != null) && ( currentActivity instanceof MainActivity) ) {
				
				MainActivity mainActivity = (MainActivity)currentActivity; 
				mainActivity.updateFollowMeRequestsCount();

			} 

			//Notify user to open the follow me requests activity - this will show the list of requests	
			android.app.Notification notification = klipNotificationBuilder.buildFollowMeRequest(senderId, alert);

			// Using the alert's hash as the id makes identical alerts replace each other. A null
			// alert uses the truncated current time, giving a new entry.
			int notificationId = alert == null ? (int) System.currentTimeMillis() : alert.hashCode();

			notificationManager.notify(notificationId, notification);
		} 
	}
}
