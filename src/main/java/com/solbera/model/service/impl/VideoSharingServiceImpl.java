/*
 * Passes the current video URI through to an injected CurrentVideoUriDao: saveCurrentVideoUri
 * hands it to the DAO's save, and getCurrentVideoUri returns what the DAO's get yields.
 */
package com.solbera.model.service.impl;

import android.net.Uri;

import com.google.inject.Inject;
import com.solbera.model.dao.CurrentVideoUriDao;
import com.solbera.model.service.VideoSharingService;

public class VideoSharingServiceImpl implements VideoSharingService {

	private CurrentVideoUriDao currentVideoUriDao;

	@Inject
	public void setCurrentVideoUriDao(
			CurrentVideoUriDao currentVideoUriDao) {
		this.currentVideoUriDao = currentVideoUriDao;
	}

	public void saveCurrentVideoUri(Uri videoUri) {
		currentVideoUriDao.save(videoUri);
	}

	@Override
	public Uri getCurrentVideoUri() {
		return currentVideoUriDao.get();
	}
}
