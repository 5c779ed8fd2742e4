package com.solbera.model.service;

import com.solbera.exceptions.KlipException;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.model.domain.SegmentedUploadInfo;

import java.io.IOException;

//TODO: Need to handle the exceptions at the UI
public interface VideoUploadService {

	/**
	 * Upload the provided KlipUpload is upload mode.  The method will internally 
	 * upgrade the mode to Segmented upload, if the server and the policy draws for it.<p>
	 * 
	 * Note that if the Klip being uploaded has already been successfully uploaded (ie. has
	 * a proper KlipId and the status is not generated), then just return.
	 * 
	 * @param uploadInfo - KlipUpload to upload to the server
	 * 
	 * @throws KlipException - This is a checked exception signalling that the logic of the
	 * 			backend prevented from uploading the KlipUpload.
	 * 
	 * @throws IOException - This is a checked exception signalling that there was an I/O
	 * 			problem either locally (file access) or remotely (server connection).
	 * 			<p>
	 */
	void uploadKlipId(KlipUploadInfo uploadInfo) throws IOException, KlipException;

	/**
	 * Reserve a klipId from the server.  This is necessary as the first step of uploading
	 * a klip.
	 * 
	 * @return a unique string klipId for the upload 

	 * @throws IOException - This is a checked exception signalling that there was an I/O
	 * 			problem either locally (file access) or remotely (server connection).
	 * 			<p>
	 * @throws KlipException - This is a checked exception signalling that the logic of the
	 * 			backend prevented from uploading the KlipUpload.
	 */
	String reserveKlipId() throws IOException, KlipException;
	
	/**
	 * Query the server to get the upload information for a video.  
	 * 
	 * @param klipId
	 * 
	 * @return SegmentedUploadInfo with info from the server, or null if the service doesn't have
	 * 		the klipId.
	 * 
	 * @throws IOException - This is a checked exception signalling that there was an I/O
	 * 			problem either locally (file access) or remotely (server connection).
	 * @throws KlipException - This is a checked exception signalling that the logic of the
	 * 			backend prevented from uploading the KlipUpload.
	 */
	SegmentedUploadInfo getSegmentedUploadInfo(String klipId) throws IOException, KlipException;
	
	/**
	 * Perform a segmented upload of the klip
	 * 
	 * @param videoUpload
	 * 
	 * @param contentOffset
	 * 
	 * @param connectivityService
	 * 
	 * @throws KlipException - This is a checked exception signalling that the logic of the
	 * 			backend prevented from uploading the KlipUpload.
	 * 
	 * @throws IOException - This is a checked exception signalling that there was an I/O
	 * 			problem either locally (file access) or remotely (server connection).
	 */
	void segmentedUploadKlip(KlipUploadInfo videoUpload, long contentOffset, ConnectivityPolicyService connectivityService) throws KlipException, IOException;
}
