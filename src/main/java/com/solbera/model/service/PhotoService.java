package com.solbera.model.service;

import android.graphics.Bitmap;

import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;

/**
 * Every call identifies a photo by user id and PhotoSize. The three-argument getters and
 * clearUserPhotoFromCache also take a photoUrl or photoKey. Use getCachedPhoto when a null result
 * is better than fetching. cachePhotoBitmap stores a bitmap the caller already has.
 */
public interface PhotoService {
	
	/**
	 * Get the Photo for the user in the given PhotoSize
	 * 
	 * @param userId The userId of the user for which this photo is desired
	 * @param photoSize The size that this photo should be
	 * @return The photo of the user in the given PhotoSize
	 */
	public Photo getPhoto(String userId, PhotoSize photoSize);
	
	
	/**
	 * Get the Photo for the user in the given PhotoSize
	 * 
	 * @param userId The userId of the user for which this photo is desired
	 * @param photoSize The size that this photo should be
	 * @param photoUrl The exact Url of the photo.
	 * 
	 * @return The photo of the user in the given PhotoSize
	 */
	public Photo getPhoto(String userId, PhotoSize photoSize, String photoUrl);
	
	
	/**
	 * Get the Photo for the user in the given PhotoSize if it is in the cache already
	 * otherwise return null
	 * 
	 * @param userId The userId of the user for which this photo is desired
	 * @param photoSize The size that this photo should be
	 * @param photoUrl The exact Url of the photo.
	 * @return The photo of the user in the given PhotoSize if it is in the cache already
	 * otherwise return null
	 */
	public Photo getCachedPhoto(String userId, PhotoSize photoSize, String photoUrl);
	
	/**
	 * Cache the photo bitmap for the user in the given PhotoSize
	 * 
	 * @param userId The userId of the user the photo belongs to
	 * @param photoSize The size of this photo
	 * @param bitmap The bitmap of the photo to cache
	 */
	public void cachePhotoBitmap(String userId, PhotoSize photoSize, Bitmap bitmap);
	
	/**
	 * Clear the photoKey from cache for userId of photoSize
	 * 
	 * @param userId
	 * @param photoSize
	 * @param photoKey
	 */
	public void clearUserPhotoFromCache(String userId, PhotoSize photoSize, String photoKey);

}
