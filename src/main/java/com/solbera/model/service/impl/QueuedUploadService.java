/*
 * Runs as an Android started service that works through a queue of pending video uploads on a
 * background looper. Each start request becomes a message for ServiceHandler, which calls
 * scheduleUploads. That method either starts a Timer that fires at once and then every 30 minutes,
 * or, when a timer is already scheduled and the force flag is set, posts one extra pass. Every
 * pass runs uploadKlips on the same looper thread, so passes never overlap. A pass filters the
 * stored queue through sanitizeUploadsQueue and the retry policy, then uploads each entry and
 * records the outcome through the DAO, notifications and an analytics event.
 */
package com.solbera.model.service.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.exceptions.KlipException;
import com.solbera.model.dao.impl.KlipUploadInfoDaoImpl;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.model.service.ConnectivityPolicyService;
import com.solbera.model.service.EventsService;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.VideoUploadService;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.view.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboService;

public class QueuedUploadService extends RoboService
        implements SharedPreferences.OnSharedPreferenceChangeListener, ConnectivityPolicyService {

    /**
     * How often do we need to check if there's anything to upload, when the user is online
     */
    private static final long UPLOAD_RETRY_PERIOD = 1000 * 60 * 30; // 30 minutes

    /**
     * Maximum video file size allowed for upload  // 100MB
     */
    public static final long MAX_VIDEO_FILE_SIZE_ALLOWED = 1024 * 1024 * 100L;

    /**
     * Size of individual segment during a WiFi upload
     */
    private static final long DEFAULT_WIFI_SEGMENT_SIZE = 1024 * 1024L;

    /**
     * Size of individual segment during a 3G upload
     */
    private static final long DEFAULT_3G_SEGMENT_SIZE = 1024 * 512L;

    // 5, 10, 30 minutes, 1 hour, 4 hours, 10 hours, 1 day, 2 days, 4 days, 7 days
    private static final long[] exponentialBackoffTable = {1000 * 60 * 5, 1000 * 60 * 10, 1000 * 60 * 30,
            1000 * 60 * 60, 1000 * 60 * 60 * 4,  1000 * 60 * 60 * 10, 1000 * 60 * 60 * 24, 1000 * 60 * 60 * 24 * 2,
            1000 * 60 * 60 * 24 * 4, 1000 * 60 * 60 * 24 * 7};

    /**
     * Shows the progress notification under KLIP_UPLOAD_STATE_NOTIFICATION and success
     * notifications under each file's hashCode.
     */
    private NotificationManager notificationManager;

    private SharedPreferences prefs;
    /**
     * Cached copy of the useWifiOnly preference. onCreate reads it and onSharedPreferenceChanged
     * refreshes it; connectivityTypeAllowedForUploads reads it before every queue item.
     */
    private boolean useWifiOnly;
    private EventsService eventsService;

    private static Logger logger = LoggerFactory.getLogger(QueuedUploadService.class);

    /**
     * Assigned by setUpConnectivityWatcher in onCreate and unregistered in onDestroy. Because it
     * is static, it holds whichever instance was registered last.
     */
    private static NetworkStateChangedListener networkListener;

    /**
     * uploadKlips replaces this with a new Timer after cancelling the old one, because a cancelled
     * Timer rejects further schedule calls. It is guarded together with scheduleStarted by the
     * service's monitor.
     */
    private Timer timer = new Timer();

    /**
     * Whether the periodic upload timer is currently scheduled
     */
    private boolean scheduleStarted = false;

    // Dependencies

    @Inject
    protected KlipUploadInfoDaoImpl klipUploadInfoDao;

    /**
     * Performs the actual transfer: uploadKlipId sends a whole file, and segmentedUploadKlip sends
     * it in pieces of a given size.
     */
    @Inject
    protected VideoUploadService uploadService;

    @Inject
    public void setEventsService(EventsService eventsService) {
		this.eventsService = eventsService;
	}

    /**
     * Only used to report the network type in the failure analytics event.
     */
    @Inject
    protected NetworkService networkService;
    
    /**
     * Intent extra holding the UPLOAD_FLAG bits; handleMessage reads it with a default of 0.
     */
    public static final String UPLOAD_OPTIONS_EXTRA = "UploadOptions";

    /**
     * Bit tested in the UPLOAD_OPTIONS_EXTRA value. When it is set on a start request while the
     * timer is already scheduled, one immediate pass is added.
     */
    public static final int UPLOAD_FLAG_FORCE_PROCESSING = 0x01;

    /**
     * Fixed id for the single in-progress notification, so each new upload replaces the previous
     * notice and one cancel clears it.
     */
    private static final int KLIP_UPLOAD_STATE_NOTIFICATION = 0;

    // -- Service Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Defaults to false, so uploads may use any network until the user turns the option on.
        useWifiOnly = prefs.getBoolean("useWifiOnly", false);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A dedicated HandlerThread keeps uploads off the main thread; every upload pass runs on
        // its looper one at a time.
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering also delivers the current
        // state. If the device is online, that starts the service again with the force flag.
        setUpConnectivityWatcher();
        
        logger.debug("Service created");
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the looper quits, so no further kicks arrive for a
        // handler whose thread has ended.
        unregisterReceiver(networkListener);
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        stopScheduleUploads();
        // Quitting the looper ends the HandlerThread; runnables still queued on it are dropped.
        serviceLooper.quit();

        logger.debug("Service destroyed");
        super.onDestroy();
    }

    /**
     * Cancels and purges the timer under the service monitor, the same lock that scheduleUploads
     * and uploadKlips use for scheduleStarted. No replacement Timer is created here, so
     * scheduleUploads could not schedule again afterwards; onDestroy is its only caller.
     */
    private void stopScheduleUploads() {
    	 synchronized (this) {
	         if (scheduleStarted) {
	             timer.cancel();
	             timer.purge();
	           
	             scheduleStarted = false;
	         }
    	}
    }

    // Processes start messages on the service's background looper
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * scheduleUploads decides whether a kick adds a pass. Passes already queued by the timer or
         * by an earlier forced kick stay queued.
         */
        @Override
        public void handleMessage(Message msg) {

            // Options stay 0 when the message carries no Intent, for example a null intent, so
            // such a kick never forces an extra pass.
            int uploadOptions = 0;
            if (msg != null && msg.obj != null && msg.obj instanceof Intent) {
                uploadOptions = ((Intent) msg.obj).getIntExtra(UPLOAD_OPTIONS_EXTRA, 0);
            }
           
            scheduleUploads(uploadOptions);
        }
    }

    /**
     * Runs on the main thread and only hands the Intent to serviceHandler, so scheduling and
     * uploading happen on the background looper. arg1 and what are filled in, but handleMessage
     * reads only obj.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        logger.debug("onStart");

        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent; 
        msg.what = SERVICE_KICK_MESSAGE;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("onStartCommand");

        // super calls onStart, whose kick schedules the uploads on the service thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param options - {@code UPLOAD_FLAG_XXX}
     */
    private synchronized void scheduleUploads(int options) {

        // On the first kick, this schedules a task with delay 0 and a period of
        // UPLOAD_RETRY_PERIOD (1,800,000 ms). The Timer thread only posts uploadKlips to
        // serviceHandler, so the upload itself always runs on the looper thread.
        if (!scheduleStarted) {
            // this will run immediately and then every UPLOAD_RETRY_PERIOD; makes sure that there is just one schedule
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    serviceHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            uploadKlips();
                        }
                    });
                }
            }, 0, UPLOAD_RETRY_PERIOD);

            // Set while holding the method's lock. uploadKlips clears it after a completed pass,
            // so the next kick starts a fresh schedule.
            scheduleStarted = true;

        } else {

            // this is to cover the case when it needs to be manually fired while the schedule is running, this will run immediately
            if ((options & UPLOAD_FLAG_FORCE_PROCESSING) == UPLOAD_FLAG_FORCE_PROCESSING) {
                // Without the flag, a kick during a running schedule does nothing and the next
                // timer tick handles the queue. Example: options 0x01 gives 0x01 & 0x01 == 0x01,
                // so one pass is posted; options 0 posts nothing.
                serviceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadKlips();
                    }
                });
            }
        }
    }

    /**
     * Runs one pass on the looper thread. When the device is offline it returns at once and the
     * timer stays scheduled, so the pass repeats every UPLOAD_RETRY_PERIOD. A pass that works
     * through the whole queue cancels the timer, so the next pass needs another kick, such as a
     * connectivity change or a new start request.
     */
    private void uploadKlips() {

        // only when online
        if (isNetworkConnected(getBaseContext())) {
        	
        	
        	// get the list of incomplete and valid uploads
            final List<KlipUploadInfo> queue = sanitizeUploadsQueue(klipUploadInfoDao.getQueuedUploads());
            // sanitizeUploadsQueue passes a null DAO result straight through. A null queue skips
            // the loop but still reaches the timer teardown below.
            if( queue != null ) {
	            for (KlipUploadInfo klipUpload : queue) {
	
	            	// stop if the current connection type is not allowed for uploads
	            	if (!connectivityTypeAllowedForUploads()) {
	            		logger.debug("Upload will be retried later. Cannot upload over 3G/4G.");
	            		// This returns instead of breaking, so the timer teardown below is skipped. The
	            		// periodic timer stays scheduled and the queue is retried after
	            		// UPLOAD_RETRY_PERIOD.
	            		stopUploadNotification();
	            		return;
	            	}
	            	
	            	// segment size in bytes, or -1 for a full upload
	            	long segmentUploadSize = getUploadSegmentSizeToUse();
	            	
	            	logger.info("Starting upload to Klip: " + klipUpload.getKlipId());
	            	
	            	String filePath = klipUpload.getFilePath();
	            	File file = filePath == null ? null : new File(filePath);
	            	
	            	// A null path and a missing file are handled the same way. Once the retry
	            	// count exceeds MAX_RETRY_COUNT, the entry is reported and deleted; before
	            	// that, only the error is recorded and the entry stays queued for a later
	            	// pass.
	            	if (filePath == null || !file.exists()) {
	
	            		logger.info("Upload canceled because file is not accessible.");
	            		if (klipUpload.getRetryCount() > KlipUploadInfo.MAX_RETRY_COUNT) {
	            			notifyError(klipUpload, file, "File is not available on local storage.");
	            			klipUploadInfoDao.delete(klipUpload.getSerializationId());
	            		} else {
	                		klipUploadInfoDao.setError(klipUpload, "File is not available on local storage.");
	                	}
	            		continue;
	            	}
	            	
	            	// Oversized files are deleted from the queue on the first check, with no
	            	// retries. The limit is 1024 * 1024 * 100 = 104,857,600 bytes, so a file of
	            	// exactly that length is still uploaded.
	            	if (file.length() > MAX_VIDEO_FILE_SIZE_ALLOWED) {
	            		
	            		notifyError(klipUpload, file, "The " + filePath + " exceeds maximum allowed size: " + MAX_VIDEO_FILE_SIZE_ALLOWED + " bytes.");
	            		klipUploadInfoDao.delete(klipUpload.getSerializationId());
	            		
	            		logger.info("Upload for file " + klipUpload.getFilePath() + " canceled because file exceeds maximum allowed size.");
	            		continue;
	            	}
	            	
	            	// Clears any notification left under this file's hashCode, the id
	            	// notifySuccess uses, before the progress notification is shown.
	            	stopErrorNotification(file);
	            	notifyUploadStart(file);
	
	            	try {
	            		// segmentUploadSize comes from the network state at the start of this
	            		// item; only a value of -1 selects the whole-file upload.
	            		if (segmentUploadSize == -1) {
	            			uploadService.uploadKlipId(klipUpload);
	            		} else {
	            			// The service passes itself as the ConnectivityPolicyService, which
	            			// gives the segmented upload access to
	            			// connectivityTypeAllowedForUploads.
	            			uploadService.segmentedUploadKlip(klipUpload, segmentUploadSize, this);
	            		}
	
	            		logger.info("Upload to Klip completed for: " + klipUpload.getKlipId());
	
	            		// Resets any failure type that an earlier attempt left on this object
	            		// before the entry is marked uploaded.
	            		klipUpload.setLastUploadFailureType(KlipUploadInfo.FAILURE_TYPE_NONE);
	            		klipUploadInfoDao.setUploaded(klipUpload.getSerializationId());
	            		notifySuccess(klipUpload, file);
	
	            	} catch (IOException ex) {
	            		// IOException and KlipException are caught before the general Exception,
	            		// so each gets its own failure type. FAILURE_TYPE_KLIP entries are later
	            		// held back by the backoff table, while networking failures are retried on
	            		// every pass.
	            		handleUploadException(klipUpload, file, KlipUploadInfo.FAILURE_TYPE_NETWORKING, ex);
	            		logger.error("Network error. Could not upload the klip " + klipUpload.getKlipId(), ex);
	            	} catch (KlipException ex) {
	            		handleUploadException(klipUpload, file, KlipUploadInfo.FAILURE_TYPE_KLIP, ex);
	            		logger.error("Klip error. Could not upload the klip " + klipUpload.getKlipId(), ex);
	            	} catch (Exception ex) {
	            		// Any other exception is recorded as unknown. retryPolicyAllowsProcessing
	            		// lets such entries through on every pass without backoff.
	            		handleUploadException(klipUpload, file, KlipUploadInfo.FAILURE_TYPE_UNKNOWN, ex);
	            		logger.error("Unknown error. Could not upload the klip " + klipUpload.getKlipId(), ex);
	            	}
	            }
            }
            
            // Reached only when the loop finishes without the Wi-Fi-only early return. The timer
            // is cancelled and replaced with a new, unscheduled Timer, since a cancelled Timer
            // cannot be scheduled again. scheduleStarted goes false so the next kick starts a
            // fresh periodic schedule.
            synchronized (this) {
                if (scheduleStarted) {
                    timer.cancel();
	                timer.purge();
	                
	                scheduleStarted = false;
	                timer = new Timer();
                }
           }
            // Clears the progress notification whether or not anything was uploaded.
            stopUploadNotification();
        }
        
    }

    /**
     * Responds in relation to the failure type
     * @param klipUpload  - the data object
     * @param file        - the local video to be uploaded
     * @param failureType - 1: network, 2: Klip, 3: unknown
     * @param ex          - any exception thrown during upload
     */
    private void handleUploadException(KlipUploadInfo klipUpload, File file, int failureType, Exception ex) {
        // Records the attempt time and failure type on the entry before setError;
        // retryPolicyAllowsProcessing and checkExponentialBackoffRetryPolicy read these fields on
        // a later pass. The stored text is the exception's simple class name and message, for
        // example "SocketTimeoutException: Read timed out".
        klipUpload.setLastUploadAttemptDate(System.currentTimeMillis());
        klipUpload.setLastUploadFailureType(failureType);
        klipUploadInfoDao.setError(klipUpload, ex.getClass().getSimpleName() + ": " + ex.getMessage());
        notifyError(klipUpload, file, ex.getMessage());
    }

    /**
     * Removes invalid or problematic uploads from the original {@code queue}
     *
     * @param queue - the received list of items to be uploaded
     * @return - the same list but sanitized, note that it can return an empty list or null
     */
    private List<KlipUploadInfo> sanitizeUploadsQueue(final List<KlipUploadInfo> queue) {

        // A null queue is logged and returned as null. An empty list is returned untouched,
        // without loading completed uploads.
        if (queue == null) {

            logger.error("sanitizeUploadsQueue received null queue");

        } else {

            if (!queue.isEmpty()) {

                // Completed uploads are indexed by upload hash, so each queued entry needs only
                // one map lookup.
                List<KlipUploadInfo> completedUploads = klipUploadInfoDao.getCompletedUploads();

                Map<String, KlipUploadInfo> uploadKlipInfoMap = new HashMap<String, KlipUploadInfo>();
                Map<String, KlipUploadInfo> completedUploadsMap = new HashMap<String, KlipUploadInfo>();

                // make this easier to work with by indexing it
                for (KlipUploadInfo completedInfo : completedUploads) {
                    completedUploadsMap.put(completedInfo.getUploadHash(), completedInfo);
                }

                // remove those that already have a copy uploaded or added to the same map 
                for (KlipUploadInfo uploadInfo : queue) {

                    // Null entries and entries with a null hash are dropped from the returned list
                    // but are not deleted from the DAO.
                    if (uploadInfo != null) {

                        String uploadHash = uploadInfo.getUploadHash(); 
                        if (uploadHash != null) {

                        	
                            // A queued entry whose hash was already kept in this pass is deleted
                            // from storage. An entry that the retry policy held back is never put
                            // in the map, so a later entry with the same hash is judged on its own
                            // instead of being deleted.
                            if (uploadKlipInfoMap.containsKey(uploadHash)) {                           
                            	klipUploadInfoDao.delete(uploadInfo.getSerializationId());
                            	
                            } else if (completedUploadsMap.containsKey(uploadHash)) {                            	
                            	// Entries whose hash matches a completed upload are deleted
                            	// outright.
                            	klipUploadInfoDao.delete(uploadInfo.getSerializationId());

                                logger.debug("sanitizeUploadsQueue removed job with id=" + uploadInfo.getSerializationId() + " for file=" + uploadInfo.getFilePath() + " there a completed upload for this file");
                                
                            } else {                            	
                                // Entries that the retry policy holds back stay in storage and are
                                // only left out of this pass.
                                if (retryPolicyAllowsProcessing(uploadInfo)) {
                                    uploadKlipInfoMap.put(uploadHash, uploadInfo);
                                }
                            }
                        }
                    }
                }

                // The caller's list is refilled in place with one entry per hash. HashMap values
                // have no defined order, so uploads do not necessarily follow the DAO's order.
                queue.clear();
                queue.addAll(uploadKlipInfoMap.values());
            }

        }

        return queue;
    }

    /**
     * Returns true if this file processing is allowed based on the the last failure and retry count
     *
     * @param uploadKlipInfo - the info to act upon
     */
    private boolean retryPolicyAllowsProcessing(final KlipUploadInfo uploadKlipInfo) {

        // An entry is allowed when it never failed, has a retry count of 0, or last failed on
        // networking. Only a Klip failure consults the backoff table. Any other failure type, such
        // as unknown, falls through with processingAllowed still true.
        boolean processingAllowed = true;

        if ((uploadKlipInfo.getLastUploadFailureType() == KlipUploadInfo.FAILURE_TYPE_NONE) ||
                (uploadKlipInfo.getRetryCount() == 0) || (uploadKlipInfo.getLastUploadFailureType() == KlipUploadInfo.FAILURE_TYPE_NETWORKING)) {
            processingAllowed = true;
        } else if (uploadKlipInfo.getLastUploadFailureType() == KlipUploadInfo.FAILURE_TYPE_KLIP) {
            processingAllowed = checkExponentialBackoffRetryPolicy(uploadKlipInfo);
        }

        return processingAllowed;
    }

    /**
     * Holds an entry back until the backoff period for its retry count has passed since its last
     * attempt. The index is retryCount - 1, capped at the table's last slot. Example: retryCount 3
     * gives index 2, which is 30 minutes, so an attempt 20 minutes ago (1,200,000 < 1,800,000 ms)
     * blocks it. retryCount 15 gives index 14, which is capped to 9, or 7 days.
     */
    private boolean checkExponentialBackoffRetryPolicy(final KlipUploadInfo uploadKlipInfo) {

        boolean processingAllowed = true;

        int previousRetryCount = uploadKlipInfo.getRetryCount();
        // A retry count of 0 never blocks, which also keeps the index from becoming -1.
        if (previousRetryCount != 0) {
            long lastUploadAttemptTime = uploadKlipInfo.getLastUploadAttemptDate();

            long currentTime = System.currentTimeMillis();

            // exponential back off 
            int retryIndex = previousRetryCount - 1;
            if (retryIndex >= exponentialBackoffTable.length) {
                retryIndex = exponentialBackoffTable.length - 1;
            }

            if ((currentTime - lastUploadAttemptTime) < exponentialBackoffTable[retryIndex]) {
                processingAllowed = false;
            }
        }

        return processingAllowed;

    }

    /**
     * @return {@code true}: if Wi-Fi only uploads are not required or Wi-Fi is connected to a network, false otherwise
     */
    @Override
    public boolean connectivityTypeAllowedForUploads() {
        // True when Wi-Fi counts as connected (enabled, with connection info and a non-zero IP
        // address) or when Wi-Fi-only uploads are off. Because it is checked before every queue
        // item, a switch from Wi-Fi to mobile data during a pass ends the pass before the next
        // item.
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        return (wifi != null &&
                wifi.isWifiEnabled() &&
                wifi.getConnectionInfo() != null &&
                wifi.getConnectionInfo().getIpAddress() != 0) ||
                !useWifiOnly;
    }

    /**
     * @return {@code -1}: if full upload will be tried, otherwise the size is specified here
     */
    private long getUploadSegmentSizeToUse() {
        // Uses the same Wi-Fi test as connectivityTypeAllowedForUploads to choose between the
        // "wifi" and "3G" segment-size preferences. A stored value of 0 falls back to the
        // defaults: 1,048,576 bytes on Wi-Fi and 524,288 bytes otherwise.
        long segmentedUploadSegmentSize;
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled() || wifi.getConnectionInfo() == null || wifi.getConnectionInfo().getIpAddress() == 0) {
            segmentedUploadSegmentSize = SharingPrefs.instance().getUploadSegmentSize("3G");
            if (segmentedUploadSegmentSize == 0) {
                segmentedUploadSegmentSize = DEFAULT_3G_SEGMENT_SIZE;
            }
        } else {
            segmentedUploadSegmentSize = SharingPrefs.instance().getUploadSegmentSize("wifi");
            if (segmentedUploadSegmentSize == 0) {
                segmentedUploadSegmentSize = DEFAULT_WIFI_SEGMENT_SIZE;
            }
        }
        return segmentedUploadSegmentSize;
    }

	/**
	 * Shows the in-progress notification under the fixed id KLIP_UPLOAD_STATE_NOTIFICATION, so
	 * each new file replaces the previous file's notice. Tapping it opens MainActivity in a new
	 * task.
	 */
	private Notification notifyUploadStart(File file) {
		
        int icon = R.drawable.ic_status_icon;
        CharSequence tickerText = String.format(getString(R.string.UPLOAD_NOTIFICATION_STARTED), file.getAbsolutePath());
        long when = System.currentTimeMillis();
        
        Notification notification = new Notification(icon, tickerText, when);
        
        // Build its parameters
        CharSequence contentTitle = "Klip";        
        CharSequence contentText = tickerText;
        
        notification.setLatestEventInfo(this, contentTitle, contentText, null);
        
        // Emiting intent
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification.contentIntent = pendingIntent;
        
        // The progress notification; stopUploadNotification and notifyError cancel it.
        notificationManager.notify(KLIP_UPLOAD_STATE_NOTIFICATION, notification);
        
        return notification;      
	}	
	
	protected void updateUploadNotification( Notification notification, int progress, int max)
	{
	}
	
	/**
	 * Called after a completed pass and on the Wi-Fi-only early return.
	 */
	private void stopUploadNotification() 
	{
		notificationManager.cancel( KLIP_UPLOAD_STATE_NOTIFICATION );	
	}
	
	/**
	 * Posts no error notification. It removes the progress notification and sends a
	 * "Video-upload-failed" analytics event through eventsService that describes the entry, the
	 * reason and the current network.
	 */
	private void notifyError(KlipUploadInfo klipUploadInfo, File file, String errorMessage) 
	{
		
		notificationManager.cancel( KLIP_UPLOAD_STATE_NOTIFICATION );
		
		Event failedVideoEvent = new Event("Video-upload-failed");
		
		failedVideoEvent.addProperty("Failed-timestamp", Event.formatedTimestamp(new Date()));	
		failedVideoEvent.addProperty("Video-id", klipUploadInfo.getKlipId());
		failedVideoEvent.addProperty("Video-length", klipUploadInfo.getDuration());
		failedVideoEvent.addProperty("Reason", errorMessage);
		failedVideoEvent.addProperty("Completed-percent", getCompletedPercent(klipUploadInfo));
		failedVideoEvent.addProperty("Network-type", networkService.getNetworkType());
		failedVideoEvent.addProperty("Retry-count", klipUploadInfo.getRetryCount());
		
		// source
		failedVideoEvent.addProperty("Video-source", klipUploadInfo.getSourceType());
		// The source type is also used as a property name with the value "Yes", so each source
		// appears as its own flag in the event.
		failedVideoEvent.addProperty(klipUploadInfo.getSourceType(), "Yes");
		// private
		if (klipUploadInfo.getRecipientId() != null) {
			failedVideoEvent.addProperty("Klip-message", "Yes");
			failedVideoEvent.addProperty("Video-type", "Private");
		} else {
			failedVideoEvent.addProperty("Video-type", "Public");
		}
		
		this.eventsService.send(failedVideoEvent);
	}

	/**
	 * Percent of the file already sent, computed from uploaded bytes and the current file length.
	 * Example: 5,242,880 bytes uploaded of a 10,485,760-byte file gives 524,288,000 / 10,485,760 =
	 * 50. A missing file has length 0, and any exception, such as one from a null path, also
	 * leaves the result at 0.
	 */
	private int getCompletedPercent(KlipUploadInfo klipUploadInfo) { 
    	int value = 0;
    	try {
    		File f = new File(klipUploadInfo.getFilePath());
    		long videoFileSize = f.length();
    		if(videoFileSize != 0) { 
    			value = (int) ((klipUploadInfo.getUploadedBytes() * 100L) / videoFileSize);
    		}
    	} catch (Exception e) {		
    	}
		
		return value;
	}

	/**
     * @param file - used for the hash code
     */
    private void stopErrorNotification(File file) {
        // Cancels the id that notifySuccess uses for this file, so a success notice from an
        // earlier upload of the same path is removed when it is uploaded again.
        notificationManager.cancel(file.hashCode());
    }

	/**
	 * Posts an auto-cancelling notification under the file's hashCode instead of the fixed
	 * progress id, so one success notice per file can stay while later files upload. Tapping it
	 * opens MainActivity.
	 */
	private void notifySuccess(KlipUploadInfo klipUploadInfo, File file) {
		
		int icon = R.drawable.ic_status_icon;
        CharSequence tickerText = String.format(getString(R.string.UPLOAD_NOTIFICATION_FINISHED), file.getAbsolutePath());
        long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Build its parameters
        CharSequence contentTitle = "Klip";
        CharSequence contentText = tickerText;
 
        notification.setLatestEventInfo(this, contentTitle, contentText, null);
 
        // Emiting intent
        Intent intent = new Intent(this, MainActivity.class);
 
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification.contentIntent = pendingIntent;
 
        // Under the file's id, which stopErrorNotification clears: the progress id is cancelled
        // at the end of the pass.
        notificationManager.notify(file.hashCode(), notification);
	}

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from onCreate; the receiver triggers a forced pass whenever the network becomes
     * connected.
     */
    private void setUpConnectivityWatcher() {
        networkListener = new NetworkStateChangedListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkListener, filter);
    }

    /**
     * Reports whether any active network is connected or connecting, not only Wi-Fi. A null
     * ConnectivityManager or no active network throws inside the try and is treated as offline.
     */
    private static boolean isNetworkConnected(Context context) {

        boolean isWifiEnabled = false;
        try {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            isWifiEnabled = mWifi.isConnectedOrConnecting();
        } catch (Exception e) {

        }
        return isWifiEnabled;
    }

    /**
     * Only the useWifiOnly key matters. The previous cached value is the fallback if the key was
     * removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("useWifiOnly")) {
            useWifiOnly = prefs.getBoolean("useWifiOnly", useWifiOnly);

            // Kick the service again once the Wi-Fi only restriction is lifted
            if (!useWifiOnly) {
                // Restarts the service with no options. This kick starts a schedule only when none
                // is running and does not force an extra pass.
                Intent intent = new Intent(this, QueuedUploadService.class);
                startService(intent);
            }
        }
    }

    // --------------------
    // Network State Change 
    // --------------------
    private class NetworkStateChangedListener extends BroadcastReceiver {

        /**
         * Any connectivity change that leaves the device connected kicks the service with
         * UPLOAD_FLAG_FORCE_PROCESSING, so a pass runs at once even while the periodic timer is
         * scheduled. Going offline schedules nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isNetworkConnected(context);
            logger.debug("Online state changed to " + (connected ? "online" : "offline"));

            if (connected) {
                // start upload service
                Intent kickIntent = IntentUtils.buildStartUploadServiceIntent(context,
                        QueuedUploadService.UPLOAD_FLAG_FORCE_PROCESSING);
                context.startService(kickIntent);
            }
        }
    }

    // The following are used for the service
    private volatile Looper serviceLooper;
    /**
     * Volatile because both are assigned in onCreate on the main thread and read from the Timer
     * thread when it posts passes.
     */
    private volatile ServiceHandler serviceHandler;

    private static final int SERVICE_KICK_MESSAGE = 2;

}
