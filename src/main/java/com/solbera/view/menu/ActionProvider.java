/*
 * Supplies menu actions, a sort order and a handler for triggered action ids.
 */
package com.solbera.view.menu;

import java.util.List;

public interface ActionProvider {
	
	public void actionTriggered(int actionId);
	
	public List<Action> getActions();
	
	public int getOrder();

}
