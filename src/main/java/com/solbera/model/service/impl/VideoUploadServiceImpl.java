/*
 * Uploads video files to a remote API over HTTP, either as one PUT of the whole file or as a
 * series of PUTs that each carry one byte range, and reports upload start and finish as analytics
 * events. uploadKlipId and segmentedUploadKlip both refuse uploads owned by another user, reserve
 * a klip id through reserveKlipId when the info has none, expand a URI template with session
 * values and upload metadata, and require the server to echo back the same klip id. The segmented
 * path asks getSegmentedUploadInfo which parts the server already holds, resumes from the position
 * getStartOffset derives, and saves progress through klipUploadInfoDao after each accepted part.
 * Each HTTP request builds its own client and shuts it down before returning.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.exceptions.KlipException;
import com.solbera.model.dao.KlipUploadInfoDao;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.model.domain.Segment;
import com.solbera.model.domain.SegmentedUploadInfo;
import com.solbera.model.domain.UserSession;
import com.solbera.model.service.ConnectivityPolicyService;
import com.solbera.model.service.EventsService;
import com.solbera.model.service.GoogleEventsService;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.UserSessionService;
import com.solbera.model.service.VideoUploadService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.SegmentedFileEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriTemplate;

@Singleton
public class VideoUploadServiceImpl implements VideoUploadService {

	/**
	 * getStartOffset checks part keys 1 through this value; if all of them are present, the resume
	 * point lies just past part 200 with index 201.
	 */
	private static final int MAX_SEGMENTS_COUNT = 200;
	
	/**
	 * expandUri sets reserveklipid to 1; caller, ts, sign and hash have no source in this class
	 * other than the session's putAll, and Spring's UriTemplate throws IllegalArgumentException
	 * when a placeholder has no map value.
	 */
	private static final String RESERVE_KLIP_URI = "/uploadklip?reserveklipid={reserveklipid}&caller={caller}&ts={ts}&sign={sign}&h={hash}";
	
	/**
	 * Used by uploadKlipId; optional parameters such as services or parent are appended at call
	 * time only when present, because every placeholder in the template needs a map entry.
	 */
	private static final String UPLOAD_KLIP_URI = "/uploadklip?location.foursquareid={locationId}" +
			"&location.name={locationName}" +
			"&location.coordinates.latitude={locationLatitude}" +
			"&location.coordinates.longitude={locationLongitude}" +
			"&comment={comment}" +
			"&klipid={klipid}" +
			"&caller={caller}" +
			"&ts={ts}" +
			"&sign={sign}" +
			"&h={hash}"
			;
	/**
	 * Extends the whole-file template with one part's range: partnumber counts from 1, partoffset
	 * is the part's first byte, partsize its length and totalsize the full file length.
	 */
	private static final String UPLOAD_SEGMENT_KLIP_URI = "/uploadklip?location.foursquareid={locationId}" +
			"&location.name={locationName}" +
			"&location.coordinates.latitude={locationLatitude}" +
			"&location.coordinates.longitude={locationLongitude}" +
			"&comment={comment}" +
			"&klipid={klipid}" +
			"&partnumber={partnumber}" +
			"&partoffset={partoffset}" +
			"&partsize={partsize}" +
			"&totalsize={totalsize}" +
			"&caller={caller}" +
			"&ts={ts}" +
			"&sign={sign}" +
			"&h={hash}"
			;	

	/**
	 * Holds only a path variable, so the session values also put into the map are ignored by
	 * expansion.
	 */
	private static final String UPLOAD_INFO_URI = "/getklipuploadinfo/{klipid}";

	
	private static Logger logger = LoggerFactory.getLogger(VideoUploadServiceImpl.class);

	/**
	 * Prefixed to every URI template before expansion.
	 */
	private String apiUrl;

	private UserSessionService userSessionService;

	private EventsService eventsService;
	
	private GoogleEventsService googleEventsService;
	
	private NetworkService networkService;

	/**
	 * segmentedUploadKlip writes to it after reserving an id and after each accepted part;
	 * uploadKlipId never calls it.
	 */
	private KlipUploadInfoDao klipUploadInfoDao;
	
	@Inject
	public void setUserSessionService(UserSessionService userSessionService){
		this.userSessionService = userSessionService;
	}

	
	@Inject
	public void setNetworkService(NetworkService networkService){
		this.networkService = networkService;
	}
	
	@Inject
	public void setEventsService(EventsService eventsService){
		this.eventsService = eventsService;
	}
	
	@Inject
	public void setGoogleEventsService(GoogleEventsService googleEventsService){
		this.googleEventsService = googleEventsService;
	}

	/**
	 * Sets the apiUrl
	 * @param apiUrl the apiUrl to set
	 */
	@Inject
	public void setApiUrl(@Named("apiUrl")String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@Inject
	public void setKlipUploadInfoDao(KlipUploadInfoDao klipUploadInfoDao){
		this.klipUploadInfoDao = klipUploadInfoDao;
	}

	@Override
	public String reserveKlipId() throws IOException, KlipException {
		// No file is passed, so the PUT has no body; the result is the klipid of a success
		// response, or null when the server reports no success.
		return upload(null, expandUri(apiUrl + RESERVE_KLIP_URI));
	}
	
	/**
	 * Expands the given uri template with the current session parameters and the reserve flag.
	 */
	private String expandUri(String uri){
		UserSession userSession = userSessionService.getCurrentUserSession();
		Map<String, Object> params = new HashMap<String, Object>();
		// Session values go in first, so the reserve flag put next replaces any session entry with
		// the same key.
		userSession.putAll(params);
		params.put("reserveklipid", "1");
		
		UriTemplate template = new UriTemplate(uri);
		
		return template.expand(params).toString();		
	}
	
	/**
	 * 
	 * @param filepath
	 * @param uri
	 * 
	 * @returns the uploaded clip id in case of success and a null in case of an error
	 * 
	 * @throws IOException
	 * @throws KlipException
	 */
	@SuppressWarnings("deprecation")
	public String upload(String filepath, String uri) throws IOException, KlipException { 
		
		// bg=1 is added only when ExceptionUtils has no tag or a blank one; the leading & assumes
		// the URI already has a query string, which holds for every template that reaches this
		// method.
		if(ExceptionUtils.getTag() == null || ExceptionUtils.getTag().trim().length() == 0){
			uri += "&bg=1";
		}
		// instantiates httpclient to make request
		HttpClient httpClient = new DefaultHttpClient();

		// The timeout is in milliseconds, so a read stalled for 90 seconds fails with an
		// IOException that reaches the caller, while the finally block still shuts the client
		// down.
		try {
			
			//sets socket timeout
			httpClient.getParams().setParameter("http.socket.timeout", 90000);

			// defines HttpPut request
			HttpPut putRequest = new HttpPut(uri);

			// sets file input stream to httpput request
			if(filepath != null){
				// reserveKlipId passes a null path and so sends no entity; otherwise the whole
				// file becomes the request body.
				File file = new File(filepath);
				
				FileEntity entity = new FileEntity(file, "binary/octet-stream");
				putRequest.setEntity(entity);
			}
			
			// execute request
			HttpResponse response = httpClient.execute(putRequest);

			// Any status other than 200, including other 2xx codes, is thrown as a KlipException
			// rather than returned as null.
			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("Error:" + response.getStatusLine()); 
				throw new KlipException("Error:" + response.getStatusLine());
			}

			HttpEntity resEntity = response.getEntity();
			
			if(resEntity == null){
				throw new KlipException("Error: No Response");
			}
			
			// reads incoming stream into string
			BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);

			// A body without a success key, or with success false, yields null; a success body
			// lacking klipid makes getString throw JSONException, which is wrapped below.
			if(finalResult.has("success") && finalResult.getBoolean("success")){
				return finalResult.getString("klipid");
				
			} else {
				return null;
			}
			
		} catch (JSONException e) {
			// Parse failures become KlipException, while IOException from execute or reading
			// passes through unchanged.
			throw new KlipException("Error: " + e.getMessage(), e);
			
		} finally {
			// Runs on every exit path, so the client's connections are released even when an
			// exception is thrown.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 
	 * @param filepath
	 * @param uri
	 * @param segmentStart
	 * @param segmentSize
	 * @return klipId of the uploaded video
	 * @throws IOException
	 * @throws KlipException
	 */
	@SuppressWarnings("deprecation")
	private String uploadSegment(String filepath, String uri, long segmentStart, long segmentSize) throws IOException, KlipException { 
		
		// Same steps as upload except for the request entity, including the bg=1 rule and the
		// 200-only status check.
		if(ExceptionUtils.getTag() == null || ExceptionUtils.getTag().trim().length() == 0){
			uri += "&bg=1";
		}
		// instantiates httpclient to make request
		HttpClient httpClient = new DefaultHttpClient();

		try {
			
			//sets socket timeout
			httpClient.getParams().setParameter("http.socket.timeout", 90000);

			// defines HttpPut request
			HttpPut putRequest = new HttpPut(uri);

			// sets file input stream to httpput request
			if(filepath != null){
				File file = new File(filepath);
				
				// The offset and length come from segmentedUploadKlip, e.g. 2000 and 500 for the
				// last part of a 2500-byte file sent in 1000-byte segments.
				SegmentedFileEntity entity = new SegmentedFileEntity(file, "binary/octet-stream", segmentStart, segmentSize);
				putRequest.setEntity(entity);
			}
			
			// execute request
			HttpResponse response = httpClient.execute(putRequest);

			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("Error:" + response.getStatusLine()); 
				throw new KlipException("Error:" + response.getStatusLine());
			}

			HttpEntity resEntity = response.getEntity();
			
			if(resEntity == null){
				throw new KlipException("Error: No Response");
			}
			
			// reads incoming stream into string
			BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);

			// As in upload, a missing or false success yields null, which segmentedUploadKlip then
			// turns into a KlipException.
			if(finalResult.has("success") && finalResult.getBoolean("success")){
				logger.debug("Successfully uploaded segment for file="+filepath+" segmentStart="+segmentStart+" segmentSize="+segmentSize);
				return finalResult.getString("klipid");
				
			} else {
				return null;
			}
			
		} catch (JSONException ex) {
			// Unlike upload, the cause is wrapped without an added message.
			throw new KlipException(ex);
			
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}	

	@Override
	public void segmentedUploadKlip(KlipUploadInfo uploadInfo, long segmentSize, ConnectivityPolicyService connectivityPolicy) throws KlipException, IOException {
		// Taken before any network call, so Elapsed-seconds covers reservation, the progress query
		// and the parts sent in this call only.
		long startUploadTimestamp = System.currentTimeMillis();
		
		UserSession userSession = userSessionService.getCurrentUserSession();
		Map<String, Object> params = new HashMap<String, Object>();
		
		// An upload owned by another user is refused before any request is made.
		if(!userSession.getUid().equals(uploadInfo.getOwnerUid())){
			throw new KlipException("current user id = "+userSession.getUid()+", while video was created by "+uploadInfo.getOwnerUid());
		}
		
		//checks if we have a reserved klipid
		if(uploadInfo.getKlipId() == null){
			// The reserved id is stored on uploadInfo and saved through the DAO at once, before
			// any part is sent.
			String klipId = reserveKlipId();
			
			if(klipId == null || klipId.trim().length() == 0){
				throw new KlipException("Could not reserve klipId! Server returned no value");
			}
			uploadInfo.setKlipId(klipId);
			klipUploadInfoDao.updateUploadInfoMeta(uploadInfo);
		}
		
		//gets segmented upload info
		SegmentedUploadInfo segmentInfo = getSegmentedUploadInfo(uploadInfo.getKlipId());
		
		//checks if segmented upload already finished
		if(segmentInfo == null || !segmentInfo.isUploadFinished()){
			
			//determines start offset
			Segment startSegment = getStartOffset(segmentInfo);
			// For server parts 1 and 2 ending at bytes 999 and 1999, getStartOffset yields offset
			// 2000 and index 3; a null result falls back to offset 0 and part 1.
			long startOffset = (startSegment==null?0:startSegment.getStartOffset());
			long startSegmentIndex = (startSegment==null?1:startSegment.getIndex());
			
			//determines video file size
			File file = new File(uploadInfo.getFilePath());
			// File.length returns 0 for a missing file, in which case no part is sent and the flow
			// goes straight to the finish event.
			long totalSize = file.length();
			
			// The begin event is sent only when bytes remain, so a call that finds every byte
			// already sent emits no begin event but still emits the finish event below.
			if(startOffset < totalSize){				
				//sends UPLOAD-START event
				Event eventUploadBegin = new Event("Video-create-begin");
				
				eventUploadBegin.addProperty("Video-upload-begin", "Yes");
				eventUploadBegin.addProperty("Video-id", uploadInfo.getKlipId());
				eventUploadBegin.addProperty("Video-length", uploadInfo.getDuration());
				eventUploadBegin.addProperty("Network-type", networkService.getNetworkType());
				eventUploadBegin.addProperty("Video-source", uploadInfo.getSourceType());
				// Counts as a reply only when the parent id has non-blank text.
				eventUploadBegin.addProperty("Video-reply", uploadInfo.getParentKlipId()!=null && uploadInfo.getParentKlipId().trim().length()>0?"Yes":"No");
				// The source type value itself serves as a property key.
				eventUploadBegin.addProperty(uploadInfo.getSourceType(), "Yes");
				
				// Private versus Public depends only on recipientId being non-null, while the conv
				// parameter below also requires non-blank text, so a blank recipient is reported
				// Private yet sent without conv.
				if(uploadInfo.getRecipientId() != null){
					eventUploadBegin.addProperty("Klip-message", "Yes");
					eventUploadBegin.addProperty("Video-type", "Private");
				} else {
					eventUploadBegin.addProperty("Video-type", "Public");
				}
				
				eventsService.send(eventUploadBegin);
			}
			
			//uploads segments
			while(startOffset < totalSize) {
				
				/* END THE UPLOAD IF WE CAN'T UPLOAD OVER 3G */
				if(connectivityPolicy != null && !connectivityPolicy.connectivityTypeAllowedForUploads()){
					logger.debug("Upload will be retried later. Cannot upload over 3G/4G.");
					return;
				} else {
					// Either segmentSize or the remaining bytes, whichever is smaller: a 2500-byte
					// file with 1000-byte segments gives parts of 1000, 1000 and 500 at offsets 0,
					// 1000 and 2000.
					long partSize = ( (totalSize - startOffset) > segmentSize)?segmentSize:(totalSize - startOffset);
					// Cleared each pass so the map holds only this part's values, then refilled
					// with session values before the part fields.
					params.clear();
					userSession.putAll(params);
					params.put("comment", uploadInfo.getComment());
					params.put("locationId", uploadInfo.getLocationId());
					params.put("locationName", uploadInfo.getLocationName());
					params.put("locationLatitude", uploadInfo.getLocationLatitude());
					params.put("locationLongitude", uploadInfo.getLocationLongitude());
					params.put("klipid", uploadInfo.getKlipId());
					params.put("partnumber", startSegmentIndex);
					params.put("partsize", partSize);
					params.put("totalsize", totalSize);
					params.put("partoffset", startOffset);
					
					// Optional parameters are appended to a fresh copy of the template each pass,
					// each paired with its map entry so expansion finds a value for every
					// placeholder.
					String baseUploadUri = UPLOAD_SEGMENT_KLIP_URI;
					
					if(uploadInfo.getServices() != null){
						baseUploadUri = baseUploadUri + "&services={services}";
						params.put("services", uploadInfo.getServices());
					}
					
					if(uploadInfo.getFacebooktoken() != null){
						baseUploadUri += "&facebooktoken={fbtoken}";
						params.put("fbtoken", uploadInfo.getFacebooktoken());
					}
					
					if(uploadInfo.getParentKlipId() != null && uploadInfo.getParentKlipId().trim().length() > 0){
						baseUploadUri += "&parent={parentKlipId}"; 
						params.put("parentKlipId", uploadInfo.getParentKlipId());
					}
					
					String recipient = uploadInfo.getRecipientId();
					
					if(recipient != null && recipient.trim().length() > 0){
						baseUploadUri += "&conv={conv}";
						params.put("conv", recipient);
					}
					
					Boolean isPortrait = uploadInfo.getIsPortrait();
					
					if(isPortrait != null){
						baseUploadUri += "&portrait={p}";
						// Portrait is sent as 1 or 0; a null Boolean leaves the parameter off.
						params.put("p", isPortrait?1:0);
					}
				
					UriTemplate template = new UriTemplate(apiUrl + baseUploadUri);
					String uri = template.expand(params).toString();
										
					logger.debug("Upload segment no. "+startSegmentIndex+" startOffset="+startOffset+" segmentSize="+partSize+" bytes totalSize="+totalSize+" bytes");
					// Upload or parse failures throw out of the loop before uploadedBytes is
					// updated, so saved progress stops at the last part the server accepted.
					String returnedKlipId = uploadSegment(uploadInfo.getFilePath(), uri, startOffset, partSize);
					
					// The server must echo the reserved id; a null or different id aborts the
					// whole upload.
					if(returnedKlipId == null || !returnedKlipId.equals(uploadInfo.getKlipId()) ){
						throw new KlipException("The returned klip id = "+returnedKlipId+" does not match reserved klip id = "+uploadInfo.getKlipId());
					}
					
					// Progress becomes the end of this part, e.g. 2000 after the second 1000-byte
					// part, and the retry count is reset before saving.
					uploadInfo.setUploadedBytes(startOffset + partSize);
					uploadInfo.setRetryCount(0);
					//saves the updated upload info
					klipUploadInfoDao.updateUploadInfoMeta(uploadInfo);
					
					// Advancing by segmentSize instead of partSize only differs on the last part,
					// where either value ends the loop.
					startOffset += segmentSize;					
					startSegmentIndex++;
				}
			}
			
			//updates last segment
			uploadInfo.setUploadedBytes(totalSize);
			
			// Integer division truncates, so 2999 ms reports 2 seconds.
			int elapsedSeconds = (int) ((System.currentTimeMillis() - startUploadTimestamp)/1000);
			
			//sends UPLOAD-FINISH event
			Event eventUploadFinish = new Event("Video-create-finish");
			
			eventUploadFinish.addProperty("Finish-timestamp", Event.formatedTimestamp(new Date()));
			eventUploadFinish.addProperty("Elapsed-seconds", elapsedSeconds);
			eventUploadFinish.addProperty("Video-id", uploadInfo.getKlipId());
			eventUploadFinish.addProperty("Video-length", uploadInfo.getDuration());
			eventUploadFinish.addProperty("Import-outside-Klip-Android", uploadInfo.isFromShareAction()?"Yes":"No");
			eventUploadFinish.addProperty("Network-type", networkService.getNetworkType());
			eventUploadFinish.addProperty("Video-source", uploadInfo.getSourceType());
			eventUploadFinish.addProperty("Video-reply", uploadInfo.getParentKlipId()!=null && uploadInfo.getParentKlipId().trim().length()>0?"Yes":"No");
			
			// Record-capture gets its own flag here in addition to the source-type key added next.
			if(uploadInfo.getSourceType() != null && uploadInfo.getSourceType().equals("Record-capture")){
				eventUploadFinish.addProperty("Record-capture", "Yes");
			}
			
			eventUploadFinish.addProperty(uploadInfo.getSourceType(), "Yes");
			
			if(uploadInfo.getRecipientId() != null){
				eventUploadFinish.addProperty("Klip-message", "Yes");
				eventUploadFinish.addProperty("Video-type", "Private");
			} else {
				eventUploadFinish.addProperty("Video-type", "Public");
			}
			
			eventsService.send(eventUploadFinish);
			// The finish event goes both to eventsService and to Google event tracking under the
			// Upload category, whereas the begin event goes only to eventsService.
			googleEventsService.trackGoogleEvent(eventUploadFinish, Event.GoogleEventCategory.Upload);
		}
	}

	/**
	 * Returns the position just after the last consecutive part the server holds. With no info or
	 * an unstarted upload it returns offset 0 and index 1. Otherwise each present part moves the
	 * start to its end offset plus one and the index to the next part number; the first missing
	 * key stops the walk, so parts after a gap are sent again.
	 */
	private Segment getStartOffset(SegmentedUploadInfo segmentInfo) {
		
		Segment startSegment = new Segment();
		
		if(segmentInfo == null || !segmentInfo.isUploadStarted()){
			startSegment.setStartOffset(0l);
			startSegment.setIndex(1);
			
			return startSegment;
		}

		long lastStartOffset = 0;
		
		// the first missing segment determines where the upload resumes
		for(int i = 1; i <= MAX_SEGMENTS_COUNT; i++){
			// Keys are unpadded decimal strings such as "7".
			String segmentKey = String.format("%d", i);
			Segment seg = segmentInfo.getSegment(segmentKey);
			
			if(seg == null){
				startSegment.setStartOffset(lastStartOffset);
				startSegment.setIndex(i);
				
				break;
			} else {
				// End offsets are treated as inclusive: a part ending at byte 999 makes the next
				// start 1000.
				lastStartOffset = seg.getEndOffset() + 1;
				startSegment.setStartOffset(lastStartOffset);
				startSegment.setIndex(i + 1);
			}
		}
		
		return startSegment;
	}

	/**
	 * Sends the whole file in one PUT with no resume; the begin event goes out before the request,
	 * so it is reported even when the upload then fails.
	 */
	@Override
	public void uploadKlipId(KlipUploadInfo uploadInfo) throws IOException, KlipException {
		
		long startUploadTimestamp = System.currentTimeMillis();
		
		UserSession userSession = userSessionService.getCurrentUserSession();
		Map<String, Object> params = new HashMap<String, Object>();
		// Session values are loaded once, before the klip id exists; upload metadata is added
		// after reservation.
		userSession.putAll(params);
		
		if(!userSession.getUid().equals(uploadInfo.getOwnerUid())){
			throw new KlipException("current user id = "+userSession.getUid()+", while video was created by "+uploadInfo.getOwnerUid());
		}
		
		if(uploadInfo.getKlipId() == null){
			// Unlike segmentedUploadKlip, the reserved id is set on uploadInfo but not saved
			// through klipUploadInfoDao here.
			String klipId = reserveKlipId();
			
			if(klipId == null || klipId.trim().length() == 0){
				throw new KlipException("Could not reserve klipId!");
			}
			uploadInfo.setKlipId(klipId);
		}
		
		params.put("comment", uploadInfo.getComment());
		params.put("locationId", uploadInfo.getLocationId());
		params.put("locationName", uploadInfo.getLocationName());
		params.put("locationLatitude", uploadInfo.getLocationLatitude());
		params.put("locationLongitude", uploadInfo.getLocationLongitude());
		params.put("klipid", uploadInfo.getKlipId());
		
		
		String baseUploadUri = UPLOAD_KLIP_URI;
		
		if(uploadInfo.getServices() != null){
			baseUploadUri = baseUploadUri + "&services={services}";
			params.put("services", uploadInfo.getServices());
		}
		
		if(uploadInfo.getFacebooktoken() != null){
			baseUploadUri += "&facebooktoken={fbtoken}";
			params.put("fbtoken", uploadInfo.getFacebooktoken());
		}
		
		if(uploadInfo.getParentKlipId() != null && uploadInfo.getParentKlipId().trim().length() > 0){
			baseUploadUri += "&parent={parentKlipId}"; 
			params.put("parentKlipId", uploadInfo.getParentKlipId());
		}
		
		String recipient = uploadInfo.getRecipientId();
		
		if(recipient != null && recipient.trim().length() > 0){
			baseUploadUri += "&conv={conv}";
			params.put("conv", recipient);
		}
		
		Boolean isPortrait = uploadInfo.getIsPortrait();
		
		if(isPortrait != null){
			baseUploadUri += "&portrait={p}";
			params.put("p", isPortrait?1:0);
		}
		//sends UPLOAD-START event
		Event eventUploadBegin = new Event("Video-create-begin");
		
		eventUploadBegin.addProperty("Video-upload-begin", "Yes");
		eventUploadBegin.addProperty("Video-id", uploadInfo.getKlipId());
		eventUploadBegin.addProperty("Video-length", uploadInfo.getDuration());
		eventUploadBegin.addProperty("Network-type", networkService.getNetworkType());
		eventUploadBegin.addProperty("Video-source", uploadInfo.getSourceType());
		eventUploadBegin.addProperty("Video-reply", uploadInfo.getParentKlipId()!=null && uploadInfo.getParentKlipId().trim().length()>0?"Yes":"No");
		eventUploadBegin.addProperty(uploadInfo.getSourceType(), "Yes");
		
		if(uploadInfo.getRecipientId() != null){
			eventUploadBegin.addProperty("Klip-message", "Yes");
			eventUploadBegin.addProperty("Video-type", "Private");
		} else {
			eventUploadBegin.addProperty("Video-type", "Public");
		}
		
		eventsService.send(eventUploadBegin);
		
		UriTemplate template = new UriTemplate(apiUrl + baseUploadUri);
		String uri = template.expand(params).toString();
		
		// Any IOException or KlipException from upload skips the finish event.
		String returnedKlipId = upload(uploadInfo.getFilePath(), uri); 
		
		if(returnedKlipId == null || !returnedKlipId.equals(uploadInfo.getKlipId()) ){
			throw new KlipException("The returned klip id = "+returnedKlipId+" does not match reserved klip id = "+uploadInfo.getKlipId());
		}
		
		int elapsedSeconds = (int) ((System.currentTimeMillis() - startUploadTimestamp)/1000);
		
		//sends UPLOAD-FINISH event
		Event eventUploadFinish = new Event("Video-create-finish");
		
		eventUploadFinish.addProperty("Finish-timestamp", Event.formatedTimestamp(new Date()));
		eventUploadFinish.addProperty("Elapsed-seconds", elapsedSeconds);
		eventUploadFinish.addProperty("Video-id", uploadInfo.getKlipId());
		eventUploadFinish.addProperty("Video-length", uploadInfo.getDuration());
		eventUploadFinish.addProperty("Import-outside-Klip-Android", uploadInfo.isFromShareAction()?"Yes":"No");
		eventUploadFinish.addProperty("Network-type", networkService.getNetworkType());
		eventUploadFinish.addProperty("Video-source", uploadInfo.getSourceType());
		eventUploadFinish.addProperty("Video-reply", uploadInfo.getParentKlipId()!=null && uploadInfo.getParentKlipId().trim().length()>0?"Yes":"No");
		
		if(uploadInfo.getSourceType() != null && uploadInfo.getSourceType().equals("Record-capture")){
			eventUploadFinish.addProperty("Record-capture", "Yes");
		}
		
		eventUploadFinish.addProperty(uploadInfo.getSourceType(), "Yes");
		
		if(uploadInfo.getRecipientId() != null){
			eventUploadFinish.addProperty("Klip-message", "Yes");
			eventUploadFinish.addProperty("Video-type", "Private");
		} else {
			eventUploadFinish.addProperty("Video-type", "Public");
		}
		
		eventsService.send(eventUploadFinish);
		googleEventsService.trackGoogleEvent(eventUploadFinish, Event.GoogleEventCategory.Upload);
	}
	

	/**
	 * 
	 * @param klipId
	 * @return the segmented upload info of the given klip
	 * @throws IOException
	 * @throws KlipException
	 */
	@Override
	public SegmentedUploadInfo getSegmentedUploadInfo(String klipId) throws IOException, KlipException { 
		
		// Fetches the server's per-part record for one klip with a GET and maps the JSON into
		// SegmentedUploadInfo.
		String url = apiUrl + UPLOAD_INFO_URI;
		
		// The template has no query string, so bg=1 starts one with ? rather than appending with
		// &.
		if(ExceptionUtils.getTag() == null || ExceptionUtils.getTag().trim().length() == 0){
			url += "?bg=1";
		}
		
		UserSession userSession = userSessionService.getCurrentUserSession();
		Map<String, Object> params = new HashMap<String, Object>();
		userSession.putAll(params);
		params.put("klipid", klipId);
		
		UriTemplate template = new UriTemplate(url);
		String uri = template.expand(params).toString();
		
		// instantiates httpclient to make request
		HttpClient httpClient = new DefaultHttpClient();

		try {
			
			//sets socket timeout
			httpClient.getParams().setParameter("http.socket.timeout", 90000);

			// defines HttpGet request
			HttpGet getRequest = new HttpGet(uri);
						
			// execute request
			HttpResponse response = httpClient.execute(getRequest);

			// Same status and empty-body rules as upload, but there is no success flag: any 200
			// body is mapped.
			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("Error:" + response.getStatusLine()); 
				throw new KlipException("Error:" + response.getStatusLine());
			}

			HttpEntity resEntity = response.getEntity();
			
			if(resEntity == null){
				throw new KlipException("Error: No Response");
			}
			
			// reads incoming stream into string
			BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			String responseString = builder.toString();
			
			// Every square bracket anywhere in the body is removed, so a response wrapped in a
			// one-element array is read as the single object inside it.
			responseString = responseString.replace("[", "");
			responseString = responseString.replace("]", "");
			
			// Jackson throws JsonParseException for malformed text and JsonMappingException for a
			// shape that does not fit SegmentedUploadInfo; both are rewrapped below, while other
			// IOExceptions pass through.
			ObjectMapper objectMapper = new ObjectMapper();
			SegmentedUploadInfo res = objectMapper.readValue(responseString, SegmentedUploadInfo.class);
			
			return res;
						
		} catch (JsonParseException e) {
			throw new KlipException(e.getMessage(), e);
			
		} catch (JsonMappingException e) {
			throw new KlipException(e.getMessage(), e);
			
		} finally {
			httpClient.getConnectionManager().shutdown();
		}		
	}
}
