/*
 * Popup menu that lays out one inflated entry per added Action inside optionsContainer and reports
 * clicks to a single listener with the entry's position and action id. Entries and actionList grow
 * together, so a position from a click indexes actionList through getActionItem. show aligns the
 * window with the right edge of the screen and places it above the anchor, or below when there is
 * no room. The actionTriggered flag is reset on each show and set on a click, so picking an item
 * is not reported as a plain dismissal.
 */
package com.solbera.view.menu.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.view.KlipPopup;
import com.solbera.view.menu.Action;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionMenuPopup extends KlipPopup implements PopupWindow.OnDismissListener {
	
	/**
	 * Listener for item click
	 */ 
	private OnActionTriggeredListener actionTriggeredListener;
	
	/**
	 * Listener for menu dismissal
	 */ 
	private OnMenuDismissListener menuDismissListener;
	
	private boolean actionTriggered;
	
	private List<Action> actionList = new ArrayList<Action>();

	private ViewGroup optionsContainer;
	
	private LayoutInflater inflater;
	
    private int templateResource = R.layout.action_menu_entry_480;
    
    private int lastActionIndex;
	
	public ActionMenuPopup(Context context) {
		super(context);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setRootViewId(R.layout.action_menu_template);
		
		// Chooses the entry layout by fallback width: below 720 uses 480, 720 to 767 uses 720,
		// exactly 768 uses 768, and anything wider, such as 800, uses tablet.
		int selectedBaseWidth = DisplayUtils.getFallbackDisplayWidth(context);
		if(selectedBaseWidth < 720) {
			templateResource = R.layout.action_menu_entry_480;
		} else if(selectedBaseWidth < 768) { 
			templateResource = R.layout.action_menu_entry_720;
		} else  if(selectedBaseWidth == 768) { 
			templateResource = R.layout.action_menu_entry_768;
		} else {
			templateResource = R.layout.action_menu_entry_tablet;
		} 
		
		lastActionIndex = 0;
	}
	
	public Action getActionItem(int index) {
		return actionList.get(index);
	}
	
	/**
	 * The inflated root must contain optionsContainer, since addAction adds every entry there.
	 */
	public void setRootViewId(int id) {
		contentView = (ViewGroup)inflater.inflate(id, null);
		optionsContainer = (ViewGroup)contentView.findViewById(R.id.optionsContainer);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//setup the popup window
		setContentView(contentView);
	}
	
	public void addAction(Action action) {
		
		actionList.add(action);
		
		String title = action.getLabel();

		View container = inflater.inflate(templateResource, null);
		
		TextView text = (TextView) container.findViewById(R.id.action_label);
		
		if (title != null)  {
 			text.setText(title);
 		} else { 
 			text.setVisibility(View.GONE); 
 		}
		
		// Captured per entry so each click reports its own position, which equals this action's
		// index in actionList.
		final int pos = lastActionIndex;
		final int actionId = action.getActionId();
		
		text.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				if (actionTriggeredListener != null) {
					actionTriggeredListener.onItemClick(ActionMenuPopup.this, pos, actionId);
				} 
				
				// Dismissal is posted to run after the listener, which may already have dismissed
				// the menu itself.
				v.post(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				});
				
				// Set before the posted dismiss runs, so onDismiss sees it and skips the dismiss
				// listener.
				actionTriggered = true;
			}
		});

		container.setFocusable(true);
		container.setClickable(true);
		
		optionsContainer.addView(container, lastActionIndex);
		lastActionIndex++;
									
	}
	

	public void setOnActionItemClickListener(OnActionTriggeredListener listener) {
		this.actionTriggeredListener = listener;
	}
	
	public void show (View anchor) {
		//reset the marker
		actionTriggered = false;
		
		prepareWindowForShow();
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		Rect anchorRect =  new Rect(location[0], location[1], location[0] 
		                + anchor.getWidth(), location[1] + anchor.getHeight());
		
		//measure window size
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootWidth = contentView.getMeasuredWidth();
		int rootHeight = contentView.getMeasuredHeight();

		//get screen dimensions
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// Right-aligns the popup: with screen width 1080 and popup width 400 it starts at x 680.
		int xPos = screenWidth - rootWidth;
		int yPos = anchorRect.top - rootHeight;
		
		// show below the anchor when there is not enough room above it
		if ((rootHeight > anchorRect.top)) {
			// For example, anchor top 100 and popup height 300 put the popup at the anchor's
			// bottom minus one pixel.
			yPos = anchorRect.bottom-1;
		}

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		
		
	}
	
	public void setOnMenuDismissListener(OnMenuDismissListener listener) {
		// Registers this popup as the dismiss listener, so the given listener is reached only
		// through onDismiss.
		setOnDismissListener(this);
		this.menuDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Forwards only dismissals with no item click since the last show.
		if(!actionTriggered)
			if(menuDismissListener != null) {
				menuDismissListener.onDismiss();
			}
		
	}
	
	
   /**
    * pos is the entry's index in the popup, and actionId comes from its Action.
    */
   public static interface OnActionTriggeredListener {
       void onItemClick(ActionMenuPopup source, int pos, int actionId);
   }
   
   public static interface OnMenuDismissListener {
       void onDismiss();
   }

	
}
