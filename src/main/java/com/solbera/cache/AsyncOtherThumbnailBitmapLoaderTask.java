/*
 * Loads a given thumbnail's file at the small size: 144 wide, and 192 high for portrait klips or
 * 108 for landscape. The task locks on the klip, so loads for one klip decode one at a time.
 */
package com.solbera.cache;

import android.app.Activity;

import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Thumbnail;

public class AsyncOtherThumbnailBitmapLoaderTask extends AsyncBitmapLoaderTask {

	private Klip klip;
	private Thumbnail thumbnail;
	private BitmapType bitmapType;

	public AsyncOtherThumbnailBitmapLoaderTask(Klip klip, Thumbnail thumbnail, final BitmapAvalabilityCallback callback, Activity activity) {
		super(callback, activity);
		this.klip = klip;
		this.thumbnail = thumbnail;
		bitmapType = klip.isPortrait() ? BitmapType.OTHER_THUMBNAIL_PORTRAIT : BitmapType.OTHER_THUMBNAIL_LANSCAPE;
	}

	@Override
	public Object getSynchronizationObject() {
		return klip;
	}

	@Override
	protected String getOriginalFilePath() {
		// A null path makes the base task report bitmapNotAvailable.
		return thumbnail.getPath();
	}

	@Override
	protected BitmapType getBitmapType() {
		return bitmapType;
	}
}
