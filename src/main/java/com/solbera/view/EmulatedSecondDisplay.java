/*
 * Shows a fixed-size 400 by 240 opaque overlay window that can be dragged around the screen and
 * can host a single KlipVideoView. The constructor inflates the layout once and registers the
 * instance as its touch listener. show and hide add and remove that same view through the
 * WindowManager, guarded by viewDisplayed so repeated calls do nothing. Touch handling keeps the
 * last raw pointer position in dragPoint and moves the window by the delta once the system touch
 * slop is exceeded.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solbera.R;

public class EmulatedSecondDisplay implements View.OnTouchListener {

  private final static int WIDTH = 400;
  private final static int HEIGHT = 240;

  private Context context;
  private WindowManager windowManager;
  private View view;
  private float[] dragPoint;
  private boolean viewDisplayed;
  private Integer scaledTouchSlop;
  private KlipVideoView videoView;

  public EmulatedSecondDisplay(Context context) {
    this.context = context;
    init();
  }

  private void init() {
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    view = LayoutInflater.from(context).inflate(R.layout.second_display, null);
    view.setOnTouchListener(this);
  }

  public Point getSize() {
    Point size = new Point(WIDTH, HEIGHT);
    return size;
  }

  public void show() {
    if(!viewDisplayed) {

      WindowManager.LayoutParams params = new WindowManager.LayoutParams(WIDTH, HEIGHT);
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.height = HEIGHT;
      params.width = WIDTH;
      // Not focusable, so the window does not take key input focus from the windows beneath it;
      // with top-left gravity, x and y are offsets from the screen's top-left corner.
      params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      params.format = PixelFormat.OPAQUE;
      params.windowAnimations = 0;
      // Reached only when not already displayed, since adding the same view to the WindowManager a
      // second time throws.
      windowManager.addView(view, params);
      viewDisplayed = true;
      view.requestLayout();
    }
  }

  public KlipVideoView getVideoView() {
    if(videoView == null) {
      // Created once; the inflated layout's children are removed so the video view is the window's
      // only content, and later calls return the same instance.
      videoView = new KlipVideoView(view.getContext(), null);
      ((ViewGroup)view).removeAllViews();
      ((ViewGroup)view).addView(videoView, new WindowManager.LayoutParams());
    }
    return videoView;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragPoint = new float[]{event.getRawX(), event.getRawY()};
        break;
      case MotionEvent.ACTION_MOVE:

        float deltaX = event.getRawX() - dragPoint[0];
        float deltaY = event.getRawY() - dragPoint[1];
        // Movement within the slop is ignored and dragPoint is kept, so small moves add up; e.g.
        // with a 16 px slop, pointer moves of 6, 12 and 18 px from the anchor shift the window
        // only on the third, by 18 px.
        if(Math.abs(deltaX) > getScaledTouchSlop() || Math.abs(deltaY) > getScaledTouchSlop()) {
          WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
          // The float delta is added to the int offset through compound assignment, which
          // truncates the fractional part.
          params.x += deltaX;
          params.y += deltaY;

          view.setLayoutParams(params);
          windowManager.updateViewLayout(view, params);

          // Resets the anchor so the next delta is measured from where the window now is.
          dragPoint = new float[]{event.getRawX(), event.getRawY()};
        }
        break;
      case MotionEvent.ACTION_UP:
        dragPoint = null;
        break;
    }
    // Returns true for every action so this view keeps receiving the MOVE and UP events of the
    // gesture.
    return true;
  }

  private int getScaledTouchSlop() {
    // Looked up once and cached, since it depends only on the view's context.
    if(scaledTouchSlop == null) {
      scaledTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }
    return scaledTouchSlop;
  }

  public void hide() {
    if(viewDisplayed) {
      windowManager.removeView(view);
      viewDisplayed = false;
    }
  }

  public boolean isViewDisplayed() {
    return viewDisplayed;
  }
}
