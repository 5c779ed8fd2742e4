/*
 * Builds mosaic cells for a list of klips and ties each cell's thumbnail bitmap to whether the
 * cell is visible. Each cell is a padded vertical container holding a full-width thumbnail with a
 * play icon centred over it. getView creates or reuses a cell, resets its KlipThumbViewMetadata
 * and shows a coloured placeholder shaped by the klip's orientation. onVisibilityChanged, this
 * adapter's VisibilityChangedListener callback, starts a bitmap load when a cell becomes visible
 * and undoes it when the cell is hidden. recycleView and releaseView also cancel the load and free
 * the bitmap, which must be released through AsyncBitmapLoader before it is replaced or dropped.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.model.domain.Klip;
import com.solbera.view.utils.DisplayUtils;

import java.util.List;

public class BasicKlipListAdapter extends ArrayAdapter<Klip> implements MosaicListAdapter, VisibilityChangedListener {

	/**
	 * Supplies klip thumbnails; onVisibilityChanged asks it for each visible cell and keeps the
	 * returned task in the metadata so it can be cancelled later.
	 */
	private BitmapLoader bitmapCache;
	private OnKlipThumbClickedListener klipThumbClickedListener;
	/**
	 * Both placeholders are built lazily and then shared by every cell of that orientation.
	 */
	private Drawable landscapePlaceholder;
	private Drawable portraitPlaceholder;
	
	/**
	 * Horizontal cell padding in pixels, read from resources once by getPadding; it stays null
	 * until first use.
	 */
	private Integer padding;


	public BasicKlipListAdapter(Context context, List<Klip> klips, BitmapLoader bitmapCache) {
		super(context, 0, klips);
		this.bitmapCache = bitmapCache;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A position outside 0..getCount()-1 yields a null view instead of reaching getItem.
		if (position >= 0 && position < getCount()) {
			Klip klip = getItem(position);

			ImageView klipThumb;
			ImageView playButton;

			if (view != null) {
				// view can be re-used
				klipThumb = (ImageView)view.findViewById(R.id.klipThumb);
				playButton = (ImageView)view.findViewById(R.id.playButton);
			} else {
				// The cell tree is a padded vertical LinearLayout holding a RelativeLayout, with
				// the thumbnail filling it and a centred horizontal row on top that holds the play
				// icon.
				final LinearLayout linearLayout = new LinearLayout(getContext());
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setPadding(getPadding(), 0, getPadding(), 0);

				final RelativeLayout relativeLayout = new RelativeLayout(getContext());
				relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));
				linearLayout.addView(relativeLayout);

				klipThumb = new ImageView(getContext());
				klipThumb.setId(R.id.klipThumb);
				RelativeLayout.LayoutParams klipThumbLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
				klipThumbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				klipThumbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				klipThumbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				klipThumbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				klipThumb.setLayoutParams(klipThumbLayoutParams);
				// With WRAP_CONTENT height, adjustViewBounds lets the thumbnail's height follow
				// the drawable's aspect ratio, so the placeholder's intrinsic size sets the cell
				// height until the bitmap arrives.
				klipThumb.setAdjustViewBounds(true);
				klipThumb.setScaleType(ScaleType.FIT_START);
				relativeLayout.addView(klipThumb);

				final LinearLayout playButtonLayout = new LinearLayout(getContext());
				RelativeLayout.LayoutParams playButtonlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
				playButtonlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				playButtonLayout.setLayoutParams(playButtonlayoutParams);
				playButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
				playButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				// With a weight sum of 1 and a width of 0, a weight of 0.2 gives the play icon one
				// fifth of the row's width, centred.
				playButtonLayout.setWeightSum(1f);
				relativeLayout.addView(playButtonLayout);

				playButton = new ImageView(getContext());
				playButton.setId(R.id.playButton);
				LinearLayout.LayoutParams playButtonLayoutParams = new LinearLayout.LayoutParams(0,  LayoutParams.WRAP_CONTENT);
				playButtonLayoutParams.weight = 0.2f;
				playButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

				playButton.setLayoutParams(playButtonLayoutParams);
				playButton.setAdjustViewBounds(true);
				// The play icon drawable is chosen by display width; DisplayUtils decides which of
				// the five arguments applies.
				playButton.setImageResource(DisplayUtils.selectForDisplayWidth(getContext(),
						R.drawable.playicon_480,
						R.drawable.playicon_480,
						R.drawable.playicon_720,
						R.drawable.playicon_800,
						R.drawable.playicon_800));
				playButtonLayout.addView(playButton);

				view = linearLayout;
			}

			KlipThumbViewMetadata metadata;
			
			if (view.getTag() != null) {
				// view was re-used
				metadata = (KlipThumbViewMetadata)view.getTag();

				// cleanup first
				if (metadata.getKlipBitmap() != null) {
					// The previous klip's bitmap is released before the cell shows a new klip, so
					// the reused ImageView does not keep referencing it.
					AsyncBitmapLoader.releaseBitmap(metadata.getKlipBitmap());
					metadata.setKlipBitmap(null);
					metadata.getKlipThumb().setImageDrawable(null);
				}

				metadata.setItemPosition(position);
				metadata.setKlip(klip);
				metadata.setKlipThumb(klipThumb);
				// Resets visibility through the silent setter and clears the timestamp that
				// bitmapAvailable sets when a bitmap lands.
				metadata.setViewVisibleSilent(false);
				metadata.setTimestamp(0);
				
				// Cancels the previous klip's load; its isStillNeeded also reports false now,
				// because the klip and position were just replaced.
				CancellableTask task = metadata.getKlipAsyncBitampLoaderTask();
				if (task != null) {
					task.cancel(true);
					metadata.setKlipAsyncBitampLoaderTask(null);
				}
				
				metadata.setKlipAsyncBitampLoaderTask(null);
			} else {
				// view can't be re-used
				metadata = new KlipThumbViewMetadata(position, klip, klipThumb, this, this);
				// The cell and its thumbnail share the same metadata: the click listener reads it
				// from the thumbnail, and the recycle and release methods read it from the cell.
				view.setTag(metadata);
				klipThumb.setTag(metadata);
			}

			// Set on both branches, since the metadata constructor does not take the play button.
			metadata.setPlayButton(playButton);

			final View finalView = view;
			// The listener reads the klip from the thumbnail's tag at click time, so a reused cell
			// reports the klip it currently shows.
			klipThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					ImageView thumb = (ImageView)view;
					KlipThumbViewMetadata metadata = (KlipThumbViewMetadata)thumb.getTag();
					if (klipThumbClickedListener != null && metadata != null) {
						// The rect is the cell origin plus its padding, sized by the thumbnail; a
						// cell at left 0 and top 300 with padding 16 and a 448x336 thumbnail gives
						// (16,300)-(464,636), since the top padding is 0.
						int x1 = finalView.getLeft() + finalView.getPaddingLeft();
						int y1 = finalView.getTop() + finalView.getPaddingTop();
						int x2 = x1 + view.getWidth();
						int y2 = y1 + view.getHeight();

						klipThumbClickedListener.handleKlipThumbClicked((ImageView)view, metadata.getKlip(), new Rect(x1, y1, x2, y2));
					}
				}
			});

			// The bitmap load starts from onVisibilityChanged, not here, so a freshly bound cell
			// shows the placeholder first.
			klipThumb.setImageDrawable(getPlaceholder(klip));
		} else {
			view = null;
		}

		return view;
	}

	/**
	 * When the cell becomes visible, this requests the thumbnail and stores the task; when it is
	 * hidden, it cancels that task, releases the bitmap and clears the image.
	 */
	@Override
	public void onVisibilityChanged(ViewMetadata viewMetadata, boolean visible) {
		KlipThumbViewMetadata ktvMetadata = (KlipThumbViewMetadata)viewMetadata;

		if (visible) {
			final int itemPosition = viewMetadata.getItemPosition();
			final Klip klip = ktvMetadata.getKlip();

			// The adapter's context must be an Activity, or this cast throws.
			CancellableTask task = bitmapCache.loadKlipThumbnail(ktvMetadata.getKlip(), (Activity)getContext(), new BitmapAvalabilityCallback() {
				@Override
				public boolean isStillNeeded() {
					// Compares the position and klip captured at request time, so this reports
					// false once the cell is hidden or rebound to another item.
					return viewMetadata.getItemPosition() == itemPosition && viewMetadata.isVisible() && klip == ktvMetadata.getKlip();
				}

				@Override
				public void bitmapNotYetAvailable() {
					ktvMetadata.getKlipThumb().setImageDrawable(getPlaceholder(klip));
				}

				@Override
				public void bitmapNotAvailable() {
				}
				
				@Override
				public void bitmapAvailable(Bitmap bitmap) {
					// Any bitmap the cell already holds is released before the new one is stored.
					if (ktvMetadata.getKlipBitmap() != null) {
						AsyncBitmapLoader.releaseBitmap(ktvMetadata.getKlipBitmap());
						ktvMetadata.setKlipBitmap(null);
					}

					ktvMetadata.setKlipBitmap(bitmap);
					ktvMetadata.getKlipThumb().setImageBitmap(bitmap);
				
					// Records when the bitmap was shown; getView resets it to 0 on reuse.
					ktvMetadata.setTimestamp(System.currentTimeMillis());
					
					// Redraws the container, if the metadata has one, so the new bitmap appears.
					if (viewMetadata.getContainer() != null) {
						viewMetadata.getContainer().invalidate();
					}
				}
			});
			ktvMetadata.setKlipAsyncBitampLoaderTask(task);
		} else {
			// hide view
			CancellableTask task = ktvMetadata.getKlipAsyncBitampLoaderTask();
			
			// first cancel any loading tasks
			if (task != null) {
				task.cancel(true);
				ktvMetadata.setKlipAsyncBitampLoaderTask(null);
			}

			// then cleanup bitmap and placeholder
			if (ktvMetadata.getKlipBitmap() != null) {
				AsyncBitmapLoader.releaseBitmap(ktvMetadata.getKlipBitmap());
				ktvMetadata.setKlipBitmap(null);
			}
			ktvMetadata.getKlipThumb().setImageDrawable(null);

		}
	}

	/**
	 * Detaches the cell from its klip by cancelling the load, freeing the bitmap, asking both
	 * thumbnail sources to stop loading, then clearing the position and klip. The tag must be a
	 * KlipThumbViewMetadata that still has a klip.
	 */
	@Override
	public void recycleView(View view) {
		KlipThumbViewMetadata metadata = (KlipThumbViewMetadata)view.getTag();
		CancellableTask task = metadata.getKlipAsyncBitampLoaderTask();

		// first cancel any loading tasks
		if (task != null) {
			task.cancel(true);
			metadata.setKlipAsyncBitampLoaderTask(null);
		}

		metadata.getKlipThumb().setImageBitmap(null);
		
		if (metadata.getKlipBitmap() != null) {
			AsyncBitmapLoader.releaseBitmap(metadata.getKlipBitmap());
			metadata.setKlipBitmap(null);
		}
		
		// A position of -1 never equals a position captured by isStillNeeded, and neither does the
		// null klip set below, so late results for this cell are refused.
		metadata.setItemPosition(-1);
		metadata.getKlip().getFirstThumbnail().attemptCancelLoading();
		metadata.getKlip().getOtherThumbnails().attemptCancelLoading();
		metadata.setKlip(null);
	}

	/**
	 * Forwards a click on the cell to its thumbnail, so the listener set in getView runs; the x
	 * and y values are not used.
	 */
	@Override
	public void viewClicked(View view, int x, int y) {
		if (view.getTag() != null && view.getTag() instanceof KlipThumbViewMetadata) {
			KlipThumbViewMetadata viewMetadata = (KlipThumbViewMetadata)view.getTag();
			if (viewMetadata != null && viewMetadata.getKlipThumb() != null) {
				viewMetadata.getKlipThumb().performClick();
			}
		}
	}

	@Override
	public void viewTouched(View view, MotionEvent event) {
		// no-op
	}

	/**
	 * Unlike recycleView, this keeps the klip and position so reloadView can show the same klip
	 * again. The placeholder is restored only when a bitmap was actually held.
	 */
	@Override
	public void releaseView(View view) {
		KlipThumbViewMetadata metadata = (KlipThumbViewMetadata)view.getTag();
		CancellableTask task = metadata.getKlipAsyncBitampLoaderTask();

		// first cancel any loading tasks
		if (task != null) {
			task.cancel(true);
			metadata.setKlipAsyncBitampLoaderTask(null);
		}

		// then cleanup bitmap and placeholder
		if (metadata.getKlipBitmap() != null) {
			AsyncBitmapLoader.releaseBitmap(metadata.getKlipBitmap());
			metadata.setKlipBitmap(null);
			metadata.getKlipThumb().setImageDrawable(getPlaceholder(metadata.getKlip()));
		}
		metadata.getKlip().getFirstThumbnail().attemptCancelLoading();
		metadata.getKlip().getOtherThumbnails().attemptCancelLoading();
		
		metadata.setViewVisibleSilent(false);
	}

	/**
	 * Counterpart of releaseView: it marks the metadata visible again through the non-silent
	 * setter.
	 */
	@Override
	public void reloadView(View view) {
		KlipThumbViewMetadata metadata = (KlipThumbViewMetadata)view.getTag();
		metadata.setViewVisible(true);
	}

	public void setKlipThumbClickedListener(OnKlipThumbClickedListener klipThumbClickedListener) {
		this.klipThumbClickedListener = klipThumbClickedListener;
	}

	/**
	 * No scrubbing is tracked here, so the count is always 0.
	 */
	@Override
	public int getScrubCount() {
		return 0;
	}

	@Override
	public void resetScrubCount() {
		// no-op
	}

	protected BitmapLoader getBitmapCache() {
		return bitmapCache;
	}

	protected OnKlipThumbClickedListener getKlipThumbClickedListener() {
		return klipThumbClickedListener;
	}

	private int getPadding() {
		if (padding == null) {
			padding = getContext().getResources().getDimensionPixelSize(R.dimen.MOSAIC_VIEW_PADDING);
		}
		return padding;
	}

	/**
	 * Portrait klips get the taller 3:4 placeholder, and all other klips get the wide 4:3 one.
	 */
	protected Drawable getPlaceholder(Klip klip) {
		return klip.isPortrait() ? getPortraitPlaceholder() : getLandscapePlaceholder();
	}

	private Drawable getLandscapePlaceholder() {
		if (landscapePlaceholder == null) {
			// The intrinsic size is computed from the current display width on each call; a width
			// of 1080 gives 1080x810.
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

	private Drawable getPortraitPlaceholder() {
		if (portraitPlaceholder == null) {
			// Integer division truncates: a width of 1080 gives a height of 1440, and a width of
			// 800 gives 1066.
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

}
