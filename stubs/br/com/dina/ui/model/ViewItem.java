// Small replacement for the android-uitableview library (br.com.dina, with the local divider additions; not served by Maven Central).
package br.com.dina.ui.model;

import android.view.View;

/**
 * A custom view shown as one row of a UITableView. The divider views exist only after the table's
 * commit().
 */
public class ViewItem {

	private final View view;
	private boolean clickable;
	private boolean topDivider;
	private View topDividerView;
	private View bottomDividerView;

	public ViewItem(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}

	/** Asks for a divider line above this row. */
	public void setTopDivider(boolean topDivider) {
		this.topDivider = topDivider;
	}

	public boolean hasTopDivider() {
		return topDivider;
	}

	public boolean hasBottomDivider() {
		return bottomDividerView != null;
	}

	public View getTopDividerView() {
		return topDividerView;
	}

	public View getBottomDividerView() {
		return bottomDividerView;
	}

	/** Called by the table when it builds the rows. */
	public void setDividerViews(View top, View bottom) {
		topDividerView = top;
		bottomDividerView = bottom;
	}
}
