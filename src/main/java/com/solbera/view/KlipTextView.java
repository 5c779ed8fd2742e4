/*
 * A TextView that can load its typeface from an asset path, enlarge its touch area by configured
 * paddings, draw its text rotated a quarter turn, and optionally report a fixed measured size that
 * leaves room for bold text. Typefaces are cached in a static map shared by all instances, so each
 * asset path is loaded only once. In bolding mode the size is computed once from the current text
 * and reused until setText clears the cached flag. Size changes are forwarded to an optional
 * layout listener.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.view.touchables.KlipTouchEnlargedArea;

import java.util.HashMap;
import java.util.Map;

public class KlipTextView extends TextView implements KlipTouchEnlargedArea {

    /**
     * Shared by every instance and guarded by synchronizing on the map itself, so concurrent
     * lookups cannot load the same asset twice.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    private boolean renderVertically;

    /**
     * If true, the width measured by the view will always return an additional amount to make room for if the text is
     * bolded
     */
    protected boolean reserveSpaceForBolding = false;

    /**
     * True once the bolding-mode width has been computed for the current text; setText resets it.
     */
    private boolean spaceForBoldingAdjusted = false;

    private int adjustedWidth = 0;

    private int adjustedHeight = 0;

    private int reservedPixelsForBolding = 0;

    private OnChildLayoutChanged layoutChangedListener = null;

    /**
     * Integer from attribute 1, used as the measured height whenever space is reserved for
     * bolding.
     */
    private int verticalAdjustmentForBoldHint = 0;

    /** If true, extend the tappable area of this text view by the xy paddings */
    private boolean extendTapArea = false;

    private int xTapAreaPadding = 0;

    private int yTapAreaPadding = 0;

    /**
     * This constructor skips init, so no custom font or tap-area padding is applied and the
     * reserved bolding width stays 0.
     */
    public KlipTextView(Context context) {
        super(context);
    }

    public KlipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KlipTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Attribute 0 of the text view styleable is an asset path for the font; a blank or missing
     * value keeps the default typeface.
     */
    protected void init(Context context, AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KlipTextView);
        String id = a.getString(0);
        if (id != null && id.trim().length() > 0) {
            setCustomFont(id);
        }
        verticalAdjustmentForBoldHint = a.getInteger(1, 0);
        a.recycle();

        a = getContext().obtainStyledAttributes(attrs, R.styleable.KlipTouchEnlargedArea);
        xTapAreaPadding = a.getDimensionPixelOffset(0, 0);
        yTapAreaPadding = a.getDimensionPixelOffset(1, 0);
        // Any nonzero padding enables the enlarged hit rectangle.
        if (xTapAreaPadding != 0 || yTapAreaPadding != 0) {
            extendTapArea = true;
        }
        // extra width added to the measured text when space is reserved for bolding
        reservedPixelsForBolding = context.getResources().getDimensionPixelOffset(R.dimen.RESERVED_SPACE_FOR_BOLDING);

        a.recycle();
    }

    /**
     * With paddings of 8 and 4, a hit rectangle of (10, 20, 110, 60) grows to (2, 16, 118, 64) in
     * the parent's coordinates.
     */
    @Override
    public void getHitRect(Rect outRect) {
        if (!extendTapArea) {
            super.getHitRect(outRect);
        } else {
            super.getHitRect(outRect);
            outRect.set(outRect.left - xTapAreaPadding, outRect.top - yTapAreaPadding, outRect.right + xTapAreaPadding,
                    outRect.bottom + yTapAreaPadding);
        }
    }

    public void setCustomFont(String fontFace) {
        if (!isInEditMode()) {
            Typeface tf;
            synchronized (typefaceCache) {
                tf = typefaceCache.get(fontFace);
                if (tf == null) {
                    tf = Typeface.createFromAsset(getContext().getAssets(), fontFace);
                    typefaceCache.put(fontFace, tf);
                }
            }
            setTypeface(tf);
            // A new typeface changes the text's measured size, so a new layout pass is requested.
            requestLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!renderVertically) {
            super.onDraw(canvas);
        } else {
            // Paint colour and drawable state are set by hand because this path skips
            // super.onDraw, which normally prepares the paint.
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();

            canvas.save();
            // Moves the origin to the top of the horizontal centre and rotates 90 degrees
            // clockwise, so lines run downward; the padding translation that follows is along the
            // rotated axes.
            canvas.translate(getWidth() / 2, 0);
            canvas.rotate(90);
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

            getLayout().draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In bolding mode super.onMeasure is never called and the measure specs are ignored. The
        // width is the text's paint width plus the reserved pixels, and the height is
        // verticalAdjustmentForBoldHint.
        if (isReserveSpaceForBolding()) {
            if (spaceForBoldingAdjusted) {
                setMeasuredDimension(adjustedWidth, verticalAdjustmentForBoldHint);
            } else {
                adjustMeasureForBolding(getMeasuredWidth(), getMeasuredHeight());
                spaceForBoldingAdjusted = true;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        spaceForBoldingAdjusted = false;
        super.setText(text, type);
    }

    private void adjustMeasureForBolding(int computedMeasuredWidth, int computedMeasuredHeight) {
        float size = getPaint().measureText(getText().toString());
        // Example: text measuring 57.8 px with a reserved dimension of 6 px gives a width of 57 +
        // 6 = 63.
        adjustedWidth = (int) size + reservedPixelsForBolding;
        setMeasuredDimension(adjustedWidth, verticalAdjustmentForBoldHint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Called on every size change of this view, including the first one after layout.
        if (layoutChangedListener != null) {
            layoutChangedListener.onLayoutChanged(this);
        }
    }

    public void setLayoutChangedListener(OnChildLayoutChanged layoutChangedListener) {
        this.layoutChangedListener = layoutChangedListener;
    }

    protected boolean isReserveSpaceForBolding() {
        return reserveSpaceForBolding;
    }

    protected void setReserveSpaceForBolding(boolean reserveSpaceForBolding) {
        this.reserveSpaceForBolding = reserveSpaceForBolding;
    }

    public boolean isRenderVertically() {
        return renderVertically;
    }

    public void setRenderVertically(boolean renderVertically) {
        this.renderVertically = renderVertically;
    }

    /**
     * The hit rectangle already includes the tap-area extension when it is enabled.
     */
    @Override
    public Rect getDesiredTouchArea() {
        Rect rct = new Rect();
        getHitRect(rct);
        return rct;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Both INVISIBLE and GONE make the view non-clickable, and becoming visible makes it
        // clickable again even if it had been set non-clickable before.
        if (visibility != View.VISIBLE) {
            setClickable(false);
        } else {
            setClickable(true);
        }
    }

}
