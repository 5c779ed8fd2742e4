/*
 * Shows users as cells containing a photo, with a rounded white frame painted over it, and a
 * single-line name below. getView builds or reuses a cell, resets or creates its UserViewMetadata
 * tag, sets the name and shows a placeholder avatar that all cells share. The real photo is loaded
 * only when onVisibilityChanged reports the cell visible. The load's callbacks check that the cell
 * still holds the same position and user, then swap the bitmap and invalidate the container.
 * Scrolling out, recycleView and releaseView cancel the pending load and release the held bitmap;
 * one overlay drawable and one placeholder drawable are shared by all cells.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.model.domain.BasicUser;
import com.solbera.view.utils.DisplayUtils;

import java.util.List;

/**
 * Adapter for any BasicUser subtype that also serves as the visibility listener for its own cells'
 * metadata.
 */
public class UserListAdapter<U extends BasicUser> extends ArrayAdapter<U> implements MosaicListAdapter, VisibilityChangedListener {
    
	/**
	 * Per-cell state set as the tag of both the cell and its thumbnail; the adapter reads and
	 * changes its package-visible fields directly.
	 */
	public static class UserViewMetadata extends ViewMetadata {
		BasicUser user;
		ImageView userThumb;
		/**
		 * Bitmap currently shown in userThumb; whenever this field is replaced or cleared, the old
		 * bitmap is first handed to AsyncBitmapLoader.releaseBitmap.
		 */
		Bitmap userBitmap;
		/**
		 * Pending photo load; it is cancelled when the cell is rebound, recycled, released or
		 * reported not visible.
		 */
		CancellableTask userAsyncBitampLoadTask;
        ListAdapter listAdapter;

		public UserViewMetadata(int position, ImageView userThumb, BasicUser user, ListAdapter listAdapter, VisibilityChangedListener vcl) {
			super(position, vcl);
			this.userThumb = userThumb;
			this.user = user;
            this.listAdapter = listAdapter;
		}

	}

	private BitmapLoader userBitmapLoader;
	/**
	 * Built once from the loader's placeholder bitmap and shared by every cell.
	 */
	private Drawable userPlaceholder;
    /**
     * Rounded frame painted over every photo, built on first draw and shared by all cells.
     */
    private ShapeDrawable overlayDrawable;
    private OnUserThumbClickedListener userThumbClickedListener;

    public UserListAdapter(Context context, List<U> _users, BitmapLoader userBitmapLoader) {
		super(context, 0, _users);
		this.userBitmapLoader = userBitmapLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (position < 0 || position >= getCount()) {
			return null;
		}
		
		final BasicUser user = getItem(position);

		ImageView userThumb;
        KlipTextView userNameView;
        // The cast assumes recycled views came from this adapter, whose cells are always
        // LinearLayouts.
        LinearLayout view = (LinearLayout) convertView;
		
		if (convertView == null) {

            final Context currentContext = getContext();

            LinearLayout viewWrapper = new LinearLayout(currentContext);
            viewWrapper.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams viewWrapperParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewWrapper.setLayoutParams(viewWrapperParams);
            int padding = currentContext.getResources().getDimensionPixelSize(R.dimen.MOSAIC_VIEW_PADDING);
            viewWrapper.setPadding(padding, padding, padding, padding);

            final int photoPadding = currentContext.getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_USER_PHOTO_PADDING);
            userThumb = new ImageView(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The frame is drawn after the image and inset horizontally by the photo
                    // padding so it lines up with the padded picture.
                    getOverlayDrawable().setBounds(photoPadding, 0, getMeasuredWidth() - photoPadding, getMeasuredHeight());
                    getOverlayDrawable().draw(canvas);
                }

                // Height follows the width minus the horizontal photo padding
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Both measure modes and the height spec are ignored; the offered width is
                    // taken as it is.
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

                    int wSize = widthSize;
                    // E.g. a width of 300 with padding 10 measures 300x280, leaving a 280x280
                    // square image area inside the horizontal padding.
                    int hSize = widthSize - 2 * photoPadding;

                    this.setMeasuredDimension(wSize, hSize);
                }
            };

			userThumb.setId(R.id.userThumb);
			ViewGroup.LayoutParams userThumbParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			userThumb.setLayoutParams(userThumbParams);
			userThumb.setPadding(photoPadding, 0, photoPadding, 0);
			// FIT_XY stretches the bitmap to fill the padded area, so the measured square decides
			// its shape.
			userThumb.setScaleType(ImageView.ScaleType.FIT_XY);
            viewWrapper.addView(userThumb);

            LinearLayout labelWrapper = new LinearLayout(currentContext);
            labelWrapper.setOrientation(LinearLayout.HORIZONTAL);
            labelWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
            labelWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewWrapper.addView(labelWrapper);

            userNameView = new KlipTextView(currentContext);
            userNameView.setId(R.id.userNameView);
            userNameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            userNameView.setSingleLine(true);
            userNameView.setEllipsize(TextUtils.TruncateAt.END);
            // Tablets and phones read different dimension resources for the name size.
            if (DisplayUtils.amIOnTablet(currentContext)) {
                userNameView.setTextSize(currentContext.getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_VIEW_USER_NAME_FONT_SIZE_TABLET));
            } else {
                userNameView.setTextSize(currentContext.getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_VIEW_USER_NAME_FONT_SIZE));
            }
            userNameView.setCustomFont("fonts/roboto_condensed.ttf");

            userNameView.setTextColor(currentContext.getResources().getColor(R.color.MOSAIC_PROFILE_VIEW_USER_NAME_COLOR));
            padding = currentContext.getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_USER_NAME_TOP_PADDING);
            userNameView.setPadding(0, padding, 0, 0);
            labelWrapper.addView(userNameView);

            view = viewWrapper;
			
		} else {
            // A recycled cell already holds both views, found by the ids set when it was built.
            userThumb = (ImageView) view.findViewById(R.id.userThumb);
            userNameView = (KlipTextView)view.findViewById(R.id.userNameView);
		}

		UserViewMetadata userViewMetadata = null;
		// A non-null tag means a recycled cell: its old bitmap is released and any load still
		// running is cancelled before the new user is bound.
		if (view.getTag() != null) {
			userViewMetadata = (UserViewMetadata) view.getTag();
			if (userViewMetadata.userBitmap != null) {
				AsyncBitmapLoader.releaseBitmap(userViewMetadata.userBitmap);
				userViewMetadata.userBitmap = null;
				if (userViewMetadata.userThumb != null) {
					userViewMetadata.userThumb.setImageDrawable(null);
				}
			}
			userViewMetadata.setItemPosition(position);
			userViewMetadata.userThumb = userThumb;
			userViewMetadata.user = user;
			userViewMetadata.setViewVisibleSilent(false);
			userViewMetadata.setTimestamp(0L);
			// Cancelling here keeps a load for the previous user from being delivered into this
			// cell.
			if (userViewMetadata.userAsyncBitampLoadTask != null) {
				userViewMetadata.userAsyncBitampLoadTask.cancel(true);
				userViewMetadata.userAsyncBitampLoadTask = null;
			}
		} else {
			userViewMetadata = new UserViewMetadata(position, userThumb, user, this, this);
			view.setTag(userViewMetadata);
			// Tagging the thumbnail lets the click handler and viewClicked reach the metadata from
			// the image itself.
			userThumb.setTag(userViewMetadata);

		}

        // The handler reads the tag at click time, so it reports whichever user is bound when the
        // click happens.
        userThumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ImageView userThumb = (ImageView) view;
                UserViewMetadata metadata = (UserViewMetadata) userThumb.getTag();

                if (userThumbClickedListener != null && metadata != null) {
                    userThumbClickedListener.handleUserThumbClicked((ImageView)view, metadata.user);
                }
            }
        });

		// Placeholder users show a name from a string resource instead of a handle.
		if (user.isPlaceholder()) {
            userNameView.setText(getContext().getString(user.getPlaceholderHandleStringId()));
		} else {
            // Uses the trimmed handle if it has any non-space character, otherwise the full name;
            // " bob " shows "bob", while a handle of only spaces falls back to the full name.
            String userNameString = (user.getHandle() != null && user.getHandle().trim().length() > 0) ? user.getHandle().trim() : user.getFullName();
            userNameView.setText(userNameString);
		}

		userThumb.setImageDrawable(getPlaceholder());
		return view;
	}

	private Drawable getOverlayDrawable() {
        if (overlayDrawable == null) {

            int roundCorner = getContext().getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_VIEW_USER_PHOTO_ROUND_CORNER_RADIUS);
            // Square outer edges with an inner cutout inset 1px and rounded by the given radius;
            // painted white over the photo, it covers the corners so the picture appears rounded.
            RoundRectShape rr = new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, new RectF(1, 1, 1, 1), new float[] { roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner, roundCorner });
            overlayDrawable = new ShapeDrawable(rr);

            overlayDrawable.getPaint().setColor(Color.WHITE);
        }
		return overlayDrawable;
	}

	private Drawable getPlaceholder() {
		if (userPlaceholder == null) {
			// Built lazily from the loader's avatar_empty_128 placeholder bitmap.
			userPlaceholder = new BitmapDrawable(getContext().getResources(), userBitmapLoader.getPlaceholderBitmap(getContext(), R.drawable.avatar_empty_128));
		}
		return userPlaceholder;
	}

	@Override
	public void recycleView(View view) {
		// Fully detaches the cell: the position becomes -1 and the user becomes null, so any
		// pending isStillNeeded check fails; the metadata must still hold a user when this is
		// called.
		UserViewMetadata userViewMetadata = (UserViewMetadata) view.getTag();
		if (userViewMetadata.userAsyncBitampLoadTask != null) {
			userViewMetadata.userAsyncBitampLoadTask.cancel(true);
			userViewMetadata.userAsyncBitampLoadTask = null;
		}
		if (userViewMetadata.userBitmap != null) {
			AsyncBitmapLoader.releaseBitmap(userViewMetadata.userBitmap);
			userViewMetadata.userBitmap = null;
		}
		userViewMetadata.userThumb.setImageBitmap(null);
		userViewMetadata.setItemPosition(-1);
		userViewMetadata.user.getUserPhoto().attemptCancelLoading();
		userViewMetadata.user = null;
		
	}

	/**
	 * Touches need no handling here; taps arrive through viewClicked.
	 */
	@Override
	public void viewTouched(View view, MotionEvent motionEvent) {
	}

	@Override
	public void viewClicked(View view, int x, int y) {
		// The point is tested against the thumbnail's bounds in its parent, including every edge;
		// a thumbnail spanning x 10..310 counts x=310 as a hit but not x=311.
		if (view.getTag() != null && view.getTag() instanceof UserViewMetadata) {
			UserViewMetadata userViewMetadata = (UserViewMetadata) view.getTag();
			View userThumb = userViewMetadata.userThumb;
			boolean userThumbClicked = (userThumb.getLeft() <= x  && userThumb.getRight() >= x && userThumb.getTop() <= y && userThumb.getBottom() >= y);
			if (userThumbClicked) {
				userThumb.performClick();
			}

		}
	}

    public void setUserThumbClickedListener(OnUserThumbClickedListener listener) {
        this.userThumbClickedListener = listener;
    }

	@Override
	public void onVisibilityChanged(final ViewMetadata metadata, boolean visible) {
		
		// The cast assumes the metadata came from this adapter's getView, which only creates
		// UserViewMetadata.
		final UserViewMetadata uvMetadata = (UserViewMetadata) metadata;
		final BasicUser user = uvMetadata.user;
		
		// Placeholder users never load a photo: they show their placeholder drawable while visible
		// and nothing when hidden.
		if (user.isPlaceholder()) {
			if (visible) {
				if (uvMetadata.userBitmap != null) {
					AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
					uvMetadata.userBitmap = null;
				}
				// This placeholder bitmap is not stored in userBitmap, so it is never passed to
				// releaseBitmap.
				uvMetadata.userThumb.setImageBitmap(userBitmapLoader.getPlaceholderBitmap(getContext(),user.getPlaceholderDrawableId()));
			} else {
				if (uvMetadata.userBitmap != null) {
					AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
					uvMetadata.userBitmap = null;
				}
				uvMetadata.userThumb.setImageBitmap(null);
			}
		} else {
			if (visible) {
				if (user.isHavingPicture()) {
					// Position at request time, compared later to detect that the cell was rebound
					// or recycled.
					final int itemPosition = metadata.getItemPosition();
					uvMetadata.userAsyncBitampLoadTask = userBitmapLoader.loadUserPhoto(user, (Activity)getContext(), new BitmapAvalabilityCallback() {
						@Override
						public boolean isStillNeeded() {
							// The result is wanted only if the cell still has the same position,
							// is visible and holds the very same user object; a recycle sets the
							// position to -1 and a rebind replaces the user, and either makes this
							// false.
							return metadata.getItemPosition() == itemPosition && metadata.isVisible() && user == uvMetadata.user;
						}

						@Override
						public void bitmapNotYetAvailable() {
							// Shows the shared placeholder while the photo is still on its way,
							// releasing any bitmap shown before.
							if (uvMetadata.userBitmap != null) {
								AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
								uvMetadata.userBitmap = null;
							}
							uvMetadata.userThumb.setImageDrawable(getPlaceholder());
						}

						@Override
						public void bitmapNotAvailable() {}

						@Override
						public void bitmapAvailable(Bitmap b) {
							if (uvMetadata.userBitmap != null) {
								AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
								uvMetadata.userBitmap = null;
							}
							uvMetadata.userBitmap = b;
							uvMetadata.userThumb.setImageBitmap(b);
							// Redraws the container so the new photo appears without waiting for
							// another layout pass.
							if (metadata.getContainer() != null) {
								metadata.getContainer().invalidate();
							}
						}
					});

				} else {
					// Users without a picture get the shared placeholder, and any earlier bitmap
					// is released.
					if (uvMetadata.userBitmap != null) {
						AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
						uvMetadata.userBitmap = null;
					}
					uvMetadata.userThumb.setImageDrawable(getPlaceholder());
				}
			} else {
				// Leaving the screen cancels the load, releases the bitmap and clears the image,
				// so hidden cells hold no photo memory.
				if (uvMetadata.userAsyncBitampLoadTask != null) {
					uvMetadata.userAsyncBitampLoadTask.cancel(true);
					uvMetadata.userAsyncBitampLoadTask = null;
				}
				if (uvMetadata.userBitmap != null) {
					AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
					uvMetadata.userBitmap = null;
				}
				uvMetadata.userThumb.setImageBitmap(null);
			}
		}

	}

	@Override
	public void releaseView(View view) {

		// Unlike recycleView, this keeps the position and user bound and restores the placeholder
		// only when a bitmap was released, so reloadView can later mark the same cell visible
		// again.
		UserViewMetadata userViewMetadata = (UserViewMetadata) view.getTag();
		if (userViewMetadata.userAsyncBitampLoadTask != null) {
			userViewMetadata.userAsyncBitampLoadTask.cancel(true);
			userViewMetadata.userAsyncBitampLoadTask = null;
		}
		if (userViewMetadata.userBitmap != null) {
			AsyncBitmapLoader.releaseBitmap(userViewMetadata.userBitmap);
			userViewMetadata.userBitmap = null;
			userViewMetadata.userThumb.setImageDrawable(getPlaceholder());
		}
		userViewMetadata.user.getUserPhoto().attemptCancelLoading();
		userViewMetadata.setViewVisibleSilent(false);
	}

	@Override
	public void reloadView(View view) {
		UserViewMetadata userViewMetadata = (UserViewMetadata) view.getTag();
		// Marks the cell visible again after releaseView, using the position and user it kept.
		userViewMetadata.setViewVisible(true);
	}

    @Override
    public int getScrubCount() {
        // Users have no scrubbing, so the count is always zero and resetting it does nothing.
        return 0;
    }

    @Override
    public void resetScrubCount() {
        // Do nothing
    }
}
