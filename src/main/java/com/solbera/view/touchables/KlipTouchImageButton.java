/*
 * An image button that can widen its hit rectangle by horizontal and vertical padding read from
 * layout attributes, and that ties clickability to visibility. getDesiredTouchArea exposes the
 * widened rectangle so a parent container can cover it with a touch delegate.
 */
package com.solbera.view.touchables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.solbera.R;

public class KlipTouchImageButton extends ImageButton implements KlipTouchEnlargedArea {
    
    // Hook xml properties
    private boolean extendTapArea = false;
    private int xTapAreaPadding = 0;
    private int yTapAreaPadding = 0;

    public KlipTouchImageButton(Context context) {
        // Built from code without attributes, init is not run, so both paddings stay zero and the
        // default hit rect is used.
        super(context);
    }

    public KlipTouchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KlipTouchImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    protected void init(Context context, AttributeSet attrs) {
        // Indices 0 and 1 of the styleable are read as pixel offsets defaulting to 0; any non-zero
        // value turns on the widened rectangle.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KlipTouchEnlargedArea);
        xTapAreaPadding = a.getDimensionPixelOffset(0, 0);
        yTapAreaPadding = a.getDimensionPixelOffset(1, 0);
        if (xTapAreaPadding != 0 || yTapAreaPadding != 0) {
            extendTapArea = true;
        }
        a.recycle();
    }

    @Override
    public void getHitRect(Rect outRect) {
        if (!extendTapArea) {
            super.getHitRect(outRect);
            return;
        }
        
        super.getHitRect(outRect);
        // Each padding is added on both sides: 10 and 5 turn (100,100,140,140) into
        // (90,95,150,145).
        outRect.set(outRect.left - xTapAreaPadding, outRect.top - yTapAreaPadding, outRect.right + xTapAreaPadding, outRect.bottom + yTapAreaPadding);
    }

    @Override
    public Rect getDesiredTouchArea() {
        // A fresh Rect per call, in the parent's coordinates as getHitRect reports them, so each
        // delegate gets its own instance.
        Rect hitRect = new Rect();
        getHitRect(hitRect);
        return hitRect;
    }

    /*
     * If button is not visible, it shouldn't be clickable either
     * (non-Javadoc)
     * @see android.view.View#setVisibility(int)
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            // Any non-VISIBLE value disables clicks; becoming VISIBLE re-enables them even if
            // clickable had been turned off before.
            setClickable(false);
        } else {
            setClickable(true);
        }
    }


}
