package com.solbera.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solbera.R;

import java.util.List;

/**
 * Custom ArrayAdapter to make sure we cover from top to bottom when list is displayed.
 * 
 */
public class SearchHistoryListAdapter extends ArrayAdapter<String> {

	public SearchHistoryListAdapter(final Context context, final List<String> objects) {
		super(context, R.layout.search_history_row, objects);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View newView = super.getView(position, convertView, parent);
		// The parent must be a ListView, or null.
		ListView parentList = (ListView) parent;
		if (parentList != null) {
			// we want padding only after the second item
			if (position > 1 && position == this.getCount() - 1) {
				View firstItem = parentList.getChildAt(0);
				parentList.getLastVisiblePosition();
				if ((position + 2) * firstItem.getHeight() < parentList.getHeight()) {
					this.add("");
				}
			}
		}
		return newView;
	}

}
