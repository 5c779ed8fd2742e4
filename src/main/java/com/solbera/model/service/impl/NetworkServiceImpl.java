/*
 * Keeps the shared RestTemplate's HTTP client in step with the device's network and tells
 * registered listeners when the network changes. init looks up the connectivity and Wi-Fi
 * managers, builds a first client through setupConnections and registers a connectivity broadcast
 * receiver. On each broadcast the receiver fingerprints the active network: a changed fingerprint
 * rebuilds the client and calls onNetworkConnected, and no active network calls
 * onNetworkDisconnected. The fingerprint and the listener list are the state shared between the
 * receiver and callers.
 */
package com.solbera.model.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.NetworkStatusListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Singleton
public class NetworkServiceImpl implements NetworkService {
	private static Logger logger = LoggerFactory.getLogger(NetworkServiceImpl.class);

	private Context context;
	private RestTemplate restTemplate;
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	/**
	 * Milliseconds (30 seconds), applied to every request factory setupConnections builds,
	 * including after each network change.
	 */
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	/**
	 * The receiver iterates over a snapshot, so a listener added or removed during a notification
	 * does not disturb it.
	 */
	private CopyOnWriteArrayList<NetworkStatusListener> listeners = new CopyOnWriteArrayList<NetworkStatusListener>();
	/**
	 * Stays null until the first connected broadcast and keeps its value across disconnects, so
	 * reconnecting to the same network fires no onNetworkConnected.
	 */
	private String currentConnectionId;

	/**
	 * The injected RestOperations must be a RestTemplate or the cast fails; setupConnections
	 * changes its factory and interceptors in place.
	 */
	@Inject
	public NetworkServiceImpl(Context context, RestOperations restTemplate) {
		this.context = context;
		this.restTemplate = (RestTemplate) restTemplate;
	}

	/**
	 * Guice calls this after construction; it must run before any other method, since they all use
	 * the managers set here.
	 */
	@Inject
	public void init() {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		setupConnections();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context cntxt, Intent intent) {
				// Only a changed fingerprint rebuilds the HTTP client and reports connected. A
				// broadcast with no active network goes to onNetworkDisconnected.
				if (isConnectedToADifferentNetwork()) {
					// Replaces the HTTP client, closing the previous one and with it the
					// connections opened on the former network.
					setupConnections();

					if (!listeners.isEmpty()) {
						for (NetworkStatusListener listener : listeners) {
							listener.onNetworkConnected();
						}
					}
				} else if (!isConnected()) {
					if (!listeners.isEmpty()) {
						for (NetworkStatusListener listener : listeners) {
							listener.onNetworkDisconnected();
						}
					}
				}
			}
		}, filter);
	}

	private boolean isConnectedToADifferentNetwork() {
		boolean differentNetwork = false;

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// No active network, or one neither connected nor connecting, leaves the fingerprint as it
		// was and returns false.
		if ((networkInfo != null) && networkInfo.isConnectedOrConnecting()) {
			// Type, detailed state, state and subtype joined by underscores, plus the SSID on
			// Wi-Fi, e.g. MOBILE_CONNECTED_CONNECTED_LTE; a move to Wi-Fi, to another SSID, or a
			// change of state changes it.
			StringBuilder sb = new StringBuilder(networkInfo.getTypeName());
			sb.append('_').append(networkInfo.getDetailedState().name()).append('_');
			sb.append(networkInfo.getState().name()).append('_');
			sb.append(networkInfo.getSubtypeName());

			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				sb.append('_').append(wifiInfo.getSSID());
			}

			String newConnectionId = sb.toString();

			// The first fingerprint is only recorded, so the first broadcast after start is not
			// reported as a change.
			if ((currentConnectionId == null) && networkInfo.isConnectedOrConnecting()) {
				currentConnectionId = newConnectionId;
			} else if (!(newConnectionId.equals(currentConnectionId))) {
				currentConnectionId = newConnectionId;
				differentNetwork = true;
			} else {
				currentConnectionId = newConnectionId;
			}
		}

		return differentNetwork;
	}

	@Override
	public void setupConnections() {
		ClientHttpRequestFactory defaultRequestFactory = restTemplate.getRequestFactory();

		// Only this factory type can hold an AndroidHttpClient, which is closed before being
		// replaced.
		if (defaultRequestFactory instanceof HttpComponentsClientHttpRequestFactory) {
			HttpComponentsClientHttpRequestFactory requestFactory = (HttpComponentsClientHttpRequestFactory) defaultRequestFactory;

			if ((requestFactory.getHttpClient() != null) && (requestFactory.getHttpClient() instanceof AndroidHttpClient)) {
				AndroidHttpClient oldHttpClient = (AndroidHttpClient) requestFactory.getHttpClient();

				oldHttpClient.close();
			}
		}

		// The first argument is the User-Agent sent with each request.
		HttpClient httpClient = AndroidHttpClient.newInstance("klip-application", context);
		httpClient.getConnectionManager().closeExpiredConnections();
		httpClient.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);

		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
		requestFactory.setConnectTimeout(connectTimeout);
		requestFactory.setReadTimeout(readTimeout);

		restTemplate.setRequestFactory(requestFactory);
		
		ClientHttpRequestInterceptor klipRequestInterceptor = new KlipClientHttpRequestInterceptor();

		// A new ArrayList is built here each time so the add below works on a list this method
		// created.
		if (restTemplate.getInterceptors() == null) {
			restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
		} else {
			restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>(restTemplate.getInterceptors()));
		}

		// All KlipClientHttpRequestInterceptor instances are equal, so repeated calls keep exactly
		// one in the list.
		if (!restTemplate.getInterceptors().contains(klipRequestInterceptor)) {
			restTemplate.getInterceptors().add(klipRequestInterceptor);
		}
	}
	
	@Override
	public boolean isConnected() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		return ((networkInfo != null) && networkInfo.isConnectedOrConnecting());
	}
	
	@Override
	public void addNetworkConnectedListner(NetworkStatusListener listener) {
		// A listener already registered is ignored, so it hears each event once.
		listeners.addIfAbsent(listener);
	}

	@Override
	public void removeNetworkConnectedListner(NetworkStatusListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getNetworkType() {
		// Null with no active network; otherwise WiFi, or type plus subtype such as MOBILE LTE,
		// whether or not the network is connected.
		String networkType = null;
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			String typeName = networkInfo.getTypeName();

			if ((typeName != null) && typeName.equalsIgnoreCase("WIFI")) {
				networkType = "WiFi";
			} else {
				networkType = networkInfo.getTypeName() + " " + networkInfo.getSubtypeName();
			}
		}

		return networkType;
	}

	private static class KlipClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

		@Override
		public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
			// required to force support compressed content in response
			request.getHeaders().set("Accept-Encoding", "gzip, deflate");
			return execution.execute(request, body);
		}

		/**
		 * A constant hash and a type-only equals make every instance interchangeable, which the
		 * contains check in setupConnections relies on.
		 */
		@Override
		public int hashCode() {
			return 1;
		}

		@Override
		public boolean equals(Object obj) {
			return ((obj != null) && (obj instanceof KlipClientHttpRequestInterceptor));
		}
		
	}
}
