/*
 * Reads email rows from the device contacts provider and turns each distinct email address into a
 * Contact. Each Contact holds an id, a lookup key, first and last names and a one-element email
 * list. A person with two addresses therefore yields two Contacts, and an address already seen on
 * an earlier row is skipped.
 */
package com.solbera.model.domain;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AddressBook {

	/**
	 * These are the columns requested from the email table; the cursor below can read only these.
	 */
	private static final String[] PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Email._ID,
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Email.DATA,
			ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
			ContactsContract.CommonDataKinds.Email.DATA_VERSION };

	private ContentResolver contentResolver;

	public AddressBook(Context context) {
		this.contentResolver = context.getContentResolver();
	}

	public ArrayList<Contact> getAddressBookContacts() {

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// This set is shared across all rows, so duplicate addresses are caught even across
		// different people.
		Set<String> emailAddresses = new HashSet<String>();

		Cursor cursor = this.contentResolver.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				PROJECTION, null, null, null);

		// query may return null; in that case an empty list is returned.
		if (cursor != null) {

			while (cursor.moveToNext()) {

				Contact ct = new Contact();

				String id = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));

				ct.setId(id);
				String lookupUri = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY));
				ct.setLookupKey(lookupUri);
				String fullName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
				if (fullName != null) {
					// Names are set only when the display name has at least two space-separated
					// parts. For example, "Ana Maria Lopez" gives first "Ana" and last "Lopez",
					// while "Cher" leaves both unset.
					String[] nameParts = fullName.split(" "); // SPACE
					if ((nameParts != null)&&(nameParts.length>=2)) {
						ct.setFirstName(nameParts[0]);
						ct.setLastName(nameParts[nameParts.length - 1]);
					}
				}
				ArrayList<String> emails = new ArrayList<String>();
				String email = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				// in case of duplicates do not add...
				if (!emailAddresses.contains(email)) {
					emailAddresses.add(email);
					emails.add(email);
					ct.setEmails(emails);
					contacts.add(ct);
				}

			}

			// The cursor is closed only after every row has been copied into Contact objects.
			cursor.close();
		}

		return contacts;
	}

}
