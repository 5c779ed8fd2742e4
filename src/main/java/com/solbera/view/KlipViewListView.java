/*
 * A ListView that picks interception by drag direction and feeds every intercepted event to its
 * own scroll handling. It keeps its own attached-to-window flag. Its video player area is the
 * whole list. setAdapter swaps the given adapter for the flat adapter built by
 * getKlipViewListAdapter, which also becomes the recycler listener. releaseViews and reloadViews
 * toggle visibility on the metadata tagged to each visible row.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solbera.model.domain.Klip;
import com.solbera.view.utils.DisplayUtils;

public class KlipViewListView extends ListView implements KlipViewPresentation {

	/**
	 * Distance in raw touch coordinates, along either axis, that a move must pass before its
	 * direction is judged.
	 */
	private static final float MOVEMENT_DELTA_THRESHOLD = 16f;
	private float firstMoveEventX;
	private float firstMoveEventY;
	/**
	 * Makes interception happen at most once per gesture. It resets on DOWN and on every action
	 * other than MOVE.
	 */
	private boolean deliveredCancelEvent = false;
	private boolean attachedToWindow = false;


	public KlipViewListView(Context context) {
		super(context);
	}

	public KlipViewListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KlipViewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	public boolean onInterceptTouchEvent(MotionEvent ev) {


		boolean intercept = false;

		// Every event reaches the list's own touch handling before the decision, so scrolling
		// keeps tracking even while a child receives the gesture.
		onTouchEvent(ev);


		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			firstMoveEventX = ev.getX();
			firstMoveEventY = ev.getY();
			deliveredCancelEvent = false;
			break;

		case MotionEvent.ACTION_MOVE:

			float d1 = Math.abs(firstMoveEventX - ev.getX());
			float d2 = Math.abs(firstMoveEventY - ev.getY());

			// Example: DOWN at (100,100), MOVE to (105,130) gives d1=5 and d2=30. That passes 16
			// and d1<d2, so it is a vertical scroll and the list intercepts. A MOVE to (130,105)
			// is horizontal, so ancestors are told not to intercept and the child keeps the
			// gesture.
			if (d1 > MOVEMENT_DELTA_THRESHOLD || d2 > MOVEMENT_DELTA_THRESHOLD) {
				// Equal deltas count as horizontal.
				boolean isScrollEvent = d1 < d2;

				if (isScrollEvent) {
					if (! deliveredCancelEvent) {

						deliveredCancelEvent = true;
						intercept = true;
					}

				}
				else {
					this.requestDisallowInterceptTouchEvent(true);
				}
			}
			break;

		default:
			deliveredCancelEvent = false;
			break;

		}


		return intercept;

	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		attachedToWindow = true;
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		attachedToWindow = false;
	}


	@Override
	public boolean isAttachedToWindow() {
		// Reports the flag kept by the attach and detach callbacks above, not the platform's own
		// state.
		return attachedToWindow;
	}




	@Override
	public Rect getVideoPlayerGeometry(Klip klip, int mediaWidth, int mediaHeight) {

		// just use the whole KlipViewListView, does not make sense to use a smaller rectangle here
		// when coping with lists
		Rect availableRect = new Rect();
		availableRect.left = 0;
		availableRect.right = getWidth();
		availableRect.top = 0;
		availableRect.bottom = getHeight();

		// A square video is treated as portrait.
		return PlayerGeometry.getBestFitGeometry(mediaWidth <= mediaHeight ? PlayerGeometry.PORTRAIT : PlayerGeometry.LANDSCAPE, availableRect);
	}


	public int getReplyKlipsVerticalExtent() {
		int result = 0;


		if (DisplayUtils.amIOnTablet(getContext())) {

			if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			}
		}
		return result;
	}


	@Override
	public void setAdapter(ListAdapter adapter) {

		// A non-null adapter must be a KlipViewListAdapter or the cast fails. The list shows the
		// flattened copy, not the adapter passed in.
		KlipViewListAdapter listAdapter = adapter == null ? null : (KlipViewListAdapter) adapter;
		KlipViewListAdapter klipViewListAdapter = listAdapter == null ? null : listAdapter.getKlipViewListAdapter();
		super.setAdapter(klipViewListAdapter);
		// The same flat adapter receives recycle callbacks for rows that scroll off.
		setRecyclerListener(klipViewListAdapter);
	}

	@Override
	public void releaseViews() {
		setViewsVisible(false);
	}

	@Override
	public void reloadViews() {
		setViewsVisible(true);

	}

	public void setViewsVisible(boolean visible) {
		int firstVisibleChildIdx = getFirstVisiblePosition();
		int lastVisibleChildIdx = getLastVisiblePosition();

		for (int idx = firstVisibleChildIdx; idx <= lastVisibleChildIdx; idx++)	{
			// getChildAt counts from the first visible row. For example, with first position 5,
			// position 7 is child 2.
			View child = getChildAt(idx - firstVisibleChildIdx);
			if (child != null) {
				// Row tags must be KlipViewListMetadata or null; rows without a tag are skipped.
				KlipViewListAdapter.KlipViewListMetadata klipViewListMetadata = (KlipViewListAdapter.KlipViewListMetadata)child.getTag();
				if (klipViewListMetadata != null) {
					klipViewListMetadata.setViewVisible(visible);
				}
			}
		}
	}
}
