/*
 * Holds the display data for one find-friends section header: its type, label, optional logged-out
 * label, state, button label, button text color and badge resource id. The state starts as NORMAL.
 * Together with the logged-out label, it decides which label getSectionLabel returns; every other
 * field is read and written directly through its getter and setter.
 */
package com.solbera.view.findfriends;

// information about a section
public class SectionHeaderData {

	protected SectionedFindFriendsAdapter.FriendsSectionType sectionType;
	protected String label; 
	private String loggedOutLabel;
	private SectionedFindFriendsAdapter.SectionState state;
	private String buttonLabel;
	/**
	 * Stays 0 until its setter is called, like badgeResourceId.
	 */
	private int buttonTextColor;
	private int badgeResourceId;

	public SectionHeaderData(SectionedFindFriendsAdapter.FriendsSectionType sectionType, String label) {
		this.sectionType = sectionType;
		this.label = label;
		this.state = SectionedFindFriendsAdapter.SectionState.NORMAL;
	}

	public SectionedFindFriendsAdapter.FriendsSectionType getSectionType() { 
		return this.sectionType; 
	}

	/**
	 * The logged-out label wins only when it is non-empty and the state is NOT_LOGGED_IN. A null
	 * or empty logged-out label always falls back to the main label, whatever the state.
	 */
	public String getSectionLabel() { 

		// if we are logged-out in this section, retrieve the sub-label configured for logged-out state (if such is specified)
		if(loggedOutLabel != null && !loggedOutLabel.isEmpty()) {
			if(state == SectionedFindFriendsAdapter.SectionState.NOT_LOGGED_IN) {
				return loggedOutLabel;
			}  
		}

		return label; 
	}

	public int getButtonTextColor() {
		return buttonTextColor;
	}

	public void setButtonTextColor(int buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public void setButtonLabel(String buttonLabel) {
		this.buttonLabel = buttonLabel;
	}

	public int getBadgeResourceId() {
		return badgeResourceId;
	}

	public void setBadgeResourceId(int badgeResourceId) {
		this.badgeResourceId = badgeResourceId;
	}

	public SectionedFindFriendsAdapter.SectionState getState() {
		return state;
	}

	public void setState(SectionedFindFriendsAdapter.SectionState state) {
		this.state = state;
	}

	public String getLoggedOutLabel() {
		return loggedOutLabel;
	}

	public void setLoggedOutLabel(String loggedOutLabel) {
		this.loggedOutLabel = loggedOutLabel;
	}

	/**
	 * Lists every field in name order. Both labels are shown as stored, without the choice made by
	 * getSectionLabel.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SectionHeaderData [");
		builder.append("badgeResourceId=").append(this.badgeResourceId);
		builder.append(", buttonLabel=").append(this.buttonLabel);
		builder.append(", buttonTextColor=").append(this.buttonTextColor);
		builder.append(", label=").append(this.label);
		builder.append(", loggedOutLabel=").append(this.loggedOutLabel);
		builder.append(", sectionType=").append(this.sectionType);
		builder.append(", state=").append(this.state);
		builder.append("]");
				
		return builder.toString();
	}
}
