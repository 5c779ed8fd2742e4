package com.solbera.model.service;

import com.solbera.model.domain.Event;

public interface EventsService {

	// KLIPZ TODO: Syntax of view klip etc is not good ;-)
	public void send(Event event);
	
	public void eventViewKlip(String klipid);
	
	public void eventStartKlip(String klipid);
	
	public void eventCompletedKlip(String klipid);
	
	/**
	 * seconds is an int, so fractional watch time cannot be reported.
	 */
	public void watch(String klipId, int seconds);
}
