/*
 * Describes the navigator that opens and closes pages inside a host view group, forwards activity
 * events to the current page, and brackets a flow between an Input at start and an Output at end.
 * PageFlowDirection tells page controllers which transition to play.
 */
package com.solbera.page;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public interface PageFlowController<Input, Output> {

	public Page getCurrentPage();
	
	public void openNewPage(Page newPage);
	
	public boolean closeCurrentPage();
	
	public void onConfigurationChanged();
	
	public void onBackPressed();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public ViewGroup getPageHostViewGroup();
	
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
	
	public boolean onContextItemSelected(MenuItem item);
	
	public void refreshPageContent();

	public void pausePageFlow();
	
	public void resumePageFlow();

	public void interruptPageFlow();

	public void startPageFlow(Input input);
	
	public void endPageFlow(Output output);
	
	public static enum PageFlowDirection {
		FORWARD,
		BACK
	}
	
}
