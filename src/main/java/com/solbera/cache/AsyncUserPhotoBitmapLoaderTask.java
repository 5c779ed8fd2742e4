/*
 * Loads a user photo into a 128x128 bitmap, either from a given Photo or from a user's referenced
 * photo, depending on which constructor ran. The lock object is the user when one was given, and
 * the photo otherwise.
 */
package com.solbera.cache;

import android.app.Activity;

import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Photo;

public class AsyncUserPhotoBitmapLoaderTask extends AsyncBitmapLoaderTask {
	private BasicUser user;
	private Photo photo;
	private BitmapType bitmapType;

	public AsyncUserPhotoBitmapLoaderTask(Photo photo, final BitmapAvalabilityCallback callback, Activity activity) {
		super(callback, activity);
		this.photo = photo;
		bitmapType = BitmapType.USER_PROFILE;
	}

	public AsyncUserPhotoBitmapLoaderTask(BasicUser user, final BitmapAvalabilityCallback callback, Activity activity) {
		super(callback, activity);
		this.user = user;
		bitmapType = BitmapType.USER_PROFILE;
	}

	@Override
	protected BitmapType getBitmapType() {
		return bitmapType;
	}

	@Override
	protected String getOriginalFilePath() {
		String sourcePath;
		// The user form takes precedence when a user is set; a missing reference gives a null
		// path, which the base task reports as bitmapNotAvailable.
		if (user != null) {
			Photo compressedImageFile = user.getUserPhoto().getReference();
			sourcePath = (compressedImageFile != null) ? compressedImageFile.getPath() : null;
		} else {
			sourcePath = photo.getPath();
		}
		return sourcePath;
	}

	@Override
	protected Object getSynchronizationObject() {
		return user != null ? user : photo;
	}
}
