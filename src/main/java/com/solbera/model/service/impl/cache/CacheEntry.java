/*
 * Holds a cached value with an absolute expiry time in epoch milliseconds. Because it is
 * Serializable, it can be written to disk whole; the logger is static and therefore not written.
 * isExpired compares the expiry with the clock on every call, so an entry turns expired without
 * anyone touching it.
 */
package com.solbera.model.service.impl.cache;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEntry<V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(CacheEntry.class);

	private V value;

	private long expirationTimestamp;

	public CacheEntry(V value, long expirationTimestamp) {
		this.value = value;
		this.expirationTimestamp = expirationTimestamp;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public long getExpirationTimestamp() {
		return expirationTimestamp;
	}

	public void setExpirationTimestamp(long expirationTimestamp) {
		this.expirationTimestamp = expirationTimestamp;
	}

	public boolean isExpired() {
		// Subtraction form: with an expiry of 1000, now=1000 gives 0, which is not expired, and
		// now=1001 gives -1, which is expired.
		return (expirationTimestamp - System.currentTimeMillis() < 0);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CacheEntry [");
		builder.append("expirationTimestamp=").append(expirationTimestamp).append(", value=").append(value);
		builder.append("]");

		return builder.toString();
	}
}
