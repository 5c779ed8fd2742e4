package com.solbera.model.service;

import com.solbera.model.domain.Event;

/**
 * Google specific services
 */
public interface GoogleEventsService {
	
	/**
	 * Tracking Google PageViews
	 * 
	 * @param pageViewEvent - the event containing the pageview to track
	 */
	void trackGooglePageView(Event pageViewEvent);

	/**
	 * Tracking Google events
	 * 
	 * @param pageViewEvent - the event to track
	 * @param googleCategory - Google event category
	 */
	void trackGoogleEvent(Event pageViewEvent, Event.GoogleEventCategory googleCategory);
}
