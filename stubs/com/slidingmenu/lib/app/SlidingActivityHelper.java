// Small replacement for the SlidingMenu library (jfeinstein10; not served by Maven Central).
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Does the sliding-menu work of an activity: onPostCreate moves the registered above content
 * (or, with the sliding action bar enabled, the whole window content) into a SlidingMenu over the
 * behind view.
 */
public class SlidingActivityHelper {

	private final Activity activity;
	private SlidingMenu slidingMenu;
	private View viewAbove;
	private View viewBehind;
	private boolean slidingActionBarEnabled = true;
	private boolean attached;

	public SlidingActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		slidingMenu = new SlidingMenu(activity);
		if (viewBehind != null) {
			slidingMenu.setViewBehind(viewBehind);
		}
	}

	public void onPostCreate(Bundle savedInstanceState) {
		if (viewAbove == null || viewBehind == null) {
			throw new IllegalStateException("Both setBehindContentView and setContentView must be called in onCreate");
		}
		if (attached) {
			return;
		}
		attached = true;
		if (slidingActionBarEnabled) {
			// The window content, action bar included, slides.
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			View decorChild = decor.getChildAt(0);
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			int background = a.getResourceId(0, 0);
			a.recycle();
			decor.removeView(decorChild);
			if (background != 0) {
				decorChild.setBackgroundResource(background);
			}
			slidingMenu.setViewAbove(decorChild);
			decor.addView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			ViewGroup parent = (ViewGroup) viewAbove.getParent();
			if (parent != null) {
				parent.removeView(viewAbove);
			}
			slidingMenu.setViewAbove(viewAbove);
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(slidingMenu,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Must be called before onPostCreate. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		if (attached) {
			throw new IllegalStateException("enable/disable sliding action bar must be called before onPostCreate");
		}
		slidingActionBarEnabled = enabled;
	}

	public View findViewById(int id) {
		View view = slidingMenu != null ? slidingMenu.findViewById(id) : null;
		if (view == null && viewBehind != null) {
			view = viewBehind.findViewById(id);
		}
		return view;
	}

	public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
		viewAbove = view;
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
		viewBehind = view;
		if (slidingMenu != null) {
			slidingMenu.setViewBehind(view);
		}
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	public void showAbove() {
		slidingMenu.showAbove();
	}

	public void showBehind() {
		slidingMenu.showBehind();
	}

	/** Back closes an open menu. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu != null && slidingMenu.isBehindShowing()) {
			slidingMenu.showAbove();
			return true;
		}
		return false;
	}
}
