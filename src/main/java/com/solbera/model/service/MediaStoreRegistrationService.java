package com.solbera.model.service;

import android.content.ContentValues;
import android.content.Context;

/**
 * Needs a Context to reach the MediaStore. The boolean result reports whether the video was added.
 */
public interface MediaStoreRegistrationService {

  /**
   * Add the video file to the MediaStore Database
   *
   * @param context           context used to access the MediaStore
   * @param path              path of the video file
   * @param videoFileDetails  details of the video file
   * @param thumbnailId       id of the video's thumbnail
   */
  boolean addVideoToMediaStore(Context context, String path, ContentValues videoFileDetails, 
      long thumbnailId);

}
