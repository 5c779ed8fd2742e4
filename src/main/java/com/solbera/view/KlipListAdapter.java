/*
 * Binds a list of Klip items to mosaic rows built entirely in code, each showing the klip
 * thumbnail with a centred play icon, the owner's photo, an optional one-line comment and an
 * age-and-views line. getView creates or reuses a row, stores a UserKlipThumbViewMetadata in the
 * tags of the row and both thumbnails, and fills the thumbnails with placeholders. Real bitmaps
 * are requested only in onVisibilityChanged through the shared BitmapLoader, and each callback
 * checks that the metadata still holds the same klip at the same position before drawing. Hiding,
 * recycling or releasing a row cancels its load tasks and frees its bitmaps through
 * AsyncBitmapLoader.releaseBitmap. viewClicked and viewTouched hit-test the thumbnails, and one
 * KlipThumbSeekListener handles scrubbing on every klip thumbnail and supplies the scrub count.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.model.domain.Age;
import com.solbera.model.domain.Klip;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.I18NUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each row's metadata receives this adapter both as its container and as its
 * VisibilityChangedListener, and onVisibilityChanged below casts any metadata it receives to
 * UserKlipThumbViewMetadata.
 */
public class KlipListAdapter extends ArrayAdapter<Klip> implements MosaicListAdapter,
        VisibilityChangedListener {

    private static Logger logger = LoggerFactory.getLogger(KlipListAdapter.class);

    /**
     * Created on first use and then shared by every row, so each ImageView showing a placeholder
     * draws the same Drawable instance.
     */
    private Drawable landscapePlaceholder;
    private Drawable portraitPlaceholder;
    private Drawable userPhotoPlaceholder;

    /**
     * Either listener may stay null; a klip tap then only logs at debug level, and a user tap does
     * nothing.
     */
    private OnKlipThumbClickedListener klipThumbClickedListener;
    private OnUserThumbClickedListener userThumbClickedListener;

    /**
     * Supplied by the caller; used to start the thumbnail and user-photo loads and to build the
     * shared seek listener.
     */
    private BitmapLoader bitmapLoader;

    private KlipThumbSeekListener klipThumbSeekListener;

    /**
     * Boxed so that null means "not computed yet"; each value is resolved once per adapter from
     * the display width.
     */
    private Integer ageAndViewCountFontSize;
    private Integer commentFontSize;

    /**
     * Resource id 0 is passed because getView never inflates a layout; it builds every row by
     * hand.
     */
    public KlipListAdapter(final Context context, final List<Klip> klips,
        final BitmapLoader bitmapCache) {
        super(context, 0, klips);

        bitmapLoader = bitmapCache;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row;
        // For a position outside 0..getCount()-1 the method returns null instead of a row.
        if (position >= 0 && position < getCount()) {

            final Klip klip = getItem(position);
            row = convertView;
            final ImageView klipThumb;
            final ImageView userThumb;

            final ImageView playButton;

            final KlipTextView klipComment;

            final KlipTextView klipAgeAndViewCount;

            // This path assumes convertView was built by the else branch below, so each lookup by
            // id finds a view of the expected type.
            if (row != null) { // Reusing an existing view

                klipThumb = (ImageView) row.findViewById(R.id.klipThumb);
                userThumb = (ImageView) row.findViewById(R.id.userThumb);
                playButton = (ImageView) row.findViewById(R.id.playButton);

                klipComment = (KlipTextView) row.findViewById(R.id.klipComment);
                klipAgeAndViewCount = (KlipTextView) row.findViewById(R.id.klipAgeAndViewCount);

            } else { // No reusable view, need to create a new one

                // Builds the row tree: a padded vertical LinearLayout holding a RelativeLayout
                // (thumbnail with the play icon on top of it) and a horizontal strip (user photo
                // beside a column of two text lines).
                final LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                final int padding = getContext().getResources().getDimensionPixelSize(
                        R.dimen.MOSAIC_VIEW_PADDING);
                linearLayout.setPadding(padding, padding, padding, padding);

                // Because RelativeLayout can stack children, the play button container can be
                // centred over the thumbnail.
                final RelativeLayout relativeLayout = new RelativeLayout(getContext());
                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                linearLayout.addView(relativeLayout);

                klipThumb = new ImageView(getContext());
                klipThumb.setId(R.id.klipThumb);
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                // Pinned to all four sides; together with adjustViewBounds and FIT_START, the
                // thumbnail's height follows the drawable's aspect ratio, so the placeholders'
                // intrinsic sizes set the row height before a bitmap arrives.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                klipThumb.setLayoutParams(params);
                klipThumb.setAdjustViewBounds(true);
                klipThumb.setScaleType(ImageView.ScaleType.FIT_START);
                relativeLayout.addView(klipThumb);

                // A full-width horizontal strip with weightSum 1 gives the play button a width
                // relative to the thumbnail width and not a fixed size.
                final LinearLayout playButtonLayout = new LinearLayout(getContext());
                final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                playButtonLayout.setLayoutParams(params1);
                playButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
                playButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                playButtonLayout.setWeightSum(1);
                relativeLayout.addView(playButtonLayout);

                playButton = new ImageView(getContext());
                playButton.setId(R.id.playButton);
                // Width 0 with weight 0.2 of a weightSum of 1 makes the button one fifth of the
                // container, for example 96 px in a 480 px wide container; adjustViewBounds then
                // scales its height to match.
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                        LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 0.2f;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                playButton.setLayoutParams(layoutParams);
                playButton.setAdjustViewBounds(true);
                playButton.setImageResource(DisplayUtils.selectForDisplayWidth(getContext(),
                        R.drawable.playicon_480, R.drawable.playicon_480, R.drawable.playicon_720,
                        R.drawable.playicon_800, R.drawable.playicon_800));
                playButtonLayout.addView(playButton);

                // The bottom strip's bottom padding spaces this row from the next one.
                final LinearLayout linearLayout1 = new LinearLayout(getContext());
                linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                final int userThumbBottomPadding = getContext().getResources().getDimensionPixelSize(
                        R.dimen.MOSAIC_VIEW_ITEM_BOTTOM_PADDING);
                linearLayout1.setPadding(0, 0, 0, userThumbBottomPadding);
                linearLayout.addView(linearLayout1);

                userThumb = new ImageView(getContext());
                userThumb.setId(R.id.userThumb);
                userThumb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT));
                userThumb.setScaleType(ImageView.ScaleType.FIT_START);
                linearLayout1.addView(userThumb);

                // The text column fills the space beside the user photo and centres its lines
                // vertically.
                final LinearLayout linearLayout2 = new LinearLayout(getContext());
                linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                linearLayout2.setOrientation(LinearLayout.VERTICAL);
                linearLayout2.setGravity(Gravity.CENTER);
                linearLayout1.addView(linearLayout2);

                final int textLeftPadding = getContext().getResources().getDimensionPixelSize(
                        R.dimen.MOSAIC_VIEW_TEXT_LEFT_PADDING);

                klipComment = new KlipTextView(getContext());
                klipComment.setId(R.id.klipComment);
                // Height 0 with weight 0.5 lets the comment share the column's height by weight
                // instead of by its measured text height.
                klipComment.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 0, 0.5f));
                klipComment.setEllipsize(TextUtils.TruncateAt.END);
                klipComment.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                klipComment.setSingleLine(true);
                klipComment.setCustomFont("fonts/roboto_boldcondensed.ttf");
                klipComment.setTextSize(getCommentFontSize());
                klipComment.setTextColor(getContext().getResources().getColor(
                        R.color.MOSAIC_VIEW_COMMENT_COLOR));
                klipComment.setPadding(textLeftPadding, 0, 0, 0);
                linearLayout2.addView(klipComment);

                // The age-and-views line starts at MATCH_PARENT height; the binding code further
                // down switches it between MATCH_PARENT and WRAP_CONTENT depending on whether a
                // comment is shown.
                klipAgeAndViewCount = new KlipTextView(getContext());
                klipAgeAndViewCount.setId(R.id.klipAgeAndViewCount);
                klipAgeAndViewCount.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                klipAgeAndViewCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                klipAgeAndViewCount.setSingleLine(true);

                klipAgeAndViewCount.setTextSize(getAgeAndViewCountFontSize());
                klipAgeAndViewCount.setCustomFont("fonts/roboto_condensed.ttf");
                klipAgeAndViewCount.setTextColor(getContext().getResources().getColor(
                        R.color.MOSAIC_VIEW_EXTRA_INFO_COLOR));

                klipAgeAndViewCount.setPadding(textLeftPadding, 0, 0, 0);
                linearLayout2.addView(klipAgeAndViewCount);

                row = linearLayout;
            }

            // The row's tag carries the metadata across reuse; only rows built here have one.
            UserKlipThumbViewMetadata viewMetadata;
            if (row.getTag() != null) {

                viewMetadata = (UserKlipThumbViewMetadata) row.getTag();

                // The reused row may still hold bitmaps of the klip it showed before, so they are
                // released and detached before the new klip is bound.
                if (viewMetadata.getKlipBitmap() != null) {
                    AsyncBitmapLoader.releaseBitmap(viewMetadata.getKlipBitmap());
                    viewMetadata.setKlipBitmap(null);
                    viewMetadata.getKlipThumb().setImageDrawable(null);
                }
                if (viewMetadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(viewMetadata.userBitmap);
                    viewMetadata.userBitmap = null;
                    viewMetadata.userThumb.setImageDrawable(null);
                }

                // Rebinds the existing metadata to the new position and klip instead of allocating
                // a new one, so the three tags set when it was created stay valid.
                viewMetadata.setItemPosition(position);
                viewMetadata.setKlip(klip);
                viewMetadata.setKlipThumb(klipThumb);
                viewMetadata.setKlipThumbRecyclable(true);
                viewMetadata.userThumb = userThumb;
                viewMetadata.setViewVisibleSilent(false);
                viewMetadata.setTimestamp(0);

                // Loads started for the previous klip are cancelled here; their callbacks would
                // also stop drawing, because isStillNeeded compares against the position and klip
                // just replaced.
                final CancellableTask task = viewMetadata.getKlipAsyncBitampLoaderTask();
                if (task != null) {
                    task.cancel(true);
                    viewMetadata.setKlipAsyncBitampLoaderTask(null);
                }
                if (viewMetadata.userAsyncBitampLoadTask != null) {
                    viewMetadata.userAsyncBitampLoadTask.cancel(true);
                    viewMetadata.userAsyncBitampLoadTask = null;
                }
            } else {
                // The same metadata object goes into the row's tag and into both thumbnails' tags,
                // so click listeners, viewTouched and recycleView can reach it from whichever view
                // they are given.
                viewMetadata = new UserKlipThumbViewMetadata(position, klip, klipThumb, userThumb,
                        this, this);

                row.setTag(viewMetadata);
                klipThumb.setTag(viewMetadata);
                userThumb.setTag(viewMetadata);
            }

            // Set in both branches, because a reused row's metadata is rebound field by field
            // above.
            viewMetadata.setPlayButton(playButton);

            // The final copy lets the click listener read the row's current position in its parent
            // when the tap happens.
            final View finalRow = row;
            klipThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The tapped thumbnail is flagged as not recyclable, presumably so whatever
                    // the click listener does with the ImageView is not undone by recycling.
                    final UserKlipThumbViewMetadata userMetaData = (UserKlipThumbViewMetadata) view.getTag();
                    if (userMetaData != null) {
                        userMetaData.setKlipThumbRecyclable(false);
                    }

                    if (klipThumbClickedListener != null) {
                        // Reports the thumbnail's bounds in the parent's coordinates: for a row at
                        // left 0, top 300, with padding 8 and a 464x348 thumbnail, the rect is (8,
                        // 308, 472, 656).
                        final int x = finalRow.getLeft() + finalRow.getPaddingLeft();
                        final int y = finalRow.getTop() + finalRow.getPaddingTop();
                        final int r = x + view.getWidth();
                        final int b = y + view.getHeight();
                        klipThumbClickedListener.handleKlipThumbClicked((ImageView) view,
                                klip, new Rect(x, y, r, b));
                    } else {
                        logger.debug(" thumbClickedListener == null");
                    }
                }
            });

            // Passes the klip's owner to the listener; without a listener the tap is ignored.
            userThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (userThumbClickedListener != null) {
                        userThumbClickedListener.handleUserThumbClicked((ImageView) v, klip.getOwner());
                    }
                }
            });

            // All rows share one seek listener, so its scrub count covers every thumbnail of this
            // adapter.
            klipThumb.setOnTouchListener(getKlipThumbSeekListener());

             // Only a placeholder sized to the klip's orientation is shown here; the real
             // thumbnail arrives through onVisibilityChanged.
             final Drawable drawable;
                if (klip.isPortrait()) {
                    drawable = getPortraitPlaceholder();
                } else {
                    drawable = getLandscapePlaceholder();
                }
                klipThumb.setImageDrawable(drawable);

            userThumb.setImageDrawable(getUserPhotoPlaceholder());

            final String title = klip.getComment();
            final LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) klipAgeAndViewCount.getLayoutParams();

            // With no comment, the comment view is hidden and the age line takes the column's full
            // height; otherwise it wraps its content. Both branches set the height because a
            // reused row keeps the previous klip's setting.
            if (title == null || title.length() == 0) {
                klipComment.setVisibility(View.GONE);
                layoutParams.height = LayoutParams.MATCH_PARENT;
            } else {
                klipComment.setVisibility(View.VISIBLE);
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                klipComment.setText(title);
            }
            klipAgeAndViewCount.setLayoutParams(layoutParams);

            final Age age = klip.getAge();
            // The combined age-and-views text is built once, then stored on the Klip, and later
            // binds reuse the stored string without rebuilding it.
            if (klip.getKlipAgeAndView() == null) {
                final long views = klip.getViews();
            final String klipViewAndAge = new StringBuilder(I18NUtils.buildKlipAgeString(getContext(), age))
                .append(" ").append(I18NUtils.buildKlipViewsCountString(getContext(), views)).toString();
            klip.setKlipAgeAndView(klipViewAndAge);
            }

            klipAgeAndViewCount.setText(klip.getKlipAgeAndView());
        } else {
            row = null;
        }

        return row;
    }

    /**
     * Converts the dimension chosen for the display width into pixels on the first call and keeps
     * it for all later rows.
     */
    private int getAgeAndViewCountFontSize() {
        if (ageAndViewCountFontSize == null) {
            ageAndViewCountFontSize = getContext().getResources().getDimensionPixelSize(
                    DisplayUtils.selectForDisplayWidth(getContext(),
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_480,
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_480,
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_720,
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_TABLET,
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_720,
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_1600,
                            R.dimen.MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_720));
        }

        return ageAndViewCountFontSize;
    }

    /**
     * Same lazy, width-based choice as the age-and-views size, from the comment font dimensions.
     */
    private int getCommentFontSize() {
        if (commentFontSize == null) {
            commentFontSize = getContext().getResources().getDimensionPixelSize(
                    DisplayUtils.selectForDisplayWidth(getContext(),
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_480,
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_480,
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_720,
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_TABLET,
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_720,
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_1600,
                            R.dimen.MOSAIC_VIEW_COMMENT_FONT_SIZE_720));

        }

        return commentFontSize;
    }

    /**
     * Hit-tests a tap given in the row's coordinates: a point inside the klip thumbnail's edges,
     * inclusive, clicks that thumbnail.
     */
    @Override
    public void viewClicked(final View view, final int deltaX, final int deltaY) {

        final View klipThumb = view.findViewById(R.id.klipThumb);
        if (klipThumb.getLeft() <= deltaX && klipThumb.getRight() >= deltaX
                && klipThumb.getTop() <= deltaY && klipThumb.getBottom() >= deltaY) {
            klipThumb.performClick();
        } else {
            // Otherwise a point below the klip thumbnail's bottom edge, within the bounds checked
            // here, is forwarded to the user photo as a click; any other point is ignored.
            final View userThumb = view.findViewById(R.id.userThumb);
            if (userThumb.getLeft() <= deltaX && klipThumb.getRight() >= deltaX
                    && klipThumb.getBottom() < deltaY
                    && klipThumb.getBottom() + userThumb.getBottom() >= deltaY) {
                userThumb.performClick();
            }
        }
    }

    @Override
    public void viewTouched(final View view, final MotionEvent event) {
        // Touches on views without metadata of this kind are ignored.
        if (view.getTag() == null || !(view.getTag() instanceof KlipThumbViewMetadata)) {
            return;
        }

        final KlipThumbViewMetadata viewMetadata = (KlipThumbViewMetadata) view.getTag();
        if (viewMetadata == null || viewMetadata.getKlipThumb() == null) {
            return;
        }
        final View klipThumb = viewMetadata.getKlipThumb();

        switch (event.getAction()) {

        // Ending events are always forwarded, so a gesture that began on the thumbnail is closed
        // even when the finger ends up outside it.
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            klipThumb.dispatchTouchEvent(event);
            break;
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // Down and move events are forwarded only while the point lies inside the thumbnail,
            // so a drag that leaves it stops sending moves.
            final int deltaX = (int) event.getX();
            final int deltaY = (int) event.getY();

            if (klipThumb.getLeft() <= deltaX && klipThumb.getRight() >= deltaX
                    && klipThumb.getTop() <= deltaY && klipThumb.getBottom() >= deltaY) {
                klipThumb.dispatchTouchEvent(event);
            }
            break;
        }
    }

    /**
     * Precondition: the view's metadata must still hold a klip, because the klip's loading is
     * cancelled near the end. Pending tasks are cancelled before bitmaps are freed, so a task
     * cannot deliver into a row already being cleared.
     */
    @Override
    public void recycleView(final View view) {

        final UserKlipThumbViewMetadata viewMetadata = (UserKlipThumbViewMetadata) view.getTag();

        final CancellableTask task = viewMetadata.getKlipAsyncBitampLoaderTask();

        if (task != null) {
            task.cancel(true);
            viewMetadata.setKlipAsyncBitampLoaderTask(null);
        }
        if (viewMetadata.userAsyncBitampLoadTask != null) {
            viewMetadata.userAsyncBitampLoadTask.cancel(true);
            viewMetadata.userAsyncBitampLoadTask = null;

        }

        viewMetadata.getKlipThumb().setImageBitmap(null);
        viewMetadata.userThumb.setImageBitmap(null);

        if (viewMetadata.getKlipBitmap() != null) {
            AsyncBitmapLoader.releaseBitmap(viewMetadata.getKlipBitmap());
            viewMetadata.setKlipBitmap(null);
            viewMetadata.getKlipThumb().setImageDrawable(null);
        }
        if (viewMetadata.userBitmap != null) {
            AsyncBitmapLoader.releaseBitmap(viewMetadata.userBitmap);
            viewMetadata.userBitmap = null;
            viewMetadata.userThumb.setImageDrawable(null);
        }

        // Position -1 and a null klip make isStillNeeded false for any callback captured for a
        // real position, so late results are dropped.
        viewMetadata.setItemPosition(-1);

        // Also cancels loading held by the klip's own thumbnail and owner-photo objects, besides
        // the adapter's tasks.
        viewMetadata.getKlip().getFirstThumbnail().attemptCancelLoading();
        viewMetadata.getKlip().getOwnerPhoto().attemptCancelLoading();
        viewMetadata.getKlip().getOtherThumbnails().attemptCancelLoading();
        viewMetadata.setKlip(null);
    }

    /**
     * Chooses the avatar size from the display width once, then reuses the same drawable for every
     * row.
     */
    private Drawable getUserPhotoPlaceholder() {
        if (userPhotoPlaceholder == null) {
            userPhotoPlaceholder =
                    getContext().getResources().getDrawable(
                            DisplayUtils.selectForDisplayWidth(getContext(),
                                    R.drawable.avatar_empty_48, R.drawable.avatar_empty_48,
                                    R.drawable.avatar_empty_64, R.drawable.avatar_empty_84,
                                    R.drawable.avatar_empty_64, R.drawable.avatar_empty_128,
                                    R.drawable.avatar_empty_128));
        }

        return userPhotoPlaceholder;
    }

    /**
     * A solid colour block that reports a display-wide intrinsic size, so the thumbnail is laid
     * out at its final height before a bitmap loads.
     */
    private Drawable getLandscapePlaceholder() {
        if (landscapePlaceholder == null) {
            landscapePlaceholder = new ColorDrawable(getContext()
                .getResources().getColor(R.color.KLIP_PLACEHOLDER_COLOR)) {

                @Override
                public int getIntrinsicHeight() {
                    // For a width of 481 px: (1443 + 3) / 4 = 361, where 3 * 481 / 4 is 360.75;
                    // for 720 px the result is exactly 540.
                    final int width = DisplayUtils.getDisplayWidth(getContext());

                    // 4:3 height, rounded up
                    return (width * 3 + 3) / 4;
                }

                @Override
                public int getIntrinsicWidth() {
                    return DisplayUtils.getDisplayWidth(getContext());
                }
            };
        }

        return landscapePlaceholder;
    }

    /**
     * Same as the landscape placeholder but with a taller height for portrait klips.
     */
    private Drawable getPortraitPlaceholder() {
        if (portraitPlaceholder == null) {
            portraitPlaceholder = new ColorDrawable(getContext().getResources().getColor(
                    R.color.KLIP_PLACEHOLDER_COLOR)) {

                @Override
                public int getIntrinsicHeight() {
                    // For a width of 481 px: (1924 + 2) / 3 = 642, where 4 * 481 / 3 is about
                    // 641.33; for 720 px the result is exactly 960.
                    final int width = DisplayUtils.getDisplayWidth(getContext());
                    // 3:4 height, rounded up
                    return (width * 4 + 2) / 3;
                }

                @Override
                public int getIntrinsicWidth() {
                    return DisplayUtils.getDisplayWidth(getContext());
                }
            };
        }

        return portraitPlaceholder;
    }

    /**
     * May be set at any time; each tap reads the field when it happens, so rows built earlier pick
     * up the new listener.
     */
    public void setKlipThumbClickedListener(
            final OnKlipThumbClickedListener klipThumbClickedListener) {
        this.klipThumbClickedListener = klipThumbClickedListener;
    }

    public void setUserThumbClickedListener(
            final OnUserThumbClickedListener userThumbClickedListener) {
        this.userThumbClickedListener = userThumbClickedListener;
    }

    /**
     * Created on first use and shared; the adapter's context must be an Activity, or the cast
     * throws ClassCastException.
     */
    private KlipThumbSeekListener getKlipThumbSeekListener() {
        if (klipThumbSeekListener == null) {
            klipThumbSeekListener =
                    new KlipThumbSeekListener(bitmapLoader, (Activity) getContext());
        }
        return klipThumbSeekListener;
    }

    /**
     * Becoming visible starts two independent loads (klip thumbnail and owner photo); becoming
     * invisible cancels them and falls back to placeholders.
     */
    @Override
    public void onVisibilityChanged(final ViewMetadata metadata, final boolean visible) {

        final UserKlipThumbViewMetadata uktvMetadata = (UserKlipThumbViewMetadata) metadata;

        if (visible) {
            // The position and klip are captured now, so that a callback running after the row is
            // rebound, recycled or hidden can tell that it is stale.
            final int itemPosition = metadata.getItemPosition();
            final Klip klip = uktvMetadata.getKlip();

            final BitmapAvalabilityCallback callback = new BitmapAvalabilityCallback() {

                @Override
                public boolean isStillNeeded() {
                    return metadata.getItemPosition() == itemPosition && metadata.isVisible()
                            && uktvMetadata.getKlip() == klip;
                }

                @Override
                public void bitmapNotAvailable() {
                    // just don't do any thing
                }

                @Override
                public void bitmapNotYetAvailable() {
                    // Frees any bitmap still attached, then shows the orientation placeholder and
                    // invalidates the container so it redraws.
                    if (uktvMetadata.getKlipBitmap() != null) {
                        AsyncBitmapLoader.releaseBitmap(uktvMetadata.getKlipBitmap());
                        uktvMetadata.setKlipBitmap(null);
                        uktvMetadata.getKlipThumb().setImageDrawable(null);
                    }

                    final Drawable drawable;
                    if (uktvMetadata.getKlip().isPortrait()) {
                        drawable = getPortraitPlaceholder();
                    } else {
                        drawable = getLandscapePlaceholder();
                    }

                    uktvMetadata.getKlipThumb().setImageDrawable(drawable);

                    if (uktvMetadata.getContainer() != null) {
                        uktvMetadata.getContainer().invalidate();
                    }
                }

                @Override
                public void bitmapAvailable(final Bitmap bitmap) {
                    // The previous bitmap is released before the new one is stored, so the
                    // metadata holds at most one klip bitmap.
                    if (uktvMetadata.getKlipBitmap() != null) {
                        AsyncBitmapLoader.releaseBitmap(uktvMetadata.getKlipBitmap());
                        uktvMetadata.setKlipBitmap(null);
                        uktvMetadata.getKlipThumb().setImageDrawable(null);
                    }

                    uktvMetadata.setKlipBitmap(bitmap);
                    uktvMetadata.getKlipThumb().setImageBitmap(bitmap);
                    // Records when the real thumbnail was shown; getView resets it to 0 on rebind.
                    uktvMetadata.setTimestamp(System.currentTimeMillis());

                    if (metadata.getContainer() != null) {
                        metadata.getContainer().invalidate();
                    }
                }
            };

            // Called directly so that the placeholder is in place before the load starts, whatever
            // the loader does next.
            callback.bitmapNotYetAvailable();
            final CancellableTask task =
                    bitmapLoader.loadKlipThumbnail(uktvMetadata.getKlip(),
                            (Activity) getContext(), callback);
            // The task is kept so that getView, recycleView, releaseView or a later hide can
            // cancel it.
            uktvMetadata.setKlipAsyncBitampLoaderTask(task);


            // Mirrors the thumbnail callback for the owner photo, using the user fields of the
            // metadata and the avatar placeholder.
            final BitmapAvalabilityCallback callback1 = new BitmapAvalabilityCallback() {

                @Override
                public boolean isStillNeeded() {
                    return metadata.getItemPosition() == itemPosition && metadata.isVisible()
                            && uktvMetadata.getKlip() == klip;
                }

                @Override
                public void bitmapNotAvailable() {
                    //just don't do any thing
                }

                @Override
                public void bitmapNotYetAvailable() {
                    if (uktvMetadata.userBitmap != null) {
                        AsyncBitmapLoader.releaseBitmap(uktvMetadata.userBitmap);
                        uktvMetadata.userBitmap = null;
                        uktvMetadata.userThumb.setImageDrawable(null);
                    }

                    uktvMetadata.userThumb.setImageDrawable(getUserPhotoPlaceholder());

                    if (uktvMetadata.getContainer() != null) {
                        uktvMetadata.getContainer().invalidate();
                    }
                }

                @Override
                public void bitmapAvailable(final Bitmap bitmap) {
                    if (uktvMetadata.userBitmap != null) {
                        AsyncBitmapLoader.releaseBitmap(uktvMetadata.userBitmap);
                        uktvMetadata.userBitmap = null;
                        uktvMetadata.userThumb.setImageDrawable(null);
                    }

                    uktvMetadata.userBitmap = bitmap;
                    uktvMetadata.userThumb.setImageBitmap(bitmap);

                    if (uktvMetadata.getContainer() != null) {
                        uktvMetadata.getContainer().invalidate();
                    }
                }
            };

            callback1.bitmapNotYetAvailable();
            uktvMetadata.userAsyncBitampLoadTask =
                    bitmapLoader.loadUserPhoto(uktvMetadata.getKlip(), (Activity) getContext(),
                            callback1);
        } else {

            // Cancels before releasing, so that no task can attach a bitmap after this branch has
            // cleared the thumbnails.
            final CancellableTask task = uktvMetadata.getKlipAsyncBitampLoaderTask();

            if (task != null) {
                task.cancel(true);
                uktvMetadata.setKlipAsyncBitampLoaderTask(null);
            }
            if (uktvMetadata.userAsyncBitampLoadTask != null) {
                uktvMetadata.userAsyncBitampLoadTask.cancel(true);
                uktvMetadata.userAsyncBitampLoadTask = null;
            }

            if (uktvMetadata.getKlipBitmap() != null) {
                AsyncBitmapLoader.releaseBitmap(uktvMetadata.getKlipBitmap());
                uktvMetadata.setKlipBitmap(null);
                uktvMetadata.getKlipThumb().setImageDrawable(null);
            }
            if (uktvMetadata.userBitmap != null) {
                AsyncBitmapLoader.releaseBitmap(uktvMetadata.userBitmap);
                uktvMetadata.userBitmap = null;
                uktvMetadata.userThumb.setImageDrawable(null);
            }
            // Hidden rows keep their sized placeholders, so the mosaic layout does not collapse
            // while bitmaps are freed.
            final Drawable drawable;
            if (uktvMetadata.getKlip().isPortrait()) {
                drawable = getPortraitPlaceholder();
            } else {
                drawable = getLandscapePlaceholder();
            }

            uktvMetadata.getKlipThumb().setImageDrawable(drawable);
            uktvMetadata.userThumb.setImageDrawable(getUserPhotoPlaceholder());
        }
    }

    /**
     * Unlike recycleView, this keeps the position and klip bound, so reloadView can restart
     * loading for the same item.
     */
    @Override
    public void releaseView(final View view) {

        final UserKlipThumbViewMetadata viewMetadata = (UserKlipThumbViewMetadata) view.getTag();

        // Uses the silent setter, the same one getView uses for a rebound row.
        viewMetadata.setViewVisibleSilent(false);

        viewMetadata.getKlip().getFirstThumbnail().attemptCancelLoading();
        viewMetadata.getKlip().getOwnerPhoto().attemptCancelLoading();
        viewMetadata.getKlip().getOtherThumbnails().attemptCancelLoading();


        CancellableTask task = viewMetadata.getKlipAsyncBitampLoaderTask();
        if (task != null) {
            task.cancel(true);
            viewMetadata.setKlipAsyncBitampLoaderTask(null);
        }
        if (viewMetadata.userAsyncBitampLoadTask != null) {
            viewMetadata.userAsyncBitampLoadTask.cancel(true);
            viewMetadata.userAsyncBitampLoadTask = null;
        }
        if (viewMetadata.getKlipBitmap() != null) {
            AsyncBitmapLoader.releaseBitmap(viewMetadata.getKlipBitmap());
            viewMetadata.setKlipBitmap(null);
            viewMetadata.getKlipThumb().setImageDrawable(null);
        }
        if (viewMetadata.userBitmap != null) {
            AsyncBitmapLoader.releaseBitmap(viewMetadata.userBitmap);
            viewMetadata.userBitmap = null;
            viewMetadata.userThumb.setImageDrawable(null);
        }
    }

    /**
     * Uses setViewVisible instead of the silent variant used in releaseView and getView.
     */
    @Override
    public void reloadView(final View view) {

        final UserKlipThumbViewMetadata viewMetadata = (UserKlipThumbViewMetadata) view.getTag();

        viewMetadata.setViewVisible(true);
    }

    /**
     * Extends the klip thumbnail metadata with the owner photo's view, bitmap and load task. The
     * adapter reads and writes these fields directly.
     */
    public static class UserKlipThumbViewMetadata extends KlipThumbViewMetadata {

        /**
         * The owner photo currently attached and its pending load; both are null when nothing is
         * held or loading.
         */
        ImageView userThumb;
        Bitmap userBitmap;
        CancellableTask userAsyncBitampLoadTask;

        public UserKlipThumbViewMetadata(final int itemPosition, final Klip klip,
            final ImageView klipThumb, final ImageView userThumb, final ListAdapter container,
            final VisibilityChangedListener visibilityChangedListener) {
            super(itemPosition, klip, klipThumb, container, visibilityChangedListener);

            this.userThumb = userThumb;
        }

    }

    /**
     * Both calls delegate to the shared seek listener, creating it if needed.
     */
    @Override
    public int getScrubCount() {
        return getKlipThumbSeekListener().getScrubCount();
    }

    @Override
    public void resetScrubCount() {
        getKlipThumbSeekListener().resetScrubCount();
    }
}
