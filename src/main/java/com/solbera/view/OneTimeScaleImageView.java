package com.solbera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.solbera.view.utils.DisplayUtils;

/**
 * This class extends the image view to take a non scaled Bitmap and only scale it when a size is imposed to it.
 * 
 */
public class OneTimeScaleImageView extends ImageView {

  /**
   * Pending unscaled bitmap. It is nulled after the single scaling, so later measures keep the
   * scaled image.
   */
  private Bitmap nonScaledImageBitmap;

  public OneTimeScaleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public OneTimeScaleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OneTimeScaleImageView(Context context) {
    super(context);
  }

  /*
   *
   * This scales the image on request, so we don't scale it up until we know for sure we can get a max size for it. For
   * example, we can't know when it is wrap content
   *
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Only if we got an image to give
    if (nonScaledImageBitmap != null) {
      int nonScaledImageWidth, nonScaledImageHeight;

      nonScaledImageWidth = nonScaledImageBitmap.getWidth();
      nonScaledImageHeight = nonScaledImageBitmap.getHeight();

      int viewWidth = -1;
      int viewHeight = -1;

      // The idea is that the size check is only necessary when the image needs to be scaled
      Bitmap bm = nonScaledImageBitmap;

      // check view height requirements
      switch (MeasureSpec.getMode(heightMeasureSpec)) {
      // Only an EXACTLY spec gives a size. AT_MOST and UNSPECIFIED leave -1.
      case MeasureSpec.EXACTLY:
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        break;
      default:
        break;
      }

      // check view width requirements
      switch (MeasureSpec.getMode(widthMeasureSpec)) {
      case MeasureSpec.EXACTLY:
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        break;
      default:
        break;
      }

      // The display dimensions limit when the image gets scaled
      final int displayWidth = DisplayUtils.getDisplayWidth(getContext());
      final int displayHeight = DisplayUtils.getDisplayHeight(getContext());

      // Scales only when at least one side is fixed and both sides pass the display check.
      // Otherwise the bitmap is shown unscaled and kept for a later measure.
      if ((viewHeight != -1 || viewWidth != -1) && viewHeight <= displayHeight && viewWidth <= displayWidth) {
        // We need to create a resized version (give the exact requirements)
        float bitmapScaleX;
        if (viewWidth != -1) {
          bitmapScaleX = (float) viewWidth / (float) nonScaledImageWidth;
        } else {
          // In case there was no width specified, we calculate the proportional width
          bitmapScaleX = (float) (viewHeight * nonScaledImageWidth) / nonScaledImageHeight / nonScaledImageWidth;
        }

        float bitmapScaleY;
        if (viewHeight != -1) {
          bitmapScaleY = (float) viewHeight / (float) nonScaledImageHeight;
        } else {
          // In case there was no height specified, we calculate the proportional height
          bitmapScaleY = (float) (viewWidth * nonScaledImageHeight) / nonScaledImageWidth / nonScaledImageHeight;
        }

        // Create a matrix for the resize manipulation
        Matrix matrix = new Matrix();

        // resize the bit map
        matrix.setScale(bitmapScaleX, bitmapScaleY);

        // recreate the resized bitmap and set it on the resized image holder.
        Bitmap resizedBitmap = Bitmap.createBitmap(nonScaledImageBitmap, 0, 0, nonScaledImageWidth, nonScaledImageHeight, matrix, false);
        // Output size is the source size times the scale, so 400x100 at 2.0 becomes 800x200.
        bm = resizedBitmap;
        // Mark the image as already scaled.
        nonScaledImageBitmap = null;
      }

      // Calls super so the override doesn't store the bitmap again as pending.
      super.setImageBitmap(bm);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * <p>
   * This will set the bitmap to scale if the size of the view is imposed to it
   * </p>
   */
  @Override
  public void setImageBitmap(Bitmap bm) {
    if (bm != null) {
      nonScaledImageBitmap = bm;
      
      // If the view was already measured, it is measured again with the old height fixed and an
      // UNSPECIFIED width, so the new bitmap is scaled to that height right away.
      if(getMeasuredHeight() != 0){
        forceLayout();
        final int inDesiredHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY );
        measure(0, inDesiredHeight);
      }
    }else{
      super.setImageBitmap(null);
    }
  }

  /**
   * Clears the shown image without touching the pending bitmap.
   */
  public void clearImageBitmap(){
    super.setImageBitmap(null);
    
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

}
