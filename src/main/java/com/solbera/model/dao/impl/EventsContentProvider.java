/*
 * Serves one SQLite events table through content URIs whose authority is this class's fully
 * qualified name. Queries on the events route return at most 20 rows; queries on the uids route
 * are unlimited. insert returns events/<rowId>. delete and update never match the URI and act on
 * the whole table, filtered only by the selection, and each write notifies observers of the URI.
 */
package com.solbera.model.dao.impl;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class EventsContentProvider extends ContentProvider {
	/**
	 * AUTOINCREMENT makes ids only grow and never be reused after deletes, which keeps "id >
	 * lastId" paging consistent.
	 */
	private static final String CREATE_DB = "CREATE TABLE events (id INTEGER primary key autoincrement, name VARCHAR(255) not null, uid VARCHAR(255) , timestamp INTEGER not null, properties TEXT, super_properties TEXT);";

	private static final String DB_NAME = "events.db";
	/**
	 * Raising this runs onUpgrade, which drops every stored event.
	 */
	private static final int DB_VERSION = 1;
	public static final Uri EVENTS_URI = Uri.parse("content://" + EventsContentProvider.class.getName() + "/events");
	public static final Uri UIDS_URI = Uri.parse("content://" + EventsContentProvider.class.getName() + "/uids");

	private static final int EVENTS = 0;
	private static final int EVENT_ID = 1;
	private static final int UIDS = 2;
	/**
	 * Row limit applied to every query on the events route.
	 */
	private static final int EVENT_BATCH_SIZE = 20;

	/**
	 * EVENT_ID is matched only by getType; query throws for it.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(EventsContentProvider.class.getName(), "events", EVENTS);
		uriMatcher.addURI(EventsContentProvider.class.getName(), "events/#", EVENT_ID);
		uriMatcher.addURI(EventsContentProvider.class.getName(), "uids/", UIDS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		EventsDbHelper eventsDbHelper = new EventsDbHelper(context, DB_NAME, null, DB_VERSION);
		// Opens the database when the provider is created, creating the table on first use.
		db = eventsDbHelper.getWritableDatabase();
		return (db != null);
	}

	@Override
	public String getType(Uri uri) {
		String s;
		switch (uriMatcher.match(uri)) {
		case EVENTS:
			s = "vnd.android.cursor.dir/vnd.klip.events";
			break;
		case EVENT_ID:
			s = "vnd.android.cursor.item/vnd.klip.events";
			break;
		case UIDS:
			s = "vnd.android.cursor.dir/vnd.klip.uids";
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return s;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c;
		int queryType = uriMatcher.match(uri);
		switch (queryType) {
		case UIDS:
			// The projection is passed as given, so the caller's distinct(uid) expression reaches
			// SQLite.
			c = db.query("events", projection, selection, selectionArgs, null, null, sortOrder, null);
			break;
		case EVENTS:
			c = db.query("events", projection, selection, selectionArgs, null, null, sortOrder, String
					.valueOf(EVENT_BATCH_SIZE));
			break;
		default:
			throw new IllegalArgumentException("Invalid query type for uri " + uri);
		}

		// Registers the cursor for change notifications on the queried URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// db.insert returns -1 on failure; any non-positive id leads to the SQLException below.
		long rowID = db.insert("events", null, values);
		// If record is added successfully
		if (rowID > 0) {
			// Row 42 yields EVENTS_URI/42, whose second path segment EventDaoImpl parses.
			Uri _uri = ContentUris.withAppendedId(EVENTS_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// With a null selection, every row is deleted.
		int count = db.delete("events", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Like delete, updates every row that matches the selection, whatever the URI.
		int count = db.update("events", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Creates the schema on first open; on a version change it drops the table and recreates it,
	 * discarding all stored events.
	 */
	public static class EventsDbHelper extends SQLiteOpenHelper {

		public EventsDbHelper(Context context, String name, CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_DB);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS events ");
			onCreate(_db);
		}
	}
}
