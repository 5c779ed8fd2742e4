/*
 * A SurfaceView whose surface callbacks do nothing and whose size follows the normal measure pass.
 * After setCustomSize is called it reports that fixed size instead.
 */
package com.solbera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class KlipVideoRecorderView extends SurfaceView implements SurfaceHolder.Callback {

	private boolean customSizeSet = false;
	private int customWidth;
	private int customHeight;

	public KlipVideoRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);


	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width;
		int height;
		if (customSizeSet) {
			width = getDefaultSize(customWidth, widthMeasureSpec);
			height = getDefaultSize(customHeight, heightMeasureSpec);
			// The measured size is the custom size exactly as given, whatever limits the parent's
			// measure specs carry.
			setMeasuredDimension(customWidth, customHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setCustomSize(int width, int height) {
		customSizeSet = true;
		customWidth = width;
		customHeight = height;
		// Fixes the surface buffer to the same size as the view, so the two match.
		this.getHolder().setFixedSize(customWidth, customHeight);
		// Requests a new layout so onMeasure runs again with the custom size, then invalidates so
		// the view redraws.
		requestLayout();
		forceLayout();
		invalidate();
	}

}
