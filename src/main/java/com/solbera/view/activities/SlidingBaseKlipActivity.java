/*
 * Adds a sliding menu to the base activity by delegating to a SlidingActivityHelper created on
 * first use. Every setContentView overload ends in one that also registers the view with the
 * helper as the above view, while behind views go only to the helper. View lookups and key presses
 * try the activity and the helper in turn. The helper receives onCreate through doOnCreate and
 * later onPostCreate, following the activity lifecycle.
 */
package com.solbera.view.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityBase;
import com.slidingmenu.lib.app.SlidingActivityHelper;

public abstract class SlidingBaseKlipActivity extends BaseKlipActivity
		implements SlidingActivityBase {

	/**
	 * Always read through getMHelper, which creates it on first access, so no caller sees it null.
	 */
	private SlidingActivityHelper mHelper;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Hands the saved state to the helper before any content view is set.
		getMHelper().onCreate(savedInstanceState);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getMHelper().onPostCreate(savedInstanceState);
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#findViewById(int)
	 */
	@Override
	public View findViewById(int id) {
		// Falls back to the helper so ids inside the menu views can be found. Returns null only
		// when neither side has the id.
		View v = super.findViewById(id);
		if (v != null)
			return v;
		return getMHelper().findViewById(id);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int id) {
		// The one-argument overloads inflate or wrap the view and funnel into the three-argument
		// form with full-size layout params. That way the helper registration happens in a single
		// place.
		setContentView(getLayoutInflater().inflate(id, null));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		// Registers the same view with the helper as the above content, with null params.
		getMHelper().registerAboveContentView(v, null);
	}

	public void setAboveContentView(View v, ViewGroup.LayoutParams params) {
		// Registers the view with the helper only, without making it the activity's content.
		getMHelper().registerAboveContentView(v, null);
	}

	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	public void setBehindContentView(View v) {
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/* (non-Javadoc)
	 * @see com.slidingmenu.lib.app.SlidingActivityBase#setBehindContentView(android.view.View, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		getMHelper().setBehindContentView(v, params);
	}

	/* (non-Javadoc)
	 * @see com.slidingmenu.lib.app.SlidingActivityBase#getSlidingMenu()
	 */
	@Override
	public SlidingMenu getSlidingMenu() {
		return getMHelper().getSlidingMenu();
	}

	/* (non-Javadoc)
	 * @see com.slidingmenu.lib.app.SlidingActivityBase#toggle()
	 */
	@Override
	public void toggle() {
		getMHelper().toggle();
	}

	/* (non-Javadoc)
	 * @see com.slidingmenu.lib.app.SlidingActivityBase#showAbove()
	 */
	@Override
	public void showAbove() {
		getMHelper().showAbove();
	}

	/* (non-Javadoc)
	 * @see com.slidingmenu.lib.app.SlidingActivityBase#showBehind()
	 */
	@Override
	public void showBehind() {
		getMHelper().showBehind();
	}

	/**
	 * Sets the slide actions enabled.
	 * 
	 * @param b enabled
	 */
	public void setSlidingActionBarEnabled(boolean b) {
		getMHelper().setSlidingActionBarEnabled(b);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The helper gets the key first. The default activity handling runs only when the
            // helper returns false.
            boolean b = getMHelper().onKeyDown(keyCode, event);
            if (!b)
                    b = super.onKeyDown(keyCode, event);
            return b;
    }

	private SlidingActivityHelper getMHelper() {
		if (mHelper == null)
			mHelper = new SlidingActivityHelper(this);
		return mHelper;
	}
}
