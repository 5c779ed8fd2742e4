package com.solbera.view.findfriends;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

/**
 * Adapter of a PinnedHeaderExpandableListView: it fills the pinned header for a group and decides
 * whether a tap on the pinned header acts as a click on that group.
 */
public abstract class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter
		implements PinnedHeaderExpandableListView.SectionHeaderClickListener {

	/**
	 * Binds the pinned header view to the group at groupPosition. alpha goes from 255 (fully shown)
	 * down to 0 while the next group's header pushes the pinned one away.
	 */
	public abstract void configurePinnedHeader(View header, int groupPosition, int alpha);

	/**
	 * By default every section reacts to a tap on its pinned header.
	 */
	@Override
	public boolean shouldPerformSectionClick(int group) {
		return true;
	}
}
