/*
 * Builds the cells that show a user's klips. Each cell is a vertical LinearLayout that wraps a
 * RelativeLayout, with the thumbnail filling it and a play icon centred on top. getView either
 * reuses a recycled cell, finding its two images by id, or builds a new one. It then resets or
 * creates the KlipThumbViewMetadata tag, releases any klip bitmap the cell still holds, and shows
 * the klip's placeholder. Clicks on a thumbnail go to the base class's click listener along with a
 * rectangle from the cell's position. Touches go to a single seek listener that the adapter
 * creates on first use, which also keeps the scrub count.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapLoader;
import com.solbera.model.domain.Klip;
import com.solbera.view.utils.DisplayUtils;

import java.util.List;

/**
 * Adds a hand-built cell layout and touch-based seeking to the base klip list adapter.
 */
public class UserKlipListAdapter extends BasicKlipListAdapter {

    /**
     * Pixel padding read from MOSAIC_VIEW_PADDING on the first getPadding call and kept after
     * that; it is null until then.
     */
    private Integer padding;
    /**
     * Created on first use, then set as the touch listener of every thumbnail this adapter binds,
     * so all cells share one instance and one scrub count.
     */
    private KlipThumbSeekListener klipThumbSeekListener;

    public UserKlipListAdapter(Context context, List<Klip> klips, BitmapLoader bitmapLoader) {
        super(context, klips, bitmapLoader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Out-of-range positions return null instead of throwing, so callers must cope with having
        // no view.
        if (position < 0 || position >= getCount()) {
            return null;
        }

        View view = convertView;

        final Klip klip = getItem(position);
        ImageView klipThumb = null;
        ImageView playButton = null;

        // A recycled cell already holds both image views, found through the ids given to them when
        // the cell was built.
        if (view != null) {
            klipThumb = (ImageView) view.findViewById(R.id.klipThumb);
            playButton = (ImageView) view.findViewById(R.id.playButton);
        } else {
            LinearLayout viewWrapper = new LinearLayout(getContext());
            LinearLayout.LayoutParams viewWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            viewWrapper.setLayoutParams(viewWrapperParams);
            viewWrapper.setOrientation(LinearLayout.VERTICAL);
            // Left and right padding equal the dimension, bottom padding is twice it and top is
            // zero; a 8px dimension gives 8, 0, 8, 16.
            viewWrapper.setPadding(getPadding(), 0, getPadding(), getPadding() * 2);

            RelativeLayout thumbNailWrapper = new RelativeLayout(getContext());
            LinearLayout.LayoutParams thumbNailWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            thumbNailWrapper.setLayoutParams(thumbNailWrapperParams);
            viewWrapper.addView(thumbNailWrapper);

            klipThumb = new ImageView(getContext());
            klipThumb.setId(R.id.klipThumb);
            // Aligned to all four parent edges so the thumbnail fills the wrapper;
            // adjustViewBounds with FIT_START keeps the aspect ratio and pins the image to the
            // top-left corner.
            RelativeLayout.LayoutParams klipThumbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            klipThumbParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            klipThumbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            klipThumbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            klipThumbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            klipThumb.setLayoutParams(klipThumbParams);
            klipThumb.setAdjustViewBounds(true);
            klipThumb.setScaleType(ImageView.ScaleType.FIT_START);

            thumbNailWrapper.addView(klipThumb);

            LinearLayout playButtonLayout = new LinearLayout(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playButtonLayout.setLayoutParams(layoutParams);
            playButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            playButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // With a weight sum of 1.0 and a play button weight of 0.2, the icon takes a fifth of
            // the row width, e.g. 100px of a 500px row, centred horizontally.
            playButtonLayout.setWeightSum(1.0f);
            thumbNailWrapper.addView(playButtonLayout);

            playButton = new ImageView(getContext());
            playButton.setId(R.id.playButton);
            // Width is 0 so that only the weight decides how wide the icon is.
            LinearLayout.LayoutParams playButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            playButtonParams.weight = .2f;
            playButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            playButton.setLayoutParams(playButtonParams);
            playButton.setAdjustViewBounds(true);
            // Chooses a play icon drawable by display width; the first two choices share one
            // drawable and so do the last two.
            playButton.setImageResource(DisplayUtils.selectForDisplayWidth(getContext(), R.drawable.playicon_480, R.drawable.playicon_480, R.drawable.playicon_720, R.drawable.playicon_800, R.drawable.playicon_800));
            playButtonLayout.addView(playButton);

            view = viewWrapper;
        }

        KlipThumbViewMetadata klipThumbViewMetadata = null;
        // The tag is set only when a cell is first built, so a non-null tag means a recycled cell
        // whose old klip bitmap must be released and cleared before it shows a new klip.
        if (view.getTag() != null) {
            klipThumbViewMetadata = (KlipThumbViewMetadata) view.getTag();
            if (klipThumbViewMetadata.getKlipBitmap() != null) {
                AsyncBitmapLoader.releaseBitmap(klipThumbViewMetadata.getKlipBitmap());
                klipThumbViewMetadata.setKlipBitmap(null);
                klipThumbViewMetadata.getKlipThumb().setImageDrawable(null);
            }
            // Rebinds the metadata to the new item and resets its visible flag, timestamp and
            // recyclable flag, so no state from the previous klip carries over.
            klipThumbViewMetadata.setItemPosition(position);
            klipThumbViewMetadata.setKlip(klip);
            klipThumbViewMetadata.setKlipThumb(klipThumb);
            klipThumbViewMetadata.setViewVisibleSilent(false);
            klipThumbViewMetadata.setTimestamp(0L);
            klipThumbViewMetadata.setKlipThumbRecyclable(true);
        } else {
            // On first build the same metadata object tags both the cell and the thumbnail, so the
            // click and touch handlers can reach it from either view; this adapter is passed as
            // both of the last two arguments.
            klipThumbViewMetadata = new KlipThumbViewMetadata(position, klip, klipThumb, this, this);
            view.setTag(klipThumbViewMetadata);
            klipThumb.setTag(klipThumbViewMetadata);
        }

        // Set on both the recycled and the new path, so the metadata always points at this cell's
        // play icon.
        klipThumbViewMetadata.setPlayButton(playButton);

        // Captured so the click handler can use the cell's position within its parent, not the
        // thumbnail's.
        final View finalView = view;
        klipThumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ImageView klipThumb = (ImageView) view;
                KlipThumbViewMetadata metadata = (KlipThumbViewMetadata) klipThumb.getTag();

                if (getKlipThumbClickedListener() != null && metadata != null) {
                    // Marks the thumbnail as not recyclable before handing it to the listener;
                    // getView sets the flag back to true the next time the cell is rebound.
                    metadata.setKlipThumbRecyclable(false);

                    // The rectangle takes its origin from the cell and its size from the
                    // thumbnail, e.g. a cell at (10, 200) with a 300x400 thumbnail gives Rect(10,
                    // 200, 310, 600).
                    int left = finalView.getLeft();
                    int top = finalView.getTop();
                    int right = left + view.getWidth();
                    int bottom = top + view.getHeight();

                    getKlipThumbClickedListener().handleKlipThumbClicked((ImageView) view, metadata.getKlip(), new Rect(left, top, right, bottom));
                }
            }
         });
        
        // Every thumbnail gets the same seek listener, so scrubs on any cell add to one count.
        klipThumb.setOnTouchListener(getKlipThumbSeekListener());
        // Each bind ends with the klip's placeholder drawable in the thumbnail.
        klipThumb.setImageDrawable(getPlaceholder(klip));

        return view;
    }

    @Override
    public void viewTouched(View view, MotionEvent motionEvent) {
        // Passes a touch the cell received on to its thumbnail so the seek listener sees it; a tag
        // that isn't klip metadata, or metadata with no thumbnail, is ignored.
        Object tagObject = view.getTag();
        if (tagObject != null && tagObject instanceof KlipThumbViewMetadata) {
            KlipThumbViewMetadata metadata = (KlipThumbViewMetadata)tagObject;
            if (metadata != null && metadata.getKlipThumb() != null) {
                metadata.getKlipThumb().dispatchTouchEvent(motionEvent);
            }
        }

    }

    private KlipThumbSeekListener getKlipThumbSeekListener() {
        if (klipThumbSeekListener == null) {
            // The cast means the adapter's context must be an Activity; any other context throws
            // ClassCastException here.
            klipThumbSeekListener = new KlipThumbSeekListener(getBitmapCache(), (Activity) getContext());
        }
        return klipThumbSeekListener;
    }
    
    private int getPadding() {
        if (padding == null)
            padding = getContext().getResources().getDimensionPixelSize(R.dimen.MOSAIC_VIEW_PADDING);
        return padding;
    }

    @Override
    public int getScrubCount() {
        // Delegates to the shared seek listener, creating it if no cell has been bound yet.
        return getKlipThumbSeekListener().getScrubCount();
    }

    @Override
    public void resetScrubCount() {
        getKlipThumbSeekListener().resetScrubCount();
    }

}
