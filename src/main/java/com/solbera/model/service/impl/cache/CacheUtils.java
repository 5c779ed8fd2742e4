package com.solbera.model.service.impl.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class CacheUtils {

	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	public static final long DEFAULT_EXPIRES_PERIOD = 5 * 60 * 1000; // 5 minutes

	private static Logger logger = LoggerFactory.getLogger(CacheUtils.class);

	/**
	 * Computes an absolute expiry in epoch ms from HTTP headers. With no headers it returns -1,
	 * which makes the entry expired at once. A positive Expires header is used as is. Otherwise it
	 * uses now plus the default, for example now=1000000 with the default gives 1300000.
	 */
	private static long getExpires(HttpHeaders headers, long defaultExpirePeriod) {

		long expires;

		if (headers == null) {
			expires = -1;
		} else if (headers.getExpires() > 0) {
			// expires is available
			logger.debug("expires = " + headers.getExpires() + ", cache-control= " + headers.getCacheControl());
			expires = headers.getExpires();
		} else {
			expires = System.currentTimeMillis() + defaultExpirePeriod;
		}

		return expires;
	}

	public static <T> CacheEntry<T> buildCacheEntry(ResponseEntity<T> responseEntity) {
		return buildCacheEntry(responseEntity, DEFAULT_EXPIRES_PERIOD);
	}

	/**
	 * The body is stored as the value, and it may be null.
	 */
	public static <T> CacheEntry<T> buildCacheEntry(ResponseEntity<T> responseEntity, long defaultExpirePeriod) {

		T response = responseEntity.getBody();

		long expires = getExpires(responseEntity.getHeaders(), defaultExpirePeriod);

		return new CacheEntry<T>(response, expires);
	}

}
