package com.solbera.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * This wraps a PopupWindow. Subclasses fill their views in onPopupShow; onDismiss is an empty hook
 * for them to override.
 */
public class KlipPopup {

	protected Context context;
	protected PopupWindow popupWindow;
	protected View contentView;
	protected WindowManager windowManager;
	
	public KlipPopup(Context context) {
		
		this.context = context;
		popupWindow = new PopupWindow(context);
		
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE is delivered only once setOutsideTouchable(true) has been applied
				// in prepareWindowForShow. Consuming it here dismisses the popup.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				
				return false;
			}
		});
		
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
	}
	
	protected void onPopupShow() {		
		
	}

	protected void onDismiss() {
		
	}
	
	/**
	 * Prepares the popup window for display. If a contentView is set, it will:
	 * 1. Call onPopupShow which is expected to apply views' data
	 * 2. Make the window touchable, focusable, etc. and size it to wrap_content
	 */
	protected void prepareWindowForShow() {
		// Without a content view, nothing is prepared and the window keeps its earlier settings.
		if(contentView != null) {
			
			onPopupShow();
			
			popupWindow.setTouchable(true);
			popupWindow.setFocusable(true);
			
			// PopupWindow handles outside touches and the back key only when it has a non-null
			// background, even an empty one.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			
			//size the window to wrap its content
			popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			
			popupWindow.setContentView(contentView);
			
		}
	}
	
	/**
	 * Dismisses the PopupWindow. 
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}
	
	public void setContentView(View root) {
		this.contentView = root;
		popupWindow.setContentView(this.contentView);
	}
	
	public void setContentView(int resourceId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent, layout params on the XML root are ignored; prepareWindowForShow sets the
		// size to WRAP_CONTENT instead.
		setContentView(inflater.inflate(resourceId, null));
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		popupWindow.setOnDismissListener(onDismissListener);
	}
}
