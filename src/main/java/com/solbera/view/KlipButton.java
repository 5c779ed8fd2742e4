/*
 * A Button that can load a font named in an XML attribute, using a cache of typefaces shared
 * across instances. It also hides itself when it receives a forwarded touch that lands outside its
 * on-screen bounds.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.solbera.R;

import java.util.HashMap;
import java.util.Map;

public class KlipButton extends Button implements KlipAnimationLayout.TouchEventsChildInterceptor {

    /**
     * Static and shared by all instances, keyed by asset path. Access is synchronized because any
     * instance may fill it.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    private Context context;

    /**
     * This constructor skips init, so a button created in code gets no custom font unless
     * setCustomFont is called.
     */
    public KlipButton(final Context context) {
        super(context);
        this.context = context;
    }

    public KlipButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public KlipButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {

        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.KlipButton);

        // Reads the first attribute of the KlipButton styleable. A null or blank value leaves the
        // default typeface.
        final String id = attributes.getString(0);

        if (id != null && id.trim().length() > 0) {
            setCustomFont(id);
        }
        attributes.recycle();
    }

    public void setCustomFont(String fontFace) {
        // Skipped in the layout editor preview, where loading assets is not attempted.
        if (!isInEditMode()) {
            Typeface tf = null;
            synchronized (typefaceCache) {
                tf = typefaceCache.get(fontFace);
                // Each asset path is loaded from assets only once; later buttons reuse the cached
                // Typeface.
                if (tf == null) {
                    tf = Typeface.createFromAsset(getContext().getAssets(), fontFace);
                    typefaceCache.put(fontFace, tf);
                }
            }
            setTypeface(tf);
            requestLayout();// When new view is fat compared to the old one
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return super.onTouchEvent(evt);
    }

    private boolean isPointInsideView(float x, float y) {
        int location[] = new int[2];
        getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // The comparisons are strict, so a point exactly on an edge counts as outside. The raw
        // screen coordinates match the screen location from getLocationOnScreen.
        return (x > viewX && x < (viewX + viewWidth)) && (y > viewY && y < (viewY + viewHeight));
    }

    @Override
    public boolean onForwardedTouchEvent(MotionEvent ev) {
        boolean consume = false;
        if (getVisibility() == View.VISIBLE) {
            if (!isPointInsideView(ev.getRawX(), ev.getRawY())) {
                setVisibility(View.GONE);
                setFocusable(false);
                setFocusableInTouchMode(false);
                consume = true;
            }
        }
        return consume;
    }
}
