package com.solbera.view;

import android.widget.ImageView;

/**
 * ViewMetadata subclass holding the image, background and frame views of a framed image.
 */
public class FramedImageViewMetadata extends ViewMetadata {

	/**
	 * The adapter in this package reads these fields directly. The constructor sets all three.
	 */
	ImageView imageView;
	ImageView backgroundView;
	ImageView frameView;
	
	public FramedImageViewMetadata(int itemPosition, ImageView imageView, ImageView backgroundView, ImageView frameView, VisibilityChangedListener visibilityChangedListener) {
		super(itemPosition, visibilityChangedListener);
		this.imageView = imageView;
		this.backgroundView = backgroundView;
		this.frameView = frameView;
	}
}
