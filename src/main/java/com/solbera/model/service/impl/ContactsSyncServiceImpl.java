/*
 * Sends a user's address-book contacts to the server in one signed POST and reports whether the
 * server acknowledged it. uploadContacts first requires a logged-in session and then builds the
 * JSON body through Contact.jsonFormat. Next it fills the URI template variables from the current
 * UserSession plus a device id hash and the user id, and posts with a JSON content type. The
 * injected collaborators must all be set before the first call.
 */
package com.solbera.model.service.impl;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.domain.Contact;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.ContactsSyncService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.DeviceIdUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

/**
 * Uploads address-book contacts for a user. The body is Contact.jsonFormat(list):
 * {"source": "addressbook", "completed": true, "friends": [{"firstname", "lastname", "birthday"?,
 * "originidentifier", "emails": [...]}]}; the answer is an ack {"success": true}.
 */
@Singleton
public class ContactsSyncServiceImpl implements ContactsSyncService {

	/**
	 * RestOperations fills each {name} placeholder from the params map by key, so the map must
	 * hold caller, ts, sign, hash and userId when the post runs.
	 */
	private static final String UPLOAD_CONTACTS_URI = "/users/{userId}/contacts?caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static Logger logger = LoggerFactory.getLogger(ContactsSyncServiceImpl.class);

	private RestOperations restOperations;
	private UserSessionService userSessionService;
	private Context context;
	private String apiUrl;

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}

	@Inject
	public void setContext(Context context) {
		this.context = context;
	}

	@Inject
	public void setApiUrl(@Named("apiUrl") String apiUrl) {
		this.apiUrl = apiUrl;
	}

	/**
	 * False without a logged-in user, when no contact can be sent (no first name or no e-mail),
	 * or when the server does not acknowledge with success true.
	 */
	@Override
	public boolean uploadContacts(final ArrayList<Contact> contacts, final String userId) {
		if (!userSessionService.isUserLoggedIn()) {
			return false;
		}
		String json = Contact.jsonFormat(contacts);
		if (json.length() == 0) {
			return false;
		}

		UserSession userSession = userSessionService.getCurrentUserSession();
		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);
		params.put("hash", DeviceIdUtils.getDeviceIdHash(context));
		params.put("userId", userId);

		HttpHeaders headers = new HttpHeaders();
		// The body is sent as UTF-8 JSON so names outside ASCII keep their characters. The answer
		// is requested as JSON so it can be read into a Map.
		headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		HttpEntity<String> httpEntity = new HttpEntity<String>(json, headers);

		try {
			Map<String, Object> result = restOperations.postForObject(apiUrl + UPLOAD_CONTACTS_URI, httpEntity, Map.class, params);
			// Only a Boolean true under "success" counts; a missing key, the string "true" or a
			// null response all give false.
			return result != null && Boolean.TRUE.equals(result.get("success"));
		} catch (RestClientException e) {
			// Failures that RestOperations reports as RestClientException end here as false, while
			// other runtime exceptions still reach the caller.
			logger.warn("Could not upload " + contacts.size() + " contacts for user " + userId, e);
			return false;
		}
	}
}
