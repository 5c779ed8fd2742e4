/*
 * A content provider over a single SQLite table in localcontacts.db. onCreate opens one writable
 * database that every later call shares. query, update and delete pass the URI through
 * rowSelection and rowSelectionArgs, so an item URI narrows the caller's selection to one _id.
 * insert ignores the URI path and writes to the table directly. Each write notifies observers:
 * insert notifies the new row's URI, while update and delete notify the URI they were given.
 */
package com.solbera.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Local copy of the address-book contacts in one SQLite table. Column order is part of the
 * contract, because KlipLocalContactsHelper reads with a null projection by position: 0 _id,
 * 1 uri, 2 contactInfo, 3 needsSync, 4 bucket, 5 name, 6 lastSyncVersion, 7 sourceLookupKey.
 * The projection is handed to SQLite as given, so "DISTINCT bucket" works. CONTENT_URI/<id>
 * addresses one row.
 */
public class KlipLocalContactsProvider extends ContentProvider {

	/**
	 * The authority is this class's fully qualified name; the manifest must declare the same.
	 */
	public static final String AUTHORITY = KlipLocalContactsProvider.class.getName();
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

	private static final String TABLE = "contacts";
	/**
	 * The column order here fixes the positional indexes readers depend on; needsSync and
	 * lastSyncVersion become 0 when an insert leaves them out.
	 */
	private static final String CREATE_DB = "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, contactInfo TEXT, needsSync INTEGER NOT NULL DEFAULT 0, bucket TEXT, name TEXT, lastSyncVersion INTEGER NOT NULL DEFAULT 0, sourceLookupKey TEXT);";
	private static final String DB_NAME = "localcontacts.db";
	/**
	 * Raising this runs onUpgrade, which drops the table and every stored contact.
	 */
	private static final int DB_VERSION = 1;

	private static final int CONTACTS = 0;
	private static final int CONTACT_ID = 1;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
		// "#" matches digits only, so a URI such as contacts/abc gets NO_MATCH and rowSelection
		// throws IllegalArgumentException.
		uriMatcher.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new LocalContactsDbHelper(getContext()).getWritableDatabase();
		return (db != null);
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			return "vnd.android.cursor.dir/vnd.klip.localcontacts";
		case CONTACT_ID:
			return "vnd.android.cursor.item/vnd.klip.localcontacts";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Setting the notification URI to the requested URI lets the cursor refresh when a later
		// write notifies that URI.
		Cursor c = db.query(TABLE, projection, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert returns -1 on failure, so the check below turns that into an SQLException; a row
		// id of 7 yields CONTENT_URI/7.
		long rowID = db.insert(TABLE, null, values);
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(TABLE, values, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
		// Observers are notified even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(TABLE, rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String rowSelection(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			return selection;
		case CONTACT_ID:
			// concatenateWhere wraps both parts, so "needsSync = 1" on contacts/5 becomes
			// "(needsSync = 1) AND (_id = ?)"; a null or empty selection gives just "_id = ?".
			return DatabaseUtils.concatenateWhere(selection, "_id = ?");
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
		if (uriMatcher.match(uri) == CONTACT_ID) {
			// The id goes last because its placeholder was appended last in rowSelection; the two
			// helpers must stay in step.
			return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		return selectionArgs;
	}

	public static class LocalContactsDbHelper extends SQLiteOpenHelper {

		public LocalContactsDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_DB);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			// There is no migration, so any version change loses all local contacts.
			_db.execSQL("DROP TABLE IF EXISTS contacts");
			onCreate(_db);
		}
	}
}
