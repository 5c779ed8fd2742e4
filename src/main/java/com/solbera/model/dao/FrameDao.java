/*
 * Stores video frames as thumbnails and previews keyed by a local video id. The first frame of
 * each kind is read separately from the others, the remaining frames can be saved in bulk from one
 * byte buffer, and generatePath builds a path from the video id, frame number and class.
 */
package com.solbera.model.dao;

import com.solbera.model.domain.Frame;
import com.solbera.model.domain.Preview;
import com.solbera.model.domain.Thumbnail;

import java.util.List;

public interface FrameDao {

	void save(Frame frame, byte[] content);

	Thumbnail getFirstThumbnail(String localVideoId);

	Preview getFirstPreview(String localVideoId);

	List<Thumbnail> getOtherThumbnails(String localVideoId);

	List<Preview> getOtherPreviews(String localVideoId);

	List<Thumbnail> saveOtherThumbnails(String localVideoId, byte[] buffer);

	List<Preview> saveOtherPreviews(String localVideoId, byte[] buffer);

	void deleteAll();

	String generatePath(String localVideoId, int numFrame, Class<?> clazz);
}
