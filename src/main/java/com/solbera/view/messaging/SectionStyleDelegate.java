/*
 * Supplies per-section styling for the messaging list: item and header button labels, button text
 * color, badge drawables, and a placeholder avatar and picture size picked from the display width.
 * Every per-section array holds one entry, and mapTypeToIndex turns a section type into the index
 * that all the section lookups use. The constructor builds the arrays before init fills in the
 * color that needs a Context.
 */
package com.solbera.view.messaging;

import android.content.Context;

import com.solbera.R;
import com.solbera.view.utils.DisplayUtils;

public class SectionStyleDelegate {
    
    private Context context;
    private int[] badges;
    private int[] badges720;
    private int[] itemButtonLabels;
    private int[] headerButtonLabels;
    private int[] headerButtonColors;

    private int genericProfileResource = -1;
    
    private int profilePictureSize = 48;
    
    
    public SectionStyleDelegate(Context context) {
        // The arrays must exist before init runs, because init writes the resolved color into
        // headerButtonColors[0]; the 0 placed there is overwritten.
        badges = new int[]{R.drawable.badge_followers_720};
        badges720 = new int[]{R.drawable.badge_followers_720};
        headerButtonLabels = new int[] {R.string.findfriendsHeaderButtonLabelKlip};
        itemButtonLabels = new int[] {R.string.findMessageesItemButtonLabel};
        headerButtonColors = new int[] {0};
        init(context);
    } 
    
    private void init(Context context) {

        this.context = context;
        
        int displayWidth = DisplayUtils.getFallbackDisplayWidth(context);

        // The cutoff is inclusive at 720: a width of 719 picks the 48 avatar and size 48, and 720
        // picks the 64 ones.
        if(displayWidth < 720) {
            genericProfileResource = R.drawable.avatar_empty_48;
            profilePictureSize = 48;
        }
        else {
            genericProfileResource = R.drawable.avatar_empty_64;
            profilePictureSize = 64;
        }
        
        headerButtonColors[0] = context.getResources().getColor(R.color.findFriendsButtonBlackText);

    }

    public int getBadgeResourceIdForSection(FindMessageesAdapter.MessageesSectionType type) {
        
        // The 720 set is chosen only when the width is exactly 720; any other width, larger ones
        // too, uses badges.
        if(DisplayUtils.getFallbackDisplayWidth(context) == 720) {
            return badges720[mapTypeToIndex(type)];
        }
        else {
            return badges[mapTypeToIndex(type)];
        }
    }

    public int getLabelResourceIdForSection(FindMessageesAdapter.MessageesSectionType type) {
        return headerButtonLabels[mapTypeToIndex(type)];
    }

    public int getButtonLabelResourceIdForSection(FindMessageesAdapter.MessageesSectionType type) {
        return itemButtonLabels[mapTypeToIndex(type)];
    }
    
    public int getHeaderButtonLabelResourceIdForSection(FindMessageesAdapter.MessageesSectionType type) {
        return headerButtonLabels[mapTypeToIndex(type)];
    }

    /**
     * Item buttons take the same color as header buttons, read from the single headerButtonColors
     * array.
     */
    public int getButtonTextColorForSection(FindMessageesAdapter.MessageesSectionType type) {
        return headerButtonColors[mapTypeToIndex(type)];
    }
    
    public int getGenericProfileResourceId() {
        return genericProfileResource;
    }

    
    /**
     * FOLLOWERS maps to 0, the only index the one-entry arrays have; any other section type
     * returns -1.
     */
    protected int mapTypeToIndex(FindMessageesAdapter.MessageesSectionType type) {
        switch(type) {
            case FOLLOWERS: {
                return 0;
            }
        }
        
        return -1;
    }


    public int getProfilePictureSize() {
        return profilePictureSize;
    }
}
