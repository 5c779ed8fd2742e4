package com.solbera.model.service;

import android.net.Uri;

/**
 * Exposes a single current video Uri through a save and get pair.
 */
public interface VideoSharingService {

  /** Get the Uri of the current video to be shared. */
  Uri getCurrentVideoUri();

  /** Save the uri of the file that should be shared on mediashare. */
  void saveCurrentVideoUri(Uri videoUri);
}
