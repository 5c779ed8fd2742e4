/*
 * A RelativeLayout that gives direct children implementing KlipTouchEnlargedArea an enlarged touch
 * region through a TouchDelegateGroup installed as its own delegate. The delegates are recollected
 * only when the layout's width or height changes, and on every removeView call. Each rebuild
 * clears the group, asks every such child for its desired rectangle and adds one TouchDelegate for
 * it.
 */
package com.solbera.view.touchables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyrilmottier.android.touchdelegate.TouchDelegateGroup;

import java.util.ArrayList;

public class KlipTouchRelativeLayout extends RelativeLayout {

    /**
     * A real size is never negative, so -1 makes the first layout always build the delegates.
     */
    private int previousWidth = -1;
    private int previousHeight = -1;
    private TouchDelegateGroup touchDelegateGroup;
    private final ArrayList<TouchDelegateMeta> touchDelegateMetas = new ArrayList<TouchDelegateMeta>();
    private final Paint paint = new Paint();

    public KlipTouchRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public KlipTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KlipTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchDelegateGroup = new TouchDelegateGroup(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int width = r - l;
        final int height = b - t;
        // Only a size change triggers a rebuild: after a 720x100 layout, a second 720x100 pass
        // keeps the old rectangles even if children moved inside it.
        if (width != previousWidth || height != previousHeight) {
            previousWidth = width;
            previousHeight = height;
            touchDelegateGroup.clearTouchDelegates();
            collectEnlargedTouchAreas();
            setTouchDelegate(touchDelegateGroup);
        }
    }

    private void collectEnlargedTouchAreas() {
        // Only direct children are checked; their rectangles come from getDesiredTouchArea in this
        // layout's coordinates.
        touchDelegateMetas.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof KlipTouchEnlargedArea) {
                Rect touchArea = ((KlipTouchEnlargedArea) child).getDesiredTouchArea();
                addTouchDelegate(touchArea, child);
            }
        }
    }

    private void addTouchDelegate(Rect rect, View delegateView) {
        touchDelegateGroup.addTouchDelegate(new TouchDelegate(rect, delegateView));
        touchDelegateMetas.add(new TouchDelegateMeta(rect));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Rebuilt regardless of size so the removed child's delegate is dropped at once.
        touchDelegateGroup.clearTouchDelegates();
        collectEnlargedTouchAreas();
        setTouchDelegate(touchDelegateGroup);
    }

    private static class TouchDelegateMeta {

        public Rect rect;

        public TouchDelegateMeta(Rect _rect) {
            rect = _rect;
        }

    }
}
