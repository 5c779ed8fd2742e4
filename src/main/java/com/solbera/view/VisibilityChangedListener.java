/*
 * Callback that receives an item's metadata and its new visibility.
 */
package com.solbera.view;

public interface VisibilityChangedListener {
	void onVisibilityChanged(ViewMetadata metadata, boolean visible);
}
