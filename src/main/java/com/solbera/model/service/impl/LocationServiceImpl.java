package com.solbera.model.service.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.domain.Place;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.LocationAvailableListener;
import com.solbera.model.service.LocationService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.impl.cache.Cache;
import com.solbera.model.service.impl.cache.CacheEntry;
import com.solbera.model.service.impl.cache.CacheEntryLoader;
import com.solbera.model.service.impl.cache.CacheUtils;
import com.solbera.utils.DeviceIdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

/**
 * Device location from the LocationManager (GPS and network providers) and the places near a
 * point from the API: GET /getplaces?lat=&lng=&q= answers a JSON array of
 * {"foursquareid": "...", "name": "..."}. Places are cached in placesCache per position
 * (rounded to 3 decimals, about 100 m) and keywords. Location updates are requested only while
 * a LocationAvailableListener is registered; they arrive on the main looper.
 */
@Singleton
public class LocationServiceImpl implements LocationService, LocationListener {

	private static final String GET_PLACES_URI_AUTH = "/getplaces?lat={lat}&lng={lng}&q={keywords}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	private static final String GET_PLACES_URI_ANONYMOUS = "/getplaces?lat={lat}&lng={lng}&q={keywords}&h={hash}";

	/**
	 * A last known fix older than this is not handed to a new listener at once.
	 */
	private static final long FRESH_LOCATION_AGE = 5 * 60 * 1000;
	private static final long MIN_UPDATE_TIME = 10 * 1000;
	private static final float MIN_UPDATE_DISTANCE = 50;

	private static Logger logger = LoggerFactory.getLogger(LocationServiceImpl.class);

	private RestOperations restOperations;
	private String apiUrl;
	private Context context;
	private UserSessionService userSessionService;
	private Cache<Place[]> placesCache;

	private final List<LocationAvailableListener> listeners = new CopyOnWriteArrayList<LocationAvailableListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile Location lastLocation;
	private boolean updatesRequested = false;

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}

	@Inject
	public void setApiUrl(@Named("apiUrl") String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@Inject
	public void setContext(Context context) {
		this.context = context;
	}

	@Inject
	public void setUserSessionService(UserSessionService userSessionService) {
		this.userSessionService = userSessionService;
	}

	@Inject
	public void setPlacesCache(@Named("placesCache") Cache placesCache) {
		this.placesCache = placesCache;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Places near the current location; an empty list while the location is unknown.
	 */
	@Override
	public List<Place> getPlaces() {
		Location location = getCurrentLocation();
		if (location == null) {
			return new ArrayList<Place>();
		}
		return getPlaces(location.getLatitude(), location.getLongitude(), null);
	}

	@Override
	public List<Place> getPlaces(double latitude, double longitude, final String keywords) {
		final Map<String, Object> params = new HashMap<String, Object>();
		String path = GET_PLACES_URI_ANONYMOUS;
		if (userSessionService.isUserLoggedIn()) {
			UserSession userSession = userSessionService.getCurrentUserSession();
			userSession.putAll(params);
			path = GET_PLACES_URI_AUTH;
		}
		params.put("hash", DeviceIdUtils.getDeviceIdHash(context));
		params.put("lat", latitude);
		params.put("lng", longitude);
		params.put("keywords", keywords == null ? "" : keywords.trim());

		final String requestPath = path;
		final String key = String.format(Locale.US, "%.3f,%.3f,%s", latitude, longitude, keywords == null ? "" : keywords.trim());

		Place[] places = placesCache.get(new CacheEntryLoader<Place[]>() {

			@Override
			public String getKey() {
				return key;
			}

			@Override
			public CacheEntry<Place[]> loadCacheEntry() {
				ResponseEntity<Place[]> responseEntity = restOperations.exchange(apiUrl + requestPath, HttpMethod.GET, null, Place[].class, params);
				return CacheUtils.buildCacheEntry(responseEntity);
			}
		});

		return places == null ? new ArrayList<Place>() : new ArrayList<Place>(Arrays.asList(places));
	}

	/**
	 * The last fix received, else the newest last known location of the enabled providers, else
	 * null.
	 */
	@Override
	public Location getCurrentLocation() {
		if (lastLocation != null) {
			return lastLocation;
		}
		Location best = null;
		LocationManager locationManager = getLocationManager();
		for (String provider : locationManager.getProviders(true)) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				logger.warn("No permission to read the location of provider " + provider);
			}
		}
		return best;
	}

	/**
	 * True when the GPS or the network location provider is switched on.
	 */
	@Override
	public boolean isLocationEnabled() {
		LocationManager locationManager = getLocationManager();
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * A fresh known location is handed to the listener right after this call returns (posted on
	 * the main looper); otherwise it is called with the next fix.
	 */
	@Override
	public synchronized void addLocationAvailableListener(final LocationAvailableListener locationUpdateListener) {
		if (locationUpdateListener == null || listeners.contains(locationUpdateListener)) {
			return;
		}
		listeners.add(locationUpdateListener);
		requestUpdates();

		final Location location = getCurrentLocation();
		if (location != null && System.currentTimeMillis() - location.getTime() < FRESH_LOCATION_AGE) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners.contains(locationUpdateListener)) {
						locationUpdateListener.onLocationAvailable(location);
					}
				}
			});
		}
	}

	@Override
	public synchronized void removeLocationAvailableListener(LocationAvailableListener locationUpdateListener) {
		listeners.remove(locationUpdateListener);
		if (listeners.isEmpty()) {
			removeUpdates();
		}
	}

	private void requestUpdates() {
		if (updatesRequested) {
			return;
		}
		LocationManager locationManager = getLocationManager();
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				if (locationManager.getProvider(provider) != null) {
					locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this, Looper.getMainLooper());
					updatesRequested = true;
				}
			} catch (SecurityException e) {
				logger.warn("No permission for location updates from provider " + provider);
			} catch (IllegalArgumentException e) {
				logger.warn("Location provider " + provider + " is not available");
			}
		}
	}

	private void removeUpdates() {
		if (updatesRequested) {
			getLocationManager().removeUpdates(this);
			updatesRequested = false;
		}
	}

	/**
	 * Every listener registered now gets the fix. They usually remove themselves in the callback,
	 * which the copy-on-write list allows.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		for (LocationAvailableListener listener : listeners) {
			listener.onLocationAvailable(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
