// Small replacement for the SlidingMenu library (jfeinstein10, with the local EnclosingActivity fork; not served by Maven Central).
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solbera.R;

/**
 * Holds a "behind" menu view under an "above" content view. Opening slides the above view to the
 * right until only behindOffset pixels of it stay visible; a horizontal swipe or the
 * showBehind()/showAbove() calls open and close it. The EnclosingActivity hears of the behind
 * view being revealed/hidden and of the menu being opened/closed.
 */
public class SlidingMenu extends RelativeLayout {

	/** A swipe must start at the left edge of the above view (or on its visible part when open). */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe may start anywhere on the above view. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int MARGIN_DIP = 48;
	private static final int MIN_FLING_DIP_PER_S = 400;
	private static final int MAX_DURATION_MS = 400;

	private View viewAbove;
	private View viewBehind;
	private int behindOffset;
	private float behindScrollScale;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	private Drawable shadowDrawable;
	private int shadowWidth;
	private boolean behindFadeEnabled;
	private float behindFadeDegree;
	private final Paint fadePaint = new Paint();

	private boolean slidingEnabled = true;
	/** Where the menu is heading: true when open or opening. */
	private boolean open;
	/** True while the behind view is revealed (anything but fully closed). */
	private boolean behindRevealed;
	private float offset;
	private ValueAnimator animator;
	private EnclosingActivity enclosingActivity;

	private final int touchSlop;
	private final int marginWidth;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	private boolean touchAllowed;
	private boolean dragging;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (MARGIN_DIP * density);
		minFlingVelocity = (int) (MIN_FLING_DIP_PER_S * density);
		fadePaint.setColor(Color.BLACK);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		int aboveLayout = a.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
		int behindLayout = a.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
		behindOffset = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
		behindScrollScale = a.getFloat(R.styleable.SlidingMenu_behindScrollScale, 0.33f);
		touchModeAbove = a.getInt(R.styleable.SlidingMenu_aboveTouchMode, TOUCHMODE_MARGIN);
		touchModeBehind = a.getInt(R.styleable.SlidingMenu_behindTouchMode, TOUCHMODE_MARGIN);
		shadowDrawable = a.getDrawable(R.styleable.SlidingMenu_shadowDrawable);
		shadowWidth = a.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
		behindFadeEnabled = a.getBoolean(R.styleable.SlidingMenu_behindFadeEnabled, true);
		behindFadeDegree = a.getFloat(R.styleable.SlidingMenu_behindFadeDegree, 0.5f);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		if (behindLayout != 0) {
			setViewBehind(inflater.inflate(behindLayout, this, false));
		}
		if (aboveLayout != 0) {
			setViewAbove(inflater.inflate(aboveLayout, this, false));
		}
		setWillNotDraw(false);
	}

	public void setViewAbove(View view) {
		if (viewAbove != null) {
			removeView(viewAbove);
		}
		viewAbove = view;
		addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		applyOffset();
	}

	public void setViewBehind(View view) {
		if (viewBehind != null) {
			removeView(viewBehind);
		}
		viewBehind = view;
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		// Index 0 keeps the menu under the above view.
		addView(view, 0, params);
		applyOffset();
	}

	public void setEnclosingActivity(EnclosingActivity activity) {
		enclosingActivity = activity;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/** Pixels of the above view that stay visible when the menu is open. */
	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
		if (viewBehind != null) {
			((LayoutParams) viewBehind.getLayoutParams()).rightMargin = pixels;
			viewBehind.requestLayout();
		}
		if (open && animator == null) {
			offset = maxOffset();
			applyOffset();
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isBehindShowing() {
		return open;
	}

	public void showAbove() {
		slideTo(false);
	}

	public void showBehind() {
		slideTo(true);
	}

	public void toggle() {
		slideTo(!open);
	}

	private int maxOffset() {
		return Math.max(getWidth() - behindOffset, 0);
	}

	private void slideTo(boolean toOpen) {
		slideTo(toOpen, 0f);
	}

	private void slideTo(final boolean toOpen, float velocity) {
		cancelAnimation();
		final boolean wasOpen = open;
		open = toOpen;
		final float target = toOpen ? maxOffset() : 0;
		if (toOpen) {
			revealBehind();
		}
		if (offset == target || getWidth() == 0) {
			offset = target;
			applyOffset();
			finishSlide(wasOpen);
			return;
		}
		float distance = Math.abs(target - offset);
		int duration = velocity > 0 ? (int) Math.min(1000 * distance / velocity, MAX_DURATION_MS)
				: (int) (MAX_DURATION_MS * distance / Math.max(maxOffset(), 1));
		animator = ValueAnimator.ofFloat(offset, target);
		animator.setDuration(Math.max(duration, 1));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				offset = (Float) animation.getAnimatedValue();
				applyOffset();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					animator = null;
					offset = target;
					applyOffset();
					finishSlide(wasOpen);
				}
			}
		});
		animator.start();
	}

	private void cancelAnimation() {
		if (animator != null) {
			ValueAnimator running = animator;
			animator = null;
			running.cancel();
		}
	}

	private void revealBehind() {
		if (!behindRevealed) {
			behindRevealed = true;
			if (enclosingActivity != null) {
				enclosingActivity.revealViewBehind();
			}
		}
	}

	/** Tells the enclosing activity about the state reached at the end of a slide. */
	private void finishSlide(boolean wasOpen) {
		if (!open && behindRevealed) {
			behindRevealed = false;
			if (enclosingActivity != null) {
				enclosingActivity.hideViewBehind();
			}
		}
		if (enclosingActivity != null && open != wasOpen) {
			if (open) {
				enclosingActivity.showSlidingMenu();
			} else {
				enclosingActivity.hideSlidingMenu();
			}
		}
	}

	private void applyOffset() {
		if (viewAbove != null) {
			viewAbove.setTranslationX(offset);
		}
		if (viewBehind != null) {
			int max = maxOffset();
			// The menu scrolls in behind the content at behindScrollScale of its speed.
			viewBehind.setTranslationX(max == 0 ? 0 : -(max - offset) * behindScrollScale);
			viewBehind.setVisibility(offset > 0 || open ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (animator == null) {
			offset = open ? maxOffset() : 0;
			applyOffset();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == viewBehind && behindFadeEnabled && offset > 0) {
			int max = maxOffset();
			float closed = max == 0 ? 0 : 1f - offset / max;
			fadePaint.setAlpha((int) (behindFadeDegree * closed * 255));
			canvas.drawRect(0, 0, offset, getHeight(), fadePaint);
		}
		return result;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0 && offset > 0) {
			int left = (int) offset;
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	/** Whether a gesture starting at x may move the menu. */
	private boolean isTouchAllowed(float x) {
		if (!slidingEnabled || viewAbove == null) {
			return false;
		}
		if (open) {
			return touchModeBehind == TOUCHMODE_FULLSCREEN || x >= offset;
		}
		return touchModeAbove == TOUCHMODE_FULLSCREEN || x <= marginWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = event.getY();
			dragging = false;
			touchAllowed = isTouchAllowed(downX);
			// A touch on the visible part of the content closes an open menu, so it is taken here.
			return touchAllowed && open && downX >= offset;
		case MotionEvent.ACTION_MOVE:
			if (touchAllowed && !dragging) {
				startDragIfMoved(event);
			}
			return dragging;
		default:
			dragging = false;
			return false;
		}
	}

	private void startDragIfMoved(MotionEvent event) {
		float dx = event.getX() - downX;
		float dy = event.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			lastX = event.getX();
			cancelAnimation();
			revealBehind();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = event.getY();
			dragging = false;
			touchAllowed = isTouchAllowed(downX);
			if (!touchAllowed) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			return touchAllowed;
		case MotionEvent.ACTION_MOVE:
			if (!touchAllowed) {
				return false;
			}
			if (!dragging) {
				startDragIfMoved(event);
			}
			if (dragging) {
				offset = Math.max(0, Math.min(maxOffset(), offset + event.getX() - lastX));
				lastX = event.getX();
				applyOffset();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasDragging = dragging;
			dragging = false;
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (!touchAllowed) {
				return false;
			}
			if (wasDragging) {
				boolean toOpen = Math.abs(velocity) > minFlingVelocity ? velocity > 0 : offset > maxOffset() / 2f;
				// open is set to the state before the drag, so slideTo reports only real changes.
				slideTo(toOpen, Math.abs(velocity));
			} else if (open && event.getActionMasked() == MotionEvent.ACTION_UP && downX >= offset) {
				showAbove();
			}
			return true;
		}
		return touchAllowed;
	}
}
