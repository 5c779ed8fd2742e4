/*
 * Callback through which fetched users are appended to a section, and through which a fetch task
 * asks whether it still belongs to that section.
 */
package com.solbera.view.messaging;

import com.solbera.model.domain.Users;
import com.solbera.view.findfriends.tasks.CustomTask;

public interface FetchedMessageesCallback {
	void appendFetchedMessagees(Users contacts, FindMessageesAdapter.MessageesSectionType sectionType);
	boolean taskIsStillValid(CustomTask task, FindMessageesAdapter.MessageesSectionType sectionType);
}
