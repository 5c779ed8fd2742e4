package com.solbera.view.findfriends;

/**
 * Tracks selection counts per section type, with per-section and full resets.
 */
public interface InviteStatsTracker {

	// track selection count
	public void incrementSelectCount(SectionedFindFriendsAdapter.FriendsSectionType select, int count);

	// resets a single section's state
	public void resetStats(SectionedFindFriendsAdapter.FriendsSectionType sectionType);

	// do full reset
	public void resetAll();

}
