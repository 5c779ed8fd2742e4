/*
 * Two-level cache: each key is a file in cacheDirectory holding a serialized CacheEntry, fronted
 * by a bounded in-memory map. get(key) checks memory and then disk. get(loader) serves stored
 * values, including expired ones, and refreshes expired ones in the background. load and loadAsync
 * fetch through the loader only when NetworkService reports a connection. Deletions take the
 * instance lock and bump a counter. Any load that snapshotted the counter earlier then skips
 * storing, so a value read before an invalidation cannot come back after it. A change of
 * application version wipes everything.
 */
package com.solbera.model.service.impl.cache;

import com.solbera.model.domain.ApplicationVersion;
import com.solbera.model.service.ApplicationVersionListener;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.NetworkService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheImpl<V> implements Cache<V>, ApplicationVersionListener {

	private static Logger logger = LoggerFactory.getLogger(CacheImpl.class);

	private File cacheDirectory;

	private NetworkService networkService;

	private ExecutorService executorService;

	private Map<String, CacheEntry<V>> memoryCache;

	/** Counts deletions: a load that began before one must not store what it read (stale by then). */
	private long deletions;

	public CacheImpl(File cacheDirectory, NetworkService networkService, ApplicationVersionService applicationVresionService) {
		this(cacheDirectory, networkService, applicationVresionService, 1000);
	}

	/**
	 * Registers itself as a version listener, so every version change calls deleteAll.
	 */
	public CacheImpl(File cacheDirectory, NetworkService networkService, ApplicationVersionService applicationVresionService, final int maxElementsInMemory) {
		this.cacheDirectory = cacheDirectory;
		if (!cacheDirectory.exists()) {
			cacheDirectory.mkdirs();
		}
		this.networkService = networkService;
		applicationVresionService.addApplicationVersionListener(this);

		// Runs background refreshes; threads are created on demand, and idle ones are reused.
		executorService = Executors.newCachedThreadPool();

		// The map is insertion-ordered, not access-ordered, so once size exceeds the limit the
		// earliest-inserted key is evicted. For example, with the limit 1000, the 1001st distinct
		// key pushes out the first. Re-putting an existing key does not move it.
		memoryCache = new LinkedHashMap<String, CacheEntry<V>>(maxElementsInMemory) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheEntry<V>> eldest) {
				return size() > maxElementsInMemory;
			}
		};
		// Wrapped so single map calls are thread-safe. Check-then-act sequences still rely on
		// synchronized(this) below.
		memoryCache = Collections.synchronizedMap(memoryCache);

	}

	@Override
	public void put(String key, CacheEntry<V> cacheEntry) {
		if (key == null) {
			String message = cacheDirectory.getName() + " key was null, aborting put for cacheEntry" + cacheEntry;
			// A new Exception is logged only to capture the caller's stack trace; nothing is
			// thrown.
			logger.warn(message, new Exception(message));
		} else {

			if (cacheEntry.isExpired()) {
				logger.debug(cacheDirectory.getName() + " key = " + key + ", cache entry is already expired, not writing anything on disk.");
			}

			ObjectOutputStream oout = null;
			try {
				File file = toFile(key);
				// The entry and its value must be serializable; otherwise writeObject throws an
				// IOException that is caught below.
				oout = new ObjectOutputStream(new FileOutputStream(file));
				oout.writeObject(cacheEntry);
				oout.flush();

				// Memory is updated only after the disk write succeeded, so a failed write leaves
				// both levels without the new entry.
				memoryCache.put(key, cacheEntry);

			} catch (IOException e) {
				logger.warn("Error while writing cache key = " + key + ", cache entry = " + cacheEntry + ", error: " + e.getMessage(), e);
			} finally {
				if (oout != null) {
					try {
						oout.close();
					} catch (IOException e) {
						logger.warn("Error while closing output stream for cache key = " + key + ", cache entry = " + cacheEntry + ", error: " + e.getMessage(), e);
					}
				}
			}
		}

	}

	@Override
	public CacheEntry<V> get(String key) {

		if (key == null) {
			String message = cacheDirectory.getName() + " key was null, returning a null cacheEntry";
			logger.warn(message, new Exception(message));
			return null;
		} else {
			// Expired entries are returned as well; callers decide what to do with them.
			CacheEntry<V> cacheEntry = memoryCache.get(key);

			if (cacheEntry == null) {
				ObjectInputStream oin = null;
				try {
					// The counter is snapshotted before touching the file, so a delete that
					// happens during the read is detected below.
					long seen = deletions();
					File file = toFile(key);
					if (!file.exists()) {
						return null;
					}

					oin = new ObjectInputStream(new FileInputStream(file));
					cacheEntry = (CacheEntry<V>) oin.readObject();
					synchronized (this) {
						// If a delete happened during the read, the entry is still returned to
						// this caller but not cached in memory, so memory does not resurrect a
						// deleted key.
						if (seen == deletions) {
							memoryCache.put(key, cacheEntry);
						}
					}
				} catch (Exception e) {
					logger.warn("Error while reading cache key = " + key + ", error: " + e.getMessage(), e);
					return null;
				} finally {
					if (oin != null) {
						try {
							oin.close();
						} catch (IOException e) {
							logger.warn("Error while closing output stream for cache key = " + key + ", error: " + e.getMessage(), e);
						}
					}
				}
			}

			return cacheEntry;

		}

	}

	private File toFile(String key) {
		return new File(cacheDirectory, key);
	}

	@Override
	public V get(final CacheEntryLoader<V> cacheEntryLoader) {
		V value;

		final String key = cacheEntryLoader.getKey();

		CacheEntry<V> cacheEntry = get(key);

		if (cacheEntry != null) {
			// Stale-while-revalidate: the old value is returned now while a task reloads it. Each
			// expired hit submits its own task.
			if (cacheEntry.isExpired()) {
				executorService.submit(new Runnable() {

					@Override
					public void run() {
						try {
							// Avoid to load cache entries if we don't have network connectivity
							if (!networkService.isConnected()) {
								logger.debug("There is no network connection, aborting cache load.");
							} else {
								long seen = deletions();
								putUnlessDeletedSince(seen, key, cacheEntryLoader.loadCacheEntry());
							}
						} catch (Exception e) {
							logger.error("Error while async loading expired cache (" + cacheDirectory.getName() + ") data for key = " + key + ", error: " + e.getMessage(), e);
						}
					}

				});

			}

			logger.debug("Returning cached value for key " + key + " from " + cacheDirectory.getName());
			value = cacheEntry.getValue();
		} else {
			// Avoid to load cache entries if we don't have network connectivity
			if (!networkService.isConnected()) {
				logger.debug("There is no network connection, aborting cache load.");
				value = null;
			} else {

				long seen = deletions();
				// Synchronous load; exceptions from the loader propagate to the caller on this
				// path.
				cacheEntry = cacheEntryLoader.loadCacheEntry();
				putUnlessDeletedSince(seen, key, cacheEntry);
				logger.debug("Returning not-cached value for key " + key + " from " + cacheDirectory.getName() + " and updating the cache.");
				value = cacheEntry.getValue();

			}
		}

		return value;
	}

	@Override
	public void loadAsync(final CacheEntryLoader<V> cacheEntryLoader) {

		logger.debug("Async-loading entry in " + cacheDirectory.getName());

		executorService.submit(new Runnable() {

			@Override
			public void run() {
				// Avoid to load cache entries if we don't have network connectivity
				if (!networkService.isConnected()) {
					logger.debug("There is no network connection, aborting cache load.");
				} else {
					// load checks the network again and catches loader exceptions, so this task
					// never throws.
					CacheImpl.this.load(cacheEntryLoader);
				}
			}

		});
	}

	@Override
	public V load(CacheEntryLoader<V> cacheEntryLoader) {
		// The result stays null when offline or when the loader fails.
		V value = null;

		final String key = cacheEntryLoader.getKey();
		logger.debug("Loading entry for " + key + " in " + cacheDirectory.getName());

		try {

			// Avoid to load cache entries if we don't have network connectivity
			if (!networkService.isConnected()) {
				logger.debug("There is no network connection, aborting cache load.");
			} else {
				long seen = deletions();
				CacheEntry<V> cacheEntry = cacheEntryLoader.loadCacheEntry();
				putUnlessDeletedSince(seen, key, cacheEntry);

				value = cacheEntry.getValue();
			}

		} catch (Exception e) {
			logger.error("Error while async loading cache (" + cacheDirectory.getName() + ") data for key = " + key + ", error: " + e.getMessage(), e);
		}

		return value;
	}

	/**
	 * Synchronized so readers see the latest count written by the delete methods.
	 */
	private synchronized long deletions() {
		return deletions;
	}

	/**
	 * The check and the write run under the same lock as the delete methods, so no deletion can
	 * slip between them. The disk write is also done while holding the lock.
	 */
	private synchronized void putUnlessDeletedSince(long seen, String key, CacheEntry<V> cacheEntry) {
		if (seen == deletions) {
			put(key, cacheEntry);
		}
	}

	@Override
	public synchronized boolean delete(String key) {
		// Bumped before removing anything, so every load in flight drops its result.
		deletions++;
		logger.debug("Deleting entry for " + key + " in " + cacheDirectory.getName());

		memoryCache.remove(key);

		File file = toFile(key);

		// Returns true only if a file existed and was deleted; the memory entry is removed either
		// way.
		return (file.exists() && file.delete());
	}

	@Override
	public synchronized void deleteMatching(String regexp) {
		deletions++;
		logger.debug("Deleting entries matching regexp: " + regexp + " from " + cacheDirectory.getName());

		// An invalid regex throws PatternSyntaxException after the counter has already been
		// bumped.
		final Pattern pattern = Pattern.compile(regexp);

		File[] files = cacheDirectory.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				// find() matches anywhere in the name: for example, "42" selects the file
				// "user_42_profile".
				return file.isFile() && pattern.matcher(file.getName()).find();
			}
		});

		if ((files != null) && (files.length > 0)) {
			for (File file : files) {
				logger.debug("Deleting " + file.getName() + " from " + cacheDirectory.getName());
				file.delete();

				memoryCache.remove(file.getName());
			}
		}

	}

	@Override
	public void onApplicationVersionChanged(ApplicationVersion oldVersion, ApplicationVersion newVersion) {
		deleteAll();
	}

	@Override
	public synchronized void deleteAll() {
		deletions++;
		logger.debug("Deleting all entries in the " + cacheDirectory.getName() + " cache.");

		// Recreates a missing directory so later puts can write files.
		if (!cacheDirectory.exists()) {
			cacheDirectory.mkdirs();
		}

		File files[];

		files = cacheDirectory.listFiles();

		if (files != null && files.length > 0) {
			for (File file : files) {
				file.delete();
			}

			memoryCache.clear();
		}
	}

}
