/*
 * Serves a signed-in user's messaging by calling a remote REST API for conversations, message
 * pages, typing status and text sends, and caches message pages and conversations. Messages the
 * user has just sent are held per recipient in in-memory pending lists until the server's copy
 * shows up; getKlipMessages merges them into the first page. Klip messages that are not yet
 * processed get a Timer that polls the upload DAO and KlipService until the status reaches
 * PROCESSED or ERROR. Callbacks from the notification and users services clear caches, drop
 * matched pending entries, or wipe every pending list on sign-out.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.KlipUploadInfoDao;
import com.solbera.model.domain.Conversations;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Message;
import com.solbera.model.domain.Message.Status;
import com.solbera.model.domain.Messages;
import com.solbera.model.domain.Notification;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.KlipService;
import com.solbera.model.service.MessageListener;
import com.solbera.model.service.MessagingService;
import com.solbera.model.service.NotificationListener;
import com.solbera.model.service.NotificationService;
import com.solbera.model.service.SignoutListener;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.UsersService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

/**
 * A Guice singleton, so the pending lists, timers and polled set below are shared by every caller
 * and by the listener callbacks registered in the injected setters.
 */
@Singleton
public class MessagingServiceImpl implements MessagingService, MessageListener, NotificationListener, SignoutListener {

	private static Logger logger=LoggerFactory.getLogger(MessagingServiceImpl.class);

	/**
	 * The caller, ts, sign and h variables are never put in by this class; every request passes
	 * its params map through UserSession.putAll before the call so they can be filled.
	 */
	private static final String GET_KLIP_CONVERSATIONS_URI="/getklipmessages?start={start}&count={count}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static final String GET_KLIP_MESSAGES_URI="/getklipmessages?start={start}&count={count}&userid={userid}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static final String SEND_KLIP_MESSAGE_URI="/sendklipmessage?caller={caller}&ts={ts}&sign={sign}&h={hash}&recipient={recipient}&text={text}";

	/**
	 * The {typing} path segment takes TYPING_ON or TYPING_OFF, chosen in setTypingStatus.
	 */
	private static final String SET_TYPING_STATUS_URI="/typingstatus/{typing}?caller={caller}&ts={ts}&sign={sign}&h={hash}&recipient={recipient}";

	private final static String TYPING_ON="typing";

	private final static String TYPING_OFF="nottyping";

	//max of ~3 minutes of checks
	private final static int MAX_STATUS_UPDATE_CHECKS=100;

	private String apiUrl;

	private Cache<Conversations> conversationsCache;

	private Cache<Messages> messagesCache;

	private KlipService klipService;

	private KlipUploadInfoDao klipUploadInfoDao;

	private UserSessionService userSessionService;

	private RestOperations restOperations;

	/**
	 * Maps a recipient id to that recipient's unconfirmed outgoing messages, newest first because
	 * entries are inserted at index 0. Lists are created lazily by getPendingMessages and all are
	 * dropped on sign-out.
	 */
	private Map<String,List<Message>> recipientId2PendingMessages=new ConcurrentHashMap<String,List<Message>>();

	/**
	 * Holds every running poll timer so clearLoadingMessages can cancel them; a timer removes
	 * itself once its message reaches a final status.
	 */
	private final List<Timer> loadingMessageTimers=Collections.synchronizedList(new ArrayList<Timer>());

	/**
	 * Messages that currently have a running status check, compared by identity.
	 */
	private final Set<Message> polledMessages=Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<Message,Boolean>()));

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService=userSessionService;
	}

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations=restOperations;
	}

	@Inject
	public void setApiUrl(@Named("apiUrl") String apiUrl) {
		this.apiUrl=apiUrl;
	}

	@Inject
	public void setKlipUploadInfoDao(KlipUploadInfoDao klipUploadInfoDao) {
		this.klipUploadInfoDao=klipUploadInfoDao;
	}

	@Inject
	public void setKlipService(KlipService klipService) {
		this.klipService=klipService;
	}

	/**
	 * The notification service is not stored; it is only used to register this instance for
	 * message and notification callbacks.
	 */
	@Inject
	public void setNotificationService(NotificationService notificationService) {
		notificationService.addMessageListener(this);
		notificationService.addNotificationListener(this);
	}

	/**
	 * The raw Cache is assigned to a typed field unchecked, so the named binding has to supply a
	 * cache of Conversations.
	 */
	@Inject
	public void setConversationsCache(@Named("conversationsCache") Cache conversationsCache) {
		this.conversationsCache=conversationsCache;
	}

	@Inject
	public void setMessagesCache(@Named("messagesCache") Cache messagesCache) {
		this.messagesCache=messagesCache;
	}

	@Inject
	public void setUsersService(UsersService usersService) {
		usersService.addSignoutListener(this);
	}

	@Override
	public Conversations getKlipConversations(int start,int count) {
		// Returns null, not an empty result, when there is no session service or no current
		// session; results are not cached here.
		if(userSessionService!=null) {
			UserSession userSession=userSessionService.getCurrentUserSession();
			if (userSession!=null) {
				Map<String,Object> params=new HashMap<String,Object>();
				params.put("start", start);
				params.put("count", count);
				userSession.putAll(params);
				return restOperations.getForObject(apiUrl+GET_KLIP_CONVERSATIONS_URI, Conversations.class, params);
			}	
		}
		return null;
	}


	@Override
	public Messages getKlipMessages(final String recipientId,final int start,final int count) {
		logger.debug("recipientId = "+recipientId);

		// The key joins recipient, start and count, e.g. recipient "42", start 0, count 20 gives
		// "42,0,20", so each page is cached separately.
		Messages messages=messagesCache.get(new CacheEntryLoader<Messages>() {
			@Override
			public String getKey() {
				return recipientId+","+start+","+count;
			}
			@Override
			public CacheEntry<Messages> loadCacheEntry() {
				Map<String,Object> params=new HashMap<String,Object>();
				params.put("userid", recipientId);
				params.put("start", start);
				params.put("count", count);
				UserSession userSession=userSessionService.getCurrentUserSession();
				userSession.putAll(params);
				ResponseEntity<Messages> response=restOperations.exchange(apiUrl+GET_KLIP_MESSAGES_URI, HttpMethod.GET, null, Messages.class,params);
				return CacheUtils.buildCacheEntry(response);
			}
		});


		// Pending messages are newest, so they are merged only into the first page.
		if(start==0) {
			List<Message> pendingMessages=getPendingMessages(recipientId);
			if(pendingMessages!=null && !pendingMessages.isEmpty()) {
				//because the remote API might take a while to process a scheduled Klip,
				//we make sure here we don't duplicate the entries on the client side:
				List<Message> pendingNestedMessagesToBeRemoved=new ArrayList<Message>();
				// A synchronizedList must be locked by hand while it is iterated, or a concurrent
				// add from sendKlipMessage could break the iterator.
				synchronized (pendingMessages) {
					Iterator<Message> it=pendingMessages.iterator();
					while(it.hasNext()) {
						Message pendingMessage=it.next();
						if(pendingMessage.getKlip()!=null) {
							Message duplicateMessage=findMessageForKlipId(messages.getMessages(),pendingMessage.getKlip().getKlipId());
							// If the server copy is processed, the pending entry and its nested
							// comment are dropped; otherwise the server copy is taken out of the
							// returned page and the pending entry stays and is polled.
							if (duplicateMessage!=null) {
								if(duplicateMessage.getKlip().isProcessed()) {
									logger.debug("removing duplicate pending message");
									it.remove();
									if(pendingMessage.getNestedTextMesssage()!=null) {
										pendingNestedMessagesToBeRemoved.add(pendingMessage.getNestedTextMesssage());
									}
								}
								else {
									logger.debug("removing duplicate message as it is not yet processed and start checking on the pending message status.");
									messages.getMessages().remove(duplicateMessage);
									if(pendingMessage.getNestedTextMesssage()!=null) {
										pendingNestedMessagesToBeRemoved.add(pendingMessage.getNestedTextMesssage());
									}

									//the klip is not processed yet, so let's start checking its status
									startKlipProcessedChecking(pendingMessage);
								}
							}
						}
					}
					// Nested comments are removed after the loop because they are not the element
					// under the iterator, and removing them through the list during iteration
					// would invalidate it.
					pendingMessages.removeAll(pendingNestedMessagesToBeRemoved);
					// A copy is handed out so the caller does not hold the live, shared pending
					// list.
					messages.setPendingMessages(new ArrayList<Message>(pendingMessages));
				}
			}
		}

		if(messages.getMessages()!=null && !messages.getMessages().isEmpty()) {
			for(Message message : messages.getMessages()) {
				// Incoming klips that are not yet processed are shown as SENT and polled. A message
				// that is already being polled does not get a second timer.
				if(message.getKlip()!=null && !message.getKlip().isProcessed() && !message.isSentByMe()) {
					//because Klip not processed 
					message.setStatus(Message.Status.SENT);
					startKlipProcessedChecking(message);
				}
			}
		}

		//for the unread scenario:
		if (messages.getOtherUnreadCount()>0 && messages.getMessages()!=null && !messages.getMessages().isEmpty()) {
			// Example: otherUnreadCount 2 and a page of my A, their B, my C, my D gives A and C
			// PROCESSED and D READ; messages from the other side are left as they are.
			int otherUnreadCount=messages.getOtherUnreadCount();

			Iterator<Message> it=messages.getMessages().iterator();
			while (it.hasNext()) {
				Message message=it.next();
				if(message.isSentByMe()) {
					if(otherUnreadCount>0) {
						message.setStatus(Message.Status.PROCESSED);
						otherUnreadCount--;
					}
					else {
						//we've skipped 'otherUnreadCount count' messages, so the rest will be marked as read:
						message.setStatus(Message.Status.READ);
					}
				}
			}
		}

		return messages;
	}

	/**
	 * Returns the first message whose klip id matches, or null for a null list or no match.
	 */
	private Message findMessageForKlipId(List<Message> messages,String klipId) {
		if (messages==null) {
			return null;
		}
		for(Message message : messages) {
			if (message.getKlip()!=null && message.getKlip().getKlipId().equals(klipId)) {
				return message;
			}
		}

		return null;
	}

	private void startKlipProcessedChecking(final Message message) {
		// The identity set returns false when this same instance is already polled, so it never
		// gets a second timer.
		if (!polledMessages.add(message)) {
			return;
		}
		// Each polled message gets its own Timer and thread; checkCounter is touched only by that
		// timer's thread.
		final Timer timer=new Timer();
		TimerTask timerTask=new TimerTask() {
			private int checkCounter=0;
			@Override
			public void run() {
				try {
					Message.Status uploadStatus=checkKlipMessageStatus(message,checkCounter);
					logger.debug("-- uploadStatus = "+uploadStatus);
					checkCounter++;
					// PENDING and SENT keep the timer running; only PROCESSED or ERROR end it.
					if (uploadStatus==Status.PROCESSED || uploadStatus==Status.ERROR) {
						message.setStatus(uploadStatus);
						// Cancelling from inside run is allowed; removing the timer and message
						// also lets the same message be polled again later.
						timer.cancel();
						timer.purge();
						loadingMessageTimers.remove(timer);
						polledMessages.remove(message);
					}
				} catch (Exception e) {
					message.setStatus(Status.ERROR);
					timer.cancel();
					timer.purge();
					loadingMessageTimers.remove(timer);
					polledMessages.remove(message);
				}
			}
		};
		loadingMessageTimers.add(timer);
		// First check after 1 second, then every 2 seconds.
		timer.schedule(timerTask, 1000, 2000);
	}

	@Override
	public boolean setTypingStatus(String recipient,boolean typing) {
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("recipient", recipient);
		params.put("typing", typing ? TYPING_ON : TYPING_OFF);
		UserSession userSession=userSessionService.getCurrentUserSession();
		userSession.putAll(params);
		Map<String,Object> result=restOperations.postForObject(apiUrl+SET_TYPING_STATUS_URI, null, Map.class, params);
		// Success only when the response map holds a success entry equal to true; an empty map
		// gives false.
		return !result.isEmpty() && (result.containsKey("success")) && (Boolean)result.get("success");
	}

	@Override
	public boolean sendKlipMessage(String recipientId,String text) {

		List<Message> pendingMessages=getPendingMessages(recipientId);

		Message message=new Message();
		// senderId holds the recipient here; sendTextMessage reads it back as the recipient
		// parameter.
		message.setSenderId(recipientId);
		message.setUnixDate(System.currentTimeMillis()/1000);
		message.setText(text);
		message.setSentByMe(true);
		message.setStatus(Status.PENDING);

		// Added before the send so a concurrent first-page load already shows it as PENDING.
		pendingMessages.add(0, message);

		boolean success;
		try {
			success=sendTextMessage(message);
			// On success the message leaves the pending list and cached pages are dropped so the
			// server copy is loaded; on failure it stays pending with ERROR and a fresh timestamp,
			// where retrySend can pick it up.
			if(success) {
				pendingMessages.remove(message);
				message.setStatus(Status.SENT);
				clearCaches(recipientId);
			}
			else {
				message.setUnixDate(System.currentTimeMillis()/1000);
				message.setStatus(Status.ERROR);
			}
		}
		catch(Exception e) {
			logger.warn(e.getMessage(),e);
			message.setUnixDate(System.currentTimeMillis()/1000);
			message.setStatus(Status.ERROR);
			success=false;
		}

		return success;
	}

	private boolean sendTextMessage(Message message) {
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("recipient", message.getSenderId());
		params.put("text", message.getText());
		UserSession userSession=userSessionService.getCurrentUserSession();
		userSession.putAll(params);
		Map<String,Object> result=restOperations.postForObject(apiUrl+SEND_KLIP_MESSAGE_URI, null, Map.class, params);
		return !result.isEmpty() && (result.containsKey("success")) && (Boolean)result.get("success");
	}

	/**
	 * Synchronized because get-then-put is not atomic even on a ConcurrentHashMap; without it two
	 * threads could each create a list for one recipient and one list would be lost.
	 */
	private synchronized List<Message> getPendingMessages(String recipientId) {
		List<Message> pendingMessages=recipientId2PendingMessages.get(recipientId);
		if(pendingMessages==null) {
			pendingMessages=Collections.synchronizedList(new ArrayList<Message>());
			recipientId2PendingMessages.put(recipientId, pendingMessages);
		}
		return pendingMessages;
	}

	@Override
	public void addPendingVideoMessage(String recipientId,String klipId,String comment,boolean isPortrait,String thumbnailPath) {

		logger.debug("-- recipientId= "+recipientId+", klipId = "+klipId);

		// Caches are cleared first so the next load fetches from the server and goes through the
		// pending merge.
		clearCaches(recipientId);

		List<Message> pendingMessages=getPendingMessages(recipientId);

		Message klipMessage=new Message();
		klipMessage.setSenderId(recipientId);
		klipMessage.setUnixDate(System.currentTimeMillis()/1000);
		Klip klip=new Klip();
		klip.setKlipId(klipId);
		klip.setPortrait(isPortrait);
		klipMessage.setKlip(klip);
		klipMessage.setKlipThumbnailPath(thumbnailPath);
		klipMessage.setSentByMe(true);
		klipMessage.setStatus(Status.PENDING);
		pendingMessages.add(0,klipMessage);

		if (comment!=null && comment.trim().length()>0) {
			Message textMessage=new Message();
			textMessage.setSenderId(recipientId);
			textMessage.setUnixDate(System.currentTimeMillis()/1000);
			textMessage.setText(comment);
			textMessage.setSentByMe(true);
			textMessage.setStatus(Status.PENDING);
			// The comment is inserted after the klip at index 0, so it sits ahead of the klip; the
			// nested link lets removal of the klip also remove the comment.
			pendingMessages.add(0, textMessage);

			klipMessage.setNestedTextMesssage(textMessage);
		}

	}

	/**
	 * Maps one check to a status: past the limit ERROR, not uploaded PENDING, uploaded but no klip
	 * ERROR, processed PROCESSED with the fresh klip stored on the message, otherwise SENT; a
	 * KlipService exception gives SENT so polling goes on.
	 */
	private Message.Status checkKlipMessageStatus(Message message,int checkCounter) {
		String klipId=message.getKlip().getKlipId();

		Message.Status status;
		// With a 1 second delay and 2 second period, counters 0 to 99 run at 1 to 199 seconds and
		// counter 100 at 201 seconds returns ERROR, about 3.4 minutes.
		if (checkCounter>=MAX_STATUS_UPDATE_CHECKS) {
			status=Message.Status.ERROR;
		}
		else {
			boolean isUploaded=klipUploadInfoDao.isUploaded(klipId);
			if (!isUploaded) {
				status=Message.Status.PENDING;
			}
			else {
				try {
					Klip klip=klipService.getKlip(klipId, true);
					if (klip==null) {
						status=Message.Status.ERROR;
					}
					else if (klip!=null && klip.isProcessed()) {
						message.setKlip(klip);
						status=Message.Status.PROCESSED;
					}
					else {
						status=Message.Status.SENT;
					}
				} catch (Exception e) {
					logger.warn(e.getMessage(),e);
					status=Message.Status.SENT;
				}
			}

		}

		return status;
	}


	@Override
	public void onTypingStatusUpdate(String senderId, boolean typing) {
	}


	@Override
	public void onMessage(String senderId, String message) {
		// A new incoming message invalidates that sender's cached pages and all conversations.
		clearCaches(senderId);
	}


	@Override
	public void onReadMessages(String senderId, int readCount) {
		clearCaches(senderId);
	}

	/**
	 * deleteMatching is given only the sender id, while the conversations cache is emptied whole
	 * rather than per sender.
	 */
	private void clearCaches(String senderId) {
		messagesCache.deleteMatching(senderId);
		conversationsCache.deleteAll();
	}

	@Override
	public void onNotification(Notification notification) {
		//TODO
		//Do we need this anymore?
		//How do you handle non-Klip type of notifications (like like/gift/comment) for a pending message?
	}

	@Override
	public void onGenericNotification() {
	}

	@Override
	public void onNewKlipNotification(String senderId, String klipId) {
		clearCaches(senderId);
		// Pending lists are scanned only for a logged-in user; the sender's caches are cleared
		// either way.
		if(userSessionService.isUserLoggedIn()) {
			//removing this klip from pending messages:
			for (Map.Entry<String,List<Message>> entry : recipientId2PendingMessages.entrySet()) {
				String recipientId=entry.getKey();
				List<Message> pendingMessages=entry.getValue();

				if(pendingMessages!=null) {
					boolean shouldClearCache=false;
					synchronized (pendingMessages) {
						Iterator<Message> it=pendingMessages.iterator();
						while (it.hasNext()) {
							Message pendingMessage=it.next();
							// The first pending message of any recipient with this klip id is
							// matched; the klip is fetched while the list lock is held.
							if(pendingMessage.getKlip()!=null && pendingMessage.getKlip().getKlipId()!=null && pendingMessage.getKlip().getKlipId().equals(klipId)) {
								shouldClearCache=true;
								logger.debug("removing pending message "+pendingMessage);
								pendingMessages.remove(pendingMessage);

								//get the processed klip info from the API
								Klip klip=klipService.getKlip(klipId, true);
								pendingMessage.setKlip(klip);
								pendingMessage.setStatus(Message.Status.PROCESSED);


								if (pendingMessage.getNestedTextMesssage()!=null) {
									logger.debug("removing pending nested text message "+pendingMessage.getNestedTextMesssage());
									pendingMessages.remove(pendingMessage.getNestedTextMesssage());
									pendingMessage.getNestedTextMesssage().setStatus(Status.PROCESSED);
								}

								// The list was changed through remove, not the iterator, so the
								// loop must stop here; advancing the iterator would throw
								// ConcurrentModificationException.
								break;
							}

						}
					}

					if (shouldClearCache) {
						// The recipient's cache is cleared in addition to the sender's, since the
						// pending entry belonged to this recipient.
						clearCaches(recipientId);
					}

				}

			}

		}
	}

	@Override
	public boolean retrySend(Message message) {
		logger.debug("retry sending: "+message);

		// Status is set to PENDING up front so the message shows as sending during the retry.
		message.setStatus(Status.PENDING);

		boolean success;

		// Only text messages are resent; a klip message returns true and keeps the PENDING status
		// set above.
		if (message.getKlip()==null) {
			try {
				success=sendTextMessage(message);
			} catch(Exception e) {
				logger.warn(e.getMessage(),e);
				success=false;
			}
			if(success) {
				// getSenderId holds the recipient, matching the key the message was stored under
				// in sendKlipMessage.
				List<Message> pendingMessages=getPendingMessages(message.getSenderId());
				pendingMessages.remove(message);
				clearCaches(message.getSenderId());
				message.setUnixDate(System.currentTimeMillis()/1000);
				message.setStatus(Status.PROCESSED);
			}
			else {
				message.setUnixDate(System.currentTimeMillis()/1000);
				message.setStatus(Status.ERROR);
			}
		}
		else {
			//klip messages are not re-sent here
			success=true;
		}

		return success;
	}

	@Override
	public void clearLoadingMessages() {
		// Locks the list to iterate it; a timer finishing at the same moment waits on this lock
		// before removing itself.
		synchronized (loadingMessageTimers) {
			Iterator<Timer> it=loadingMessageTimers.iterator();
			while(it.hasNext()) {
				Timer timer=it.next();
				try {
					timer.cancel();
					timer.purge();
					it.remove();
				} catch (Exception e) {
					logger.warn(e.getMessage(),e);
				}
			}
		}
		// Clearing the identity set lets the same messages be polled again on a later load.
		polledMessages.clear();

	}

	@Override
	public void onSignout(String uid) {
		logger.debug(uid+" signed out, clearing pending messages ...");
		// Only pending lists are dropped; running timers and caches are left for
		// clearLoadingMessages and later invalidations.
		recipientId2PendingMessages.clear();
	}

}
