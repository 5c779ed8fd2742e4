// Small replacement for VerticalSeekBar (tokaracamara verticalslidevar; not served by Maven Central).
package com.tokaracamara.android.verticalslidevar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.solbera.R;

/**
 * Seek bar laid out and drawn vertically: progress 0 is at the bottom, max at the top. The
 * horizontal progress drawable is drawn rotated and the thumb is moved along it.
 */
public class VerticalSeekBar extends ProgressBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private Drawable thumb;
	private int thumbOffset;
	private OnSeekBarChangeListener listener;
	private boolean fromUser;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.seekBarStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBar, android.R.attr.seekBarStyle, 0);
		thumb = a.getDrawable(R.styleable.SeekBar_android_thumb);
		thumbOffset = a.getDimensionPixelOffset(R.styleable.SeekBar_android_thumbOffset,
				thumb != null ? thumb.getIntrinsicWidth() / 2 : 0);
		a.recycle();
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	/** How far the thumb may reach past the ends of the track, in pixels. */
	public void setThumbOffset(int thumbOffset) {
		this.thumbOffset = thumbOffset;
		invalidate();
	}

	@Override
	public synchronized void setProgress(int progress) {
		int old = getProgress();
		super.setProgress(progress);
		if (listener != null && getProgress() != old) {
			listener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		int thumbWidth = thumb != null ? thumb.getIntrinsicHeight() : 0;
		setMeasuredDimension(Math.max(getMeasuredHeight(), resolveSize(thumbWidth, widthMeasureSpec)), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotated so that x runs from the bottom to the top of the view.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
		if (thumb != null) {
			int thumbWidth = thumb.getIntrinsicWidth();
			int thumbHeight = thumb.getIntrinsicHeight();
			int available = getHeight() - getPaddingLeft() - getPaddingRight() - thumbWidth + 2 * thumbOffset;
			float scale = getMax() > 0 ? (float) getProgress() / getMax() : 0;
			int left = getPaddingLeft() - thumbOffset + (int) (scale * available);
			int top = (getWidth() - thumbHeight) / 2;
			thumb.setBounds(left, top, left + thumbWidth, top + thumbHeight);
			thumb.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (thumb != null && thumb.isStateful()) {
			thumb.setState(getDrawableState());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			setPressed(false);
			break;
		}
		invalidate();
		return true;
	}

	private void trackTouch(MotionEvent event) {
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		if (length <= 0) {
			return;
		}
		float scale = (getHeight() - getPaddingLeft() - event.getY()) / length;
		scale = Math.max(0f, Math.min(1f, scale));
		fromUser = true;
		setProgress(Math.round(scale * getMax()));
		fromUser = false;
	}
}
