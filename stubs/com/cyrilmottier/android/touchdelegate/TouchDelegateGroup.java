// Small replacement for TouchDelegateGroup (Cyril Mottier; not served by Maven Central).
package com.cyrilmottier.android.touchdelegate;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

/**
 * One TouchDelegate for a parent that holds several: a gesture goes to the first delegate that
 * takes its DOWN event, until UP or CANCEL.
 */
public class TouchDelegateGroup extends TouchDelegate {

	private final ArrayList<TouchDelegate> touchDelegates = new ArrayList<TouchDelegate>();
	private TouchDelegate currentTouchDelegate;

	public TouchDelegateGroup(View uniqueParentView) {
		// The bounds are unused; each added delegate has its own.
		super(new Rect(), uniqueParentView);
	}

	public void addTouchDelegate(TouchDelegate touchDelegate) {
		touchDelegates.add(touchDelegate);
	}

	public void clearTouchDelegates() {
		touchDelegates.clear();
		currentTouchDelegate = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			currentTouchDelegate = null;
			for (TouchDelegate touchDelegate : touchDelegates) {
				if (touchDelegate.onTouchEvent(event)) {
					currentTouchDelegate = touchDelegate;
					return true;
				}
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			TouchDelegate delegate = currentTouchDelegate;
			currentTouchDelegate = null;
			return delegate != null && delegate.onTouchEvent(event);
		default:
			return currentTouchDelegate != null && currentTouchDelegate.onTouchEvent(event);
		}
	}
}
