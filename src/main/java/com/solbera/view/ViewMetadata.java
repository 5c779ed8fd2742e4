/*
 * Abstract per-item record of list position, visibility, container view and timestamp.
 * setViewVisible calls the listener only when the value really changes, and setViewVisibleSilent
 * changes the flag with no callback.
 */
package com.solbera.view;

import android.view.View;

/**
 * Holds visibility, position and container data of an item view.
 *
 */
public abstract class ViewMetadata {
	private long timestamp;
	private boolean visible;
	private View container;
	private int itemPosition;
	private VisibilityChangedListener visibilityChangedListener;
	
	public ViewMetadata(int itemPosition, VisibilityChangedListener visibilityChangedListener) {
		this.itemPosition = itemPosition;
		this.visibilityChangedListener = visibilityChangedListener;
	}

	/**
	 * A repeated value or a null listener produces no callback.
	 */
	public void setViewVisible(boolean newVisible) {
		if (visible != newVisible) {
			visible = newVisible;
			if (getVisibilityChangedListener() != null) {
				getVisibilityChangedListener().onVisibilityChanged(this, visible);
			}
		}
	}
	
	/**
	 * After a silent change, a setViewVisible call with the same value does not notify either.
	 */
	public void setViewVisibleSilent(boolean newVisible) {
		visible = newVisible;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public View getContainer() {
		return container;
	}

	public void setContainer(View container) {
		this.container = container;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public VisibilityChangedListener getVisibilityChangedListener() {
		return visibilityChangedListener;
	}

	public void setVisibilityChangedListener(VisibilityChangedListener visibilityChangedListener) {
		this.visibilityChangedListener = visibilityChangedListener;
	}

	public int getItemPosition() {
		return itemPosition;
	}

	public void setItemPosition(int itemPosition) {
		this.itemPosition = itemPosition;
	}
}
