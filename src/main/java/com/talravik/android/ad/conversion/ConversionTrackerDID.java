/*
 * Reports an app installation by sending an HTTP GET on an AsyncTask background thread, carrying
 * the URL-encoded package name plus whichever of the device ID, Android ID and serial number
 * DeviceDetails can supply. A marker file in the app's private files directory records success:
 * doInBackground skips the request while the file exists and creates it only after a 200 response.
 * The task's result string is OK or ERROR, and it becomes ERROR only when encoding, URI building,
 * the request or writing the marker throws.
 */
package com.talravik.android.ad.conversion;

import android.content.Context;
import android.os.AsyncTask;

import com.talravik.android.ad.helper.CustomLogger;
import com.talravik.android.ad.helper.DeviceDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class used to send a conversion to the LSM server
 * 
 */
public class ConversionTrackerDID extends AsyncTask<String, String, String> {
	
    private static final String LSM_CONVERSION_URL = "http://mobile.lfstmedia.com/android02/install";
    private static final String RESULT_OK = "OK";
    private static final String RESULT_ERROR = "ERROR";
    private static final String INSTALLATION = "LSM_CONVERSION_COOKIE";
    private static final String CONVERSION_PARAM_DEVICE_ID = "device_id";
    private static final String CONVERSION_PARAM_ANDROID_ID = "android_id";
    private static final String CONVERSION_PARAM_ANDROID_SERIAL = "android_serial";
    private final static Logger log = CustomLogger.getLogger("LSMDEBUG");
    private final Context context;

    public ConversionTrackerDID(Context context) {
        this.context = context;
    }

    /**
     * Runs off the UI thread, which is why the blocking HttpClient call can be made here.
     */
    protected String doInBackground(String... strings) {
        log.fine("ConversionTracker.doConversion");
        String result = RESULT_OK;

        File installation = new File(context.getFilesDir(), INSTALLATION);
        // The marker is absent until a request has received a 200 response, so each run keeps
        // retrying until one does.
        if (!installation.exists()){
            String url = LSM_CONVERSION_URL;
            try {
            	// Escape the package name
                url = url + "?package=" + URLEncoder.encode(context.getPackageName(), "UTF-8");
                // Add the device ID
                String deviceId = DeviceDetails.getDeviceId(context);
                
                // Each identifier is appended only when DeviceDetails returns non-null, so the
                // query holds between zero and three of them. For example, it reads
                // ?package=x&android_id=y when the device ID and the serial are unavailable.
                if (deviceId != null) {
                	url = url + "&" + CONVERSION_PARAM_DEVICE_ID + 
                    	"=" + URLEncoder.encode(deviceId, "UTF-8");
                }
                
                String androidId = DeviceDetails.getAndroidId(context);
                if (androidId != null) {
                	url = url + "&" + CONVERSION_PARAM_ANDROID_ID +
                    	"=" + URLEncoder.encode(androidId, "UTF-8");
                }
                
                // Add a serial number if applicable
                String serial = DeviceDetails.getSerialNumber();
                if (serial != null) {
                	url = url + "&" + CONVERSION_PARAM_ANDROID_SERIAL +
                    	"=" + URLEncoder.encode(DeviceDetails.getSerialNumber(), "UTF-8");
                }
                
                HttpClient httpClient = new DefaultHttpClient();
                try {
                HttpGet httpGet = new HttpGet();
                URI uri = new URI(url);
                httpGet.setURI(uri);
                log.fine("Request URL: " + url);
                HttpResponse response = httpClient.execute(httpGet);
                String httpCode = "Response HTTP Code: " + response.getStatusLine().getStatusCode() + ", Message: " + response.getStatusLine().getReasonPhrase();
                
                // Non-200 codes are only logged as severe. They leave result as OK but create no
                // marker, so the request repeats on a later run.
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                    log.severe(httpCode);
                } else {
                	log.fine(httpCode);
                }
                
                try {
                    if(response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        writeInstallationFile(installation);
                        log.info("The conversion cookie file has been created");
                    }
                } catch (IOException e) {
                    log.log(Level.SEVERE,"Write to file error",e);
                    // A failed marker write reports ERROR even though the server has already
                    // answered with 200.
                    result = RESULT_ERROR;
                }
                } finally {
                    // Runs whether execute succeeded or threw, releasing the client's connections
                    // before any outer catch handles the exception.
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (UnsupportedEncodingException e) {
                log.log(Level.SEVERE,"URL is incorrect",e);
                result = RESULT_ERROR;
            } catch (URISyntaxException e) {
                log.log(Level.SEVERE,"Wrong URL: " + url,e);
                result = RESULT_ERROR;
            } catch (ClientProtocolException e) {
                log.log(Level.SEVERE,"ClientProtocolException",e);
                result = RESULT_ERROR;
            } catch (IOException e) {
                log.log(Level.SEVERE,"IOException",e);
                result = RESULT_ERROR;
            }
        } else {
        	// Returns OK without contacting the server.
        	log.info("The conversion tracking cookie file already exist. Exit.");
        }

        return result;
    }

    /**
     * This class checks only whether the file exists. Its content is a fresh random UUID written
     * in the platform default charset.
     */
    private static void writeInstallationFile(File installation) throws IOException{
        FileOutputStream out = new FileOutputStream(installation);
        try {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }
}
