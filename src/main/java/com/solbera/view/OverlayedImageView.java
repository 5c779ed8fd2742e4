package com.solbera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * OverlayedImageView is image view that can display overlay on the image viewed.<br />
 * An overlay can be any kind of drawable, but the drawable is strechted to be the same size as the underlying image
 * view.
 * 
 */
public class OverlayedImageView extends ImageView {

	/**
	 * OverlayProvider can provide drawable for overlaying on the image
	 */
	public interface OverlayProvider {
		public Drawable getOverlayDrawable();
	}

	private OverlayProvider overlayProvider;

	public OverlayedImageView(Context context) {
		super(context);
	}

	public OverlayedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so the overlay sits on top of it.
		super.onDraw(canvas);
		if (overlayProvider != null) { // only in case overlay provider is set
			// The provider is asked for the drawable twice per draw, so it should return the same
			// instance each time. Bounds are reset on every draw so the overlay follows size
			// changes; it covers the whole measured view, padding included.
			overlayProvider.getOverlayDrawable().setBounds(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
			overlayProvider.getOverlayDrawable().draw(canvas);
		}
	}

	public OverlayProvider getOverlayProvider() {
		return overlayProvider;
	}

	public void setOverlayProvider(OverlayProvider overlayProvider) {
		this.overlayProvider = overlayProvider;
	}

}
