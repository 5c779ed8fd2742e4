/*
 * Keeps a queue of klip uploads as rows served by KlipUploadsProvider, each holding the klip URI,
 * a JSON string of the upload details and a timestamp. A timestamp of 0 marks a row as queued, and
 * setUploaded replaces it with the current time, which decides whether getQueuedUploads or
 * getCompletedUploads returns the row. Details pass through toJSONObject on every write and
 * readKlipUploadInfo on every read, so the two must agree on keys. setError raises the retry
 * count, and queued rows at MAX_RETRY_COUNT or above are no longer returned.
 */
package com.solbera.model.dao.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.inject.Inject;
import com.solbera.model.dao.KlipUploadInfoDao;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.provider.KlipUploadsProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KlipUploadInfoDaoImpl implements KlipUploadInfoDao {

	private static Logger logger = LoggerFactory.getLogger(KlipUploadInfoDaoImpl.class);
	
	/**
	 * These key strings are stored inside saved rows; renaming one makes readKlipUploadInfo skip
	 * values written under the old name.
	 */
	private static final String COMMENT_KEY = "comment"; 
	private static final String RECIPIENT_ID = "conv"; 
	private static final String LOCATION_ID_KEY = "locationId"; 
	private static final String LOCATION_NAME_KEY = "locationName"; 
	private static final String LOCATION_LATITUDE_KEY = "locationLatitude"; 
	private static final String LOCATION_LONGITUDE_KEY = "locationLongitude"; 
	private static final String SERVICES_KEY = "services"; 
	private static final String FILEPATH_KEY = "filePath"; 
	private static final String KLIPID_KEY = "klipId"; 
	private static final String FACEBOOK_TOKEN_KEY = "facebooktoken"; 
	private static final String OWNER_UID_KEY = "owneruid"; 
	private static final String DURATION = "duration"; 
	private static final String PARENT_KLIP_ID = "parentKlipId";
	private static final String SOURCE_TYPE = "sourceType";
	private static final String RETRY_COUNT = "retryCount";
	private static final String LAST_FAILURE_TYPE = "failureType";
	private static final String LAST_UPLOAD_ATTEMPT_DATE = "lastUploadAttempt";
	private static final String FROM_SHARE_ACTION = "fromShareAction";
	private static final String BYTES_UPLOADED = "bytesUploaded";
	private static final String IS_PORTRAIT = "p";
	
	
	private final Context context;
	
	@Inject
	public KlipUploadInfoDaoImpl(final Context context) {
		this.context = context;
	}
	
	@Override
	public void addPendingUpload(final Uri klipUri, final KlipUploadInfo uploadInfo) {
		logger.debug("Saving klipUri = {}, {} ", klipUri, uploadInfo);
		
		ContentResolver cr = context.getContentResolver();
		//Insert data
		ContentValues values = new ContentValues();
		values.put("uri", klipUri.toString());
		try {
			// If serialization fails the row is still inserted without details; reading it back
			// yields a KlipUploadInfo with no fields set, not even the serialization id.
			values.put("uploadInfo", toJSONObject(uploadInfo).toString());
		} catch (JSONException e) {
			logger.warn(e.getMessage(), e);
		}
		values.put("timestamp", 0);
		cr.insert(KlipUploadsProvider.CONTENT_URI, values);
	}
	
	/**
	 * Optional fields are left out when null or 0, and readKlipUploadInfo only sets fields whose
	 * key is present, so a latitude of exactly 0.0 is not stored and reads back as
	 * KlipUploadInfo's starting value. The six fields from LAST_UPLOAD_ATTEMPT_DATE on are always
	 * written. put throws JSONException for NaN or infinite doubles.
	 */
	private JSONObject toJSONObject(final KlipUploadInfo uploadInfo) throws JSONException {
		JSONObject klipUploadInfoMeta = new JSONObject();
		if(uploadInfo.getComment() != null) klipUploadInfoMeta.put(COMMENT_KEY, uploadInfo.getComment());
		if(uploadInfo.getFilePath() != null) klipUploadInfoMeta.put(FILEPATH_KEY, uploadInfo.getFilePath());
		if(uploadInfo.getKlipId() != null) klipUploadInfoMeta.put(KLIPID_KEY, uploadInfo.getKlipId());
		if(uploadInfo.getLocationId() != null) klipUploadInfoMeta.put(LOCATION_ID_KEY, uploadInfo.getLocationId());
		if(uploadInfo.getLocationLatitude() != 0) klipUploadInfoMeta.put(LOCATION_LATITUDE_KEY, uploadInfo.getLocationLatitude());
		if(uploadInfo.getLocationLongitude() != 0) klipUploadInfoMeta.put(LOCATION_LONGITUDE_KEY, uploadInfo.getLocationLongitude());
		if(uploadInfo.getLocationName() != null) klipUploadInfoMeta.put(LOCATION_NAME_KEY, uploadInfo.getLocationName());
		if(uploadInfo.getServices() != null) klipUploadInfoMeta.put(SERVICES_KEY, uploadInfo.getServices());
		if(uploadInfo.getFacebooktoken() != null) klipUploadInfoMeta.put(FACEBOOK_TOKEN_KEY, uploadInfo.getFacebooktoken());
		if(uploadInfo.getOwnerUid() != null) klipUploadInfoMeta.put(OWNER_UID_KEY, uploadInfo.getOwnerUid());
		if(uploadInfo.getParentKlipId() != null) klipUploadInfoMeta.put(PARENT_KLIP_ID, uploadInfo.getParentKlipId());
		if(uploadInfo.getSourceType() != null) klipUploadInfoMeta.put(SOURCE_TYPE, uploadInfo.getSourceType());
		if(uploadInfo.getRecipientId() != null) klipUploadInfoMeta.put(RECIPIENT_ID, uploadInfo.getRecipientId());
		if(uploadInfo.getIsPortrait() != null) klipUploadInfoMeta.put(IS_PORTRAIT, uploadInfo.getIsPortrait());
		klipUploadInfoMeta.put(LAST_UPLOAD_ATTEMPT_DATE, uploadInfo.getLastUploadAttemptDate());
		klipUploadInfoMeta.put(LAST_FAILURE_TYPE, uploadInfo.getLastUploadFailureType());
		klipUploadInfoMeta.put(FROM_SHARE_ACTION, uploadInfo.isFromShareAction());
		klipUploadInfoMeta.put(DURATION, uploadInfo.getDuration());
		klipUploadInfoMeta.put(RETRY_COUNT, uploadInfo.getRetryCount());
		klipUploadInfoMeta.put(BYTES_UPLOADED, uploadInfo.getUploadedBytes());
		
		return klipUploadInfoMeta;
	}
	
	@Override
	public List<KlipUploadInfo> getQueuedUploads() {
		List<KlipUploadInfo> uploadInfos = new ArrayList<KlipUploadInfo>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			String where = "timestamp=0";
			cursor = cr.query(KlipUploadsProvider.CONTENT_URI, null, where, null, null);
			// A null cursor throws here, and the catch then returns an empty list.
			while(cursor.moveToNext()) {
				KlipUploadInfo uploadInfo = readKlipUploadInfo(cursor);
				// Rows whose JSON fails to parse come back null and are skipped, as are uploads
				// whose retryCount has reached MAX_RETRY_COUNT; those rows stay stored but are
				// left out.
				if(uploadInfo != null && uploadInfo.getRetryCount() < KlipUploadInfo.MAX_RETRY_COUNT) {
					uploadInfos.add(uploadInfo);
				}
			}
			return uploadInfos;
		} catch(Exception ex) {
			return uploadInfos;
		} finally {
			try {
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch(Exception ex) {
				//ignore
			}
		}
	}
	
	/**
	 * Unlike getQueuedUploads, rows that fail to parse are added as null entries and no retry
	 * limit applies.
	 */
	public List<KlipUploadInfo> getCompletedUploads() {
		ContentResolver cr = context.getContentResolver();
	    String where = "timestamp<>0";
	    Cursor cursor = cr.query(KlipUploadsProvider.CONTENT_URI, null, where, null, null);
	    try {
	    List<KlipUploadInfo> uploadedItems = new ArrayList<KlipUploadInfo>(cursor.getCount());
	    while(cursor.moveToNext()) {
		    KlipUploadInfo uploadInfo = readKlipUploadInfo(cursor);
		    uploadedItems.add(uploadInfo);
	    }
	    return uploadedItems;
	    } finally {
	    	cursor.close();
	    }
	}
	
	@Override
	public KlipUploadInfo getUploadInfoByKlipId(String klipId) {
		// The klip id is appended as a path segment and the provider decides which row it matches;
		// only the first returned row is read.
		Uri uri = Uri.withAppendedPath(KlipUploadsProvider.CONTENT_URI, ""+klipId);
		ContentResolver cr = context.getContentResolver();
	    Cursor cursor = cr.query(uri, null, null, null, null);
	    try {
	    if(cursor.moveToNext()) {
		    return readKlipUploadInfo(cursor);
	    } else {
	    	return null;
	    }
	    } finally {
	    	cursor.close();
	    }
	}
	
	
	private KlipUploadInfo readKlipUploadInfo(Cursor cursor) {
		KlipUploadInfo meta = new KlipUploadInfo();
		
		try{
			// Column 0 is taken as the row id and column 2 as the JSON; both positions depend on
			// the provider's column order, since every query here asks for all columns.
			long serializationId = cursor.getInt(0);
			String uploadInfoJson = cursor.getString(2);
			
			if (uploadInfoJson != null) {
				JSONObject uploadInfoJSON = new JSONObject(uploadInfoJson);
				// Each field is set only if its key is present, so absent keys leave
				// KlipUploadInfo's own defaults.
				if (uploadInfoJSON.has(COMMENT_KEY)) {
					meta.setComment(uploadInfoJSON.optString(COMMENT_KEY));
				}
				if (uploadInfoJSON.has(FILEPATH_KEY)) {
					meta.setFilePath(uploadInfoJSON.optString(FILEPATH_KEY));
				}
				if (uploadInfoJSON.has(KLIPID_KEY)) {
					meta.setKlipId(uploadInfoJSON.optString(KLIPID_KEY));
				}
				if (uploadInfoJSON.has(LOCATION_ID_KEY)) {
					meta.setLocationId(uploadInfoJSON.optString(LOCATION_ID_KEY));
				}
				if (uploadInfoJSON.has(LOCATION_NAME_KEY)) {
					meta.setLocationName(uploadInfoJSON.optString(LOCATION_NAME_KEY));
				}
				if (uploadInfoJSON.has(LOCATION_LATITUDE_KEY)) {
					meta.setLocationLatitude(uploadInfoJSON.optDouble(LOCATION_LATITUDE_KEY));
				}
				if (uploadInfoJSON.has(LOCATION_LONGITUDE_KEY)) {
					meta.setLocationLongitude(uploadInfoJSON.optDouble(LOCATION_LONGITUDE_KEY));
				}
				if (uploadInfoJSON.has(SERVICES_KEY)) {
					meta.setServices(uploadInfoJSON.optString(SERVICES_KEY));
				}
				if (uploadInfoJSON.has(FACEBOOK_TOKEN_KEY)) {
					meta.setFacebooktoken(uploadInfoJSON.optString(FACEBOOK_TOKEN_KEY));
				}
				if (uploadInfoJSON.has(OWNER_UID_KEY)) {
					meta.setOwnerUid(uploadInfoJSON.optString(OWNER_UID_KEY));
				}
				if (uploadInfoJSON.has(DURATION)) {
					meta.setDuration(uploadInfoJSON.optLong(DURATION));
				}
				if (uploadInfoJSON.has(RETRY_COUNT)) {
					meta.setRetryCount(uploadInfoJSON.optInt(RETRY_COUNT));
				}
				if (uploadInfoJSON.has(PARENT_KLIP_ID)) {
					meta.setParentKlipId(uploadInfoJSON.optString(PARENT_KLIP_ID));
				}
				if (uploadInfoJSON.has(SOURCE_TYPE)) {
					meta.setSourceType(uploadInfoJSON.optString(SOURCE_TYPE));
				}
				if (uploadInfoJSON.has(LAST_FAILURE_TYPE)) {
					meta.setLastUploadFailureType(uploadInfoJSON.optInt(LAST_FAILURE_TYPE));
				}
				if (uploadInfoJSON.has(LAST_UPLOAD_ATTEMPT_DATE)) {
					meta.setLastUploadAttemptDate(uploadInfoJSON.optLong(LAST_UPLOAD_ATTEMPT_DATE));
				}
				if (uploadInfoJSON.has(BYTES_UPLOADED)) {
					meta.setUploadedBytes(uploadInfoJSON.optLong(BYTES_UPLOADED));
				}
				if (uploadInfoJSON.has(RECIPIENT_ID)) {
					meta.setRecipientId(uploadInfoJSON.optString(RECIPIENT_ID));
				}
				if (uploadInfoJSON.has(IS_PORTRAIT)) {
					meta.setIsPortrait(uploadInfoJSON.optBoolean(IS_PORTRAIT));
				}
				
				// Always set, defaulting to false when the key is missing, unlike the fields
				// above.
				meta.setFromShareAction(uploadInfoJSON.optBoolean(FROM_SHARE_ACTION, false));
				
				// Set only when the JSON column is non-null, so rows without details keep the
				// default id.
				meta.setSerializationId(serializationId);				
			}
		} catch(Exception ex) {
			logger.error("Could not get queued upload", ex);
			// Any failure, such as malformed JSON, turns the whole row into null, so callers must
			// check.
			meta = null;
		}
		
		return meta;
	}
	
	@Override
	public void setUploaded(final long serializationId) {
		logger.debug("setUploaded(" + serializationId + ")");
		Uri uri = Uri.withAppendedPath(KlipUploadsProvider.CONTENT_URI, ""+serializationId);
		ContentValues contentValues = new ContentValues();
		// Writing the current time in milliseconds moves the row from the queued set to the
		// completed set.
		contentValues.put("timestamp", Calendar.getInstance().getTimeInMillis());
		ContentResolver cr = context.getContentResolver();
		cr.update(uri, contentValues, null, null);
	}

	@Override
	public void setError(final KlipUploadInfo uploadInfo, final String error) {
		// Mutates the caller's object before serializing, so the stored count includes this
		// failure, e.g. 2 becomes 3; the timestamp stays 0, so the row stays queued until the
		// count reaches MAX_RETRY_COUNT.
		uploadInfo.increaseRetryCount();
		
		Uri uri = Uri.withAppendedPath(KlipUploadsProvider.CONTENT_URI, ""+uploadInfo.getSerializationId());
		ContentValues contentValues = new ContentValues();
		contentValues.put("error", error);
		try {
			contentValues.put("uploadInfo", toJSONObject(uploadInfo).toString());
		} catch (JSONException e) {
			logger.warn(e.getMessage(), e);
		}
		ContentResolver cr = context.getContentResolver();
		cr.update(uri, contentValues, null, null);
	}
	
	@Override
	public void updateUploadInfoMeta(KlipUploadInfo uploadInfo) {
		// Rewrites only the JSON column; the URI, timestamp and error columns keep their values.
		Uri uri = Uri.withAppendedPath(KlipUploadsProvider.CONTENT_URI, ""+uploadInfo.getSerializationId());
		ContentValues contentValues = new ContentValues();
		try {
			contentValues.put("uploadInfo", toJSONObject(uploadInfo).toString());
		} catch (JSONException e) {
			logger.warn(e.getMessage(), e);
		}
		ContentResolver cr = context.getContentResolver();
		cr.update(uri, contentValues, null, null);
	}
	
	@Override
	public void delete(long serializationId) {
		// Removes the row entirely, so it appears in neither the queued nor the completed list.
		Uri uri = Uri.withAppendedPath(KlipUploadsProvider.CONTENT_URI, ""+serializationId);
		ContentResolver cr = context.getContentResolver();
		cr.delete(uri, null, null);
	}

	@Override
	public boolean isUploaded(String klipId) {
		// Returns true whenever no queued upload matches: also for ids never added, for uploads
		// past the retry limit, and when the query fails, since getQueuedUploads then returns an
		// empty list.
		for(KlipUploadInfo uploadInfo : getQueuedUploads()) {
			if(klipId.equals(uploadInfo.getKlipId())) {
				return false;
			}
		}
		return true;
	}
	
}
