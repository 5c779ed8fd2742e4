/*
 * Lists place names as text rows and shows the check box only on the row at checkedIndex. Each row
 * is inflated once and keeps its text view as its tag for later reuse.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbera.R;

public class ChoosePlaceListAdapter extends ArrayAdapter<String> {

	/**
	 * -1 means no selection, since no position ever equals it.
	 */
	private int checkedIndex = -1;
	
	public ChoosePlaceListAdapter(Context context) {
		super(context, R.layout.choose_place_row);
	}

	/**
	 * Does not refresh the list, so rows already on screen change only when they are next bound.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.checkedIndex = selectedIndex;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		String text = getItem(position);
		
		if (view == null) {
			// no view to recycle
			view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.choose_place_row, parent, false);
			TextView tw = (TextView)view.findViewById(R.id.choosePlaceText);
			view.setTag(tw);
		} 

		TextView textView = (TextView)view.getTag();
		textView.setText(text);
		
		CheckBox cb = (CheckBox)view.findViewById(R.id.checked);
		cb.setVisibility(position == checkedIndex ? View.VISIBLE : View.GONE);
		
		return view;
	}

}
