/*
 * Adapts a list of users to tiles built in code, each a square photo thumbnail above a single-line
 * name. The host reports tile visibility, taps, recycling and release through MosaicListAdapter
 * and VisibilityChangedListener. getView builds or reuses a tile and binds a UserViewMetadata tag
 * carrying the user, thumbnail, held bitmap and pending load task. Photo loading is deferred:
 * getView sets only a colour placeholder, and onVisibilityChanged starts the load when a tile
 * becomes visible and releases the bitmap when it stops being visible. recycleView and releaseView
 * cancel pending work and release bitmaps through AsyncBitmapLoader.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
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

public class SuggestedUserListAdapter<U extends BasicUser> extends ArrayAdapter<U>
        implements MosaicListAdapter, VisibilityChangedListener {
    private BitmapLoader bitmapLoader;
    /**
     * Created lazily by getUserPlaceholder and shared by every tile.
     */
    private Drawable userPlaceholder;
    private OnUserThumbClickedListener userThumbClickedListener;
    /**
     * Rounded-corner mask drawn over every thumbnail; created lazily by getOverlayDrawable and
     * shared.
     */
    private ShapeDrawable overlayDrawable;
    
    public SuggestedUserListAdapter(Context context, List<U> users, BitmapLoader bitmapLoader) {
        // The layout resource id is 0 because getView builds every view in code.
        super(context, 0, users);
        this.bitmapLoader = bitmapLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view = null;
        
        if (position >= 0 && position < getCount()) {
            BasicUser user = getItem(position);
            // Assumes any convertView was built by this method, so it is a LinearLayout holding
            // the userThumb and userNameView ids.
            view = (LinearLayout) convertView;
            
            ImageView userThumb;
            KlipTextView userNameView;
            
            if (convertView == null) {
                LinearLayout layout = new LinearLayout(getContext());
                // Width wraps content and height fills the parent. The children split that height
                // by weight, 0.75 for the photo and 0.25 for the name.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(layoutParams);
                layout.setOrientation(LinearLayout.VERTICAL);
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.MOSAIC_VIEW_PADDING);
                layout.setPadding(padding, 0, padding, 0);
                userThumb = new ImageView(getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        
                        // Drawn after the image so the white mask covers the photo's corners; its
                        // bounds follow the measured size on every draw.
                        getOverlayDrawable().setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                        getOverlayDrawable().draw(canvas);
                    }
                    
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Forces a square sized by the height spec and ignores the width spec, so
                        // a 300 px height gives a 300 by 300 thumbnail.
                        int h = MeasureSpec.getSize(heightMeasureSpec);
                        setMeasuredDimension(h, h);
                    }
                };
                userThumb.setId(R.id.userThumb);
                LinearLayout.LayoutParams userThumbLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                userThumbLayoutParams.weight = 0.75f;
                userThumb.setLayoutParams(userThumbLayoutParams);
                userThumb.setScaleType(ImageView.ScaleType.FIT_XY);
                layout.addView(userThumb);
                
                LinearLayout textLayout = new LinearLayout(getContext());
                textLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                textLayoutParams.weight = 0.25f;
                textLayout.setLayoutParams(textLayoutParams);
                textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.addView(textLayout);
                
                userNameView = new KlipTextView(getContext());
                userNameView.setId(R.id.userNameView);
                LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                userNameView.setLayoutParams(textViewLayoutParams);
                userNameView.setSingleLine(true);
                userNameView.setEllipsize(TextUtils.TruncateAt.END);
                // Phones use one font size. Tablets choose by display width: below 1600 uses the
                // tablet size, and 1600 or more uses the larger variant.
                int width = DisplayUtils.getDisplayWidth(getContext());
                if (!DisplayUtils.amIOnTablet(getContext())) {
                    userNameView.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.SUGGESTED_PAGE_USER_NAME_FONT_SIZE));
                } else if (width < 1600) {
                    userNameView.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.SUGGESTED_PAGE_USER_NAME_FONT_SIZE_TABLET));
                } else {
                    userNameView.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.SUGGESTED_PAGE_USER_NAME_FONT_SIZE_1600));
                }
                // Assign custom font.
                userNameView.setCustomFont("fonts/roboto_condensed.ttf");
                userNameView.setTextColor(getContext().getResources().getColor(R.color.MOSAIC_PROFILE_VIEW_USER_NAME_COLOR));
                padding = getContext().getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_USER_NAME_TOP_PADDING);
                userNameView.setPadding(0, padding, 0, 0);
                textLayout.addView(userNameView);
                view = layout;
            } else {
                userThumb = (ImageView) view.findViewById(R.id.userThumb);
                userNameView = (KlipTextView) view.findViewById(R.id.userNameView);
            }
            
            // A reused tile keeps its metadata object. The previous user's bitmap is released and
            // the image cleared before rebinding, and any pending load is cancelled because it
            // belongs to the previous user. Visibility is reset to false and the timestamp to 0.
            if (view.getTag() != null) {
                UserViewMetadata metadata = (UserViewMetadata) view.getTag();
                
                if (metadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);
                    metadata.userBitmap = null;
                    if (metadata.userThumb != null) {
                        metadata.userThumb.setImageDrawable(null);
                    }
                }
                
                metadata.setItemPosition(position);
                metadata.userThumb = userThumb;
                metadata.user = user;
                metadata.setViewVisibleSilent(false);
                metadata.setTimestamp(0);
                
                if (metadata.userAsyncBitampLoadTask != null) {
                    metadata.userAsyncBitampLoadTask.cancel(true);
                    metadata.userAsyncBitampLoadTask = null;
                }
            } else {
                // A new tile shares one metadata object between the layout and the thumbnail, so
                // the click listener (reading the thumbnail's tag) and the host (reading the
                // tile's tag) both see later rebinds.
                final UserViewMetadata metadata = new UserViewMetadata(position, userThumb, user, this, this);
                view.setTag(metadata);
                userThumb.setTag(metadata);
            }
            
            // The listener reads the user from the thumbnail's tag at click time rather than
            // capturing it, so it follows rebinds. Nothing happens until
            // setUserThumbClickedListener supplies a listener.
            userThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView thumb = (ImageView) view;
                    UserViewMetadata metadata = (UserViewMetadata) thumb.getTag();
                    if (userThumbClickedListener != null && metadata != null) {
                        userThumbClickedListener.handleUserThumbClicked((ImageView) view, metadata.user);
                    }
                }
            });
            
            // Placeholder users show a string resource. Otherwise the trimmed handle is used when
            // it is non-blank, else the full name: a handle padded with spaces shows without them,
            // and a blank handle falls back to the full name.
            if (user.isPlaceholder()) {
                userNameView.setText(getContext().getString(user.getPlaceholderHandleStringId()));
            } else {
                userNameView.setText((user.getHandle() != null && user.getHandle().trim().length() > 0) ? user.getHandle().trim() : user.getFullName());       
            }
            
            // Only the colour placeholder is set here; the photo arrives through
            // onVisibilityChanged.
            userThumb.setImageDrawable(getUserPlaceholder());
        }
        
        return view;
    }
    
    /**
     * ColorDrawable reports no intrinsic size of its own, so both dimensions are overridden with
     * the thumb-width dimension, giving the placeholder a square intrinsic size.
     */
    private Drawable getUserPlaceholder() {
        if (userPlaceholder == null) {
            userPlaceholder = new ColorDrawable(getContext().getResources().getColor(R.color.USER_PLACEHOLDER_COLOR)) {
                @Override
                public int getIntrinsicHeight() {
                    return getContext().getResources().getDimensionPixelSize(R.dimen.SUGGESTED_PAGE_USER_THUMB_WIDTH);
                }
                
                @Override
                public int getIntrinsicWidth() {
                    return getContext().getResources().getDimensionPixelSize(R.dimen.SUGGESTED_PAGE_USER_THUMB_WIDTH);
                }
            };
        }
        
        return userPlaceholder;
    }

    @Override
    public void recycleView(View view) {
        // Cancels the load, releases the held bitmap and clears the image. It sets the position to
        // -1 so an in-flight callback's isStillNeeded check fails, then asks the user's photo to
        // stop loading before dropping the user.
        UserViewMetadata metadata = (UserViewMetadata) view.getTag();
        if (metadata.userAsyncBitampLoadTask != null) {
            metadata.userAsyncBitampLoadTask.cancel(true);
            metadata.userAsyncBitampLoadTask = null;
        }
        if (metadata.userBitmap != null) {
            AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);
            metadata.userBitmap = null;
        }
        metadata.userThumb.setImageBitmap(null);
        metadata.setItemPosition(-1);
        metadata.user.getUserPhoto().attemptCancelLoading();
        metadata.user = null;
    }

    @Override
    public void viewClicked(View view, int x, int y) {
        // Determine if user pressed on the thumb, the image or anything else.
        if (view.getTag() != null && view.getTag() instanceof UserViewMetadata) {
            UserViewMetadata metadata = (UserViewMetadata) view.getTag();
            
            // x and y are compared with the thumbnail's edges, which are relative to the tile, so
            // the caller must pass coordinates in the tile's own space. Points on an edge count as
            // inside.
            View userThumb = metadata.userThumb;
            // Determine if user pressed inside the user thumb bounds
            if (userThumb.getLeft() <= x && userThumb.getRight() >= x &&
                    userThumb.getTop() <= y && userThumb.getBottom() >= y) {
                // Mimic user press on the view.
                userThumb.performClick();
            }
        }
    }

    @Override
    public void viewTouched(View view, MotionEvent event) {
        // Nothing to do so far...
    }
    
    public void setUserThumbClickedListener(OnUserThumbClickedListener userThumbClickedListener) {
        this.userThumbClickedListener = userThumbClickedListener;
    }

    @Override
    public void onVisibilityChanged(final ViewMetadata metadata, boolean isVisible) {
        // Only metadata created by getView can be passed, because of this cast.
        final UserViewMetadata uvMetadata = (UserViewMetadata) metadata;
        final BasicUser user = uvMetadata.user;
        
        // The placeholder bitmap is not stored in userBitmap, so later releases never touch it.
        if (user.isPlaceholder()) {
            // This is a placeholder, so load the relevant picture.
            if (isVisible) {
                if (uvMetadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
                    uvMetadata.userBitmap = null;
                }
                uvMetadata.userThumb.setImageBitmap(bitmapLoader.getPlaceholderBitmap(getContext(), user.getPlaceholderDrawableId()));
            } else {
                // Eliminate the references to the bitmap.
                if (uvMetadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
                    uvMetadata.userBitmap = null;
                }
                
                uvMetadata.userThumb.setImageBitmap(null);
            }
        } else {
            // Start downloading the user photo.
            if (isVisible) {
                if (user.isHavingPicture()) {
                    // Captures the position at request time. isStillNeeded checks it together with
                    // the visibility flag and the user's identity, so a rebound, recycled
                    // (position -1) or hidden tile no longer wants the result.
                    final int itemPosition = metadata.getItemPosition();
                    // The returned task is kept so getView, recycleView, releaseView and the
                    // no-picture branch can cancel it. The cast requires the context to be an
                    // Activity.
                    uvMetadata.userAsyncBitampLoadTask = bitmapLoader.loadUserPhoto(user, (Activity) getContext(), new BitmapAvalabilityCallback() {
                        @Override
                        public boolean isStillNeeded() {
                            return (metadata.getItemPosition() == itemPosition && metadata.isVisible() && (user == uvMetadata.user));
                        }
                        
                        @Override
                        public void bitmapNotYetAvailable() {
                            // Eliminate the references to the bitmap.
                            if (uvMetadata.userBitmap != null) {
                                AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
                                uvMetadata.userBitmap = null;
                            }
                            
                            // While the photo is pending, the default avatar replaces the colour
                            // placeholder.
                            uvMetadata.userThumb.setImageBitmap(getPlaceholder());
                        }
                        
                        @Override
                        public void bitmapNotAvailable() {
                        }
                        
                        @Override
                        public void bitmapAvailable(Bitmap bitmap) {
                            // Releases any earlier bitmap before storing the new one, so a tile
                            // holds at most one.
                            if (uvMetadata.userBitmap != null) {
                                AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
                                uvMetadata.userBitmap = null;
                            }
                            
                            uvMetadata.userBitmap = bitmap;
                            uvMetadata.userThumb.setImageBitmap(bitmap);
                            uvMetadata.setTimestamp(System.currentTimeMillis());
                            // Redraw the container.
                            if (metadata.getContainer() != null) {
                                metadata.getContainer().invalidate();
                            }
                        }
                    });
                } else {
                    // Eliminate async references to the user photo.
                    if (uvMetadata.userAsyncBitampLoadTask != null) {
                        uvMetadata.userAsyncBitampLoadTask.cancel(true);
                        uvMetadata.userAsyncBitampLoadTask = null;
                    }
                    // Eliminate the references to the bitmap.
                    if (uvMetadata.userBitmap != null) {
                        AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
                        uvMetadata.userBitmap = null;
                    }
                    // Users without a picture show the default avatar.
                    uvMetadata.userThumb.setImageBitmap(getPlaceholder());
                }
            } else {
                // Eliminate the references to the bitmap.
                if (uvMetadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(uvMetadata.userBitmap);
                    uvMetadata.userBitmap = null;
                }
                
                // The pending task is not cancelled here; its isStillNeeded returns false once
                // metadata.isVisible() reports false.
                uvMetadata.userThumb.setImageBitmap(getPlaceholder());
            }
        }
    }

    @Override
    public void releaseView(View view) {
        // Unlike recycleView, this keeps the user and position so reloadView can bring the tile
        // back. The avatar replaces the photo only when a bitmap was actually held.
        UserViewMetadata metadata = (UserViewMetadata) view.getTag();
        if (metadata.userAsyncBitampLoadTask != null) {
            metadata.userAsyncBitampLoadTask.cancel(true);
            metadata.userAsyncBitampLoadTask = null;
        }
        
        if (metadata.userBitmap != null) {
            AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);
            metadata.userBitmap = null;
            metadata.userThumb.setImageBitmap(getPlaceholder());
        }
        
        metadata.user.getUserPhoto().attemptCancelLoading();
        
        metadata.setViewVisibleSilent(false);
    }

    @Override
    public void reloadView(View view) {
        UserViewMetadata metadata = (UserViewMetadata) view.getTag();
        // Uses setViewVisible, not the silent variant used by getView and releaseView.
        metadata.setViewVisible(true);
    }
    
    @Override
    public int getScrubCount() {
        // No scrubbing is tracked: the count is always 0 and resetting it does nothing.
        return 0;
    }
    
    @Override
    public void resetScrubCount() {
        // Nothing to do so far.
    }

    /**
     * Its package-private fields are changed directly by the adapter, which passes itself as both
     * the list adapter and the visibility listener.
     */
    public static class UserViewMetadata extends ViewMetadata {
        BasicUser user;
        ImageView userThumb;
        Bitmap userBitmap;
        CancellableTask userAsyncBitampLoadTask;
        ListAdapter listAdapter;
        
        public UserViewMetadata(int itemPosition, ImageView userThumb, BasicUser user,
                ListAdapter listAdapter, VisibilityChangedListener visibilityChangedListener) {
            super(itemPosition, visibilityChangedListener);
            this.userThumb = userThumb;
            this.user = user;
            this.listAdapter = listAdapter;
        }
    }
    
    private Bitmap getPlaceholder() {
        // Default avatar, shown while a photo is pending, after a photo is released, or when a
        // user has no picture.
        return bitmapLoader.getPlaceholderBitmap(getContext(), R.drawable.avatar_empty_128);
    }
    
    private Drawable getOverlayDrawable() {
        if (overlayDrawable == null) {
            int radius = getContext().getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_VIEW_USER_PHOTO_ROUND_CORNER_RADIUS);
            // Outer corners are square, and the inner hole is inset 1 px on each side with the
            // given corner radius. The white paint therefore fills only that thin frame and the
            // corners outside the rounded hole.
            Shape roundShape = new RoundRectShape(new float[]{0, 0, 0, 0, 0, 0, 0, 0}, new RectF(1, 1, 1, 1), new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            overlayDrawable = new ShapeDrawable(roundShape);
            overlayDrawable.getPaint().setColor(Color.WHITE);
        }
        
        return overlayDrawable;
    }
    
}
