package com.solbera.view.findfriends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.Arrays;

/**
 * Expandable list whose current group header stays pinned at the top. The header view lives
 * outside the list, in an ExternalPinnedHeaderContainer; the list only tells the container where
 * and whether to show it, and the adapter fills it.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	/**
	 * Holds the pinned header view outside the list.
	 */
	public interface ExternalPinnedHeaderContainer {
		void setHeaderTop(int top);

		void setHeaderVisibility(int visibility);

		/** The bottom edge of the header, measured from its top. */
		int getHeaderTop();
	}

	public interface SectionHeaderClickListener {
		boolean shouldPerformSectionClick(int group);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderExpandableAdapter adapter;
	private View headerView;
	private ExternalPinnedHeaderContainer headerContainer;
	private boolean hideIfOneSection = false;
	/** The group shown in the pinned header, -1 while none is. */
	private int pinnedGroup = -1;
	/** First visible position, visible and total counts, first child's top: as last told to the scroll listener. */
	private final int[] reportedScroll = { -1, -1, -1, -1 };

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter instanceof PinnedHeaderExpandableAdapter ? (PinnedHeaderExpandableAdapter) adapter : null;
	}

	/**
	 * The list tells its scroll listener after every layout pass, moved or not. Configuring the
	 * pinned header lays the screen out again, so a pass that left the list where it was is not
	 * told: else header and list would lay each other out without end.
	 */
	@Override
	public void setOnScrollListener(final OnScrollListener listener) {
		super.setOnScrollListener(listener == null ? null : new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				int[] now = { first, visible, total, getChildCount() > 0 ? getChildAt(0).getTop() : 0 };
				if (!Arrays.equals(now, reportedScroll)) {
					System.arraycopy(now, 0, reportedScroll, 0, now.length);
					listener.onScroll(view, first, visible, total);
				}
			}
		});
	}

	/**
	 * A tap on the header counts as a click on the pinned group when the adapter allows it.
	 */
	public void setPinnedHeaderView(View header, ExternalPinnedHeaderContainer container) {
		this.headerView = header;
		this.headerContainer = container;
		if (header != null) {
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapter != null && pinnedGroup >= 0 && pinnedGroup < adapter.getGroupCount()
							&& adapter.shouldPerformSectionClick(pinnedGroup)) {
						int flatPosition = getFlatListPosition(getPackedPositionForGroup(pinnedGroup));
						performItemClick(v, flatPosition, getItemIdAtPosition(flatPosition));
					}
				}
			});
		}
	}

	public void setHideIfOneSection(boolean hideIfOneSection) {
		this.hideIfOneSection = hideIfOneSection;
	}

	/**
	 * Pins the header of the group that holds the given flat position, and pushes it up while the
	 * header of the next group reaches it.
	 */
	public void configureHeaderView(int firstVisibleFlatPosition) {
		if (headerView == null || headerContainer == null) {
			return;
		}
		int groupCount = adapter != null ? adapter.getGroupCount() : 0;
		int group = getPackedPositionGroup(getExpandableListPosition(firstVisibleFlatPosition));
		if (groupCount == 0 || (hideIfOneSection && groupCount == 1) || group < 0) {
			pinnedGroup = -1;
			headerContainer.setHeaderVisibility(View.GONE);
			return;
		}

		int top = 0;
		int alpha = MAX_ALPHA;
		if (group + 1 < groupCount) {
			int nextGroupFlatPosition = getFlatListPosition(getPackedPositionForGroup(group + 1));
			View nextGroupView = getChildAt(nextGroupFlatPosition - getFirstVisiblePosition());
			int headerBottom = headerContainer.getHeaderTop();
			if (nextGroupView != null && headerBottom > 0 && nextGroupView.getTop() < headerBottom) {
				top = nextGroupView.getTop() - headerBottom;
				alpha = MAX_ALPHA * (headerBottom + top) / headerBottom;
			}
		}

		pinnedGroup = group;
		adapter.configurePinnedHeader(headerView, group, alpha);
		headerContainer.setHeaderTop(top);
		headerContainer.setHeaderVisibility(View.VISIBLE);
	}
}
