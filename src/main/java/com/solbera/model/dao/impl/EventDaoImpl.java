/*
 * Writes events into EventsContentProvider and reads them back per user in batches. save turns the
 * property maps into JSON text and stores the generated row id on the event. findUserIds lists the
 * distinct uid values. findEvents returns rows with an id above a given value, ordered by id and
 * limited to 20 by the provider, and rebuilds the maps from JSON. delete removes the listed ids.
 */
package com.solbera.model.dao.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.google.inject.Inject;
import com.solbera.model.dao.EventDao;
import com.solbera.model.domain.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDaoImpl implements EventDao {
	private static Logger logger = LoggerFactory.getLogger(EventDaoImpl.class);
	/**
	 * Projection for findEvents; the names match the events table created in
	 * EventsContentProvider.
	 */
	private static final String[] COLUMNS = { "id", "uid", "name", "timestamp", "properties", "super_properties" };

	private ContentResolver contentResolver;

	@Inject
	public EventDaoImpl(Context context) {
		// Only the ContentResolver is kept, so every read and write goes through the provider.
		this.contentResolver = context.getContentResolver();
	}

	public void save(Event e) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("uid", e.getUid());
			contentValues.put("name", e.getName());
			contentValues.put("timestamp", e.getTimestamp().getTime());
			// A null or empty map leaves the column NULL, and fromJSON later turns that into a
			// null map rather than an empty one.
			if (e.getProperties() != null && !e.getProperties().isEmpty())
				contentValues.put("properties", toJSONString(e.getProperties()));
			if (e.getSuperProperties() != null && !e.getSuperProperties().isEmpty())
				contentValues.put("super_properties", toJSONString(e.getSuperProperties()));

			Uri uri = contentResolver.insert(EventsContentProvider.EVENTS_URI, contentValues);
			// The provider returns events/<rowId>, so path segment 1 is the new id; for example,
			// events/42 gives 42.
			long id = Long.parseLong(uri.getPathSegments().get(1));
			e.setId(id);
		} catch (JSONException ex) {
			logger.warn("Error while trying to save: " + e, ex);
		}
	}

	/**
	 * Copies each entry into a JSONObject; JSONObject.put throws JSONException on a non-finite
	 * Double value, which save then logs.
	 */
	private String toJSONString(Map<String, Object> properties) throws JSONException {
		JSONObject data = new JSONObject();
		Iterator<Entry<String, Object>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Object> next = it.next();
			data.put(next.getKey(), next.getValue());
		}

		return data.toString();
	}

	public List<String> findUserIds() {
		List<String> uids = null;
		Cursor cursor = null;
		try {
			// Selects distinct(uid) aliased as uid1 and sorts by it; this route has no row limit,
			// unlike the events route.
			cursor = contentResolver.query(EventsContentProvider.UIDS_URI, new String[] { "distinct(uid) as uid1 " },
					null, null, "uid1");
			// A null cursor returns null rather than an empty list.
			if (cursor == null)
				return uids;
			cursor.moveToFirst();
			uids = new ArrayList<String>();
			while (!cursor.isAfterLast()) {
				// A NULL uid comes back as null, which findEvents handles in its own branch.
				uids.add(cursor.getString(0));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return uids;
	}

	public List<Event> findEvents(String uid, long lastId) {
		Cursor cursor = null;
		List<Event> events = null;
		try {
			// SQL equality never matches NULL, so a null uid needs a separate "is null" clause.
			if (uid == null) {
				String[] selectionArgs = { "" + lastId };
				cursor = contentResolver.query(EventsContentProvider.EVENTS_URI, COLUMNS, "uid is null and id > ? ",
						selectionArgs, "id ");
			} else {
				// Rows come back ordered by id and capped at 20, so passing the largest id
				// returned moves to the next page; for example, lastId 0 returns the lowest 20 ids
				// above 0.
				String[] selectionArgs = { uid, "" + lastId };
				cursor = contentResolver.query(EventsContentProvider.EVENTS_URI, COLUMNS, "uid = ? and id > ? ",
						selectionArgs, "id ");
			}

			cursor.moveToFirst();
			events = new ArrayList<Event>();
			while (!cursor.isAfterLast()) {
				Event e = new Event();
				
				e.setId(cursor.getLong(cursor.getColumnIndex("id")));
				e.setUid(cursor.getString(cursor.getColumnIndex("uid")));
				e.setName(cursor.getString(cursor.getColumnIndex("name")));
				e.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));

				// A NULL or blank JSON column becomes a null map.
				e.setProperties(fromJSON(cursor.getString(cursor.getColumnIndex("properties"))));
				e.setSuperProperties(fromJSON(cursor.getString(cursor.getColumnIndex("super_properties"))));

				events.add(e);
				cursor.moveToNext();
			}
		} catch (JSONException jex) {
			// Unparseable stored JSON surfaces as an unchecked SQLException carrying only the
			// message.
			throw new SQLException(jex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return events;
	}

	/**
	 * Returns null for null or blank text; JSON null values come back as JSONObject.NULL, not as
	 * Java null.
	 */
	private Map<String, Object> fromJSON(String json) throws JSONException {
		Map<String, Object> map = null;
		if (json != null && json.trim().length() != 0) {
			JSONObject propertiesJson = new JSONObject(json);

			map = new HashMap<String, Object>();
			Iterator<String> it = propertiesJson.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (propertiesJson.has(key)) {
					Object obj = propertiesJson.get(key);
					map.put(key, obj);
				}
			}
		}
		return map;
	}

	/**
	 * Builds one placeholder per id; for example, [3,4,5] gives " id in (?,?,?)" with args 3, 4,
	 * 5, and a null element throws NullPointerException.
	 */
	public void delete(List<Long> eventIds) {
		StringBuilder whereClause = new StringBuilder(" id in (");
		String[] whereArgs = new String[eventIds.size()];
		int size = eventIds.size();
		for (int i = 0; i < size; i++) {
			Long id = eventIds.get(i);
			whereArgs[i] = id.toString();
			whereClause.append('?');
			if (i < size - 1)
				whereClause.append(',');
		}
		whereClause.append(')');
		contentResolver.delete(EventsContentProvider.EVENTS_URI, whereClause.toString(), whereArgs);
	}
}
