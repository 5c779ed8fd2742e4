/*
 * A plain View whose touch listener is kept in its own field. The listener is called only when the
 * normal touch dispatch returns false, so the view's own handling always comes first.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class KlipImageView extends View {

	private OnTouchListener onTouchListener;

	public KlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public KlipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	
	public KlipImageView(Drawable image, Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public KlipImageView(Drawable image, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		// The listener is not passed to super, so the framework's usual listener path never sees
		// it. Only dispatchTouchEvent below calls it.
		this.onTouchListener = onTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);
		if (!result && onTouchListener != null) {
			// only if super class's dispatchTouchEvent does not handle the
			// touch event, call the listener
			result = onTouchListener.onTouch(this, ev);
		}
		return result;
	}
	
}
