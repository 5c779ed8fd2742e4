/*
 * Hides the soft keyboard whenever a touch event passes through this layout on its way to the
 * children, and offers each such event to a child touch interceptor until that interceptor reports
 * it handled. The decision to intercept is left to RelativeLayout itself. The layout also holds a
 * final rectangle, copied when set, and a fling interceptor reference, each with a getter and
 * setter, and drawing defers to the parent class.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * Layout that hides the soft keyboard on touch and forwards touch events to an optional child interceptor.
 */
public class KlipAnimationLayout extends RelativeLayout {

	private static final boolean DEBUG_ANIMATIONS = false;
	private static final boolean FPS_MODE = false;
	private static final boolean DISPLAY_FINAL_RECT = false;
	
	private Paint paint;
	private long duration;
	private long count;
	private float startX;
	private float endX;
	
	public KlipAnimationLayout(Context context) {
		super(context);
		init(context);
	}

	public KlipAnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public KlipAnimationLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// Runs for every event that passes through this layout to its children, so any touch on
		// the layout hides the keyboard while an input method is accepting text.
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
		
		// The interceptor is dropped once it reports the event as handled
		if (childViewTouchInterceptor != null) {
			if (childViewTouchInterceptor.onForwardedTouchEvent(ev)) {
				childViewTouchInterceptor = null;
			}
		}
		
		// Whether the children lose the event is decided by RelativeLayout; the work above happens
		// only as a side effect.
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	private long lastProfileTS;
	private int frameCount;

    private final Paint fpsPaint = new Paint();
    private String fps = "0";
    
	/**
	 * Shared by all three constructors; fpsPaint is set up for white antialiased text of size 22
	 * with a black shadow of radius 3.
	 */
	private void init(Context context) {

		paint = new Paint();
		
		 // Set up the paint for use with our Canvas
        fpsPaint.setAntiAlias(true);
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setShadowLayer(3.0f, 0, 0, Color.BLACK);
        fpsPaint.setTextSize(22f);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	private Rect finalRect;
	
	public Rect getFinalRect() {
		return finalRect;
	}

	public void setFinalRect(Rect finalRect) {
		// Copies the argument into a new Rect so later changes to the caller's rectangle don't
		// reach this layout, though getFinalRect returns this internal instance. postInvalidate
		// schedules a redraw and may be called off the UI thread.
		this.finalRect = new Rect();
		this.finalRect.set(finalRect);
		
		postInvalidate();
	}
	
	private TouchEventsChildInterceptor childViewTouchInterceptor;
	
	public TouchEventsChildInterceptor getChildViewTouchInterceptor() {
		return childViewTouchInterceptor;
	}

	/**
	 * Held until it returns true from onForwardedTouchEvent, after which onInterceptTouchEvent
	 * clears it, so callers must set it again for each use.
	 */
	public void setChildViewTouchInterceptor(TouchEventsChildInterceptor childViewTouchInterceptor) {
		this.childViewTouchInterceptor = childViewTouchInterceptor;
	}
	
	public interface TouchEventsChildInterceptor {
		public boolean onForwardedTouchEvent(MotionEvent ev);
	}

	private FlingEventsChildInterceptor childViewFlingInterceptor;
	
	public FlingEventsChildInterceptor getChildViewFlingInterceptor() {
		return childViewFlingInterceptor;
	}

	public void setChildViewFlingInterceptor(FlingEventsChildInterceptor childViewFlingInterceptor) {
		this.childViewFlingInterceptor = childViewFlingInterceptor;
	}
	
	public interface FlingEventsChildInterceptor {
		public boolean onForwardedFlingEvent(float vx, float vy);
	}
}
