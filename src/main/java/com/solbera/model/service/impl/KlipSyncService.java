package com.solbera.model.service.impl;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.inject.Inject;
import com.solbera.model.domain.AddressBook;
import com.solbera.model.domain.Contact;
import com.solbera.model.service.ContactsSyncService;
import com.solbera.model.service.UserSessionService;
import com.solbera.provider.KlipLocalContactsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboIntentService;

/**
 * Address-book sync, started by MainActivity. Device e-mail contacts that are not stored yet are
 * added to the local contacts provider as needing sync; then every contact still needing sync is
 * uploaded for the logged-in user and marked synced on success. Nothing happens while logged
 * out. Runs on the IntentService worker thread and stops when done.
 */
public class KlipSyncService extends RoboIntentService {

	private static Logger logger = LoggerFactory.getLogger(KlipSyncService.class);

	@Inject
	protected UserSessionService userSessionService;

	@Inject
	protected ContactsSyncService contactsSyncService;

	public KlipSyncService() {
		super("KlipSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!userSessionService.isUserLoggedIn()) {
			return;
		}
		KlipLocalContactsHelper localContacts = new KlipLocalContactsHelper(this);
		try {
			storeNewAddressBookContacts(localContacts);
		} catch (SecurityException e) {
			logger.warn("No permission to read the address book", e);
		}

		List<Contact> toSync = localContacts.getContactsToSync();
		if (toSync.isEmpty()) {
			return;
		}
		String uid = userSessionService.getLoggedInUserId();
		if (contactsSyncService.uploadContacts(new ArrayList<Contact>(toSync), uid)) {
			for (Contact contact : toSync) {
				localContacts.setSynchronized(contact.getSerializationId());
			}
			logger.debug("Synchronized " + toSync.size() + " address book contacts");
		}
	}

	/**
	 * The address book yields one contact per e-mail address, so a stored contact is recognised by
	 * its lookup key together with its e-mail.
	 */
	private void storeNewAddressBookContacts(KlipLocalContactsHelper localContacts) {
		Set<String> known = new HashSet<String>();
		for (Contact contact : localContacts.getAllContacts()) {
			known.add(contactKey(contact));
		}
		for (Contact contact : new AddressBook(this).getAddressBookContacts()) {
			if (known.add(contactKey(contact))) {
				Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contact.getId());
				localContacts.addLocalContact(contactUri, contact, true);
			}
		}
	}

	private static String contactKey(Contact contact) {
		String email = contact.getEmails() == null || contact.getEmails().isEmpty() ? "" : contact.getEmails().get(0);
		return contact.getLookupKey() + "|" + email;
	}
}
