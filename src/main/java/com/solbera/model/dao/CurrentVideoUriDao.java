/*
 * Saves and reads back one video Uri, which may be null.
 */
package com.solbera.model.dao;

import android.net.Uri;

public interface CurrentVideoUriDao {
	void save(Uri uri);

	Uri get();
}
