/*
 * Mutable data holder for one section header: its section type and label, fixed at construction,
 * plus a button label and text color, a badge resource id and a SectionState. toString lists all
 * six fields in one line.
 */
package com.solbera.view.messaging;

import com.solbera.view.messaging.FindMessageesAdapter.MessageesSectionType;
import com.solbera.view.messaging.FindMessageesAdapter.SectionState;

/**
 * Basic section header struct
 */
public class MessageesSectionHeaderData {

    protected MessageesSectionType sectionType;
    protected String label;
    private int buttonTextColor;
    private String buttonLabel;
    private int badgeResourceId;
    private SectionState state;
    
    /**
     * The state starts as NORMAL; the button color and badge id stay 0 and the button label stays
     * null until their setters are called.
     */
    public MessageesSectionHeaderData(MessageesSectionType type, String label) {
        this.sectionType = type;
        this.label = label;
        this.state = SectionState.NORMAL;
    }
    public MessageesSectionType getSectionType() {
        return sectionType;
    }
    
    public String getSectionLabel() {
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
    
    public SectionState getState() {
        return state;
    }
    public void setState(SectionState state) {
        this.state = state;
    }
    /**
     * The label in the output reads SectionHeaderData, and the fields appear in alphabetical
     * order.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SectionHeaderData [");
        builder.append("badgeResourceId=");
        builder.append(badgeResourceId);
        builder.append(", buttonLabel=");
        builder.append(buttonLabel);
        builder.append(", buttonTextColor=");
        builder.append(buttonTextColor);
        builder.append(", label=");
        builder.append(label);
        builder.append(", sectionType=");
        builder.append(sectionType);
        builder.append(", state=");
        builder.append(state);
        builder.append("]");
        return builder.toString();
    }
    
}
