package com.slidingmenu.lib;

/**
 * Implemented by activities that host a SlidingMenu and its behind view.
 */
public interface EnclosingActivity {
	
	/**
	 * Show the behind View
	 */
	public void revealViewBehind();
	
	/**
	 * Hide the behind view
	 */
	public void hideViewBehind();

	/**
	 * Show the SlidingMenu.
	 */
	public void showSlidingMenu();

	/**
	 * Hide the SlidingMenu.
	 */
	public void hideSlidingMenu();
	
}
