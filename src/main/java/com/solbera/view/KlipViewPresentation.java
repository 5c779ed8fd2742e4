/*
 * Declares what a view holding klip rows exposes to its callers: adapter access, releasing and
 * reloading row views, child lookup, mapping a descendant's rectangle into the view's coordinates,
 * the visible position range, size and visibility, and player geometry for a klip at a given width
 * and height.
 */
package com.solbera.view;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.solbera.model.domain.Klip;

public interface KlipViewPresentation {

	/**
	 * Returns Object, while setAdapter takes a ListAdapter, so callers must cast the result.
	 */
	public abstract Object getAdapter();

	public abstract void releaseViews();

	public abstract void reloadViews();

	public abstract View getChildAt(int index);

	public abstract Rect getVideoPlayerGeometry(Klip klip, int width,
			int height);

	public abstract void offsetDescendantRectToMyCoords(View descendant,
			Rect rect);

	public abstract int getHeight();

	public abstract int getWidth();

	public abstract int getFirstVisiblePosition();

	public abstract void setAdapter(ListAdapter adapter);

	public abstract void setOnItemClickListener(AdapterView.OnItemClickListener listener);

	public abstract int getLastVisiblePosition();

	public abstract int getVisibility();

	public abstract void setVisibility(int visibility);

}
