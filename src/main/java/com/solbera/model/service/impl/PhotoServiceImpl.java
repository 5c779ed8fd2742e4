/*
 * Returns user photos as cached files, downloading them when the cache has no copy. getPhoto asks
 * PhotoDao first. On a miss, loadPhoto tries a hosting URL, which is either the caller's photo URL
 * or the photoHostingUrl template filled with uid and size. If that fails, it falls back to
 * photoApiUrl, and retrievePhoto streams the response body into the path PhotoDao assigns.
 * cachePhotoBitmap writes an in-memory Bitmap into the cache as JPEG, and HttpUrlTemplate encodes
 * expanded template URLs.
 */
package com.solbera.model.service.impl;

import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.PhotoDao;
import com.solbera.model.domain.ApplicationVersion;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.service.ApplicationVersionListener;
import com.solbera.model.service.ApplicationVersionService;
import com.solbera.model.service.PhotoService;
import com.solbera.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriTemplate;
import org.springframework.web.util.UriUtils;

/**
 * User photo service
 */
@Singleton
public class PhotoServiceImpl implements PhotoService,ApplicationVersionListener {

    /** LOGGER */
    private static Logger s_logger = LoggerFactory.getLogger(PhotoServiceImpl.class);

    /**
     * Template expanded with the uid and size values from loadPhoto's map.
     */
    private String photoHostingUrl;
    /**
     * Byte size of the copy buffer in retrievePhoto. It must be positive, since a zero-length read
     * returns 0 and would end the copy loop at once with an empty file.
     */
    private int ioBufferSize;
    private PhotoDao photoDao;
    private String photoApiUrl;
    private RestOperations restOperations;

    @Inject
    public void setPhotoHostingUrl(@Named("photoHostingUrl") String photoHostingUrl) {
        this.photoHostingUrl = photoHostingUrl;
    }

    @Inject
    public void setPhotoApiUrl(@Named("photoApiUrl") String photoApiUrl) {
        this.photoApiUrl = photoApiUrl;
    }

    @Inject
    public void setPhotoDao(PhotoDao photoDao) {
        this.photoDao = photoDao;
    }

    @Inject
    public void setRestOperations(RestOperations restOperations) {
        this.restOperations = restOperations;
    }

    @Inject
    public void setIoBufferSize(@Named("ioBufferSize") int ioBufferSize) {
        this.ioBufferSize = ioBufferSize;
    }
    
    /**
     * Only registers this service as a version listener; the service reference itself is not kept.
     */
    @Inject
    public void setApplicationVersionService(ApplicationVersionService applicationversionService) {
    	applicationversionService.addApplicationVersionListener(this);
    }

    @Override
    public Photo getCachedPhoto(String uid, PhotoSize photoSize,String photoUrl) {
        return this.photoDao.find(uid, photoSize, photoUrl);
    }

    @Override
    public Photo getPhoto(String uid, PhotoSize photoSize) {
    	return getPhoto(uid, photoSize, null);
    }
    
    /**
     * Cache first: a non-null result from PhotoDao.find is returned without network access.
     * Otherwise loadPhoto downloads, and that can still return null.
     */
    @Override
    public Photo getPhoto(String uid, PhotoSize photoSize,String photoUrl) {
        Photo photo = this.getCachedPhoto(uid, photoSize,photoUrl);
        if (photo == null) {
            photo = this.loadPhoto(uid, photoSize,photoUrl);
        }
        return photo;
    }
    
    /**
     * A given uniqueUrl is used as is; otherwise the hosting template is expanded with uid and
     * size, for example uid 42 with a size of 100. If the first try fails, the fallback is
     * photoApiUrl/uid_size.jpg, such as .../42_100.jpg. uniqueUrl is still passed to retrievePhoto
     * so both tries write to the same cache path.
     */
    private Photo loadPhoto(String uid, PhotoSize photoSize,String uniqueUrl){
    	String url = null;
    	if(uniqueUrl != null)
    	{
    		url = uniqueUrl;
    	}
    	else{
    		Map<String, Object> values = new HashMap<String, Object>();
            values.put("uid", uid);
            values.put("size", photoSize.getSize());
            final UriTemplate uriTemplate = new HttpUrlTemplate(this.photoHostingUrl);
            final URI uri = uriTemplate.expand(values);
            url = uri.toString();
    	}
    	  // FIRST trying to retrieve the photo from the remote Klip place
        Photo photo = retrievePhoto(uid,photoSize,url,uniqueUrl);
        // if I could not retrieve the picture from the hosting, retrieving it from the Public klip API
        if(photo == null)
        {
        	url = new StringBuilder(this.photoApiUrl)
                    .append("/")
                    .append(uid)
                    .append("_")
                    .append(photoSize.getSize())
                    .append(".jpg")
                    .toString();
        	photo = retrievePhoto(uid,photoSize,url,uniqueUrl);
        }     
    	return photo;
    }
    
    /**
     * Downloads url into the file at PhotoDao's path for uid, size and uniqueUrl. A 200 response
     * writes the file and returns a Photo pointing at it, while another status that reaches the
     * extractor yields null. Every exception, including error statuses rejected by RestOperations
     * and I/O errors thrown inside the extractor, hands the file to FileUtils.deleteRecursively,
     * is logged at debug level and yields null, which lets loadPhoto try its fallback URL.
     */
    private Photo retrievePhoto(String uid, final PhotoSize photoSize,String url,String uniqueUrl) {
    	final String path = photoDao.generatePath(uid, photoSize,uniqueUrl);
        final File file = new File(path);
        Photo photo;
        try {
            photo = this.restOperations.execute(url, HttpMethod.GET, null, new ResponseExtractor<Photo>() {  
                @Override
                public Photo extractData(ClientHttpResponse clientHttpResponse) throws IOException {
                    final Photo result;  
                    if (clientHttpResponse.getStatusCode() == HttpStatus.OK) {
                        InputStream inputStream = clientHttpResponse.getBody();
                        FileOutputStream fos = null;
                        try {
                            // The old cached file is removed before the new body is written to the
                            // same path.
                            file.delete();
                            fos = new FileOutputStream(file);
                            final byte[] buffer = new byte[ioBufferSize];
                            int count;
                            // read returns -1 at the end of the stream, which ends the loop. Each
                            // chunk is written with its real count, so a short last read adds no
                            // stale buffer bytes.
                            while ( ( count = inputStream.read(buffer) ) > 0 ) {
                                fos.write(buffer, 0, count);
                            }
                            fos.flush();
                            // success!
                            result = new Photo(uid, photoSize, path);
                        } finally {
                            // Closing in finally releases the file even when the copy throws
                            // partway.
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    } else {
                        result = null;
                    }
                    return result;
                }
            });  
        } catch (final Exception e) {  
            FileUtils.deleteRecursively(file);
            s_logger.debug("Error retrieving photo from url: [" + url + "]");
            photo = null;
        }
        return photo;
    }

    
    @Override
    public void clearUserPhotoFromCache(String uid, PhotoSize photoSize,String photoUrl) {
    	photoDao.delete(uid, photoSize, photoUrl);
    }

	@Override
	public void onApplicationVersionChanged(ApplicationVersion oldVersion,
			ApplicationVersion newVersion) {
		
	}

	/**
	 * Writes the bitmap to its cache path as JPEG at quality 100. If the path cannot be opened,
	 * the error is logged and nothing is cached.
	 */
	@Override
	public void cachePhotoBitmap(String uid, PhotoSize size, Bitmap photo) {
		 final String path = photoDao.generatePath(uid, size,"");
		 FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    } catch (FileNotFoundException e) {
	        s_logger.error("Error saving photo bitmap to cache file [" + path + "] for uid [" + uid + "] and size [" + size + "]", e);
	    } finally {
	        // out stays null when opening failed, so close is attempted only on a stream that was
	        // actually opened.
	        if (out != null) {
	            try {
	                out.close();
	            } catch (IOException e) {
	                s_logger.error("Error closing photo cache file [" + path + "]", e);
	            }
	        }
	    }
	}
    
	/**
     * A URI template class which encodes the whole expanded URI with UriUtils.encodeHttpUrl(uri, "UTF-8")
     */
    private static class HttpUrlTemplate extends UriTemplate {

        private static final long serialVersionUID = 1L;

        public HttpUrlTemplate(String uriTemplate) {
            super(uriTemplate);
        }

        /**
         * Overrides UriTemplate's encoding step so the whole expanded string goes through
         * encodeHttpUrl; a uid containing a space, for example, becomes %20 in the path. A string
         * that is still not a valid URI after encoding raises IllegalArgumentException carrying
         * that input.
         */
        @Override
        protected URI encodeUri(String uri) {
            try {
                String encoded = UriUtils.encodeHttpUrl(uri, "UTF-8");
                return new URI(encoded);
            }
            catch (UnsupportedEncodingException ex) {
                // should not happen, UTF-8 is always supported
                throw new IllegalStateException(ex);
            }
            catch (URISyntaxException ex) {
                throw new IllegalArgumentException("Could not create HTTP URL from [" + uri + "]: " + ex, ex);
            }
        }
    }
}
