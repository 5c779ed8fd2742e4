package com.solbera.view;

import android.widget.ImageView;

import com.solbera.model.domain.BasicUser;

/**
 * Listener for taps on user thumbnails. It gets the thumb view and its user.
 */
public interface OnUserThumbClickedListener {

  /**
   * Call called when a user thumb has been clicked.
   * 
   * @param userThumb
   *          The touched thumb.
   * @param clickedUser
   *          The touched user that the thumb holds.
   */
  public abstract void handleUserThumbClicked(ImageView userThumb, BasicUser clickedUser);
}
