/*
 * A selection-bar button built on a RelativeLayout that registers itself as both its own selected
 * and unselected listener, so a change in selection restyles its text children. On selection every
 * TextView child gets the selected color and the second child turns bold. On unselection the same
 * children get the not-selected color and the second child returns to normal weight. The two
 * getters return whichever listeners are stored, and the setters can replace the
 * self-registration.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.view.KlipSelectionBar.KlipSelectionBarButtonable;
import com.solbera.view.KlipSelectionBar.OnSelectedListener;
import com.solbera.view.KlipSelectionBar.OnUnselectedListener;

/**
 * Specific markup for the klip selection bar on the profile page.
 * 
 * 
 */
public class ProfileKlipSelectionBarButton extends RelativeLayout implements OnSelectedListener,
		OnUnselectedListener, KlipSelectionBarButtonable {
	public static final int USER_KLIPS = 0;
	public static final int FOLLOWING = 1;
	public static final int FOLLOWERS = 2;
	public static final int STARRING = 3;

	private OnSelectedListener onSelectedListener;
	private OnUnselectedListener onUnselectedListener;

	public ProfileKlipSelectionBarButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	public ProfileKlipSelectionBarButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	public ProfileKlipSelectionBarButton(final Context context) {
		super(context);
		initView(null);
	}

	/**
	 * Every constructor ends here, so a new button starts with itself as both listeners and
	 * restyles itself without any outside wiring.
	 */
	private void initView(final AttributeSet attrs) {
		this.setOnSelectedListener(this);
		this.setOnUnselectedListener(this);
	}

	@Override
	public void onSelected(final int index, final View v) {
		// The index and view arguments play no part here; the result depends only on this layout's
		// own children.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTextColor(getContext().getResources().getColor(R.color.PROFILE_SELECTION_BAR_BUTTON_SELECTED));
				// The index counts all children, not only TextViews, so bold reaches the second
				// child only if it is a TextView. For example, with an ImageView at 0 and
				// TextViews at 1 and 2, both TextViews change color but only the one at 1 turns
				// bold.
				if (i == 1) {
					tv.setTypeface(null, Typeface.BOLD);
				}
			}
		}
	}

	@Override
	public void onUnselected(final int index, final View v) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTextColor(getContext().getResources().getColor(R.color.PROFILE_SELECTION_BAR_BUTTON_NOT_SELECTED));
				// This mirrors the bold step in onSelected, so a deselected button shows the
				// second child in normal weight again.
				if (i == 1) {
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	/**
	 * Passing another listener replaces the self-registration from initView, and this button then
	 * no longer restyles itself through this slot.
	 */
	public void setOnSelectedListener(final OnSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}

	@Override
	public OnSelectedListener getOnSelectedListener() {
		return onSelectedListener;
	}

	public void setOnUnselectedListener(final OnUnselectedListener onUnselectedListener) {
		this.onUnselectedListener = onUnselectedListener;
	}

	@Override
	public OnUnselectedListener getOnUnselectedListener() {
		return onUnselectedListener;
	}

}
