/*
 * Loads the klip's first thumbnail at 288 wide, and 384 high for portrait klips or 216 for
 * landscape. The task locks on the klip, so it does not decode alongside other loads for the same
 * klip.
 */
package com.solbera.cache;

import android.app.Activity;

import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Thumbnail;

public class AsyncThumbnailBitmapLoaderTask extends AsyncBitmapLoaderTask {
	private Klip klip;
	private Thumbnail thumbnail;
	private BitmapType bitmapType;

	public AsyncThumbnailBitmapLoaderTask(Klip klip, Thumbnail thumbnail, final BitmapAvalabilityCallback callback, Activity activity) {
		super(callback, activity);
		this.klip = klip;
		this.thumbnail = thumbnail;
		bitmapType = klip.isPortrait() ? BitmapType.THUMBNAIL_PORTRAIT : BitmapType.THUMBNAIL_LANSCAPE;
	}

	@Override
	public Object getSynchronizationObject() {
		return klip;
	}

	@Override
	protected String getOriginalFilePath() {
		// The path stays null when the first thumbnail's reference or its path is null, and the
		// base task then reports bitmapNotAvailable.
		String sourcePath = null;
		Thumbnail compressedImageFile = klip.getFirstThumbnail().getReference();
		if ((compressedImageFile != null) && (compressedImageFile.getPath() != null)) {
			sourcePath = compressedImageFile.getPath();
		}
		return sourcePath;
	}

	@Override
	protected BitmapType getBitmapType() {
		return bitmapType;
	}
}
