/*
 * Supplies a pull-to-refresh container whose refreshable child is a plain ListView set up for
 * message rows.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.solbera.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListPullToRefreshView extends
		KlipPullToRefreshView<ListView> {
	private static Logger logger = LoggerFactory
			.getLogger(MessageListPullToRefreshView.class);

	public MessageListPullToRefreshView(Context context, int mode) {
		super(context, mode);
	}

	public MessageListPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageListPullToRefreshView(Context context) {
		super(context);
	}

	@Override
	protected ListView doCreateRefreshableView(Context context,
			AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);

		// The ListView gets the layout's attributes directly, while the id is read separately from
		// the MosaicListView styleable.
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MosaicListView);
		// Integer.MIN_VALUE marks "no id given", so setId runs only when the layout supplies a
		// resource id at attribute index 0.
		int cid = attributes.getResourceId(0, Integer.MIN_VALUE);
		// cid is already copied out, so the TypedArray can be recycled before it is used.
		attributes.recycle();
		if (cid != Integer.MIN_VALUE) {
			listView.setId(cid);
		}
		// The white background and the matching cache color hint use the same color, so rows are
		// drawn on white while scrolling too.
		listView.setBackgroundResource(android.R.color.white);
		listView.setCacheColorHint(context.getResources().getColor(
				android.R.color.white));
		// With no choice mode, no divider and no selector on top, rows show only their own
		// content.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDividerHeight(0);
		listView.setDrawSelectorOnTop(false);
		return listView;
	}

}
