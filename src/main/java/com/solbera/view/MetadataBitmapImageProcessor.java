/*
 * Declares a hook that transforms a bitmap copy using view metadata, for either the first image or
 * a seek.
 */
package com.solbera.view;

import android.graphics.Bitmap;

public interface MetadataBitmapImageProcessor {
	enum ProcessingType {
		FIRST_IMAGE_PROCESSING, SEEK_IMAGE_PROCESSING
	};

	public abstract Bitmap processImage(Bitmap originalCopy, ViewMetadata metadata,
			ProcessingType type);

}
