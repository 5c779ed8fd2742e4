/*
 * Draws an image that fades in over 100 ms from its metadata's timestamp, with the
 * subclass-supplied placeholder drawn underneath as an onion skin, and draws only the placeholder
 * while no usable bitmap is set. The tag must be a ViewMetadata: its timestamp drives the fade,
 * and its container is invalidated on each frame until the fade ends.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 *
 * NOTE: metadata set in {@link ImageView#setTag(Object)} needs to be a subclass of {@link ViewMetadata}.
 */
public class FadingInImageView extends ImageView {

  private static final int FADE_IN_MILLIS = 100;

  public FadingInImageView(Context context) {
    super(context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    ViewMetadata viewMetadata = (ViewMetadata) getTag();
    Drawable drawable = getDrawable();
    // A drawable counts as missing when absent or when it wraps a null or recycled bitmap, so a
    // recycled bitmap is never handed to super.onDraw.
    if(drawable == null || (drawable instanceof BitmapDrawable && (((BitmapDrawable)drawable).getBitmap() == null || ((BitmapDrawable)drawable).getBitmap().isRecycled()))) {
      Drawable placeHolder = getPlaceholder(viewMetadata);
      if(placeHolder != null) {
        placeHolder.draw(canvas);
      }
    } else {
      if (viewMetadata != null && viewMetadata.getTimestamp() > 0) {
        // Fade in
        long currentTimeMillis = System.currentTimeMillis();
        long timeDiff = currentTimeMillis - viewMetadata.getTimestamp();
        if(timeDiff > FADE_IN_MILLIS) {
          setAlpha(255);
          // Zeroing the timestamp ends the fade, so later draws take the show-immediately path.
          viewMetadata.setTimestamp(0);
        } else {
          // Onion skin
          Drawable placeHolder = getPlaceholder(viewMetadata);
          if(placeHolder != null) {
            // E.g. 50 ms in, alpha is 255*50/100 = 127, so the placeholder is drawn at 128 and the
            // image at 127; without a placeholder the image's alpha is left as it was.
            int alpha = (int)(255 * timeDiff / FADE_IN_MILLIS); // 0-255
            placeHolder.setAlpha(255 - alpha);
            placeHolder.draw(canvas);
            placeHolder.setAlpha(255);
            setAlpha(alpha);
          }
        }
        // Invalidates the container so another frame is drawn and the fade keeps advancing.
        viewMetadata.getContainer().invalidate();
      } else {
        // Show immediately
        setAlpha(255);
      }
      super.onDraw(canvas);
    }
  }

  /**
   * No placeholder at this level; subclasses override this to supply one.
   */
  protected Drawable getPlaceholder(ViewMetadata metadata) {
    return null;
  }
}
