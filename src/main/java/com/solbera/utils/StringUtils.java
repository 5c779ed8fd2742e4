package com.solbera.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * String helpers; the hashing is done by commons-codec.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s, e.g. "2bob" gives 32 hex chars.
	 */
	public static String md5Hash(String s) {
		return DigestUtils.md5Hex(s);
	}
}
