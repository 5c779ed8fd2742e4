/*
 * Finds, deletes and builds paths for a user's photos, keyed by size and URL.
 */
package com.solbera.model.dao;

import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;

public interface PhotoDao {
	Photo find(String userId, PhotoSize photoSize, String photoUrl);

	void delete(String userId, PhotoSize photoSize, String photoUrl);

	void deleteAll();

	String generatePath(String userId, PhotoSize photoSize, String photoUrl);
}
