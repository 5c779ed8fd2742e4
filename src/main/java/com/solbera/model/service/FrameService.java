package com.solbera.model.service;

import com.solbera.model.domain.Preview;
import com.solbera.model.domain.Thumbnail;

import java.util.List;

/**
 * Thumbnails and previews are split into a first item and the rest, so a caller that needs one
 * image avoids loading the whole list. Of the thumbnail getters, only getCachedFirstThumbnail
 * documents returning null instead of downloading.
 */
public interface FrameService {
	/**
	 * Returns the first Thumbnail for the given klipId
	 * Use this function when needing the first thumbnail without needing all of the thumbnails
	 * @param klipId
	 * @return the first Thumbnail for the klip with klipId
	 */
	public Thumbnail getFirstThumbnail(String klipId);
	
	/**
	 * Returns the first Thumbnail of the Klip with the given klinId which is in
	 * application cache... useful when you only need a thumbnail and you dont want
	 * to pay the cost of downloading if it isn't already there.
	 * @param klipId
	 * @return The first thumbnail for the klip with klipId if its in application
	 * cache... null otherwise
	 */
	public Thumbnail getCachedFirstThumbnail(String klipId);
	
	/**
	 * Returns the other thumbnails for the given klipId
	 * @param klipId
	 * @return The other thumbnails for the klip with klipId
	 */
	public List<Thumbnail> getOtherThumbnails(String klipId);
	
	/**
	 * Returns the preview for the given klipId
	 * @param klipId
	 * @return The Preview for the klip with klipId if its in application
	 * cache... null otherwise
	 */
	public Preview getFirstPreview(String klipId);
	
	/**
	 * Returns the other Previews for the given klipId
	 * @param klipId
	 * @return The other Previews for the klip with klipId if its in application
	 * cache... null otherwise
	 */
	public List<Preview> getOtherPreviews(String klipId);
	
}
