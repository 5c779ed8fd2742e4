package com.solbera.view;

import android.graphics.Rect;
import android.widget.ImageView;

import com.solbera.model.domain.Klip;

/**
 * Listener for taps on klip thumbnails. focusRect gives the on-screen bounds to expand from.
 */
public interface OnKlipThumbClickedListener {

  /**
   * Call called when a klip thumb has been clicked.
   * 
   * @param klipThumb
   *          The touched thumb. The actual dispatcher of the event.
   * @param theKlip
   *          The touched klip that the thumb holds.
   * @param focusRect
   *          A rect that delimits the thumb position on screen so it can be expanded from it.
   */
  public abstract void handleKlipThumbClicked(ImageView klipThumb, Klip theKlip, Rect focusRect);
}
