package com.solbera.view.menu;

/**
 * One entry of the action menu: an R.id.ACTION_* id reported back to the providing ActionProvider,
 * and the label shown for it (a null label shows no text).
 */
public class Action {

	private final int actionId;
	private final String label;

	public Action(int actionId, String label) {
		this.actionId = actionId;
		this.label = label;
	}

	public int getActionId() {
		return actionId;
	}

	public String getLabel() {
		return label;
	}
}
