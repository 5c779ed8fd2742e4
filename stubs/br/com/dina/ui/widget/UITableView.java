// Small replacement for the android-uitableview library (br.com.dina, with the local divider additions; not served by Maven Central).
package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.ViewItem;

import com.solbera.R;

/**
 * Vertical grouped table. Items are collected with addViewItem() and turned into rows by
 * commit(): each item view is put into a list_item_top/middle/bottom/single(_grey) row, with a
 * list_item_divider_holo line above the rows that ask for one. The row is kept as the tag of the
 * item view.
 */
public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	private final List<ViewItem> items = new ArrayList<ViewItem>();
	private final LayoutInflater inflater;
	private boolean useAlternateColorScheme;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflater = LayoutInflater.from(context);
	}

	public void addViewItem(ViewItem item) {
		items.add(item);
	}

	/** Uses the grey row backgrounds. */
	public void setUseAlternateColorScheme(boolean useAlternateColorScheme) {
		this.useAlternateColorScheme = useAlternateColorScheme;
	}

	public void clear() {
		items.clear();
		removeAllViews();
	}

	public void commit() {
		removeAllViews();
		int count = items.size();
		for (int i = 0; i < count; i++) {
			ViewItem item = items.get(i);
			View divider = null;
			if (item.hasTopDivider()) {
				divider = inflater.inflate(R.layout.list_item_divider_holo, this, false);
				addView(divider);
			}
			item.setDividerViews(divider, null);
			addView(buildRow(item, rowLayout(i, count)));
		}
	}

	private int rowLayout(int index, int count) {
		if (count == 1) {
			return useAlternateColorScheme ? R.layout.list_item_single_grey : R.layout.list_item_single;
		} else if (index == 0) {
			return useAlternateColorScheme ? R.layout.list_item_top_grey : R.layout.list_item_top;
		} else if (index == count - 1) {
			return useAlternateColorScheme ? R.layout.list_item_bottom_grey : R.layout.list_item_bottom;
		}
		return useAlternateColorScheme ? R.layout.list_item_middle_grey : R.layout.list_item_middle;
	}

	private View buildRow(ViewItem item, int layout) {
		ViewGroup row = (ViewGroup) inflater.inflate(layout, this, false);
		ViewGroup container = (ViewGroup) row.findViewById(R.id.itemContainer);
		if (container == null) {
			container = row;
		}
		View view = item.getView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setClickable(item.isClickable());
		view.setTag(row);
		return row;
	}
}
