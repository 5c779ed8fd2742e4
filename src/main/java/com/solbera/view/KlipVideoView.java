/*
 * A VideoView that treats every finger lift as a tap and passes it to the registered listeners. It
 * can also be pinned to a custom size. When that size is not 4:3, it gets centred RelativeLayout
 * parameters. The view consumes every touch event it receives.
 */
package com.solbera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;

public class KlipVideoView extends VideoView {

	private boolean customSizeSet = false;
	private int customWidth;
	private int customHeight;
	/**
	 * Listeners are kept in the order they were added, and a listener added twice is called twice.
	 */
	private ArrayList<VideoSurfaceListener> listeners = new ArrayList<KlipVideoView.VideoSurfaceListener>();


	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			for(VideoSurfaceListener listener: listeners) {
				listener.onTap(e);
			}

			return true;
		}

	};


	public KlipVideoView(Context context) {
		super(context);
	}

	public KlipVideoView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public KlipVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width;
		int height;
		if (customSizeSet) {
			width = getDefaultSize(customWidth, widthMeasureSpec);
			height = getDefaultSize(customHeight, heightMeasureSpec);
			setMeasuredDimension(customWidth, customHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setCustomSize(int width, int height) {
		customSizeSet = true;
		customWidth = width;
		customHeight = height;
		this.getHolder().setFixedSize(customWidth, customHeight);

		// Example: 640x480 gives 1.3333, within 0.001 of 4/3, so the layout parameters stay as
		// they are. 1280x720 gives 1.7778, so new parameters are set.
		float expectedApsectRatio = 0f;
		float actualApsectRatio = 0f;
		RelativeLayout.LayoutParams layoutParams;

		expectedApsectRatio = 4f/3f;
		// Dividing the larger side by the smaller keeps the ratio at 1 or more, so portrait and
		// landscape are compared against 4/3 the same way.
		if (width > height) {
			actualApsectRatio = (float)width / (float)height;
		} else {
			actualApsectRatio = (float)height / (float)width;
		}

		if (Math.abs(expectedApsectRatio - actualApsectRatio) > 0.001f) {
			// These parameters replace the current ones, and their centring rules only apply when
			// the parent is a RelativeLayout.
			layoutParams = new RelativeLayout.LayoutParams(width, height);
			if (width > height) {
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else {
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			setLayoutParams(layoutParams);
		}


		requestLayout();
		forceLayout();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any ACTION_UP counts as a tap, however far the finger moved. The method returns true for
		// every action, so DOWN and MOVE are also consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			gestureListener.onSingleTapUp(event);
		}

		return true;
	}


	public void addTapListener(VideoSurfaceListener listener) {
		listeners.add(listener);
	}


	public void removeTapListener(VideoSurfaceListener listener) {
		listeners.remove(listener);
	}

	static public interface VideoSurfaceListener {
		public void onTap(MotionEvent e);
	}

}
