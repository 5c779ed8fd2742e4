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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of klip uploads in one SQLite table. Column order is part of the contract, because
 * KlipUploadInfoDaoImpl reads with a null projection by position: 0 _id, 1 uri, 2 uploadInfo
 * (JSON), 3 timestamp (0 = pending, else upload time in millis), 4 error, 5 klipId.
 * klipId is copied from the "klipId" key of uploadInfo on every insert and update.
 * A query on CONTENT_URI/<segment> selects by klip id; update and delete on CONTENT_URI/<segment>
 * address the row id.
 */
public class KlipUploadsProvider extends ContentProvider {

	/**
	 * The authority is this class's fully qualified name; the manifest must declare the same.
	 */
	public static final String AUTHORITY = KlipUploadsProvider.class.getName();
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/uploads");

	private static final String TABLE = "uploads";
	private static final String CREATE_DB = "CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, uploadInfo TEXT, timestamp INTEGER NOT NULL DEFAULT 0, error TEXT, klipId TEXT);";
	private static final String DB_NAME = "uploads.db";
	private static final int DB_VERSION = 1;

	private static final int UPLOADS = 0;
	private static final int UPLOAD_ITEM = 1;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "uploads", UPLOADS);
		uriMatcher.addURI(AUTHORITY, "uploads/*", UPLOAD_ITEM);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new UploadsDbHelper(getContext()).getWritableDatabase();
		return (db != null);
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			return "vnd.android.cursor.dir/vnd.klip.uploads";
		case UPLOAD_ITEM:
			return "vnd.android.cursor.item/vnd.klip.uploads";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			break;
		case UPLOAD_ITEM:
			selection = DatabaseUtils.concatenateWhere(selection, "klipId = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Invalid query type for uri " + uri);
		}
		Cursor c = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = withKlipId(values);
		long rowID = db.insert(TABLE, null, row);
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		selection = rowSelection(uri, selection);
		selectionArgs = rowSelectionArgs(uri, selectionArgs);
		int count = db.update(TABLE, withKlipId(values), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		selection = rowSelection(uri, selection);
		selectionArgs = rowSelectionArgs(uri, selectionArgs);
		int count = db.delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String rowSelection(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			return selection;
		case UPLOAD_ITEM:
			return DatabaseUtils.concatenateWhere(selection, "_id = ?");
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
		if (uriMatcher.match(uri) == UPLOAD_ITEM) {
			return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		return selectionArgs;
	}

	/**
	 * Copies the klip id out of the uploadInfo JSON into its own column, so rows can be found by
	 * klip id.
	 */
	private static ContentValues withKlipId(ContentValues values) {
		ContentValues row = new ContentValues(values);
		String uploadInfo = values.getAsString("uploadInfo");
		if (uploadInfo != null) {
			try {
				JSONObject json = new JSONObject(uploadInfo);
				row.put("klipId", json.has("klipId") ? json.optString("klipId") : null);
			} catch (JSONException e) {
				row.putNull("klipId");
			}
		}
		return row;
	}

	public static class UploadsDbHelper extends SQLiteOpenHelper {

		public UploadsDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_DB);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS uploads");
			onCreate(_db);
		}
	}
}
