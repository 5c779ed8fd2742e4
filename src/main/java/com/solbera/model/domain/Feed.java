/*
 * Pairs each feed with the FeedCategory it belongs to and with its position in the sliding menu.
 * KLIPS feeds use positions 4 to 6 and TRENDS feeds use 8 to 11.
 */
package com.solbera.model.domain;

public enum Feed {
	
	POPULAR 	(FeedCategory.TRENDS, 		8),
	LATEST 		(FeedCategory.TRENDS, 		9),
	WEEK 		(FeedCategory.TRENDS, 		10),
	ALL_TIME 	(FeedCategory.TRENDS, 		11),
	
	FOLLOWING 	(FeedCategory.KLIPS, 		4),
	SUGGESTED 	(FeedCategory.KLIPS, 		5),
	LIKES 		(FeedCategory.KLIPS, 		6),
	
	/**
	 * SEARCH takes Integer.MIN_VALUE, far below every other position.
	 */
	SEARCH 		(FeedCategory.SEARCH, 	Integer.MIN_VALUE),
;
	
	Feed(FeedCategory category, int slidingMenuEntryPosition) {
		this.category = category;
		this.slidingMenuEntryPosition = slidingMenuEntryPosition;
	}
	private FeedCategory category;
	private int slidingMenuEntryPosition;
	
	public FeedCategory getCategory() {
		return category;
	}

	public int getSlidingMenuEntryPosition() {
		return slidingMenuEntryPosition;
	}
	
}
