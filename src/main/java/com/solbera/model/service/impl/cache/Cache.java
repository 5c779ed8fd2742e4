/*
 * Contract for a keyed cache of CacheEntry values that can be read directly, filled through a
 * CacheEntryLoader, or invalidated by key, regex or all at once.
 */
package com.solbera.model.service.impl.cache;

public interface Cache<V> {

	public CacheEntry<V> get(String key);

	public V get(CacheEntryLoader<V> cacheEntryLoader);

	public V load(CacheEntryLoader<V> cacheEntryLoader);

	public void loadAsync(CacheEntryLoader<V> cacheEntryLoader);

	public void put(String key, CacheEntry<V> cacheEntry);

	public boolean delete(String key);

	public void deleteMatching(String regexp);

	public void deleteAll();
}
