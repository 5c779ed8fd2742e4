package com.solbera.utils;

import org.apache.commons.codec.binary.Hex;

/**
 * Hex encoding of digests (request signature, device id hash). Lower-case, two chars per byte.
 */
public final class HexCodec {

	private HexCodec() {
	}

	public static char[] bytesToHex(byte[] bytes) {
		return Hex.encodeHex(bytes, true);
	}
}
