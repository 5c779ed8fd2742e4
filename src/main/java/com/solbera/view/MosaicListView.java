/*
 * Lays out adapter-supplied item views in a multi-column mosaic inside a vertical ScrollView,
 * placing each new item at the top of the currently shortest column. On each scroll change,
 * ensureViewsAreLoaded pulls more items from the adapter when the viewport bottom reaches the
 * shortest column, stores each item's rectangle in childrenPositions, recomputes the visible index
 * range, and lets computeViews bind, show, hide or recycle views in a window widened by
 * EXTRA_VIEW_COUNT. Item views are never added as children here: ContainerView draws them itself
 * and hit-tests their stored bounds to route clicks and horizontal drags to the adapter. The outer
 * onTouchEvent shifts each event into content coordinates before ContainerView sees it. resetView
 * rebuilds the shared layout state (positions, column heights, active views) whenever the column
 * count, the adapter or the layout changes.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solbera.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MosaicListView extends ScrollView implements PullToRefreshable {

	private enum TouchMoveDirection {VERTICAL, HORIZONTAL}
	/**
	 * Shared by ContainerView's touch and click handling; null means the current gesture has not
	 * yet moved past the touch slop along a dominant axis.
	 */
	private TouchMoveDirection touchMoveDirection;

	/**
	 * A single plain View, as tall as the tallest column, that paints the bound item views and
	 * turns touches into clicks or forwarded drag events for the adapter.
	 */
	private class ContainerView extends View implements View.OnClickListener, View.OnLongClickListener {

		/**
		 * Content-space position of ACTION_DOWN used by onClick; it is reset to -1 once the finger
		 * moves past the slop, and since every item's left and top are at least 0, a -1 point hits
		 * no item.
		 */
		int lastTouchForClickX = -1;
		int lastTouchForClickY = -1;
		/**
		 * Gesture origin used to classify direction; kept separate from the click coordinates
		 * because those are cleared mid-gesture.
		 */
		int downTouchX = -1;
		int downTouchY = -1;
		/**
		 * The item receiving forwarded horizontal-move events; it gets a synthetic ACTION_OUTSIDE
		 * at (-1,-1) when the finger leaves it or the gesture ends.
		 */
		View lastTouchedChild = null;

		public ContainerView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// Height is the tallest column plus this view's padding and margins, e.g. columns 300
			// and 420 with 8px top and bottom margins give 436. The cast requires RelativeLayout
			// params, which initContainer supplies.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
				width = MosaicListView.this.getMeasuredWidth();
			}
			int height = 0;

			RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) getLayoutParams();
			height = maxColumnHeight + getPaddingTop() + getPaddingBottom() + mlp.topMargin + mlp.bottomMargin;

			int minHeight = getSuggestedMinimumHeight();
			if (height < minHeight) {
				height = minHeight;
			}
			int minWidth = getSuggestedMinimumWidth();
			if (width < minWidth) {
				width = minWidth;
			}

			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Translations are relative to the previously drawn view because the canvas is never
			// restored between items: for A at (0,100) then B at (180,40), the canvas moves by
			// (0,100) and then by (180,-60), which leaves it at B's origin.
			View lastDrawnView = null;
			for (int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; i++) {
				View view = activeViews.get(i);
				if(view != null){
					if (lastDrawnView != null){
						canvas.translate(view.getLeft() - lastDrawnView.getLeft(), view.getTop() - lastDrawnView.getTop());
					}else {
						canvas.translate(view.getLeft(), view.getTop());
					}

					view.draw(canvas);
					lastDrawnView = view;
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// The first switch only tracks whether this gesture can still count as a tap for
			// onClick.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchForClickX = (int) event.getX();
					lastTouchForClickY = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if(Math.abs(lastTouchForClickX - event.getX()) > getScaledTouchSlop()
							|| Math.abs(lastTouchForClickY - event.getY()) > getScaledTouchSlop()){
						lastTouchForClickX = -1;
						lastTouchForClickY = -1;
					}

					break;
				case MotionEvent.ACTION_OUTSIDE:
					lastTouchForClickX = -1;
					lastTouchForClickY = -1;
					break;
			}

			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					downTouchX = (int) event.getX();
					downTouchY = (int) event.getY();
					lastTouchedChild = null;
					// Both branches return false, so MosaicListView also passes the down to
					// ScrollView. After a vertical gesture the down is kept from
					// View.onTouchEvent, so the next tap gets no pressed state and produces no
					// click.
					if(touchMoveDirection == TouchMoveDirection.VERTICAL){
						touchMoveDirection = null;
						return false;
					}

					touchMoveDirection = null;
					super.onTouchEvent(event);
					return  false;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					// Ends the adapter's tracking of the last forwarded child with an
					// ACTION_OUTSIDE event.
					if(lastTouchedChild != null){
						listAdapter.viewTouched(lastTouchedChild, MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
								MotionEvent.ACTION_OUTSIDE, -1, -1, event.getMetaState()));
						lastTouchedChild = null;
					}

					break;
				case MotionEvent.ACTION_MOVE:
					int deltaX = Math.abs((int) (event.getX() - downTouchX));
					int deltaY = Math.abs((int) (event.getY() - downTouchY));

					// The direction is decided once per gesture, by the first axis that exceeds
					// the slop while larger than the other: with a slop of 16, dx=20 and dy=5 give
					// HORIZONTAL. Equal deltas decide nothing.
					if(touchMoveDirection == null){
						if(deltaX > getScaledTouchSlop() && deltaX > deltaY){
							touchMoveDirection = TouchMoveDirection.HORIZONTAL;
						}

						if(deltaY > getScaledTouchSlop() && deltaY > deltaX){
							touchMoveDirection = TouchMoveDirection.VERTICAL;
						}
					}

					// Hit-tests the visible items. The matching item gets the event in its own
					// coordinates, after the previously touched item, if different, gets
					// ACTION_OUTSIDE.
					if(touchMoveDirection == TouchMoveDirection.HORIZONTAL){
						View view = null;
						for (int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; i++) {
							view = activeViews.get(i);
							if(view == null){
								view = null;
								continue;
							}

							if(view.getLeft() <= event.getX() && view.getRight() >= event.getX()
									&& view.getTop() <= event.getY() && view.getBottom() >= event.getY()){
								if (view != lastTouchedChild && lastTouchedChild != null){
									listAdapter.viewTouched(lastTouchedChild, MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
											MotionEvent.ACTION_OUTSIDE, -1, -1, event.getMetaState()));
								}
								lastTouchedChild = view;

								int relativeX = (int) (event.getX() - view.getLeft());
								int relativeY = (int) (event.getY() - view.getTop());
								listAdapter.viewTouched(view, MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
										event.getAction(), relativeX, relativeY, event.getPressure(),
										event.getSize(), event.getMetaState(), event.getXPrecision(),
										event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags()));
								break;
							}
							view = null;
						}

						// view is null here only when no visible item contains the point.
						// lastTouchedChild stays set, so it can receive ACTION_OUTSIDE again on
						// later moves and at UP.
						if(view == null && lastTouchedChild != null){
							listAdapter.viewTouched(lastTouchedChild, MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
									MotionEvent.ACTION_OUTSIDE, -1, -1, event.getMetaState()));

						}
					}

					break;
			}


			// An undecided gesture returns View's own result. A vertical one lets View see the
			// event but returns false, so the outer ScrollView scrolls. A horizontal one is
			// consumed, and the ScrollView never sees it.
			boolean toReturn = true;
			if(touchMoveDirection == null){
				toReturn = super.onTouchEvent(event);
			}else if(touchMoveDirection == TouchMoveDirection.VERTICAL){
				super.onTouchEvent(event);
				toReturn = false;
			}else{
			    toReturn = true;
            }

			return toReturn;
		}

		@Override
		public void onClick(View v) {
			if(zoomingImageView != null && zoomingImageView.isAnimationRunning()){
				return;
			}

			for (int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; i++) {
				View view = activeViews.get(i);
				if(view == null){
					continue;
				}

				if(touchMoveDirection == null
						&& view.getLeft() <= lastTouchForClickX && view.getRight() >= lastTouchForClickX
						&& view.getTop() <= lastTouchForClickY && view.getBottom() >= lastTouchForClickY){

					int relativeX = lastTouchForClickX - view.getLeft();
					int relativeY = lastTouchForClickY - view.getTop();
					if(System.currentTimeMillis() - lastScrollChangedTime > SCROLLTIME_GAP ){
						listAdapter.viewClicked(view, relativeX, relativeY);
					}
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			return true;
		}

		private Integer scaledTouchSlop;
		/**
		 * Cached on first use; ViewConfiguration reports the slop in pixels for this display.
		 */
		private int getScaledTouchSlop() {
			if(scaledTouchSlop == null){
				scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			}
			return scaledTouchSlop;
		}
	}

	/**
	 * An item's rectangle in container coordinates, where y=0 is the container top below the
	 * headers.
	 */
	private class ChildPosition {
		int left;
		int top;
		int right;
		int bottom;

		public ChildPosition(int left, int top, int right, int bottom) {
			this.bottom = bottom;
			this.left = left;
			this.right = right;
			this.top = top;
		}
	}

	/**
	 * Number of items kept bound, but hidden, beyond each end of the visible range.
	 */
	private static final int EXTRA_VIEW_COUNT = 5;
	private static final int SCROLLTIME_GAP = 100;

	private ContainerView container;
	private RelativeLayout verticalMainContainer;
	private int columnsCount = 2;
	private ViewGroup headerView;
	private View mosaicHeader;
	private Integer mosaicHeaderHeight;
	/**
	 * Indexed by adapter position and only appended to in adapter order until resetView replaces
	 * it.
	 */
	private List<ChildPosition> childrenPositions;
	private SparseArray<View> activeViews;

	/**
	 * Convert view reused only for measuring newly added items; what it is bound to is never
	 * drawn.
	 */
	private View layoutHelperView;
	/**
	 * Must have columnsCount entries, so it is reallocated wherever columnsCount changes.
	 */
	private int[] columnHeights = new int[columnsCount];
	private int maxColumnHeight = 0;
	/**
	 * Column that receives the next item: the shortest one, with the lowest index on ties.
	 */
	private int minColumnHeightIndex = 0;
	private Queue<View> recycledViews = new LinkedList<View>();

	/**
	 * -1 means no range has been computed since the last resetView.
	 */
	private int firstVisibleChildIdx;
	private int lastVisibleChildIdx;

	/**
	 * Range before the latest recompute, so computeViews can reach views that just left the
	 * window.
	 */
	private int oldFirstVisibleChildIdx;
	private int oldLastVisibleChildIdx;

	private MosaicListAdapter listAdapter;
	private ZoomingImageView zoomingImageView;

	private long lastScrollChangedTime = 0;

	private boolean firstPage = true;
	private OnDataEndReachedListener onDataEndReachedListener;

	public interface OnDataEndReachedListener {
		void onDataEndReached(MosaicListView mosaicListView);
	}

	public MosaicListView(Context context) {
		super(context);
		initContainer(null);
	}

	public MosaicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContainer(attrs);
	}

	public MosaicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initContainer(attrs);
	}

	public void setColumnsCount(int columnsCount) {
		// Views are released before resetView drops the active map. Nothing is re-laid out here;
		// the next scroll or layout change refills the positions from the adapter.
		this.columnsCount = columnsCount;
		releaseViews();
		resetView();
	}

	public int getColumnsCount(){
		return columnsCount;
	}

	public void setOnDataEndReachedListener(OnDataEndReachedListener onDataEndReachedListener) {
		this.onDataEndReachedListener = onDataEndReachedListener;
	}

	public void setListAdapter(MosaicListAdapter adapter) {
		// The adapter is cleared before scrollTo so the scroll change it may trigger loads
		// nothing. releaseViews above still reaches the old adapter. The direct onScrollChanged
		// then loads the first screen from the new adapter.
		releaseViews();
		listAdapter = null;
		firstPage = true;
		resetView();

		scrollTo(0, 0);
		listAdapter = adapter;
		onScrollChanged(0, 0, -1, -1);
	}

	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setZoomingImageView(ZoomingImageView zoomingImageView) {
		this.zoomingImageView = zoomingImageView;
	}

	public ZoomingImageView getZoomingImageView() {
		return zoomingImageView;
	}

	public void onMoreDataAvailable() {
		// newData forces a load even if the viewport has not reached the shortest column, and
		// triggerDataEnd=false keeps the listener from being asked again in the same call.
		// firstPage is cleared only after this load.
		ensureViewsAreLoaded(getScrollY(), false, true);

		firstPage = false;
		invalidate();
	}

	/**
	 * Builds ScrollView → RelativeLayout holding the hidden pull-to-refresh header at the top, the
	 * optional mosaic header below it, and the container below that.
	 */
	private void initContainer(AttributeSet attrs) {
		int paddingLeft = 0;
		int paddingRight = 0;
		int paddingTop = 0;
		int paddingBottom = 0;
		Integer mosaicHeaderId = null;

		Context context = getContext();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MosaicListView);

		final int count = a.getIndexCount();
		for (int i = 0; i < count; i++) {
			int attr = a.getIndex(i);
			// attribute indices within R.styleable.MosaicListView
			switch (attr) {
				case 1:
					columnsCount = a.getInteger(attr, 2);
					// Reallocated because the field initializer sized the array for the default of
					// two columns.
					columnHeights = new int[columnsCount];
					break;
				case 2:
					mosaicHeaderId = a.getResourceId(attr, -1);
					mosaicHeader = LayoutInflater.from(context).inflate(mosaicHeaderId, null);
					break;
				case 3:
					paddingLeft = a.getDimensionPixelSize(attr, 0);
					break;
				case 4:
					paddingRight = a.getDimensionPixelSize(attr, 0);
					break;
				case 5:
					paddingTop = a.getDimensionPixelSize(attr, 0);
					break;
				case 6:
					paddingBottom = a.getDimensionPixelSize(attr, 0);
					break;
			}
		}
		a.recycle();

		// Creates the empty position and view collections before any adapter can be set.
		resetView();

		verticalMainContainer = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams verticalRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		verticalMainContainer.setLayoutParams(verticalRLLayoutParams);
		addView(verticalMainContainer, -1, verticalRLLayoutParams);

		headerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_running, null);
		RelativeLayout.LayoutParams headerRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerRLLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		headerView.setLayoutParams(headerRLLayoutParams);
		headerView.setId(R.id.mosaicListViewHeader);
		headerView.setVisibility(GONE);
		verticalMainContainer.addView(headerView);

		if (mosaicHeader != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, headerView.getId());
			mosaicHeader.setLayoutParams(layoutParams);
			mosaicHeader.setId(R.id.mosaicHeader);
			verticalMainContainer.addView(mosaicHeader);
		}

		container = new ContainerView(getContext());
		RelativeLayout.LayoutParams verticalLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The padding attributes become the container's margins, which ContainerView.onMeasure
		// adds to its height.
		verticalLayoutParams.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
		if (mosaicHeader != null) {
			verticalLayoutParams.addRule(RelativeLayout.BELOW, mosaicHeader.getId());
		} else {
			verticalLayoutParams.addRule(RelativeLayout.BELOW, headerView.getId());
		}
		verticalLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		verticalMainContainer.addView(container, verticalLayoutParams);

		postInvalidate();

		// The container listens to itself, so View's own tap and long-press detection drives
		// onClick and onLongClick.
		container.setOnClickListener(container);
		container.setOnLongClickListener(container);
		container.setHapticFeedbackEnabled(false);
	}

	public void setRefreshHeaderVisible(boolean visible) {
		if (visible) {
			headerView.setVisibility(VISIBLE);
		} else {
			headerView.setVisibility(GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event is swallowed while the zoom view is visible or animating.
		if (zoomingImageView != null && (zoomingImageView.isAnimationRunning() || zoomingImageView.getVisibility() == View.VISIBLE)) {
			return true;
		}

		if (container != null) {
			float x = ev.getX();
			// Converts to container content space: ev y=200 with scrollY=1000 and a 150px mosaic
			// header gives 1050.
			float y = ev.getY() + getScrollY();
			if (mosaicHeader != null) {
				y -= mosaicHeader.getHeight();
			}

			MotionEvent eventModified = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), x, y, ev.getMetaState());
			boolean result = container.dispatchTouchEvent(eventModified);
			// Only events the container declines reach ScrollView, and an IllegalArgumentException
			// thrown there counts as consumed.
			if (!result) {
				try {
					return super.onTouchEvent(ev);
				} catch (IllegalArgumentException e) {
					return true;
				}
			}
		}

		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Timestamp read by onClick's SCROLLTIME_GAP check. setListAdapter and onLayout call this
		// method directly with t=0 to force a load.
		lastScrollChangedTime = System.currentTimeMillis();

		super.onScrollChanged(l, t, oldl, oldt);

		if (listAdapter != null) {
			ensureViewsAreLoaded(t, true, false);
		}
	}

	private void ensureViewsAreLoaded(int t, boolean triggerDataEnd, boolean newData) {
		// Nothing happens before the first measure, because height is 0 until then.
		int height = getMeasuredHeight();
		if (height > 0) {
			int indicatorHeight = getMosaicHeaderHeight();

			// e.g. t=500, height=800, header=100 gives 1200; with the shortest column at 1100,
			// more items are loaded.
			int visibleBottom = t + height - indicatorHeight;

			if (visibleBottom >= columnHeights[minColumnHeightIndex] || newData) {
				if (listAdapter != null) {
					if (childrenPositions.size() != listAdapter.getCount()) {

						// Loads every item the adapter currently reports, not just enough to fill
						// the screen, stopping early only if getView returns null.
						while (childrenPositions.size() < listAdapter.getCount()) {

							layoutHelperView = listAdapter.getView(childrenPositions.size(), layoutHelperView, this);
							if (layoutHelperView != null) {
								addChild(childrenPositions.size());
							} else {
								break;
							}
						}

						if (firstPage && listAdapter.getCount() == 8 && onDataEndReachedListener != null) {
							onDataEndReachedListener.onDataEndReached(this);
						}

						container.requestLayout();
						container.invalidate();

					} else {
						// With all items already placed, each qualifying scroll change asks the
						// listener for more data.
						if (triggerDataEnd) {
							if (onDataEndReachedListener != null) {
								onDataEndReachedListener.onDataEndReached(this);
							}
						}
					}
				}
			}

			// The visible range and bound views are updated even when nothing new was loaded.
			computeVisibleChildViewIndices(t, visibleBottom);
			computeViews();
		}
	}

	public void addChild(int position) {
		// Expects layoutHelperView to be already bound to the item. Example with width 721 in two
		// columns: each column is 361 wide. With heights [400,380], a 250px item goes to column 1
		// at 361..722 × 380..630, the heights become [400,630], and column 0 is next.
		layoutHelperView.requestLayout();

		int mCWidth = measureChild(layoutHelperView);

		ChildPosition childPosition = new ChildPosition(mCWidth * minColumnHeightIndex,
				columnHeights[minColumnHeightIndex],
				mCWidth * (minColumnHeightIndex + 1),
				columnHeights[minColumnHeightIndex] + layoutHelperView.getMeasuredHeight());

		columnHeights[minColumnHeightIndex] += layoutHelperView.getMeasuredHeight();

		if (columnHeights[minColumnHeightIndex] > maxColumnHeight)
			maxColumnHeight = columnHeights[minColumnHeightIndex];

		childrenPositions.add(childPosition);

		minColumnHeightIndex = 0;
		for (int i = 1; i < columnsCount; i++) {
			if (columnHeights[i] < columnHeights[minColumnHeightIndex])
				minColumnHeightIndex = i;
		}
	}

	private void setContainer(View convertView) {
		// Requires every bound item's tag to be a ViewMetadata; unlike hideView and showView, a
		// null tag fails here.
		ViewMetadata viewMetadata = (ViewMetadata) convertView.getTag();
		viewMetadata.setContainer(container);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Column widths depend on the container width, so every position is discarded and rebuilt,
		// computed as at scroll 0. The view is then re-measured at its exact current size and laid
		// out again to take the container's new height.
		if (changed) {
			resetView();
			onScrollChanged(0, 0, -1, -1);
			measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
			super.onLayout(changed, l, t, r, b);
			invalidate();
		}
	}

	private int measureChild(View child) {
		int childWidth = getChildWidth();

		// A height spec of 0 is UNSPECIFIED, so the child picks its own height.
		child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), 0);

		return childWidth;
	}

	private int getChildWidth() {
		if (container.getWidth() == 0)
			container.measure(0, 0);
		// Ceiling division: 1000 px in 3 columns gives (1000+2)/3 = 334. columnsCount must be at
		// least 1.
		int childWidth = (container.getWidth() + (columnsCount - 1)) / columnsCount;
		return childWidth;
	}

	/**
	 * Releases and recycles nothing; callers that hold bound views call releaseViews first.
	 */
	private void resetView() {
		childrenPositions = new ArrayList<ChildPosition>();

		layoutHelperView = null;
		activeViews = new SparseArray<View>();
		recycledViews = new LinkedList<View>();

		columnHeights = new int[columnsCount];
		maxColumnHeight = 0;
		minColumnHeightIndex = 0;

		firstVisibleChildIdx = -1;
		lastVisibleChildIdx = -1;
	}

	private void computeVisibleChildViewIndices(int top, int bottom) {
		oldFirstVisibleChildIdx = firstVisibleChildIdx;
		oldLastVisibleChildIdx = lastVisibleChildIdx;

		// Callers pass the raw scroll offset, so the header height is removed here to match
		// container coordinates.
		top -= getMosaicHeaderHeight();

		int tmp = childrenPositions.size();
		// Moves forward from the previous first index to the first item whose bottom reaches top.
		// The i>=0 guard skips the -1 start.
		for (int i = firstVisibleChildIdx; i < tmp; i++) {
			if (i >= 0) {
				firstVisibleChildIdx = i;
				ChildPosition childPosition = childrenPositions.get(i);
				if (childPosition.bottom >= top) {
					break;
				}
			}
		}

		// Item order does not sort tops across columns, so the backward scan passes over one item
		// that ends above top and stops at the second.
		boolean hasMoreTop = true;
		// try to find more top
		for (int i = firstVisibleChildIdx; i >= 0 && i < childrenPositions.size(); i--) {
			ChildPosition childPosition = childrenPositions.get(i);
			if (childPosition.bottom >= top) {
				firstVisibleChildIdx = i;
			} else if (hasMoreTop) {
				hasMoreTop = false;
			} else {
				break;
			}
		}

		// Steps back from the old last index while items start at or below bottom, then forward
		// while items start above it.
		for (int i = lastVisibleChildIdx; i > 0; i--) {
			lastVisibleChildIdx = i;
			ChildPosition childPosition = childrenPositions.get(i);
			if (childPosition.top < bottom) {
				break;
			}
		}

		tmp = childrenPositions.size();
		for (int i = lastVisibleChildIdx; i < tmp; i++) {
			if (i >= 0) {
				ChildPosition childPosition = childrenPositions.get(i);
				if (childPosition.top < bottom) {
					lastVisibleChildIdx = i;
				} else {
					break;
				}
			}
		}
	}

	private void computeViews() {
		// Example: visible 10..15 gives the window 5..20, where 5–9 and 16–20 are bound but hidden
		// and 10–15 are shown. Views bound for the old window but now outside the new one are
		// recycled.
		int startIdx = firstVisibleChildIdx - EXTRA_VIEW_COUNT;
		int endIdx = lastVisibleChildIdx + EXTRA_VIEW_COUNT;

		int oldStartIdx = oldFirstVisibleChildIdx - EXTRA_VIEW_COUNT;
		int oldEndIdx = oldLastVisibleChildIdx + EXTRA_VIEW_COUNT;

		int minFirstVisible = firstVisibleChildIdx < oldFirstVisibleChildIdx ? firstVisibleChildIdx : oldFirstVisibleChildIdx;
		int maxLastVisible = lastVisibleChildIdx > oldLastVisibleChildIdx ? lastVisibleChildIdx : oldLastVisibleChildIdx;

		int minStartIdx = startIdx < oldStartIdx ? startIdx : oldStartIdx;
		int maxEndIdx = endIdx > oldEndIdx ? endIdx : oldEndIdx;

		int i = minStartIdx;
		if (i < 0) {
			i = 0;
		}
		// Recycles leftovers below the new window start; i is left where the inward walk resumes.
		for (; i < minFirstVisible && i < startIdx; i++) {
			View view = activeViews.get(i);
			if (view != null) {
				recycleView(i, view);
			}
		}

		// remove too far views
		int j = maxEndIdx;
		// Clamped so j never indexes past the last placed item.
		if (j >= childrenPositions.size()) {
			j = childrenPositions.size() - 1;
		}
		for (; j > maxLastVisible && j > endIdx; j--) {
			View view = activeViews.get(j);
			if (view != null) {
				recycleView(j, view);
			}
		}

		// The two cursors walk inward until they meet; when i equals j, only the top-side branches
		// handle that index.
		for (; i <= j; i++, j--) {
			// recycle extra top starting views
			if (i < firstVisibleChildIdx) {
				View view = activeViews.get(i);
				if (view != null) {
					// recycle too far view
					if (i < startIdx) {
						recycleView(i, view);
					} else {
						hideView(view);
					}
				}
			}

			// recycle extra bottom ending views
			if (i != j && j > lastVisibleChildIdx) {
				View view = activeViews.get(j);
				if (view != null) {
					// recycle too far view
					if (j > endIdx) {
						recycleView(j, view);
					} else {
						hideView(view);
					}
				}
			}

			// ensure top extra views are available
			if (i >= startIdx) {
				View view = ensureViewAvailable(i);
				if (view != null && i >= firstVisibleChildIdx) {
					showView(view);
				}
			}

			// ensure bottom extra views are available
			if (i != j && j <= endIdx) {
				View view = ensureViewAvailable(j);
				if (view != null) {
					if (j <= lastVisibleChildIdx) {
						showView(view);
					}
				}
			}
		}

		container.invalidate();
	}

	private void hideView(View view) {
	    // A view with a null tag is left as it is.
	    ViewMetadata viewMetadata = (ViewMetadata) view.getTag();
		if (viewMetadata != null) {
			viewMetadata.setViewVisible(false);
		}
	}

	private void recycleView(int idx, View view) {
		// Removed from the active map before the adapter sees it, then queued as a convert view
		// for ensureViewAvailable.
		activeViews.remove(idx);
		listAdapter.recycleView(view);
		recycledViews.add(view);
	}

	private void showView(View view) {
	    ViewMetadata viewMetadata = (ViewMetadata) view.getTag();
		if (viewMetadata != null) {
			viewMetadata.setViewVisible(true);
		}
	}

	/**
	 * Binds an unbound position, using a queued recycled view if any, and lays it out at its
	 * stored rectangle; idx must be below childrenPositions.size(). If the adapter returns null,
	 * the position stays unbound.
	 */
	private View ensureViewAvailable(int idx) {

	    View toReturn = null;
		View view = activeViews.get(idx);
		if (view == null) {
			//view recycling
			View recycledView = recycledViews.poll();
			View convertView = listAdapter.getView(idx, recycledView, this);
			if (convertView == null) {
				return null;
			}

			convertView.forceLayout();

			measureChild(convertView);
			ChildPosition childPosition = childrenPositions.get(idx);
			convertView.layout(childPosition.left, childPosition.top, childPosition.right, childPosition.bottom);
			activeViews.put(idx, convertView);
			setContainer(convertView);

			toReturn = convertView;
		} else {
		    toReturn = view;
        }

		return toReturn;
	}

	/**
	 * Only items in the visible range change; the hidden extras keep their flag.
	 */
	public void setViewsVisible(boolean visible) {
		for (int i = firstVisibleChildIdx; i <= lastVisibleChildIdx; i++) {
			View view = activeViews.get(i);
			if(view != null){
				ViewMetadata viewMetadata = (ViewMetadata) view.getTag();
				if(viewMetadata != null){
					viewMetadata.setViewVisible(visible);
				}
			}
		}
	}

	private int getMosaicHeaderHeight() {
		// The first value, possibly 0 if the header is not measured yet, is cached and never
		// refreshed.
		if(mosaicHeaderHeight == null){
			if (mosaicHeader != null) {
				mosaicHeaderHeight = mosaicHeader.getMeasuredHeight();
			} else {
				mosaicHeaderHeight = 0;
			}
		}

	    int headerHeight = 0;
		// A header that is not VISIBLE adds nothing to the viewport arithmetic.
		if(mosaicHeader != null && mosaicHeader.getVisibility() == VISIBLE){
			headerHeight = mosaicHeaderHeight;
		}

		return headerHeight;
	}

	/**
	 * Passes every bound view, hidden extras included, to the adapter but leaves them in
	 * activeViews; queued recycled views are not released.
	 */
	public void releaseViews() {
		if (zoomingImageView != null) {
			zoomingImageView.releaseBitmap();
		}

		if (activeViews != null && listAdapter != null) {
			for (int i = 0; i < activeViews.size(); i++) {
				View view = activeViews.get(activeViews.keyAt(i));
				listAdapter.releaseView(view);
			}
		}
	}

	/**
	 * Only items inside the visible range are reloaded.
	 */
	public void reloadViews() {
		if (activeViews != null && listAdapter != null) {
			for (int i = 0; i < activeViews.size(); i++) {
				int key = activeViews.keyAt(i);
				View view = activeViews.get(key);
				if (view != null) {
					if (key >= firstVisibleChildIdx && key <= lastVisibleChildIdx) {
						listAdapter.reloadView(view);
					}
				}
			}
		}
	}

	public int getScrubCount() {
		return listAdapter != null ? listAdapter.getScrubCount() : 0;
	}

	public void resetScrubCount() {
		if (listAdapter != null) {
			listAdapter.resetScrubCount();
		}
	}

	/**
	 * Changing visibility changes the offsets returned by getMosaicHeaderHeight, and so the touch
	 * and viewport arithmetic.
	 */
	public void setMosaicHeaderVisibility(int visible) {
		if (mosaicHeader != null) {
			mosaicHeader.setVisibility(visible);
		}
	}
}
