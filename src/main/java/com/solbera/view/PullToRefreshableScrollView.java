/*
 * A ScrollView whose own direct child is a vertical LinearLayout created at construction, with a
 * pull-to-refresh header as that layout's first entry. Every addView overload forwards into the
 * inner layout, so children added from XML or code stack vertically below the header. ScrollView
 * accepts a single direct child, which is why the children go into the inner layout instead of the
 * scroll view itself. setRefreshHeaderVisible switches the header between VISIBLE and GONE.
 */
package com.solbera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solbera.R;

/**
 * ScrollView with pull to refresh ability.
 * 
 * 
 */
public class PullToRefreshableScrollView extends ScrollView implements PullToRefreshable {
	private LinearLayout innerLayout;
	private View headerView;

	public PullToRefreshableScrollView(final Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshableScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void setRefreshHeaderVisible(final boolean visible) {
		if (visible) {
			headerView.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden header takes no space and the content
			// starts at the top.
			headerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each overload forwards to the inner layout, so no second direct child ever reaches the
	 * ScrollView.
	 */
	@Override
	public void addView(final View child) {
		this.innerLayout.addView(child);
	}

	@Override
	public void addView(final View child, final int index) {
		this.innerLayout.addView(child, index);
	}

	@Override
	public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
		this.innerLayout.addView(child, index, params);
	}

	@Override
	public void addView(final View child, final int width, final int height) {
		this.innerLayout.addView(child, width, height);
	}

	@Override
	public void addView(final View child, final ViewGroup.LayoutParams params) {
		this.innerLayout.addView(child, params);
	}

	private void init(final Context context) {
		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		innerLayout.setId(R.id.innerLayout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// super.addView bypasses the overrides above; calling this.addView would forward the inner
		// layout into itself.
		super.addView(innerLayout, 0, layoutParams);

		// Inflated with no root, so the layout params set on the next lines are the ones the
		// header carries.
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_running, null);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		headerView.setLayoutParams(headerLayoutParams);
		// The header starts hidden until setRefreshHeaderVisible(true) is called.
		headerView.setVisibility(GONE);
		// Added during construction before any caller's child, so it sits at index 0; a caller
		// adding with index 0 would still place its child above the header.
		innerLayout.addView(headerView);
	}

}
