/*
 * Declares one call that uploads a list of contacts for a user id.
 */
package com.solbera.model.service;

import com.solbera.model.domain.Contact;

import java.util.ArrayList;

public interface ContactsSyncService{
	public boolean uploadContacts(final ArrayList<Contact> contacts,
			final String userId);	
}
