/*
 * Calls a remote service at the injected queueUrl to get Gmail and Yahoo contact request URLs, to
 * read a webmail status, to post webmail credentials for a fetch, and to disable webmail for the
 * current user. Each method takes the current session from UserSessionService and copies it into a
 * parameter map with putAll. RestOperations or UriTemplate then fills the {…} variables of the URL
 * templates from that map. Dependencies arrive by setter injection, so a method relies on its
 * setters having run first.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.application.KlipApplication;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.WebConnectService;
import com.solbera.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriTemplate;

@Singleton
public class WebConnectServiceImpl implements WebConnectService {

	/**
	 * For the GET templates, each {name} is filled from the map passed to getForObject, so every
	 * name must be a key there after putAll and any explicit puts.
	 */
	private static final String DISABLE_WEBMAIL_URL = "/app/disablewebmailuser/{uid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static final String GMAIL_REQUEST_URL = "/app/googlecontact/requesturl/{uid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

	/**
	 * Only {uid} and {hash} are URL variables here; caller, ts and sign travel in the POST form
	 * body instead.
	 */
	private static final String OPENIVITER_FETCH_URL = "/app/openinviter/{uid}?h={hash}";

	private static final String WEBMAIL_STATUS_URL = "/app/webmailstatus/{uid}?source={service}&caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static final String YAHOO_REQUEST_URL = "/app/yahoocontact/requesturl/{uid}?caller={caller}&ts={ts}&sign={sign}&h={hash}";

	private static Logger logger = LoggerFactory.getLogger(WebConnectServiceImpl.class);

	private String apiUrl;

	/**
	 * Prefix for every template. The templates start with '/', so the call URL is queueUrl
	 * followed directly by, for example, /app/webmailstatus/{uid}?....
	 */
	private String queueUrl;

	private RestOperations restOperations;

	private UserSessionService userSessionService;

	private UsersServiceImpl usersService;

	@Inject
	public void setUsersService(UsersServiceImpl usersService) {
		this.usersService = usersService;
	}

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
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

	@Override
	public String getGmailRequestUrl() {

		UserSession userSession = userSessionService.getCurrentUserSession();

		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);

		String callUrl = queueUrl + GMAIL_REQUEST_URL;

		// There is no try here, so a failed request throws out of this method, unlike the two
		// boolean methods below, which log and return false.
		String url = restOperations.getForObject(callUrl, String.class, params);
		return url;
	}

	@Override
	public String getYahooRequestUrl() {

		UserSession userSession = userSessionService.getCurrentUserSession();

		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);

		String callUrl = queueUrl + YAHOO_REQUEST_URL;

		String url = restOperations.getForObject(callUrl, String.class, params);
		return url;
	}

	@Override
	public String getWebmailStatus(String service) {
		UserSession userSession = userSessionService.getCurrentUserSession();

		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);
		// Supplies {service}, which becomes the source query parameter.
		params.put("service", service);

		String callUrl = queueUrl + WEBMAIL_STATUS_URL;

		String status = restOperations.getForObject(callUrl, String.class, params);
		return status;
	}

	@Override
	public boolean fetchWebmailByOpenInviter(String provider, String email, String password) {
		boolean success = false;

		UserSession userSession = userSessionService.getCurrentUserSession();

		// Form body for the POST. A LinkedMultiValueMap keeps insertion order, and each key here
		// holds a single value.
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("caller", userSession.getCaller());
		// ts is sent as a plain decimal string, for example 12345 becomes "12345".
		map.add("ts", String.format("%d", userSession.getTs()));
		map.add("sign", userSession.getSign());
		map.add("uid", userSession.getUid());
		map.add("provider", provider);
		map.add("email", email);
		map.add("password", password);

		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);
		// Runs before the template is expanded, so whatever it adds to params is available to
		// {uid} and {hash}.
		DeviceIdUtils.putDeviceIdHash(KlipApplication.getAppContext(), params);

		UriTemplate template = new UriTemplate(OPENIVITER_FETCH_URL);
		// The URI is expanded once here, and the finished string is what gets posted to.
		String inviteUri = queueUrl + template.expand(params).toString();
		try {
			String result = restOperations.postForObject(inviteUri, map, String.class);
			// Only the exact body "success" counts; any other body, a null body or a caught
			// exception leaves the result false.
			if (result != null && result.equals("success")) {
				success = true;
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return success;
	}

	@Override
	public boolean disableWebmailUser() {
		boolean success = false;
		UserSession userSession = userSessionService.getCurrentUserSession();

		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);

		String callUrl = queueUrl + DISABLE_WEBMAIL_URL;
		String result;
		try {
			result = restOperations.getForObject(callUrl, String.class, params);
			// The user cache is cleared only on success, so after a failed disable the cached
			// statuses stay.
			if (result != null && result.equals("success")) {
				success = true;
				// The cached user still has the webmail statuses from before.
				usersService.clearUserCache(userSession.getUid());
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return success;
	}
}
