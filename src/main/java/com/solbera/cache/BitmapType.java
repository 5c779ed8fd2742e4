/*
 * Holds a width and height pair used as the key for the bitmap and buffer pools. Equality compares
 * only the two sizes, so new BitmapType(288, 384) finds the same pool as THUMBNAIL_PORTRAIT. The
 * constants give thumbnail sizes, smaller other-thumbnail sizes and a square profile size.
 */
package com.solbera.cache;

public class BitmapType {
	private static final int USER_PROFILE_WIDTH = 128;
	private static final int THUMBNAIL_HEIGHT_PORTRAIT = 384;
	private static final int THUMBNAIL_HEIGHT_LANDSCAPE = 216;
	private static final int THUMBNAIL_WIDTH = 288;
	private static final int OTHER_THUMBNAIL_HEIGHT_PORTRAIT = 192;
	private static final int OTHER_THUMBNAIL_HEIGHT_LANDSCAPE = 108;
	private static final int OTHER_THUMBNAIL_WIDTH = 144;

	public static final BitmapType THUMBNAIL_PORTRAIT = new BitmapType(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT_PORTRAIT);
	public static final BitmapType THUMBNAIL_LANSCAPE = new BitmapType(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT_LANDSCAPE);
	public static final BitmapType OTHER_THUMBNAIL_PORTRAIT = new BitmapType(OTHER_THUMBNAIL_WIDTH, OTHER_THUMBNAIL_HEIGHT_PORTRAIT);
	public static final BitmapType OTHER_THUMBNAIL_LANSCAPE = new BitmapType(OTHER_THUMBNAIL_WIDTH, OTHER_THUMBNAIL_HEIGHT_LANDSCAPE);
	public static final BitmapType USER_PROFILE = new BitmapType(USER_PROFILE_WIDTH, USER_PROFILE_WIDTH);

	public final int width;
	public final int height;

	public BitmapType(final int width, final int height) {
		super();
		this.width = width;
		this.height = height;
	}	

	@Override
	public int hashCode() {
		// For 288x384 the hash is (288 + 91) * 7 + 384 = 3037. Sizes such as (w, h) and (w + 1, h
		// - 7) share a hash, and equals then tells them apart.
		return (width + 13*7)*7 + height;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		// This requires an exact class match, so an instance of a subclass never equals a plain
		// BitmapType.
		if ((obj != null) && obj.getClass().equals(this.getClass())) {
			BitmapType bitmapType = (BitmapType) obj;
			if (bitmapType.width == width && 
				bitmapType.height == height) {
				equals = true;
			}
		}
		return equals;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BitmapType {");
		sb.append("width = [").append(width).append("]");
		sb.append(", height = [").append(height).append("]");
		sb.append("}");
		return sb.toString();
	}	
}
