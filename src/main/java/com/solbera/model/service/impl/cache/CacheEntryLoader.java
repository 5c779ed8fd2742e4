/*
 * Supplies a cache key and produces a fresh entry for it.
 */
package com.solbera.model.service.impl.cache;

public interface CacheEntryLoader<V> {
	public CacheEntry<V> loadCacheEntry();

	public String getKey();
}
