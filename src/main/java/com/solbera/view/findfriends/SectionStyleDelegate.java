/*
 * Looks up per-section styling for the find-friends list: badge drawables, header and item button
 * label strings, header button text colors, a placeholder avatar drawable and a picture size. Each
 * per-section lookup turns a FriendsSectionType into an array index through mapTypeToIndex and
 * reads the parallel array at that index, so every array must keep the same six-slot order. The
 * constructor fixes the avatar drawable, picture size and button colors once, from the fallback
 * display width and the context's resources. The badge lookup checks the width again on every
 * call.
 */
package com.solbera.view.findfriends;

import android.content.Context;

import com.solbera.R;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.FriendsSectionType;
import com.solbera.view.utils.DisplayUtils;

/**
 * Supplies Style (e.g. filter badge icons, labels) to
 * the sectioned friends find adapter.
 */
public class SectionStyleDelegate {
	
	private Context context;
	
	/**
	 * Set in init to the 48 or 64 avatar drawable, so the -1 is overwritten before any getter can
	 * read it.
	 */
	private int genericProfileResource = -1;

	/**
	 * Indexed by mapTypeToIndex as 0 FEATURED, 1 FACEBOOK, 2 TWITTER, 3 KLIP, 4 ADDRESSBOOK, 5
	 * WEBMAIL; the label and color arrays below follow the same order.
	 */
	private int[] badges = new int[] { R.drawable.badge_featured_480, R.drawable.badge_facebook_480, R.drawable.badge_twitter_480, R.drawable.badge_klip_480, R.drawable.badge_addressbook_480, R.drawable.badge_email_480 };
	private int[] badges720 = new int[] { R.drawable.badge_featured_480, R.drawable.badge_facebook_480, R.drawable.badge_twitter_480, R.drawable.badge_klip_480, R.drawable.badge_addressbook_480, R.drawable.badge_email_480 };

    private int[] headerButtonLabels = new int[] { R.string.findfriendsHeaderButtonLabelKlip, R.string.findfriendsHeaderButtonLabelFacebook, R.string.findfriendsHeaderButtonLabelTwitter, R.string.findfriendsHeaderButtonLabelKlip, R.string.findfriendsHeaderButtonLabelAddressBook, R.string.findfriendsHeaderButtonLabelAddressBook };
    private int[] itemButtonLabels = new int[] { R.string.findfriendsItemButtonLabelKlip, R.string.findfriendsItemButtonLabelFacebook, R.string.findfriendsItemButtonLabelTwitter, R.string.findfriendsItemButtonLabelKlip, R.string.findfriendsItemButtonLabelAddressBook, R.string.findfriendsItemButtonLabelAddressBook };
	
	/**
	 * Placeholder zeros that init replaces with resolved color values, not resource ids, which
	 * getButtonTextColorForSection returns directly.
	 */
	private int[] headerButtonColors = new int[] { 0, 0, 0, 0, 0, 0 };
	
	private int profilePictureSize = 48;
	
	public SectionStyleDelegate(Context context) {
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		
		// A fallback width below 720 picks the small avatar and size 48; for example 480 gives 48,
		// while 720 or 1080 gives 64.
		if (DisplayUtils.getFallbackDisplayWidth(context) < 720) {
			this.genericProfileResource = R.drawable.avatar_empty_48;
			profilePictureSize = 48;
		}
		else {
			this.genericProfileResource = R.drawable.avatar_empty_64;
			profilePictureSize = 64;
		}
		
		//init headerbutton colors
		headerButtonColors[0] = context.getResources().getColor(R.color.findFriendsButtonRedText);
		// Slots 0 and 3 (FEATURED and KLIP) get the red text color and the other four slots get
		// black.
		headerButtonColors[1] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
		headerButtonColors[2] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
		headerButtonColors[3] = context.getResources().getColor(R.color.findFriendsButtonRedText);
		headerButtonColors[4] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
		headerButtonColors[5] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
	}
	
	
	/*******************************************************************************************************
	 * Lookup methods.
	 */
	
	public int getBadgeResourceIdForSection(FriendsSectionType sectionType) {
		// Only a width of exactly 720 selects badges720; 480, 768 or 1080 all read from badges.
		if (DisplayUtils.getFallbackDisplayWidth(context) == 720) {
			return this.badges720[mapTypeToIndex(sectionType)];
		}
		else {
			return this.badges[mapTypeToIndex(sectionType)];
		}
	}
	
	public int getLabelResourceIdForSection(FriendsSectionType sectionType) {
    	return this.headerButtonLabels[mapTypeToIndex(sectionType)];
    }
    
    public int getButtonLabelResourceIdForSection(FriendsSectionType sectionType) {
    	// type indices are the same for the header and the item button
    	return this.itemButtonLabels[mapTypeToIndex(sectionType)];
    }
    
    public int getHeaderButtonLabelResourceIdForSection(FriendsSectionType sectionType) {
    	// type indices are the same for the header and the item button
    	return this.headerButtonLabels[mapTypeToIndex(sectionType)];
    }
    
    public int getButtonTextColorForSection(FriendsSectionType sectionType) {
    	// type indices are the same for the header and the item button
    	return this.headerButtonColors[mapTypeToIndex(sectionType)];
    }
    
    
    /*******************************************************************************************************
	 * LOOKUP HELPERS
	 */
	
	// call this to calculate correct mapped index for filter type
    protected int mapTypeToIndex(FriendsSectionType type) {
	    
		// Starts at 0, so any section type without a case here falls back to the FEATURED slot; a
		// null type throws NullPointerException at the switch.
		int i = 0;
		
		switch(type) {
		case FEATURED:	i = 0; break;
		case FACEBOOK:	i = 1; break;
		case TWITTER:	i = 2; break;
		case KLIP:		i = 3; break;
		case ADDRESSBOOK: i = 4; break;
		case WEBMAIL:	i = 5; break;
		}
	
		return i;
    }

    
    
    /*******************************************************************************************************
	 * GETTERS / SETTERS
	 */

	public int getGenericProfileResourceId() {
		return genericProfileResource;
	}
	
	public int getAllInvitedResourceIdForSection(FriendsSectionType sectionType) {
	    	
    	// Every type except FEATURED and KLIP gets the invited text, and those two get the
    	// followed text; a null type also gets the invited text because only == comparisons are
    	// used.
    	int textResourceId = R.string.FRIENDS_ALL_INVITED;
    	
    	if ((sectionType == FriendsSectionType.FEATURED) || (sectionType == FriendsSectionType.KLIP)) {
    		textResourceId = R.string.FRIENDS_ALL_FOLLOWED;
    	}
    	
    	return textResourceId;
	}
    
	public int getProfilePictureSize() {
		return profilePictureSize;
	}

}
