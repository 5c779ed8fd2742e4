/*
 * Supplies klip thumbnails and previews, serving them from FrameDao when cached and otherwise
 * downloading them from frameApiUrl and handing them to the dao. The first frame of each kind is a
 * .jpg, and the remaining frames arrive as one .gll container that the dao turns into a list;
 * every URL ends in the klip id, an underscore and DEVICE. The class registers itself with
 * ApplicationVersionService during injection, and a version change deletes every cached frame.
 */
package com.solbera.model.service.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.FrameDao;
import com.solbera.model.domain.ApplicationVersion;
import com.solbera.model.domain.Preview;
import com.solbera.model.domain.Thumbnail;
import com.solbera.model.service.ApplicationVersionListener;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.FrameService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestOperations;

@Singleton
public class FrameServiceImpl implements FrameService, ApplicationVersionListener {
	private static final String DEVICE = "4";
	private static Logger logger = LoggerFactory.getLogger(FrameServiceImpl.class);
	private FrameDao frameDao;
	private RestOperations restOperations;
	private String frameApiUrl;
	private int ioBufferSize;

	@Inject
	public void setFrameDao(FrameDao frameDao) {
		this.frameDao = frameDao;
	}

	@Inject
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}

	@Inject
	public void setFrameApiUrl(@Named("frameApiUrl")
	String frameApiUrl) {
		this.frameApiUrl = frameApiUrl;
	}

	@Inject
	public void setIoBufferSize(@Named("ioBufferSize")
	int ioBufferSize) {
		this.ioBufferSize = ioBufferSize;
	}

	@Inject
	public void setApplicationVersionService(ApplicationVersionService applicationversionService) {
		// Only registers this object as a listener; the service itself is not kept.
		applicationversionService.addApplicationVersionListener(this);
	}

	@Override
	public Thumbnail getCachedFirstThumbnail(String klipId) {
		return frameDao.getFirstThumbnail(klipId);
	}

	@Override
	public Thumbnail getFirstThumbnail(final String klipId) {
		// A dao hit skips the network. The interrupt check lets a cancelled worker thread return
		// null before downloading, and it does not clear the interrupt flag.
		Thumbnail thumbnail = getCachedFirstThumbnail(klipId);
		if (thumbnail == null) {
			StringBuilder url = new StringBuilder(frameApiUrl).append("/thumbs/").append(klipId).append("_")
					.append(DEVICE).append(".jpg");
			if (Thread.currentThread().isInterrupted())
				return null;
			thumbnail = restOperations.execute(url.toString(), HttpMethod.GET, null,
					new ResponseExtractor<Thumbnail>() {
						@Override
						public Thumbnail extractData(ClientHttpResponse response) throws IOException {
							// Streams the body straight to a file at the dao-generated index-0
							// path. ioBufferSize must be positive: with a zero-length buffer, read
							// returns 0 and the loop ends with an empty file. On any failure the
							// partial file is deleted and the error is rethrown as a
							// RuntimeException; the finally block closes the file in both cases.
							String path = null;
							FileOutputStream outputStream = null;
							try {
								InputStream inputStream = response.getBody();
								path = frameDao.generatePath(klipId, 0, Thumbnail.class);
								outputStream = new FileOutputStream(path);
								byte[] buffer = new byte[ioBufferSize];
								int read;
								while ((read = inputStream.read(buffer)) > 0) {
									outputStream.write(buffer, 0, read);
								}
								return new Thumbnail(klipId, 0, path);
							} catch (Exception e) {
								if (path != null)
									new File(path).delete();
								throw new RuntimeException(e.getMessage(), e);
							} finally {
								if (outputStream != null)
									outputStream.close();
							}
						}
					});
		}
		return thumbnail;
	}

	@Override
	public List<Thumbnail> getOtherThumbnails(String klipId) {
		List<Thumbnail> thumbnails = frameDao.getOtherThumbnails(klipId);
		// The dao's list must not be null; a non-empty list means the frames are already cached.
		if (!thumbnails.isEmpty())
			return thumbnails;
		try {
			String url = frameApiUrl + "/thumbs/" + klipId + "_" + DEVICE + ".gll";
			ResponseEntity<byte[]> responseEntity = restOperations.getForEntity(url, byte[].class);
			byte[] gllContainer = responseEntity.getBody();
			thumbnails = frameDao.saveOtherThumbnails(klipId, gllContainer);
			// Sorts by Thumbnail's natural order in place, so the list the dao returns must be
			// mutable.
			Collections.sort(thumbnails);
			return thumbnails;
		} catch (HttpClientErrorException e) {
			// A 403 yields an empty list without caching anything, so a later call tries the
			// network again; other client errors propagate.
			if (e.getStatusCode() == HttpStatus.FORBIDDEN) {
				logger.debug("Ignoring " + e.getMessage()
						+ ", most likely because is a youtube klip: " + klipId);
				return Collections.emptyList();
			} else
				throw e;
		}
	}

	@Override
	public Preview getFirstPreview(String klipId) {
		Preview preview = frameDao.getFirstPreview(klipId);
		if (preview != null)
			return preview;
		String url = frameApiUrl + "/previews/" + klipId + "_" + DEVICE + ".jpg";
		// No error handling here: a failed download propagates to the caller.
		ResponseEntity<byte[]> responseEntity = restOperations.getForEntity(url, byte[].class);
		byte[] image = responseEntity.getBody();
		// The downloaded bytes are saved as index 0 under the klip id.
		preview = new Preview(klipId, 0);
		frameDao.save(preview, image);
		return preview;
	}

	@Override
	public List<Preview> getOtherPreviews(String klipId) {
		List<Preview> previews = frameDao.getOtherPreviews(klipId);
		if (previews.isEmpty()) {
			String url = frameApiUrl + "/previews/" + klipId + "_" + DEVICE + ".gll";
			ResponseEntity<byte[]> responseEntity = restOperations.getForEntity(url, byte[].class);
			byte[] gllContainer = responseEntity.getBody();
			// Unlike thumbnails, previews are returned in the dao's order without sorting.
			previews = frameDao.saveOtherPreviews(klipId, gllContainer);
		}
		return previews;
	}

	@Override
	public void onApplicationVersionChanged(ApplicationVersion oldVersion, ApplicationVersion newVersion) {
		// Any version change clears all cached frames, whatever the old and new versions are.
		frameDao.deleteAll();
	}
}
