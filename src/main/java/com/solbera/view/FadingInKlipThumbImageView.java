/*
 * Supplies thumbnail placeholders for FadingInImageView: a solid-color drawable as wide as the
 * display, in 4:3 landscape or 3:4 portrait shape, picked from the klip held by the tag's
 * KlipThumbViewMetadata. Each placeholder is built lazily once per view. setImageDrawable swaps a
 * null drawable for the matching placeholder, so clearing the image shows a placeholder whenever a
 * klip is known.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.solbera.R;
import com.solbera.view.utils.DisplayUtils;

public final class FadingInKlipThumbImageView extends FadingInImageView {

  private Drawable portraitPlaceholder;
  private Drawable landscapePlaceholder;

  public FadingInKlipThumbImageView(Context context) {
    super(context);
  }
  
  @Override
  protected Drawable getPlaceholder(ViewMetadata metadata) {
    Drawable drawable = null;
    if (metadata != null) {
      // The tag must be a KlipThumbViewMetadata; without a klip no placeholder is returned and the
      // base class draws nothing in its place.
      if (((KlipThumbViewMetadata) metadata).getKlip() != null) {
        if (((KlipThumbViewMetadata) metadata).getKlip().isPortrait()) {
          drawable = getPortraitPlaceholder();
        } else {
          drawable = getLandscapePlaceholder();
        }
      }
    }
    return drawable;
  }

  public Drawable getLandscapePlaceholder() {
    if(landscapePlaceholder == null) {
      // A ColorDrawable reports no intrinsic size, so these overrides give it one for measuring;
      // e.g. on a 720 px wide display the landscape placeholder reports 720 by 540 and the
      // portrait one 720 by 960.
      landscapePlaceholder = new ColorDrawable(getContext().getResources().getColor(R.color.KLIP_PLACEHOLDER_COLOR)) {
        @Override
        public int getIntrinsicHeight() {
          return DisplayUtils.getDisplayWidth(getContext()) * 3 / 4;
        }
        @Override
        public int getIntrinsicWidth() {
          return DisplayUtils.getDisplayWidth(getContext());
        }
      };
    }
    return landscapePlaceholder;
  }

  public Drawable getPortraitPlaceholder() {
    if(portraitPlaceholder == null) {
      portraitPlaceholder = new ColorDrawable(getContext().getResources().getColor(R.color.KLIP_PLACEHOLDER_COLOR)) {
        @Override
        public int getIntrinsicHeight() {
          return DisplayUtils.getDisplayWidth(getContext()) * 4 / 3;
        }
        @Override
        public int getIntrinsicWidth() {
          return DisplayUtils.getDisplayWidth(getContext());
        }
      };
    }
    return portraitPlaceholder;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    if(drawable == null) {
      KlipThumbViewMetadata metadata = (KlipThumbViewMetadata) getTag();
      if (metadata != null && metadata.getKlip() != null) {
        if (metadata.getKlip().isPortrait()) {
          drawable = getPortraitPlaceholder();
        } else {
          drawable = getLandscapePlaceholder();
        }
      }
    }
    // With no tag or no klip, a null drawable is passed on unchanged.
    super.setImageDrawable(drawable);
  }
}
