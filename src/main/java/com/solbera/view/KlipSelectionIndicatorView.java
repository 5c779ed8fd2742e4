/*
 * Draws an indicator bitmap under the selected navigation button and slides it to a new button
 * when the selection or that button's layout changes. Each change turns the button into the
 * horizontal centre of its global visible rectangle. startAnimation then either jumps to that x or
 * runs a translation whose progress is read back into currentIndicatorXOffset, which onDraw uses
 * to centre the bitmap.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.solbera.R;

/**
 * A view that draws an indicator bitmap centered on the selected KlipNavButton and animates it when the selection
 * changes.
 */
public class KlipSelectionIndicatorView extends View implements OnNavigationSelectionChanged {

    /**
     * Milliseconds for a move across the full measured width; shorter moves get a proportional
     * share.
     */
    private static final int MAX_ANIMATION_DURATION = 300;

    private Bitmap indicatorBitmap;

    private Animation animation;

    /**
     * The x the bitmap is centred on; -1 until the first position arrives, which is then taken
     * without animation.
     */
    private int currentIndicatorXOffset = -1;

    public KlipSelectionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    public void handleSelectionChanged(KlipNavButton newSelectedButton) {

        if (!isInEditMode()) {
            // figure out where the selection ball will sit
            int newIndicatorXOffset = getXOffsetForButton(newSelectedButton);
            startAnimation(newIndicatorXOffset);
        }

    }

    @Override
    public void handleSelectionLayoutChanged(KlipNavButton affectedButton) {
        int newIndicatorXOffset = getXOffsetForButton(affectedButton);
        startAnimation(newIndicatorXOffset);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // Integer halving: a 31 px wide bitmap is drawn starting 15 px left of the offset.
            float xPos = currentIndicatorXOffset - indicatorBitmap.getWidth() / 2;
            canvas.drawBitmap(indicatorBitmap, xPos, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // use all possible width and set height to height of image
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The indicator drawable (attribute 0) must have been supplied, because the height comes
        // from its bitmap.
        int height = indicatorBitmap.getHeight();
        setMeasuredDimension(width, height);
    }

    private void init(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KlipSelectionIndicatorView);

        int id = a.getResourceId(0, -1);
        if (id != -1) {
            // The resource must be a BitmapDrawable for this cast to succeed.
            BitmapDrawable indicatorDrawable = (BitmapDrawable) context.getResources().getDrawable(id);
            indicatorBitmap = indicatorDrawable.getBitmap();
        }
        a.recycle();
    }

    private void startAnimation(int newIndicatorXOffset) {
        // Offsets of 0 or below are ignored. A running animation is cancelled first, and because
        // applyTransformation has already stored its interpolated x, the next move starts from
        // where the indicator is currently drawn.
        if (newIndicatorXOffset > 0) {
            if (animation != null && !animation.hasEnded()) {
                animation.cancel();
            }

            // check if no animation yet or its the same position
            if (currentIndicatorXOffset > -1 && newIndicatorXOffset != currentIndicatorXOffset) {
                // animate the translation
                animation = new TranslateAnimation(currentIndicatorXOffset, newIndicatorXOffset, 0, 0) {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // The view itself is not translated. The animation's matrix is applied to
                        // the origin inside a separate Transformation to read out the current x,
                        // which is stored and then drawn by onDraw.
                        Transformation t1 = new Transformation();
                        super.applyTransformation(interpolatedTime, t1);
                        float[] points = new float[] { 0f, 0f };
                        t1.getMatrix().mapPoints(points);
                        currentIndicatorXOffset = (int) points[0];
                        invalidate();
                    }
                };

                // work out how long it will take to get there proportionally
                int duration = Math.abs((newIndicatorXOffset - currentIndicatorXOffset) * MAX_ANIMATION_DURATION / getMeasuredWidth());
                animation.setDuration(duration);
                // This is View.startAnimation(Animation), not the private overload that takes an
                // offset.
                startAnimation(animation);
            } else {
                currentIndicatorXOffset = newIndicatorXOffset;
            }
            invalidate();

        }
    }

    private int getXOffsetForButton(KlipNavButton newSelectedButton) {
        Rect tempRect = new Rect();
        // The centre comes from the button's global visible rectangle and is used directly as an x
        // in this view.
        newSelectedButton.getGlobalVisibleRect(tempRect);
        return tempRect.centerX();
    }
}
