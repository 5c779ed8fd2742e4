/*
 * Lays out adapter-supplied views side by side in a horizontally scrolling row, all drawn by one
 * custom child view, and binds, shows, hides and recycles them as the scroll position moves. Each
 * scroll change runs ensureViewsAreLoaded. It measures not-yet-seen adapter items into
 * childrenPositions, which extends rowWidth, then finds the visible index range and lets
 * computeViews bind views inside a buffer and recycle the rest. ContainerView draws only the
 * visible views. Touches are shifted into its content coordinates so clicks and touches reach the
 * adapter for the child under the finger. The position list, the active views and the recycled
 * queue are shared state that resetView replaces together.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HorizontalListView extends HorizontalScrollView {
	/**
	 * Buffer of views outside of the screen boundaries
	 */
	private static final int EXTRA_VIEW_COUNT = 5;

	/**
	 * If the time since the last scroll is not above this, a click is ignored
	 */
	private static final int SCROLLTIME_GAP = 100;

	/**
	 * Reused as convertView for every item measured in ensureViewsAreLoaded; it is never drawn and
	 * only supplies the measured width that addChild reads.
	 */
	private View layoutHelperView;

	/**
	 * Sum of all measured item widths, which is also the left edge of the next appended item;
	 * ContainerView.onMeasure turns it into the scrollable width.
	 */
	private int rowWidth;
	private ContainerView container;

	/**
	 * One rectangle per measured adapter item in adapter order, so a list index equals an adapter
	 * position and left edges only grow.
	 */
	private List<ChildPosition> childrenPositions; 
	private Queue<View> recycledViews = new LinkedList<View>();

	private MosaicListAdapter listAdapter;

	/**
	 * Inclusive visible range; -1 after resetView means no range has been computed yet.
	 */
	private int firstVisibleChildIdx;
	private int lastVisibleChildIdx;
	/**
	 * Bound and laid-out views keyed by adapter position, holding both visible and buffered views.
	 */
	private SparseArray<View> activeViews;

	private ZoomingImageView zoomingImageView;
	private OnDataEndReachedListener onDataEndReachedListener;

	/**
	 * Read by onClick to drop clicks that arrive within SCROLLTIME_GAP milliseconds of a scroll.
	 */
	private long lastScrollChangedTime = 0L;

	/**
	 * Range from the previous pass, which computeViews needs to reach views that have left the new
	 * range.
	 */
	private int oldFirstVisibleChildIdx;

	private int oldLastVisibleChildIdx;
	/**
	 * Stays true until onMoreDataAvailable runs; ensureViewsAreLoaded reads it for its first-page
	 * data request.
	 */
	private boolean firstPage = true;
	
	public interface OnDataEndReachedListener {
		void onDataEndReached(HorizontalListView horizontalListView);
	}

	public HorizontalListView(Context theContext) {
		super(theContext);
		initContainer(null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContainer(attrs);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initContainer(attrs);
	}

	public void setOnDataEndReachedListener(OnDataEndReachedListener onDataEndReachedListener) {
		this.onDataEndReachedListener = onDataEndReachedListener;
	}

	public void setListAdapter(MosaicListAdapter listAdapter) {
		// Views are released while the old adapter is still set; the adapter is then nulled so
		// that scrollTo cannot load from it into the fresh empty state.
		releaseViews();
		this.listAdapter = null;
		firstPage = true;
		resetView();
		scrollTo(0, 0);
		this.listAdapter = listAdapter;
		// Old values of -1 stand for a scroll from nowhere, which forces the first measuring and
		// binding pass at scroll 0.
		onScrollChanged(0, 0, -1, -1);		
		invalidate();
	}

	/**
	 * Get the listAdapter set with {@link #setListAdapter(MosaicListAdapter)}
	 * @return {@link #listAdapter}
	 */
	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * @param zoomingImageView Set the zoomingImageView
	 */
	public void setZoomingImageView(ZoomingImageView zoomingImageView) {
		this.zoomingImageView = zoomingImageView;
	}

	/**
	 * @return Current zoomingImageView set using {@link #setZoomingImageView(ZoomingImageView)}
	 */
	public ZoomingImageView getZoomingImageView() {
		return zoomingImageView;
	}

	/**
	 * Should be called when onDataEndReached has been triggered and after
	 * more data has been added to {@link #listAdapter}
	 */
	public void onMoreDataAvailable() {
		// triggerDataEnd is false, so measuring the new items never asks for more data right away;
		// clearing firstPage afterwards turns off the first-page request.
		ensureViewsAreLoaded(getScrollX(), false, true);
		firstPage = false;
		invalidate();
	}

	private void initContainer(AttributeSet attrs) {
		Context context = getContext();

		resetView();
		// WRAP_CONTENT lets the container's own onMeasure, based on rowWidth, set how far the row
		// can scroll.
		container = new ContainerView(context);
		FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.addView(container, containerLayoutParams);
		postInvalidate();

		// The container is its own click, long-click and touch listener, so all gesture state
		// lives in ContainerView.
		container.setOnClickListener(container);
		container.setOnLongClickListener(container);
		container.setOnTouchListener(container);
		container.setHapticFeedbackEnabled(false);	
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the zooming image animates or is visible, every touch is swallowed: the row
		// neither scrolls nor forwards events.
		if(zoomingImageView != null) {
			if(zoomingImageView.isAnimationRunning() || zoomingImageView.getVisibility() == View.VISIBLE)
				return true;
		}
		super.onTouchEvent(event);

		if(container != null) {					
			// Events arrive in viewport coordinates; adding the scroll offset gives container
			// coordinates, for example x=100 at scrollX=900 becomes 1000.
			float containerEventX = event.getX() + getScrollX();
			float containerEventY = event.getY() + getScrollY();
			container.dispatchTouchEvent(MotionEvent.obtain(event.getDownTime(),
					event.getEventTime(), event.getAction(), containerEventX, containerEventY, 
					event.getMetaState()));
		}
		// Returns true for every event so the rest of the gesture keeps arriving here.
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The time is stored before loading, so any click that follows within the gap is ignored.
		lastScrollChangedTime = System.currentTimeMillis();
		super.onScrollChanged(l, t, oldl, oldt);		
		if(listAdapter != null)
			ensureViewsAreLoaded(l, true, false);
	}

	private void ensureViewsAreLoaded(int newScrollX, boolean triggerDataEnd, boolean newData) {
		// Measuring is lazy: new items are measured only once the viewport's right edge reaches
		// rowWidth. For example, width 1080 at scrollX 950 gives 2030, and with rowWidth 2000
		// every remaining item is measured.
		int scrollRight = newScrollX + getWidth();
		if(scrollRight >= rowWidth && listAdapter != null) {
			if(childrenPositions.size() != listAdapter.getCount()) {
				// Measures every unmeasured item, not just one screen, and stops early if the
				// adapter returns null.
				while(childrenPositions.size() < listAdapter.getCount()) {
					layoutHelperView = listAdapter.getView(childrenPositions.size(), layoutHelperView, this);
					if(layoutHelperView == null)
						break;
					addChild(childrenPositions.size());
				}
				// On the first page, if the adapter holds exactly 8 items, the listener is asked
				// for more data straight after measuring, without waiting for another scroll.
				if(firstPage && listAdapter.getCount() == 8 && onDataEndReachedListener != null)
					onDataEndReachedListener.onDataEndReached(HorizontalListView.this);
				// rowWidth has grown, so the container must be measured again to widen the scroll
				// range.
				container.requestLayout();
				container.invalidate();
			}
			else if(triggerDataEnd && onDataEndReachedListener != null) {
				onDataEndReachedListener.onDataEndReached(HorizontalListView.this);
			}
		}


		// The visible range and the binding are recomputed on every call, even when nothing new
		// was measured.
		computeVisibleChildViewIndices(newScrollX, scrollRight);		
		computeViews();
	}

	public void addChild(int index) {
		// Requires layoutHelperView to hold the adapter's view for this item. The rectangle is
		// appended at the end, so it matches index only when index equals the current size, which
		// is what ensureViewsAreLoaded passes.
		layoutHelperView.requestLayout();

		int childHeight = measureChild(layoutHelperView);
		int childWidth = layoutHelperView.getMeasuredWidth();
		// For example, rowWidth 600 with a 300-wide item and container height 400 gives
		// (600,0,900,400), and rowWidth becomes 900.
		ChildPosition childPosition = new ChildPosition(rowWidth, 0, rowWidth + childWidth, childHeight);
		childrenPositions.add(childPosition);
		rowWidth += childWidth;
	}

	/**
	 * Set the container for the listAdapter to retrieve {@link ViewMetadata} when needed
	 * @param child View to be added
	 */
	private void setContainer(View child) {
		// Every adapter view must carry a ViewMetadata tag for this cast to succeed.
		ViewMetadata viewMetadata = ((ViewMetadata)child.getTag());
		viewMetadata.setContainer(container);
	}

	private int measureChild(View child) {
		int childHeight = getChildHeight();
		// The width is unspecified so each item picks its own; the height is forced to the
		// container height, so all items share one row height.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		return childHeight;
	}

	private int getChildHeight() {
		if(container.getHeight() == 0)
			container.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));

		return container.getHeight();
	}

	/**
	 * Reset all necessary variables
	 */
	private void resetView() {
		// The collections are replaced rather than cleared. An index of -1 makes the scans in
		// computeVisibleChildViewIndices start from the beginning.
		childrenPositions = new ArrayList<ChildPosition>();
		activeViews = new SparseArray<View>();
		recycledViews = new LinkedList<View>();
		rowWidth = 0;
		firstVisibleChildIdx = -1;
		lastVisibleChildIdx = -1;
	}

	private void computeVisibleChildViewIndices(int scrollX, int scrollRight) {
		oldFirstVisibleChildIdx = firstVisibleChildIdx;
		oldLastVisibleChildIdx = lastVisibleChildIdx;

		// An item counts as visible when right >= scrollX and left < scrollRight. Every scan
		// starts from the previous indices, so a small scroll walks only a few items.
		int left = scrollX;

		// First, find the first visible child
		int size = childrenPositions.size();
		// Forward scan that stops at the first item whose right edge reaches left; if none does,
		// it ends on the last item.
		for ( int i = firstVisibleChildIdx; i < size; i++ ) {
			if ( i >= 0 ) {
				firstVisibleChildIdx = i;
				ChildPosition childPosition = childrenPositions.get(i);
				if ( childPosition.right >= left )
					break;
			}
		}

		// Then, move to the left to find the first of all contiguous visible child
		boolean firstMissed = true;
		// Right edges shrink toward the left, so after the first miss every earlier item also
		// misses, and the loop stops at the second miss.
		for ( int i = firstVisibleChildIdx; i >= 0 && i < childrenPositions.size(); i-- ) {
			ChildPosition childPosition = childrenPositions.get(i);
			if ( childPosition.right >= left ) // keep on scrolling
				firstVisibleChildIdx = i;
			else if ( !firstMissed ) // this is the 2nd hidden children in a row - stop now
				break;
			else
				firstMissed = false; // keep going
		}

		// Then, find the last visible child
		for ( int i = lastVisibleChildIdx; i > 0; i-- ) {
			lastVisibleChildIdx = i;
			ChildPosition childPosition = childrenPositions.get(i);
			if ( childPosition.left < scrollRight )
				break;
		}

		// Finally, move to the right to find the last of all contiguous visible child
		size = childrenPositions.size();
		// Moves right to take in every further item whose left edge is before scrollRight.
		for ( int i = lastVisibleChildIdx; i < size; i++ ) {
			if ( i >= 0 ) {
				ChildPosition childPosition = childrenPositions.get(i);
				if ( childPosition.left < scrollRight )
					lastVisibleChildIdx = i;
				else
					break;
			}
		}
	}

	private void computeViews() {
		// Views within EXTRA_VIEW_COUNT of the visible range stay bound but hidden; views outside
		// both the old and new buffers are recycled. For example, visible 12..15 keeps 7..20
		// bound.
		int beforeFirstVisibleChildIdx = firstVisibleChildIdx - EXTRA_VIEW_COUNT;
		int afterLastVisibleChildIdx = lastVisibleChildIdx + EXTRA_VIEW_COUNT;
		int oldBeforeFirstVisibleChildIdx = oldFirstVisibleChildIdx - EXTRA_VIEW_COUNT;
		int oldAfterLastVisibleChildIdx = oldLastVisibleChildIdx + EXTRA_VIEW_COUNT;

		int minFirstVisibleChildIdx = ( firstVisibleChildIdx < oldFirstVisibleChildIdx ? firstVisibleChildIdx : oldFirstVisibleChildIdx );
		int maxLastVisibleChildIdx = ( lastVisibleChildIdx > oldLastVisibleChildIdx ? lastVisibleChildIdx : oldLastVisibleChildIdx );
		int minBeforeFirstVisibleChildIdx = ( beforeFirstVisibleChildIdx < oldBeforeFirstVisibleChildIdx ? beforeFirstVisibleChildIdx : oldBeforeFirstVisibleChildIdx );
		int maxAfterLastVisibleChildIdx = ( afterLastVisibleChildIdx > oldAfterLastVisibleChildIdx ? afterLastVisibleChildIdx : oldAfterLastVisibleChildIdx );
		View view;

		// Recycle all views before start
		int i = (minBeforeFirstVisibleChildIdx >= 0 ? minBeforeFirstVisibleChildIdx : 0);
		for( ; i < minFirstVisibleChildIdx && i < beforeFirstVisibleChildIdx; i++ ) {
			view = activeViews.get(i);
			if( view != null ) {
				recycleView(i, view);
			}
		}
		// Recycle all views after end
		int j = (maxAfterLastVisibleChildIdx < childrenPositions.size() ? maxAfterLastVisibleChildIdx : childrenPositions.size() - 1);
		for( ; j > maxLastVisibleChildIdx && j > afterLastVisibleChildIdx; j-- ) {
			view = activeViews.get(j);
			if( view != null ) {
				recycleView(j, view);
			}
		}
		// i and j close in from both ends, one index each per step; the i != j checks keep the
		// meeting index from being handled twice.
		for( ; i <= j; i++, j-- ) {
			// Purge un-needed views that are outside the screen before i and j
			if( i < firstVisibleChildIdx ) {
				view = activeViews.get(i);
				if( view != null ) {
					if(i < beforeFirstVisibleChildIdx )
						recycleView(i, view);
					else {
						hideView(view);
					}
				}
			}
			if( i != j && j > lastVisibleChildIdx ) {
				view = activeViews.get(j);
				if( view != null ) {
					if( j > afterLastVisibleChildIdx )
						recycleView(j, view);
					else {
						hideView(view);
					}
				}
			}
			// Populate and show all views that are inside the screen
			if( i >= beforeFirstVisibleChildIdx ) {
				view = ensureViewAvailable(i);
				if( view != null && i >= firstVisibleChildIdx )
					showView(view);
			}
			if( i != j && j <= afterLastVisibleChildIdx ) {
				view = ensureViewAvailable(j);
				// continue skips only showView; the loop's i++ and j-- still run.
				if(view == null)
					continue;
				if( j <= lastVisibleChildIdx )
					showView(view);
			}
		}
		container.invalidate();
	}

	private void hideView(View view) {
		ViewMetadata tag = (ViewMetadata)view.getTag();
		if ( tag != null )
			tag.setViewVisible( false );
	}

	private void recycleView(int index, View view) {
		// The view leaves the active map before it is queued, so a later ensureViewAvailable
		// cannot find it both active and recycled.
		activeViews.remove(index);
		listAdapter.recycleView(view);
		recycledViews.add(view);
	}

	private void showView(View view) {
		// Visibility is a flag on the tag, not View.setVisibility; onDraw draws every active view
		// in the visible range either way.
		ViewMetadata tag = (ViewMetadata)view.getTag();
		if ( tag != null )
			tag.setViewVisible( true );
	}

	/**
	 * Create and layout a view if necessary and place it at the right position in the row (if necessary).
	 * @param index position of the view in the row
	 * @return the view, or null if the adapter returned none
	 */
	private View ensureViewAvailable(int index) {
		// A new view is laid out at its stored rectangle in container coordinates, so
		// ContainerView can hit-test with getLeft and getRight directly.
		View view = activeViews.get(index);

		if( view == null ) {
			View child = listAdapter.getView(index, recycledViews.poll(), this);
			if(child == null) {
				return null;
			}

			// forceLayout makes a recycled convertView redo its layout for the new data; it is
			// measured with the same specs addChild used.
			child.forceLayout();
			measureChild(child);

			ChildPosition childPosition = childrenPositions.get(index);

			child.layout(childPosition.left, childPosition.top, 
					childPosition.right,	childPosition.bottom);

			activeViews.put(index, child);
			setContainer(child);

			view = child;
		}
		return view;
	}

	/**
	 * Set visibility for all visible views
	 * @param visible
	 */
	public void setViewsVisible(boolean visible) {
		View view;
		// Covers only the visible range; buffered views keep their flag.
		for( int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; i++ ) {
			view = activeViews.get(i);
			if( view != null ) {
				ViewMetadata tag = (ViewMetadata)view.getTag();
				if ( tag != null )
					tag.setViewVisible( visible );
			}				
		}
	}

	public void releaseViews() {
		// The zooming image's bitmap is released even when there is no adapter; the views released
		// below stay in activeViews.
		if(zoomingImageView != null)
			zoomingImageView.releaseBitmap();
		
		if(activeViews == null || listAdapter == null)
			return;
		
		View view;

		for ( int i = 0; i < activeViews.size(); i++) {
			// SparseArray is walked by storage slot, with keyAt giving the adapter position.
			view = activeViews.get( activeViews.keyAt( i ) );
			listAdapter.releaseView( view );
		}
	}

	public void reloadViews() {
		if(activeViews == null || listAdapter == null)
			return;
		
		View view;

		for ( int i = 0; i < activeViews.size(); i++) {
			int index = activeViews.keyAt( i );
			view = activeViews.get( index );
			// Only views inside the visible range are reloaded; buffered ones are skipped.
			if(view == null || index < firstVisibleChildIdx || index > lastVisibleChildIdx)
				continue;
				
			listAdapter.reloadView( view );
		}
	}

	public int getScrubCount() {
		if(listAdapter != null)
			return listAdapter.getScrubCount();
		return 0;
	}

	public void resetScrubCount() {
		if(listAdapter != null)
			listAdapter.resetScrubCount();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(changed) {
			// Item heights depend on the container height, so a size change discards all positions
			// and rebuilds them through the same scroll-from-nowhere call that setListAdapter
			// uses.
			resetView();
			onScrollChanged(0, 0, -1, -1);

			// Measures again with the current size fixed, so the container picks up the rebuilt
			// rowWidth before the second layout pass.
			this.measure( MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY)
					, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));

			super.onLayout(changed, l, t, r, b);
			invalidate();
		}
	}

	/**
	 * Rectangle of one item in container coordinates; addChild always sets top to 0.
	 */
	private class ChildPosition {
		int bottom;
		int left;
		int right;
		int top;

		public ChildPosition(int left, int top, int right, int bottom) {
			this.bottom = bottom;
			this.left = left;
			this.right = right;
			this.top = top;
		}
	} 

	/**
	 * The single drawing surface: it holds no child views and draws the active views itself, and
	 * its measured width follows rowWidth.
	 */
	private class ContainerView extends View implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
		private Integer scaledTouchSlop;
		int lastTouchForClickX = (int)-1;
		int lastTouchForClickY = (int)-1;
		
		// Last touch position, used to compute move deltas
		int lastTouchX = (int)-1;
		int lastTouchY = (int)-1;
		View lastTouchedChild = null;

		public ContainerView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int h, w;
			if ( MeasureSpec.getMode( heightMeasureSpec ) == MeasureSpec.EXACTLY ) {
				// fit that parent
				h = MeasureSpec.getSize(heightMeasureSpec);
			}
			else
				h = HorizontalListView.this.getWidth();

			// The cast relies on the FrameLayout.LayoutParams that initContainer sets.
			FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)getLayoutParams();
			w = rowWidth + getPaddingLeft() + getPaddingRight() + mlp.leftMargin + mlp.rightMargin;

			int minh = getSuggestedMinimumHeight();
			h = ( h < minh ? minh : h );

			int minw = getSuggestedMinimumWidth();
			w = ( w < minw ? minw : w );

			setMeasuredDimension(w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View child;
			View lastChild = null;
			// Translations add up. With children at lefts 300 and 600, the canvas moves 300,
			// draws, then moves another 300.
			for(int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; i++ ) {
				child = activeViews.get(i);
				if(child != null) {
					// the canvas stays translated, so move it relative to the previously drawn child
					if(lastChild != null)
						canvas.translate(child.getLeft() - lastChild.getLeft(), child.getTop() - lastChild.getTop());
					else {
						canvas.translate(child.getLeft(), child.getTop());
					}
					child.draw( canvas);
					lastChild = child;
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down position is kept for onClick, because a click carries no coordinates.
				lastTouchForClickX = (int)event.getX();
				lastTouchForClickY = (int)event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if(Math.abs(lastTouchForClickX - event.getX()) > getScaledTouchSlop() ||
						Math.abs(lastTouchForClickY - event.getY()) > getScaledTouchSlop()) {
					// Past the touch slop the gesture is no longer a click; -1 lies left of every
					// child, so onClick finds no target.
					lastTouchForClickX = (int)-1;
					lastTouchForClickY = (int)-1;
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				lastTouchForClickX = (int)-1;
				lastTouchForClickY = (int)-1;
				break;
			}
						
			sendOnTouchToChild( event );
			
			// Returns false so the view's own click and long-click handling still runs.
			return false;
		}

		@Override
		public void onClick(View v) {			
			// A click is ignored while the zoom animation runs or within SCROLLTIME_GAP
			// milliseconds of the last scroll.
			if ( zoomingImageView == null || !zoomingImageView.isAnimationRunning() ) {
				int eventX = lastTouchForClickX;
				int eventY = lastTouchForClickY;

				View c = null;
				for (int idx = firstVisibleChildIdx; idx <= lastVisibleChildIdx; ++ idx ) {
					c = activeViews.get( idx );

					if(c != null && c.getLeft() <= eventX && c.getRight() >= eventX &&
							c.getTop() <= eventY && c.getBottom() >= eventY) {
						// Child-local coordinates: a child spanning 600..900 touched at 750 gives
						// innerX 150.
						int innerX = eventX - c.getLeft();
						int innerY = eventY - c.getTop();
						if(System.currentTimeMillis() - lastScrollChangedTime > SCROLLTIME_GAP) {
							listAdapter.viewClicked(c, innerX, innerY);
						}
					}
				}
			}
		}
		
		@Override
		public boolean onLongClick(View v) {	
			return true;
		}
		
		private void sendOnTouchToChild(MotionEvent ev) {
			switch(ev.getAction()) {
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				// When the gesture ends, the last touched child gets a synthetic ACTION_OUTSIDE at
				// (-1,-1).
				if(lastTouchedChild != null) {
					listAdapter.viewTouched(lastTouchedChild,
							MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), 
									MotionEvent.ACTION_OUTSIDE, -1, -1, ev.getMetaState()));
					lastTouchedChild = null;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				break;
			default:
				// The deltas are measured from the previous event, which the DOWN case also
				// records. Only mostly horizontal moves under the slop are forwarded: deltaX 3,
				// deltaY 1 with slop 16 passes, while a still finger (0,0) does not.
				int deltaX = Math.abs((int)(ev.getX() - lastTouchX));
				int deltaY = Math.abs((int)(ev.getY() - lastTouchY));
				if(!(deltaX > deltaY && deltaX < getScaledTouchSlop())) {
					break;
				}
				
				for(int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; ++i) {
					View c = activeViews.get(i);
					
					float eventX = ev.getX();
					float eventY = ev.getY();
					
					if(c != null && c.getLeft() <= eventX && c.getRight() >= eventX &&
							c.getTop() <= eventY && c.getBottom() >= eventY) {
						// When the finger moves onto another child, the previous child gets
						// ACTION_OUTSIDE first.
						if(c != lastTouchedChild) {
							if(lastTouchedChild != null)
								listAdapter.viewTouched(lastTouchedChild,
										MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), 
												MotionEvent.ACTION_OUTSIDE, -1, -1, ev.getMetaState()));
						}
						lastTouchedChild = c;
						int relativeEventX = (int)(eventX - c.getLeft());
						int relativeEventY = (int)(eventY - c.getTop());
						// The copy keeps the event's pressure, size and precision but moves it
						// into the child's local coordinates.
						listAdapter.viewTouched(c, MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), 
								ev.getAction(), relativeEventX, relativeEventY, ev.getPressure(), ev.getSize(), ev.getMetaState(), 
								ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags()));									
						break;
					}
				}
			}
			lastTouchX = (int)ev.getX();
			lastTouchY = (int)ev.getY();
		}
		
		private int getScaledTouchSlop() {
			// The slop is read once from ViewConfiguration and cached; null means not read yet.
			if(scaledTouchSlop == null) {
				scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			}
			return scaledTouchSlop;
		}

	}
}
