/*
 * Saves events, lists their user ids, pages events per user, and deletes by id.
 */
package com.solbera.model.dao;

import com.solbera.model.domain.Event;

import java.util.List;

public interface EventDao {
	void save(Event event);

	List<String> findUserIds();

	List<Event> findEvents(String userId, long lastId);

	void delete(List<Long> eventIds);
}
