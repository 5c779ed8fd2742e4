package com.solbera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solbera.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is a custom layout element which is used to display navigation buttons.
 * <br /> <br />
 * The navigation view can manage any number of {@link KlipNavButton} instances, which can be added
 * via the {@link #addNavButton(int, int)} method (or one of its variants).
 * <br /> <br />
 * <code>
 *      &lt;com.solbera.view.KlipNavigationView android:id="@+id/bottomnav" <br />
										 android:layout_width="fill_parent" <br />
										 android:layout_height="55sp" <br />
										 android:layout_alignParentBottom="true" android:layout_alignParentLeft="true" <br />
										 android:orientation="horizontal" android:gravity="center_horizontal" &gt; <br />
 *          				&lt;include android:id="@+id/contactsbutton" layout="@layout/bottomnavbutton"/&gt; <br />
 *                          &lt;include android:id="@+id/videoscreenbutton" layout="@layout/bottomnavbutton"/&gt; <br />
 *                          ... <br />
 *      &lt;/com.solbera.view.KlipNavigationView&gt; <br />
 * </code>
 * 
 * 
 */
public class KlipNavigationView extends LinearLayout implements KlipNavigation, OnChildLayoutChanged {

	private static Logger logger = LoggerFactory.getLogger(KlipNavigationView.class);
	
	protected ArrayList<KlipNavButton> buttons;
	protected Context context;
	
	/**
	 * Each handler is stored as its own key, so registering the same handler twice keeps one
	 * entry. Listeners are called in HashMap order, not in the order they were registered.
	 */
	private HashMap<OnNavigationSelectionChanged, OnNavigationSelectionChanged> handlers = new HashMap<OnNavigationSelectionChanged, OnNavigationSelectionChanged>();
	
	protected KlipNavButton currentSelection = null;
	
	public KlipNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		buttons = new ArrayList<KlipNavButton>();
		
		setDrawingCacheEnabled(true);
		setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		
		this.context = context;
	}
	
	/**
	 * Add a new button to the navigation view. This method will dynamically inflate the
	 * layout represented by the passed in buttonTemplate ID and add it to this view.
	 * 
	 * @param buttonTemplate the Layout ID of the template of the new button
	 * @param buttonId the ID assigned to the new button
	 * @return the newly added button
	 */
	public KlipNavButton addNavButton(int buttonTemplate, int buttonId) {
		return addNavButton(buttonTemplate, buttonId, null);
	}
	
	/**
	 * Add a new button to the navigation view with a custom title. This method will dynamically inflate the
	 * layout represented by the passed in buttonTemplate ID and add it to this view.
	 * 
	 * @param buttonTemplate the Layout ID of the template of the new button
	 * @param buttonId the ID assigned to the new button
	 * @param buttonLabel the label of the new button, or null to keep the template's label
	 * @return the newly added button
	 */
	public KlipNavButton addNavButton(int buttonTemplate, int buttonId, String buttonLabel) {
		//inflate the button template into this view
		KlipNavButton button = 
				((KlipNavButton) LayoutInflater.from(context).inflate(buttonTemplate, this).findViewById(R.id.navbuttonTemplate));
		// The inflated button is found by its template ID, which returns the first child still
		// carrying that ID. Renaming it here makes the next addNavButton call find its own new
		// button instead of this one.
		button.setId(buttonId);
						
		if(buttonLabel != null) 
			button.setText(buttonLabel);
		
		buttons.add(button);
		registerNavigationButton(button);
		
		// New buttons start hidden. changeSelection and setSelectedButton show only the selected
		// button, so at most one button is visible at a time.
		button.setVisibility(GONE);
		requestLayout();
		
		// The ID was just set from buttonId, so this only happens when the caller passes -1
		// (View.NO_ID).
		if(button.getId() == -1) {
			logger.debug("Added button with no ID. This button will not trigger onClick notifications");
		}
		
		button.setBackgroundResource(R.drawable.menu_icon_selector_tablet_land);
		
		postInvalidate();
		
		
		return button;
	}
	
	/**
	 * Removes all the buttons from this menu.
	 */
	public void removeAllButtons() {
		// This removes every child view, including any declared in the XML layout, not only the
		// buttons added through addNavButton.
		removeAllViews();
		buttons.clear();
		
	}
	
	public void registerNavigationButton(KlipNavButton clickableView) {
		if(clickableView != null) {
			clickableView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the button that is already selected does nothing and sends no
					// notification.
					if(v != currentSelection) {
						changeSelection(KlipNavigationView.this.currentSelection, (KlipNavButton) v);
						notifySelectionChanged((KlipNavButton) v);

					}
				}
			});
			
			// Layout changes from every button arrive here, and onLayoutChanged forwards only
			// those from the current selection.
			clickableView.setLayoutChangedListener(this);
			
		}			
	}
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}	
	
	@Override
	public void registerSelectionChangedListener(OnNavigationSelectionChanged handler) {
		handlers.put(handler, handler);
	}

	@Override
	public void unregisterSelectionChangedListener(OnNavigationSelectionChanged handler) {
		handlers.remove(handler);
	}

	protected void notifySelectionChanged(KlipNavButton newButton) {
		for(OnNavigationSelectionChanged handler : handlers.keySet())
			handler.handleSelectionChanged(newButton);
		
	}
	
	protected void notifySelectionLayoutChanged(KlipNavButton affectedButton) {
		for(OnNavigationSelectionChanged handler : handlers.keySet())
			handler.handleSelectionLayoutChanged(affectedButton);		
	}
	
	
	/**
	 * This hides and deselects the old button, then shows and selects the new one. Pass a null old
	 * selection when nothing was selected before; a null new selection leaves nothing selected.
	 */
	protected void changeSelection(KlipNavButton oldSelection, KlipNavButton newSelection) {
		if(oldSelection != null) {
			oldSelection.setSelected(false);
			oldSelection.setVisibility(GONE);
		}
		
		if(newSelection != null) {
			newSelection.setSelected(true);
			newSelection.setVisibility(VISIBLE);
		}
		
		currentSelection = newSelection;
	}

	/**
	 * Unlike a click, this does not notify listeners. It returns early if the button with this ID
	 * is already selected.
	 */
	public void setSelectedButton(int buttonId) {
		if(currentSelection != null) {
			if(currentSelection.getId() == buttonId)
				return;
			
			currentSelection.setSelected(false);
			currentSelection.setVisibility(GONE);
		}
		
		for(KlipNavButton button: buttons) {
			if(button.getId() == buttonId) {
				button.setSelected(true);
				currentSelection = button;				
				currentSelection.setVisibility(VISIBLE);
				break;
			}
		}				
	}
	
	
	/**
	 * Reset the state of the navigation items, selecting the first item.
	 */
	public void reset() {
		reset(true);
	}
	
	/**
	 * Reset the state of the navigation items, with optional selection of the first item.
	 * @param triggerClickOnFirstButton Set to true to select the first navigation button and notify the listeners
	 */
	public void reset(boolean triggerClickOnFirstButton) {
		// With false, or when there are no buttons, nothing changes. With true, listeners are
		// notified even if the first button was already selected.
		if(triggerClickOnFirstButton) {
			if (buttons.size() > 0) {
				changeSelection(null, buttons.get(0));
				notifySelectionChanged(buttons.get(0));
			}
		}
		
	}

	@Override
	public void onLayoutChanged(View v) {
		if(v == currentSelection)
			notifySelectionLayoutChanged(currentSelection);
	}
	
	public KlipNavButton getCurrentSelection() {
		return currentSelection;
	}
	
}
