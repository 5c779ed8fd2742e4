/*
 * Keeps downloaded user photos as JPEG files in one flat storage directory and treats them as a
 * cache that expires after an hour. Each file name comes from the user handle, the size code and a
 * SHA-1 hex digest of the source URL. As a result, find, generatePath and delete all resolve the
 * same file for the same arguments. setStorageDirectory must run before any other method, since
 * every path is built from the directory it sets.
 */
package com.solbera.model.dao.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.PhotoDao;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;

import java.io.File;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Photo DAO implementation.
 */
@Singleton
public class PhotoDaoImpl implements PhotoDao {

    /**
     * This is 3,600,000 ms. find ignores a file whose last modification is older than this, so a
     * file written 61 minutes ago counts as missing even though it stays on disk.
     */
    private static final int PHOTO_CACHE_EXPIRATION_TIME = 1000*60*60; // 1 hour.

    private static Logger logger = LoggerFactory.getLogger(PhotoDaoImpl.class);

    private File storageDirectory;

    @Inject
    public void setStorageDirectory(@Named("photo.storage.directory") String storageDirectoryPath) {
        this.storageDirectory = new File(storageDirectoryPath);
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
        }
    }

    @Override
    public Photo find(String userHandle, PhotoSize photoSize, String photoUrl) {
        Photo photo = null;
        // A null handle or size returns null without touching the disk, because getRelativePath
        // cannot build a name from either.
        if (userHandle != null && photoSize != null) {
            File file = toFile(userHandle, photoSize, photoUrl);
            if (file.exists()
                    && file.isFile()
                    && (file.lastModified() > (System.currentTimeMillis() - PHOTO_CACHE_EXPIRATION_TIME))
                    ) {
                photo = new Photo(userHandle, photoSize, file.getAbsolutePath());
            }
        }
        return photo;
    }


    @Override
    public String generatePath(String userHandle, PhotoSize photoSize, String photoUrl) {
        // This yields the same absolute path that toFile resolves, so a caller can write a photo
        // there and find will later return it.
        return new StringBuilder(storageDirectory.getAbsolutePath())
                .append(File.separator)
                .append(getRelativePath(userHandle, photoSize, photoUrl))
                .toString();
    }


    @Override
    public void delete(String userHandle, PhotoSize photoSize, String photoUrl) {
        File file = toFile(userHandle, photoSize, photoUrl);
        // The boolean result is ignored, so a missing file is not reported.
        file.delete();
    }

    private File toFile(String userHandle, PhotoSize photoSize, String photoUrl) {
        return new File(this.storageDirectory, getRelativePath(userHandle, photoSize, photoUrl));
    }

    private String getRelativePath(String userHandle, PhotoSize photoSize, String photoUrl) {
        // Example: handle "ana", a size whose getSize() yields 2, and a URL give "ana_2_", then
        // the 40 hex characters of the 20-byte SHA-1 digest, then ".jpg". A null URL is hashed as
        // the empty string, so every null-URL photo of one handle and size maps to the same file.
        return new StringBuilder(userHandle).append("_").append(photoSize.getSize()).append("_")
                .append(Hex.encodeHex(DigestUtils.sha(photoUrl == null ? "" : photoUrl)))
                .append(".jpg").toString();
    }

    @Override
    public void deleteAll() {
        File[] files = this.storageDirectory.listFiles();
        if (files != null && files.length > 0) {
            logger.info("Deleting " + files.length + " files.");
            for (File file : files) {
                // Only plain files are deleted: subdirectories are left in place and the listing
                // is not recursive.
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
