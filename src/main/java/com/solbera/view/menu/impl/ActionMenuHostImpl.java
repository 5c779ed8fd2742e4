/*
 * Keeps registered ActionProviders in a list sorted by getOrder and caches each provider's
 * non-empty action list in actionsMap. Registration, removal and change notifications set isDirty.
 * On the next showActionMenu, the old popup is thrown away and a new one is built from the cached
 * lists in provider order. A click is mapped back through the popup's action at that position to
 * the provider whose cached list contains it, and that provider receives the action id.
 */
package com.solbera.view.menu.impl;

import android.content.Context;
import android.view.View;

import com.solbera.view.menu.Action;
import com.solbera.view.menu.ActionMenuHost;
import com.solbera.view.menu.ActionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActionMenuHostImpl implements ActionMenuHost {
	
	private ArrayList<ActionProvider> providers = new ArrayList<ActionProvider>();
	HashMap<ActionProvider, List<Action>> actionsMap = new HashMap<ActionProvider, List<Action>>();
	private boolean isDirty = false;
	private Context context = null;
	private ActionMenuPopup menu = null;
	
	
	public ActionMenuHostImpl(Context context) {
		this.context = context;
	}

	public boolean registerActionProvider(ActionProvider provider) {

		boolean added = false;
		
		if(provider!=null && !providers.contains(provider)) {
			// Equal orders go after existing ones, so registration order breaks ties: orders
			// [1,3,3,5] plus a new 3 give index 3, and a new 0 gives index 0.
			providers.add(findInsertIndex(providers, provider.getOrder()), provider);
			// A provider with no actions is still registered but leaves isDirty as it was.
			isDirty |= queryAndAddActions(provider);
			added = true;
		}
		
		return added;

	}

	@SuppressWarnings("rawtypes")
	 private static int findInsertIndex(ArrayList items, int order) {
		 // Scans from the end and returns the slot just after the last item whose order is not
		 // larger.
		 for (int i = items.size() - 1; i >= 0; i--) {
		     ActionProvider item = (ActionProvider) items.get(i);
		     if (item.getOrder() <= order) {
		         return i + 1;
		     } 
		 }
		 return 0;
	}


	private boolean queryAndAddActions(ActionProvider provider) {
		
		boolean added = false;
		List<Action> exportedActions = provider.getActions();
		
		// Null or empty lists remove any cached entry, so actionsMap holds only non-empty lists;
		// the returned list reference itself is stored.
		if(exportedActions!=null && !exportedActions.isEmpty()) {
			
			actionsMap.put(provider, exportedActions);
			added = true;
		}
		else {
			if(actionsMap.containsKey(provider)) {
				actionsMap.remove(provider);
			}
		}
		
		
		return added;
	}

	public boolean unregisterActionProvider(ActionProvider provider) {
		
		boolean removed = true;
		
		if(providers.contains(provider)) {
			providers.remove(provider);
			if(actionsMap.containsKey(provider)) {
				actionsMap.remove(provider);
			}
			isDirty = true;
		}
		else {
			removed = false;
		}
		
		return removed;
	}

	public void showActionMenu(View view) {
		
		// A fresh popup is built because ActionMenuPopup can only append entries; the first call
		// builds one because menu is still null.
		if( (isDirty) || (menu == null)) {
			
			if(menu != null) {
				menu.dismiss();
			}
			
			menu = new ActionMenuPopup(context);
			
			buildMenu(menu);
		}
		
		menu.show(view);
	}
	
	
	public void buildMenu(final ActionMenuPopup menu) {
	    
		Iterator<ActionProvider> providerIterator = providers.iterator();
		while(providerIterator.hasNext()) {
			ActionProvider provider = providerIterator.next();
			List<Action> actions = actionsMap.get(provider);
			 
			if(actions!=null && !actions.isEmpty()) {
				for(Action action : actions) {
					// Null actions are skipped, which keeps popup positions aligned with the
					// popup's own action list.
					if(action!=null) {
						menu.addAction(action);
					}
				}
			}
									    
		}
		
		//install click listener to handle actions
		menu.setOnActionItemClickListener(new ActionMenuPopup.OnActionTriggeredListener() {
			
		    @Override
		    public void onItemClick(ActionMenuPopup source, int pos, int actionId) {
		      menu.dismiss();  
		      
		      // The popup position is turned back into an Action, then matched to a provider by
		      // List.contains, which compares with equals.
		      Action triggeredAction = menu.getActionItem(pos);
		      ActionProvider sourceProvider = getProviderForAction(triggeredAction);
		      if(sourceProvider!=null) {
		    	  sourceProvider.actionTriggered(actionId);
		      }
		    }
		});
		
		isDirty = false;
	}
	
	
	/*
	 * find the provider that returned a specific action
	 */
	ActionProvider getProviderForAction(Action action) {
		
		ActionProvider provider = null;
		
		// Returns the first provider in HashMap iteration order whose list contains the action.
		Set<ActionProvider> providers = actionsMap.keySet();
		Iterator<ActionProvider> providerIter = providers.iterator();
		while(providerIter.hasNext()) {
			
			provider = providerIter.next();
			List<Action> actions = actionsMap.get(provider);
			
			if(actions!=null && !actions.isEmpty() && actions.contains(action)) {
				return provider;
			}
		}
				
		return null;
	}
	
	public boolean notifyActionProviderOptionsChanged(ActionProvider provider) {
		
		boolean changed = true;
		
		// Any registered provider is queried again. An unregistered provider returns false.
		if(providers.contains(provider)) {
			
			actionsMap.remove(provider);
			queryAndAddActions(provider);
			// Marked dirty even when the new list equals the old one, so the next show rebuilds
			// the popup.
			isDirty = true;

		}
		else {
			changed = false;
		}
		
		return changed;
	}
	
	public void setOnDismissListener(ActionMenuPopup.OnMenuDismissListener listener) {
		// Requires an earlier showActionMenu call, since menu is null until then.
		menu.setOnMenuDismissListener(listener);
	}
	
	public void dismissMenu() {
		if(menu!=null) {
			menu.dismiss();
		}
	}

}
