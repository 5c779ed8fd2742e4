package com.solbera.model.service.impl;

import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.PingResultDao;
import com.solbera.model.domain.Achievement;
import com.solbera.model.domain.ApplicationVersion;
import com.solbera.model.domain.PingResult;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.PingService;
import com.solbera.receiver.KlipReferralReceiver;
import com.solbera.utils.DeviceIdUtils;
import com.solbera.utils.TalravikUtils;
import com.solbera.utils.TapjoyUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestOperations;

/**
 * @see PingService.
 */
@Singleton
public class PingServiceImpl implements PingService {

    /** The ping URI. */
    private static final String PING_URI = "/ping?locv={locv}&p={phone}&l={language}&h={deviceUuidHash}&v={version}" +
        "&sv={sv}&bid={bid}&brand={brand}&model={model}&product={product}&hardware={hardware}&vendor={vendor}" +
        "&device={device}&tapjoy_id={tapjoy_id}&talravik_id={talravik_id}";

    /** The Constant DEFAULT_SUPER_PROPERTIES. */
    private static final Map<String, Object> DEFAULT_SUPER_PROPERTIES = new HashMap<String, Object>();

    /** The logger. */
    private static Logger logger = LoggerFactory.getLogger(PingServiceImpl.class);

    /** The ping result DAO. */
    private PingResultDao pingResultDao;

    /** The API URL. */
    private String apiUrl;

    /** The REST operations. */
    private RestOperations restOperations;

    /** The time (millis) at which the last ping was performed. */
    private long lastPingTimestamp;

    /** The minimal time (millis) between different executions of the ping method. */
    private long pingTimeThreshold;

    /** The context. */
    private Context context;

    /** The application version service. */
    private ApplicationVersionService applicationVersionService;
    
    /** The default achievements to use, so the user can 
     * see the current/next/prev achievements even when offline. */
    private Achievement[] defaultAchievements;
    
    /** Whether or not to try to send referrals with the ping. */
	private boolean sendReferrals = true;
	
    /**
     * Sets the ping result DAO.
     *
     * @param pingResultDao the pingResult DAO to set
     */
    @Inject
    public void setPingResultDao(PingResultDao pingResultDao) {
        this.pingResultDao = pingResultDao;
    }


    /**
     * Sets the API URL.
     *
     * @param apiUrl the API URL to set
     */
    @Inject
    public void setApiUrl(@Named("apiUrl") String apiUrl) {
        this.apiUrl = apiUrl;
    }


    /**
     * Sets the REST operations.
     *
     * @param restOperations the REST operations to set
     */
    @Inject
    public void setRestOperations(RestOperations restOperations) {
        this.restOperations = restOperations;
    }


    /**
     * Sets the ping time threshold.
     *
     * @param pingTimeThreshold the ping time threshold to set
     */
    @Inject
    public void setPingTimeThreshold(@Named("pingTimeThreshold") long pingTimeThreshold) {
        this.pingTimeThreshold = pingTimeThreshold;
    }


    /**
     * Sets the context.
     *
     * @param context the context to set
     */
    @Inject
    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Sets the application version service.
     *
     * @param applicationVersionService the applicationVersion service to set
     */
    @Inject
	public void setApplicationVersionService(ApplicationVersionService applicationVersionService) {
		this.applicationVersionService = applicationVersionService;
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public PingResult ping() {
		
		final long newPingTimestamp = System.currentTimeMillis();
		PingResult result;

		// lastPingTimestamp starts at 0, so the first call goes through. Later calls within
		// pingTimeThreshold millis of the last performed ping return null and make no request.
		if ((newPingTimestamp - lastPingTimestamp) < pingTimeThreshold) {
			
			logger.debug("A ping call was made less than " + pingTimeThreshold + 
					" millisconds ago. No ping call will be made and will return null.");
			result = null;
		} else {
			
			result = performPing(newPingTimestamp);
		}
		
		return result;
    }


	/**
     * {@inheritDoc}
     */
	@Override
	public PingResult ping(boolean force) {
	
		final long newPingTimestamp = System.currentTimeMillis();
	
		// A forced ping skips the threshold check but still resets lastPingTimestamp. An unforced
		// one defers to ping().
		return (force) ? performPing(newPingTimestamp) : ping();
	}


	/**
	 * Performs the actual ping. 
	 *
	 * @param newPingTimestamp the new ping timestamp
	 * @return the ping result
	 */
	private PingResult performPing(final long newPingTimestamp) {
		
		PingResult result;
		
		// Recorded before the request, so a ping whose request throws still starts a new throttle
		// window.
		lastPingTimestamp = newPingTimestamp;
		
		final Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("locv", "server-3.2");
		params.put("phone", "Android");
		// For example, a default locale of en_US is sent as en-US.
		params.put("language", Locale.getDefault().toString().replace("_", "-"));
		params.put("deviceUuidHash", DeviceIdUtils.getDeviceIdHash(context));
		params.put("version", getVersionString());
		// Concatenating with "" turns the int and the Build fields into strings. A null field is
		// sent as "null".
		params.put("sv", "" + Build.VERSION.SDK_INT);
		params.put("bid", "com.solbera");
		params.put("brand", "" + Build.BRAND);
		params.put("model", "" + Build.MODEL);
		params.put("product", "" + Build.PRODUCT);
		params.put("hardware", "" + Build.HARDWARE);
		params.put("vendor", "" + Build.MANUFACTURER);
		params.put("device", "" + Build.DEVICE);
		
		params.put("tapjoy_id", TapjoyUtils.getTapjoyDeviceId());
		
		//Talravik.
		params.put("talravik_id", TalravikUtils.getTalravikDeviceId(context));

		// Copied so referral parameters are appended per call and never change the shared
		// template.
		String pingUri = PING_URI;
		
		boolean cleanupReferralsIfPingSucceeds = false;
		boolean referralsAdded = true;
		
	    // Check to see if we have referrals stored and if so try to send them to 
	    // the backend.
		if (sendReferrals) {
			
			try {
				
			    Map<String, String> referralParams = KlipReferralReceiver.retrieveReferralParams(context);
			    
				if ((referralParams != null) && (referralParams.size() > 0)) {
					
					for (String referralParam : referralParams.keySet()) {
						
						if ((referralParam != null) && (referralParams.get(referralParam) != null)) {
							
							if (referralParam.trim().equalsIgnoreCase("utm_content")) {
							
								// Each referral key becomes a URI template variable named after
								// itself, and its value is bound through params so the template
								// expansion encodes it. utm_content is sent under the
								// klipRedirectUrl query name.
								pingUri += String.format("&klipRedirectUrl={%s}", referralParam);
								
							} else {
								
								pingUri += String.format("&%s={%s}", referralParam, referralParam);
							}
						
							params.put(referralParam, referralParams.get(referralParam));
						}
					}
					
				}
				else {
					
					// With no stored referrals, later pings on this singleton stop reading them.
					sendReferrals = false;
				}
				
			} catch (Exception e) {
			
				// Leaves sendReferrals true so the next ping retries reading the referrals.
				// Placeholders added before the exception stay in this request's URI.
				referralsAdded = false;
				logger.warn(e.getMessage(), e);
			}
		}
		
		// If this throws, the result is not saved and sendReferrals keeps its value, so stored
		// referrals are sent again on the next ping.
		result = restOperations.getForObject(apiUrl + pingUri, PingResult.class, params);
		pingResultDao.save(result);
		
		// If our referrals were added correctly and our ping succeeded then stop sending 
		// them again to backend.
		if (referralsAdded) {
			
			// Reached only after the request returned, so referrals already sent are not repeated
			// by this instance.
			sendReferrals = false;
		}
		
		// If enabled, attempt to cleanup our referrals - only if ping succeeds.
		if (cleanupReferralsIfPingSucceeds) {
			
			try {
				
			    KlipReferralReceiver.cleanupReferralParams(context);
			    
			} catch (Exception e) {
			
				logger.warn(e.getMessage(), e);
			}
		}
		
		return result;
	}


	/**
     * Gets the version string.
     *
     * @return the version string "name-versionCode"
     */
    private String getVersionString() {
    	
    	String versionString;
		try {
			
			final ApplicationVersion applicationVersion = applicationVersionService.getCurrentApplicationVersion(); 
			versionString = applicationVersion.getName() + "-" + applicationVersion.getCode();
			
		} catch (RuntimeException e) {
			
			logger.error("Error determining package info " + e.getMessage(), e);
			
			// On failure the version parameter is sent as "-" and the ping still goes out.
			versionString = "-";
			
		}
		
		return versionString;
	}


	/**
     * {@inheritDoc}
     */
	@Override
    public PingResult getLatestPingResult() {
        return pingResultDao.get();
    }


	/**
     * {@inheritDoc}
     */
	@Override
	public Map<String, Object> getDefaultSuperProperties() {
		
		// Filled once, on the first call, and then reused.
		if (DEFAULT_SUPER_PROPERTIES.isEmpty()) {
			
			DEFAULT_SUPER_PROPERTIES.put("Device-id", DeviceIdUtils.getDeviceIdHash(context));
			DEFAULT_SUPER_PROPERTIES.put("Device-model", DeviceIdUtils.getDeviceModel());
			DEFAULT_SUPER_PROPERTIES.put("OS", String.valueOf(Build.VERSION.SDK_INT));
		}
		
		// A copy is returned so callers can add or remove entries without changing the shared
		// static map.
		final Map<String, Object> defaultSuperProperties = new HashMap<String, Object>(DEFAULT_SUPER_PROPERTIES);
		
		return defaultSuperProperties;
	}


    /**
     * {@inheritDoc}
     */
    @Override
    public Achievement[] getDefaultAchievements() {
        
        // Built on first use, and the same array is returned afterwards. Thresholds rise with the
        // index: 1, 10, 50 and 500 klips.
        if (defaultAchievements == null) {
            
            // The achievements...
            defaultAchievements = new Achievement[4];
            
            // Bootstrapping should occur with these values.
            
            // NONE...
            final Achievement none = new Achievement();
            none.setNumber("0");
            none.setName("NONE");
            none.setKlipCount(1);
            defaultAchievements[0] = none;
            
            // BRONZE...
            final Achievement bronze = new Achievement();
            bronze.setNumber("1");
            bronze.setName("BRONZE");
            bronze.setKlipCount(10);
            defaultAchievements[1] = bronze;
            
            // SILVER...
            final Achievement silver = new Achievement();
            silver.setNumber("2");
            silver.setName("SILVER");
            silver.setKlipCount(50);
            defaultAchievements[2] = silver;
            
            // GOLD...
            final Achievement gold = new Achievement();
            gold.setNumber("3");
            gold.setName("GOLD");
            gold.setKlipCount(500);
            defaultAchievements[3] = gold;
        }
        
        return defaultAchievements;
    }

}
