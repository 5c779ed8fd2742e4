package com.solbera.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

/**
 * List adapter for the mosaic, adding hooks for touches, clicks with a scrub position, scrub
 * counting, and releasing, reloading or recycling views.
 */
public interface MosaicListAdapter extends ListAdapter {

	void viewTouched(View convertView, MotionEvent view);

	void viewClicked(View convertView, int clicks, int currentScrubPos);

	/**
	 * This may be called to reset the number of scrubs
	 */
	void resetScrubCount();
	int getScrubCount();

	/**
	 * Whenever a view has to be removed from the cache.
	 */
	void releaseView(View view);
	
	/**
	 * Whenever a view has to be reloaded.
	 */
	void reloadView(View view);

	void recycleView(View view);
}
