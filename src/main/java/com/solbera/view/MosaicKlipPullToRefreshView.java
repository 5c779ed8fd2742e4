/*
 * Supplies a pull-to-refresh container whose refreshable child is a MosaicListView built from the
 * layout's attributes.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.solbera.R;

public class MosaicKlipPullToRefreshView extends
		KlipPullToRefreshView<MosaicListView> {

	public MosaicKlipPullToRefreshView(Context context, int mode) {
		super(context, mode);
	}

	public MosaicKlipPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MosaicKlipPullToRefreshView(Context context) {
		super(context);
	}

	@Override
	protected MosaicListView doCreateRefreshableView(Context context,
			AttributeSet attrs) {
		MosaicListView listView = new MosaicListView(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MosaicListView);
		// Integer.MIN_VALUE marks "no id given", so the child gets an id only when the layout
		// supplies one at attribute index 0.
		int cid = attributes.getResourceId(0, Integer.MIN_VALUE);
		// The id has already been read, so the array can be recycled at once.
		attributes.recycle();
		if (cid != Integer.MIN_VALUE) {
			listView.setId(cid);
		}
		return listView;
	}

}
