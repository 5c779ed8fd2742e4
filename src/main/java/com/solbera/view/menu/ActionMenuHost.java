/*
 * Contract for a host that collects ordered ActionProviders and shows their actions in a menu
 * anchored to a view.
 */
package com.solbera.view.menu;

import android.view.View;

public interface ActionMenuHost {
	
	public boolean registerActionProvider(ActionProvider actionProvider);
	
	public boolean unregisterActionProvider(ActionProvider actionProvider);
	
	public void showActionMenu(View view);
	
	public boolean notifyActionProviderOptionsChanged(ActionProvider actionProvider);

}
