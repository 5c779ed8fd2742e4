// Small replacement for the SlidingMenu library (jfeinstein10; not served by Maven Central).
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Implemented by activities whose content slides over a behind menu.
 */
public interface SlidingActivityBase {

	void setBehindContentView(View view, ViewGroup.LayoutParams params);

	SlidingMenu getSlidingMenu();

	void toggle();

	void showAbove();

	void showBehind();
}
