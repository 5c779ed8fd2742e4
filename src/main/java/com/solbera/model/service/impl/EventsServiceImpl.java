/*
 * Stores analytics events on the device and uploads them in batches, and also posts klip start,
 * end, view and watch notices straight to apiUrl. send fills in each Event's user, device and
 * build super properties and saves it through eventDao. onStartCommand starts one timer task that
 * runs every SEND_EVENTS_PERIOD ms. Each run walks every user id the dao reports, posts that
 * user's stored events as JSON to queueUrl and deletes only the batches the server accepts.
 * scheduleStarted, guarded by the timer's lock, ties scheduling, the upload runs and onDestroy
 * together; onDestroy stops the timer.
 */
package com.solbera.model.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.EventDao;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.PingResult;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.EventsService;
import com.solbera.model.service.PingService;
import com.solbera.model.service.UserNotLoggedInException;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.DeviceIdUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

import roboguice.service.RoboService;

@Singleton
public class EventsServiceImpl extends RoboService implements EventsService {
	/**
	 * Spring expands each {name} from the params map at post time, so every variable in a template
	 * needs a matching key with the same case; the watch template uses klipId while the others use
	 * klipid.
	 */
	private static final String VIEW_KLIP_URI = "/viewklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String END_KLIP_URI = "/endklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String START_KLIP_URI = "/startklip/{klipid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String WATCH_URI = "/watch/{klipId}?duration={duration}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String EVENT_URI = "/app/remoteevents?bg=1&h={hash}";
	/**
	 * Milliseconds between upload runs: 60000 ms is one minute.
	 */
	private static final long SEND_EVENTS_PERIOD = 60000;
	private static Logger logger = LoggerFactory.getLogger(EventsServiceImpl.class);
	private PingService pingService;
	private UserSessionService userSessionService;
	private RestOperations restOperations;
	private String apiUrl;
	private EventDao eventDao;
	private String queueUrl;
	private Context context;
	private ApplicationVersionService applicationVersionService;
	/**
	 * Its monitor also guards scheduleStarted; once cancelled in onDestroy, a java.util.Timer
	 * accepts no further tasks.
	 */
	private final Timer timer = new Timer();
	private boolean scheduleStarted = false;
	/**
	 * Zero means the code has not been read yet; initVersionCode fills it on first use.
	 */
	private int versionCode = 0;
	private TelephonyManager telephonyManager;

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}

	@Inject
	public void setPingService(PingService pingService) {
		this.pingService = pingService;
	}

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}

	@Inject
	public void setApiUrl(@Named("apiUrl") String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@Inject
	public void setQueueUrl(@Named("queueUrl") String queueUrl) {
		this.queueUrl = queueUrl;
	}

	@Inject
	public void setEventDao(EventDao eventDao) {
		this.eventDao = eventDao;
	}

	@Inject
	public void setContext(Context context) {
		this.context = context;
		// The TelephonyManager is looked up once here, so addCountrySuperProperty depends on this
		// setter having run.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Inject
	public void setApplicationVersionService(ApplicationVersionService applicationVersionService) {
		this.applicationVersionService = applicationVersionService;
	}

	/**
	 * Reads the build code only while the field is 0, so a real code of 0 would be read again on
	 * every call.
	 */
	private void initVersionCode() {
		if (versionCode == 0)
			versionCode = applicationVersionService.getCurrentApplicationVersion().getCode();
	}

	/**
	 * Posts only when a current session exists: a null session makes putAll throw, the catch
	 * swallows any exception, and userSession stays null. The session's putAll is the only source
	 * here for the caller, ts, sign and hash template variables; klipid is added after it.
	 */
	@Override
	public void eventStartKlip(String klipId) {
		Map<String, Object> params = new HashMap<String, Object>();
		UserSession userSession = null;
		try {
			userSession = userSessionService.getCurrentUserSession();
			userSession.putAll(params);
		} catch (Exception e1) {
		}
		if (userSession != null) {
			params.put("klipid", klipId);
			Map retVal = restOperations.postForObject(apiUrl + START_KLIP_URI, null, Map.class, params);
		}
	}

	/**
	 * Same session handling as eventStartKlip, posting to END_KLIP_URI.
	 */
	@Override
	public void eventCompletedKlip(String klipId) {
		Map<String, Object> params = new HashMap<String, Object>();
		UserSession userSession = null;
		try {
			userSession = userSessionService.getCurrentUserSession();
			userSession.putAll(params);
		} catch (Exception e1) {
		}
		if (userSession != null) {
			params.put("klipid", klipId);
			Map retValue = restOperations.postForObject(apiUrl + END_KLIP_URI, null, Map.class, params);
		}
	}

	/**
	 * Same session handling as eventStartKlip, posting to VIEW_KLIP_URI.
	 */
	@Override
	public void eventViewKlip(String klipId) {
		Map<String, Object> params = new HashMap<String, Object>();
		UserSession userSession = null;
		try {
			userSession = userSessionService.getCurrentUserSession();
			userSession.putAll(params);
		} catch (Exception e1) {
		}
		if (userSession != null) {
			params.put("klipid", klipId);
			Map retValue = restOperations.postForObject(apiUrl + VIEW_KLIP_URI, null, Map.class, params);
		}
	}

	@Override
	public void watch(String klipId, int duration) {
		Map<String, Object> params = new HashMap<String, Object>();
		UserSession userSession = null;
		try {
			// Like the klip start, end and view events, this posts only with a session. Only
			// UserNotLoggedInException is swallowed.
			userSession = userSessionService.getCurrentUserSession();
			// Here a null session is checked instead of being left to throw.
			if (userSession != null)
				userSession.putAll(params);
		} catch (UserNotLoggedInException e) {
		}
		if (userSession == null)
			return;
		params.put("klipId", klipId);
		params.put("duration", duration);
		Map retValue = restOperations.postForObject(apiUrl + WATCH_URI, null, Map.class, params);
	}

	/**
	 * Super properties come from the first of these that applies: the event's own non-empty map,
	 * the logged-in session, the latest ping result, or the ping service's defaults. The fixed
	 * properties below are then added to whichever map was chosen.
	 */
	@Override
	public void send(Event event) {
		// Only a null uid is replaced; a uid set by the caller is kept.
		if (event.getUid() == null)
			event.setUid(userSessionService.getLoggedInUserId());
		if (event.getSuperProperties() == null || event.getSuperProperties().isEmpty()) {
			if (userSessionService.isUserLoggedIn()) {
				event.setSuperProperties(userSessionService.getCurrentUserSession().getSuperProperties());
			} else {
				PingResult pingResult = pingService.getLatestPingResult();
				if (pingResult != null) {
					event.setSuperProperties(pingResult.getSuperProperties());
				} else {
					event.setSuperProperties(pingService.getDefaultSuperProperties());

					logger.debug(
							"A {} event was sent before the first ping call was made or before it finished, using default super-properties {} ",
							event.getName(), event.getSuperProperties());
				}
			}
		}
		// distinct_id is the user id when logged in and the device id otherwise, so a guest's
		// events on one device share one id.
		event.addSuperProperty("distinct_id",
				userSessionService.isUserLoggedIn() ? userSessionService.getLoggedInUserId() : DeviceIdUtils
						.getDeviceId(context));
		event.addSuperProperty("Timezone-offset", timeOffsetInMinutes() + "");
		initVersionCode();
		event.addSuperProperty("Client-build", versionCode + "");
		event.addSuperProperty("Session-source", "Android");
		event.addSuperProperty("Guest-user", userSessionService.isUserLoggedIn() ? "No" : "Yes");
		event.addSuperProperty("Device-model", DeviceIdUtils.getDeviceModel());
		// fix country convention
		String country = (String) event.getSuperProperties().get("Country");
		// Both the capitalised and the lower-case key count; only when both are missing or blank
		// is a country looked up, and it is stored under Country.
		if (country == null || country.trim().length() == 0) {
			country = (String) event.getSuperProperties().get("country");
			if (country == null || country.trim().length() == 0) {
				addCountrySuperProperty(event);
			}
		}
		Object osSuperProperty = event.getSuperProperties().get("OS");
		// A missing OS or the literal android, in any case, is replaced by the integer SDK level,
		// e.g. 33; any other OS value is kept. The exception is created only so the log records
		// the calling stack.
		if (osSuperProperty == null || osSuperProperty.toString().equalsIgnoreCase("android")) {
			String message = "Overwriting OS super property from  " + osSuperProperty + " to "
					+ android.os.Build.VERSION.SDK_INT;
			logger.warn(message, new Exception(message));
			event.addSuperProperty("OS", android.os.Build.VERSION.SDK_INT);
		}
		event.upperCaseFirstLetterOnProperties();
		logger.debug("Saving: {} ", event);
		// Only stored here; the timer's sendEvents uploads it later.
		eventDao.save(event);
	}

	private void addCountrySuperProperty(Event event) {
		String country = null;
		try {
			// Phone type 4 reads the SIM country and any other type reads the network country. A
			// RuntimeException from these calls is logged and treated as no country; a null or
			// blank result falls back to the default locale's country, which can itself be empty.
			if (telephonyManager.getPhoneType() == 4)
				country = telephonyManager.getSimCountryIso();
			else
				country = telephonyManager.getNetworkCountryIso();
		} catch (RuntimeException e) {
			logger.warn(e.getMessage(), e);
		}
		if (country == null || country.trim().length() == 0)
			country = Locale.getDefault().getCountry();
		event.addSuperProperty("Country", country);
	}

	/**
	 * Runs on the timer thread and does nothing once onDestroy has cleared scheduleStarted.
	 */
	private void sendEvents() {
		if (scheduleStarted) {
			List<String> uids = eventDao.findUserIds();
			if (uids != null && !uids.isEmpty()) {
				for (String uid : uids) {
					sendEvents(uid);
				}
			}
		}
	}

	/**
	 * Pages through one user's stored events with lastId as a cursor: each batch sets lastId to
	 * its last event id, and the next findEvents call starts from there. For example, batches with
	 * ids 1–50 and then 51–70 give lastId 50 and then 70, and the loop ends on the first null or
	 * empty batch. A batch whose post fails is not deleted, so it is sent again on a later run,
	 * when lastId restarts at 0.
	 */
	private void sendEvents(String uid) {
		long lastId = 0;
		// Reused across batches; its events and uid entries are overwritten on each pass.
		JSONObject json = new JSONObject();
		List<Long> sentEventIds = new ArrayList<Long>();
		while (true) {
			List<Event> events = eventDao.findEvents(uid, lastId);
			if (events != null && !events.isEmpty()) {
				// sentEventIds holds only the current batch, so delete removes just what this post
				// carried.
				sentEventIds.clear();
			} else
				break;
			try {
				JSONArray jsonArray = new JSONArray();
				for (Event event : events) {
					jsonArray.put(toJSON(event));
					sentEventIds.add(event.getId());
					lastId = event.getId();
				}
				json.put("events", jsonArray);
				json.put("uid", uid);
				boolean postEventsSuccess = postEvents(json.toString());
				if (postEventsSuccess) {
					eventDao.delete(sentEventIds);
				}
			} catch (Exception e) {
				// An error is logged and the loop continues from the current lastId.
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Copies each entry onto the event object; null or empty maps add nothing.
	 */
	private void addSuperProperties(JSONObject json, Map<String, Object> superProperties) throws JSONException {
		if (superProperties == null || superProperties.isEmpty())
			return;
		for (Map.Entry<String, Object> entry : superProperties.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Flattens an event into one object with its name, createdat timestamp, properties and then
	 * super properties; a super property replaces any property with the same key.
	 */
	private JSONObject toJSON(Event event) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("event", event.getName());
		json.put("createdat", Event.formatedTimestamp(event.getTimestamp()));
		if (event.getProperties() != null && !event.getProperties().isEmpty()) {
			for (Map.Entry<String, Object> prop : event.getProperties().entrySet()) {
				json.put(prop.getKey(), prop.getValue());
			}
		}
		addSuperProperties(json, event.getSuperProperties());
		return json;
	}

	/**
	 * Returns true only when the response body is exactly success; any other body, including null,
	 * leaves the batch stored. DeviceIdUtils.putDeviceIdHash, given the service's own application
	 * context, must supply the hash variable of EVENT_URI.
	 */
	private boolean postEvents(String json) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
		List<MediaType> l = new ArrayList<MediaType>();
		l.add(MediaType.ALL);
		headers.setAccept(l);
		HttpEntity<String> httpEntity = new HttpEntity<String>(json, headers);
		Map<String, Object> urlVariables = new HashMap<String, Object>();
		DeviceIdUtils.putDeviceIdHash(getApplicationContext(), urlVariables);
		ResponseEntity<String> responseEntity = restOperations.postForEntity(queueUrl + EVENT_URI, httpEntity,
				String.class, urlVariables);
		return "success".equals(responseEntity.getBody());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; only start commands drive the service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start command; the guard in scheduleSendEvents keeps a single timer
		// task.
		scheduleSendEvents();
		return super.onStartCommand(intent, flags, startId);
	}

	private void scheduleSendEvents() {
		synchronized (timer) {
			if (!scheduleStarted) {
				// Set before scheduling: the first run starts at once on the timer thread and
				// sends nothing unless it sees the flag.
				scheduleStarted = true;
				// A delay of 0 runs the first upload at once, then once per SEND_EVENTS_PERIOD.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						sendEvents();
					}
				}, 0, SEND_EVENTS_PERIOD);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the timer and clears the flag under the same lock used for scheduling; a run
		// already in progress finishes, but no later run is started.
		synchronized (timer) {
			if (scheduleStarted) {
				timer.cancel();
				timer.purge();
				scheduleStarted = false;
			}
		}
		super.onDestroy();
	}

	private int timeOffsetInMinutes() {
		Date date = new Date();
		TimeZone timeZone = TimeZone.getDefault();
		// TimeZone.getOffset includes daylight saving at the current instant. For example,
		// UTC+05:30 gives 19800000 ms / 60000 = 330, and UTC−05:00 gives −300.
		return timeZone.getOffset(date.getTime())/60000;
	}

}
