/*
 * Tracks klip uploads from queueing through completion or error. A pending upload ties a video Uri
 * to its info, which can be looked up by klip id. It can be marked uploaded by numeric id, marked
 * failed with a message, updated, or deleted, and the queued uploads can be listed.
 */
package com.solbera.model.dao;

import android.net.Uri;

import com.solbera.model.domain.KlipUploadInfo;

import java.util.List;

public interface KlipUploadInfoDao {
	void addPendingUpload(Uri videoUri, KlipUploadInfo uploadInfo);

	boolean isUploaded(String klipId);

	KlipUploadInfo getUploadInfoByKlipId(String klipId);

	void setUploaded(long id);

	void setError(KlipUploadInfo uploadInfo, String error);

	void delete(long uploadId);

	List<KlipUploadInfo> getQueuedUploads();

	void updateUploadInfoMeta(KlipUploadInfo uploadInfo);

}
