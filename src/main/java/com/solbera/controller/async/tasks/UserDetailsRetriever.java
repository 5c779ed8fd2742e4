/*
 * Fetches a user from UsersService on a background thread. When a user comes back, it registers
 * for notifications and, if that user is the signed-in one, stores their email in SharingPrefs.
 * The user is kept in a field so that onPostExecute, which AsyncTask runs after doInBackground,
 * can hand it to the observer; after a failure the field stays null. Errors are logged and passed
 * to the controller together with signOutIfUserDeleted.
 */
package com.solbera.controller.async.tasks;

import com.solbera.controller.AsyncController;
import com.solbera.controller.async.AbstractAsyncExecutable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.AsyncOperationCompletedObserver;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.SharingPrefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDetailsRetriever extends AbstractAsyncExecutable<Void, Void, Void> {

	private static Logger logger = LoggerFactory.getLogger(UserDetailsRetriever.class);
	
	private UsersService usersService;
	private String userId;
	private UserSessionService userSessionService;
	private NotificationService notificationService;
	private AsyncOperationCompletedHandlerableObserver<User> observer;
	private AsyncController asyncController;
	/**
	 * Written on the background thread and read in onPostExecute; it is null if getUser returned
	 * nothing or threw.
	 */
	private User user;
	/**
	 * Used only as an argument to handleException, so its effect is decided by the controller.
	 */
	private boolean signOutIfUserDeleted;
	private boolean forceRefresh;
	
	public UserDetailsRetriever(AsyncController asyncController, UsersService usersService, String userId, boolean signOutIfUserDeleted, boolean forceRefresh, UserSessionService userSessionService, NotificationService notificationService, AsyncOperationCompletedHandlerableObserver<User> observer) {
		this.usersService = usersService;
		this.userId = userId;
		this.userSessionService = userSessionService;
		this.observer = observer;
		this.asyncController = asyncController;
		this.notificationService = notificationService;
		this.signOutIfUserDeleted = signOutIfUserDeleted;
		this.forceRefresh = forceRefresh;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		try {
			ExceptionUtils.setTag("getuser");
			
			// May be null; it is passed to getUser as it is, and it gates the email step below.
			UserSession userSession = userSessionService.getCurrentUserSession();
        	user = usersService.getUser(userId, forceRefresh, userSession);
        	
        	if (user != null) {
        		// Register for notifications
				notificationService.registerForNotifications();
        		
        		// Store the email address of the signed-in user in the sharing prefs
        		if (userSession != null && userSession.getUid().equals(userId)) {
        			// The session uid must equal the requested id, so fetching another user's
        			// details does not replace the stored address. A null email is stored as "".
        			String email = user.getEmail();
        			SharingPrefs.instance().setEmailAddressForHockey(email == null ? "" : email);
        		}
        	}
        	
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The flag goes along with the exception, so the controller can treat failures
			// differently depending on the caller.
			asyncController.handleException(e, signOutIfUserDeleted);
		} finally {
			// The tag is cleared in finally so it does not stay set for later work on this thread.
			ExceptionUtils.setTag(null);
		}
		
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
		// With no observer, the fetch only refreshes the stored state and reports nothing.
		if (observer != null) {
			asyncController.executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
		}
	}
	
}
