/*
 * Stores contacts as rows in the local contacts provider through the context's content resolver
 * and reads them back. Each row holds the contact as JSON plus a sync flag, a version, a
 * one-letter bucket, the name and a source lookup key. Writers insert rows or set the sync flag by
 * row id; readers query all rows, rows needing sync, or one bucket, and turn each row into a
 * Contact or Friend.
 */
package com.solbera.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solbera.model.domain.Contact;
import com.solbera.model.domain.Friend;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KlipLocalContactsHelper {

	private static Logger logger = LoggerFactory
			.getLogger(KlipLocalContactsHelper.class);

	private final Context context;

	public KlipLocalContactsHelper(Context context) {
		this.context = context;
	}
	
	public void addLocalContact(Uri contactUri, Contact contact, boolean needsSync) {
		
		// A first name is required because the bucket is its first character; without this check
		// substring(0, 1) would throw on an empty name.
		if (contact.getFirstName() == null || contact.getFirstName().length() == 0) {
			//Bad condition, lets dump this
			return;
		}
		
		ContentResolver cp = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("uri", contactUri.toString());
		try {
			// If serialization throws, the row is still inserted without a contactInfo value, and
			// readers skip it as having no JSON.
			String contactJson = Contact.jsonFormat(contact);
			values.put("contactInfo",
					contactJson);
		} catch (Exception e) {
			
		}

		values.put("needsSync",
				needsSync ? 1 : 0);
		values.put("lastSyncVersion",
				contact.getVersion());
		// Bucket is the upper-cased first letter of the first name, e.g. "maria" gives "M"; the
		// bucket queries below group rows by it.
		values.put("bucket",
				contact.getFirstName().substring(0, 1).toUpperCase());
		values.put("name",
				contact.getFirstName());
		values.put("sourceLookupKey", contact.getLookupKey());
		
		cp.insert(KlipLocalContactsProvider.CONTENT_URI, values);
	}

	public List<Contact> getContactsToSync() {

		ContentResolver cp = context.getContentResolver();
		Cursor cursor = cp.query(KlipLocalContactsProvider.CONTENT_URI, null,
				"needsSync=1", null,
				null);

		// Rows whose JSON fails to parse are left out of the result and deleted from the store by
		// readContactInfo.
		List<Contact> ret = new ArrayList<Contact>(cursor.getCount());

		while (cursor.moveToNext()) {

			Contact contactInfo = readContactInfo(cursor);
			if (contactInfo != null) {
				ret.add(contactInfo);
			}
		}

		cursor.close();
		return ret;

	}

	/**
	 * Reads the first contact stored under the given content uri.
	 */
	public Contact getContact(Uri uri) {

		ContentResolver cp = context.getContentResolver();
		Cursor cursor = cp.query(uri, null, null, null, null);

		Contact ret = null;
		// Only the first row matched by the uri is read; an empty result gives null.
		if (cursor.moveToNext()) {
			ret = readContactInfo(cursor);
		}

		cursor.close();
		return ret;
	}

	public List<Contact> getAllContacts() {
		Cursor cursor = null;
		List<Contact> ret = new ArrayList<Contact>();
		// Any failure while querying or reading returns the contacts collected so far, possibly
		// none; the finally block still closes the cursor.
		try {

			ContentResolver cp = context.getContentResolver();
			cursor = cp.query(KlipLocalContactsProvider.CONTENT_URI, null,
					null, null, null);

			while (cursor.moveToNext()) {

				Contact contactInfo = readContactInfo(cursor);
				if (contactInfo != null) {
					ret.add(contactInfo);
				}
			}

		} catch (Exception e) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()){
					cursor.close();
				}	
			} catch (Exception e) {
			
			}
		}

		return ret;
	}

	private Contact readContactInfo(Cursor cursor) {

		long id = -1;
		Contact ret = null;
		try {
			// Columns are read by position: 0 is the row id, 2 the contact JSON, 6 the local
			// version and 7 the lookup key, so the provider's column order must stay fixed.
			id = cursor.getInt(0);
			int localVersion = cursor.getInt(6);
			String meta = cursor.getString(2);
			if (meta != null) {
				// The stored text is parsed only after being wrapped in braces, so column 2 holds
				// the JSON object's body without its outer braces.
				meta = "{" + meta + "}";
				ret = Contact.fromJson(meta);
				ret.setSerializationId(id);
				ret.setVersion(localVersion);
				ret.setLookupKey(cursor.getString(7));
			}
		} catch (Exception e) {
			logger.error("Could not get Contact from local storage"
					+ e.getMessage());
			if (id > -1) {
				//Remove invalid entry
				delete(id);
			}
			//Swallow
			ret = null;
		}

		return ret;
	}

	public void setSynchronized(long id) {

		// The row is addressed by appending its id to the table uri, e.g. id 42 gives
		// CONTENT_URI/42.
		Uri uri = Uri.withAppendedPath(KlipLocalContactsProvider.CONTENT_URI, ""
				+ id);

		ContentValues values = new ContentValues();
		values.put("needsSync", 0);
		ContentResolver cp = context.getContentResolver();
		cp.update(uri, values, null, null);
	}

	public void setNeedsSync(long id) {

		Uri uri = Uri.withAppendedPath(KlipLocalContactsProvider.CONTENT_URI, ""
				+ id);

		ContentValues values = new ContentValues();
		values.put("needsSync", 1);
		ContentResolver cp = context.getContentResolver();
		cp.update(uri, values, null, null);
	}

	public void delete(long id) {

		Uri uri = Uri.withAppendedPath(KlipLocalContactsProvider.CONTENT_URI, ""
				+ id);

		ContentResolver cp = context.getContentResolver();
		cp.delete(uri, null, null);

	}
	
	public ArrayList<String> getBucketsToSync(){
		
		// The "DISTINCT bucket" projection yields each bucket once; rows needing sync in buckets
		// B, A, B return [A, B].
		String columns[] = {"DISTINCT bucket"};
			
		Cursor cursor = null;
		
		ArrayList<String> ret = new ArrayList<String>();

		try {

			ContentResolver cp = context.getContentResolver();
			cursor = cp.query(KlipLocalContactsProvider.CONTENT_URI, columns,
					"needsSync=1", 
					null, 
					"bucket ASC");

			while (cursor.moveToNext()) {
				
				String bucket = cursor.getString(0);
				if (bucket != null) {
					ret.add(bucket);
				}
				
			}

		} catch (Exception e) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()){
					cursor.close();
				}	
			} catch (Exception e) {
			
			}
		}
		
		return ret;
		
	}
	
	public ArrayList<Contact> getContactsInBucket(String bucket) {
		
		ContentResolver cp = context.getContentResolver();
		Cursor cursor = cp.query(KlipLocalContactsProvider.CONTENT_URI, 
				null,
				"bucket = ? ", 
				new String[] { bucket }, 
				null);

		ArrayList<Contact> ret = new ArrayList<Contact>(cursor.getCount());

		while (cursor.moveToNext()) {

			Contact contactInfo = readContactInfo(cursor);
			if (contactInfo != null) {
				ret.add(contactInfo);
			}
		}

		cursor.close();
		return ret;
	}
	
	public ArrayList<Friend> getAllContactsAsFriends() {
		
		ContentResolver cp = context.getContentResolver();
		// Friends are ordered by name ignoring case; a row that fails to parse here is only
		// skipped, not deleted.
		Cursor cursor = cp.query(KlipLocalContactsProvider.CONTENT_URI, 
				null,
				null, 
				null, 
				"name COLLATE NOCASE ASC");

		ArrayList<Friend> ret = new ArrayList<Friend>(cursor.getCount());

		while (cursor.moveToNext()) {

			Friend friend = readContactInfoAsFriend(cursor);
			if (friend != null) {
				ret.add(friend);
			}
		}

		cursor.close();
		return ret;
	}
	
	private Friend readContactInfoAsFriend(Cursor cursor) {
		
		long id = -1;
		Friend ret = null;
		try {
			id = cursor.getInt(0);
			String meta = cursor.getString(2);
			if (meta != null) {
				meta = "{" + meta + "}";
				ret = Friend.fromContactJson(meta);
				// Each friend is marked as from the address book, takes its id from the lookup key
				// in column 7 and its uid from the row id as decimal text.
				ret.setOrigin("addressbook");
				String sourceId = cursor.getString(7);
				ret.setId(sourceId);
				ret.setUid(String.format("%d", id));
			}
		} catch (Exception e) {
			logger.error("Could not get Contact as Friend from local cache"
					+ e.getMessage());
			//Swallow
			ret = null;
		}
		
		return ret;
	}
}
