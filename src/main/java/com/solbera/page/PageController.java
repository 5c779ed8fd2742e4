/*
 * Defines the contract a flow controller uses to drive each page. A page inflates its view into a
 * host, receives forwarded activity events such as back presses, results, configuration changes
 * and context menus, and supplies direction-dependent transition animations. It is also told when
 * the page and the flow start and end, when the flow pauses, resumes or is interrupted, and when
 * each animation begins and finishes.
 */
package com.solbera.page;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.solbera.page.PageFlowController.PageFlowDirection;
import com.solbera.page.flow.AnimationsListener;

public interface PageController {

	/**
	 * Returns the page's root view for the given host; BasePageController subclasses also store it
	 * with setPageView here.
	 */
	public View initContentView(ViewGroup pageHostViewGroup); 
	
	public Page getPage();
	
	public View getPageView();
	
	public void onConfigurationChanged(ViewGroup pageHostViewGroup);
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public void onBackPressed();
	
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
	
	public boolean onContextItemSelected(MenuItem item);
	
	public Animation getInAnimation(PageFlowDirection pageFlowDirection, AnimationsListener pageFlowListener); 
	
	public Animation getOutAnimation(PageFlowDirection pageFlowDirection, AnimationsListener pageFlowListener); 
	
	public void setPageInteractionDenied(boolean pageInteractionDenied);
	
	public void refreshPage();
	
	public void recyclePage();
	
	public void onPageFlowPaused();
	
	public void onPageFlowResumed();
	
	public void onPageFlowInterrupted();
	
	public void onStartPage();
	
	public void onStartFlow();
	
	public void onEndFlow();
	
	public void onEndPage();

	public void onStartInAnimation(PageFlowDirection pageFlowDirection);
	
	public void onEndInAnimation(PageFlowDirection pageFlowDirection);
	
	public void onStartOutAnimation(PageFlowDirection pageFlowDirection);
	
	public void onEndOutAnimation(PageFlowDirection pageFlowDirection);
	
}
