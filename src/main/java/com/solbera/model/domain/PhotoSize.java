package com.solbera.model.domain;

/**
 * The edge, in pixels, of the square user photos the server hosts.
 */
public enum PhotoSize {
	SIZE_24X24(24), SIZE_48X48(48), SIZE_64X64(64), SIZE_128X128(128);

	private final int size;

	PhotoSize(int size) {
		this.size = size;
	}

	/**
	 * The pixel edge, as put into photo URLs and cache file names.
	 */
	public int getSize() {
		return size;
	}
}
