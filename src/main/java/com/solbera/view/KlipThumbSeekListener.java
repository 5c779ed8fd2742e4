/*
 * Lets the user scrub through a clip's extra thumbnails by dragging across its thumbnail image.
 * The touched view's tag holds the per-item state: the thumbnail and play button views, the shown
 * bitmap and the pending load task. Down and move events map the finger's x to one of the extra
 * thumbnails and load it asynchronously, cancelling the previous load. Lifting, cancelling, or
 * moving past the last thumbnail brings back the play button and reloads the clip's main
 * thumbnail, counting one scrub each time an extra thumbnail had been shown.
 */
package com.solbera.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Thumbnail;

import java.util.List;

public class KlipThumbSeekListener implements View.OnTouchListener {

    private Activity activity;

    private BitmapLoader bitmapCache;

    /**
     * Number of times a scrub ended with an extra thumbnail on screen; callers read and clear it
     * through the accessors below.
     */
    private int scrubCount;

    public KlipThumbSeekListener(BitmapLoader bitmapCache, Activity activity) {
        this.bitmapCache = bitmapCache;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The tag must be a KlipThumbViewMetadata or null, because any other tag makes this cast
        // throw. Every event is consumed, even when there is no clip.
        final KlipThumbViewMetadata viewMetadata = (KlipThumbViewMetadata) view.getTag();
        if (viewMetadata != null && viewMetadata.getKlip() != null) {
            final Klip klip = viewMetadata.getKlip();
            final ImageView playButton = viewMetadata.getPlayButton();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // hide play button
                List<Thumbnail> otherThumbnails = klip.getOtherThumbnails().getReference();
                final ImageView klipThumb = viewMetadata.getKlipThumb();
                if (otherThumbnails != null) {
                    // Splits the width into size + 1 slots, and the last slot stands for the main
                    // thumbnail. Example: with 4 extra thumbnails and width 201, x 100 gives 5 *
                    // 100 / 200 = 2.5, truncated to 2; x 190 gives 4.75, so index 4, which is out
                    // of range and ends the scrub. The cast truncates toward zero, so a slightly
                    // negative x still yields 0.
                    int index = (int) (((otherThumbnails.size() + 1) * event.getX()) / (klipThumb.getWidth() - 1));
                    if (index >= 0 && index < otherThumbnails.size()) {
                        // Only the load for the latest drag position should finish, so any earlier
                        // pending load for this view is cancelled first.
                        CancellableTask task = viewMetadata.getKlipAsyncBitampLoaderTask();
                        if (task != null) {
                            task.cancel(true);
                        }
                        task = bitmapCache.loadKlipOtherThumbnail(klip, otherThumbnails.get(index), activity, new BitmapAvalabilityCallback() {

                            @Override
                            public boolean isStillNeeded() {
                                return true;
                            }

                            @Override
                            public void bitmapNotYetAvailable() {
                            }

                            @Override
                            public void bitmapNotAvailable() {
                            }

                            @Override
                            public void bitmapAvailable(Bitmap bitmap) {
                                if (playButton != null) {
                                    playButton.setVisibility(View.GONE);
                                }
                                // The previous bitmap is released only if the metadata marks it
                                // recyclable, and it is cleared before the new one is stored.
                                if (viewMetadata.getKlipBitmap() != null && viewMetadata.isKlipThumbRecyclable()) {
                                    AsyncBitmapLoader.releaseBitmap(viewMetadata.getKlipBitmap());
                                    viewMetadata.setKlipBitmap(null);
                                }
                                // Marking the view as not showing its first image is what later
                                // makes endScrub reload the main thumbnail.
                                viewMetadata.setFirstImage(false);
                                klipThumb.setImageBitmap(bitmap);
                                viewMetadata.setKlipBitmap(bitmap);
                                if (viewMetadata.getContainer() != null) {
                                    viewMetadata.getContainer().invalidate();
                                }
                            }
                        });
                        viewMetadata.setKlipAsyncBitampLoaderTask(task);
                    } else {
                        endScrub(viewMetadata, playButton);
                    }
                } else {
                    // lazy load
                    bitmapCache.loadKlipOtherThumbnail(klip, null, activity, null);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endScrub(viewMetadata, playButton);
                break;
            }
        }
        return true;
    }

    /**
     * Runs on every up, cancel or out-of-range move, but reloads and counts only while an extra
     * thumbnail is showing. Setting the flag first stops repeated calls from starting more loads.
     */
    private void endScrub(final KlipThumbViewMetadata viewMetadata, final ImageView playButton) {
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
        }
        if (!viewMetadata.isFirstImage()) {
            viewMetadata.setFirstImage(true);
            loadKlipThumbnail(viewMetadata);
            scrubCount++;
        }
    }

    private void loadKlipThumbnail(final KlipThumbViewMetadata viewMetadata) {
        // Captured so the callback can tell whether the view was reused for another item before
        // the bitmap arrived.
        final int itemPosition = viewMetadata.getItemPosition();
        bitmapCache.loadKlipThumbnail(viewMetadata.getKlip(), activity, new BitmapAvalabilityCallback() {

            @Override
            public boolean isStillNeeded() {
                // Drops the result if the metadata now belongs to a different position or is no
                // longer visible.
                return viewMetadata.getItemPosition() == itemPosition && viewMetadata.isVisible();
            }

            @Override
            public void bitmapNotYetAvailable() {
            }

            @Override
            public void bitmapNotAvailable() {
            }

            @Override
            public void bitmapAvailable(Bitmap bitmap) {
                    if (viewMetadata.getKlipBitmap() != null && viewMetadata.isKlipThumbRecyclable()) {
                        AsyncBitmapLoader.releaseBitmap(viewMetadata.getKlipBitmap());
                        viewMetadata.setKlipBitmap(null);
                    }
                    viewMetadata.setKlipBitmap(bitmap);
                    viewMetadata.getKlipThumb().setImageBitmap(bitmap);
                    viewMetadata.setFirstImage(true);
                    if (viewMetadata.getContainer() != null) {
                        viewMetadata.getContainer().invalidate();
                    }
            }
        }, true);
    }

    public int getScrubCount() {
        return scrubCount;
    }

    public void resetScrubCount() {
        scrubCount = 0;
    }

}
