/*
 * A horizontal selection bar made of a stretched background image, a shadow beneath it and an
 * indicator image that slides over the shadow to sit centred under the selected button. Each child
 * group added to the bar has its own children registered as buttons, in order, and each of them
 * gets this bar as its click listener. A click while no indicator animation is running selects
 * that button. Selecting calls the previous button's unselected listener, then the new button's
 * selected listener, then moves the indicator, and finally informs the bar-level listener. The
 * indicator's last x offset and index are kept between calls, so each animation starts where the
 * last one ended and lasts longer the more slots it crosses.
 */
package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KlipSelectionBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Milliseconds of indicator travel per button slot crossed; half of this is added to the first
     * move from no selection.
     */
    private static final int ANIMATION_UNIT = 125;

    /**
     * Set while the indicator translation runs and cleared by its end callback; onClick ignores
     * clicks while it is set.
     */
    private boolean animationRunning;

    /**
     * A button view implementing this lets the bar call that button's own listeners when it gains
     * or loses selection; other button views only trigger the bar-level listener.
     */
    public interface KlipSelectionBarButtonable {

        OnSelectedListener getOnSelectedListener();

        OnUnselectedListener getOnUnselectedListener();

    }

    public interface OnSelectedListener {
        void onSelected(int index, View view);
    }

    public interface OnUnselectedListener {
        void onUnselected(int index, View view);
    }

    /**
     * Maps each registered button to its position in buttonsList, so a clicked view can be turned
     * back into an index.
     */
    private Map<View, Integer> buttonsMap = new HashMap<View, Integer>();

    private List<View> buttonsList = new ArrayList<View>();

    private OnSelectedListener onSelectedListener;

    /**
     * Index the indicator was last animated to; -1 until the first animation, which then gets the
     * extra half-unit duration.
     */
    private int currentSelectorIndex = -1;

    /**
     * Last x offset, in pixels from the bar's left edge, that the indicator was translated to; it
     * is used as the start of the next translation.
     */
    private int currentSelectorX;

    private ImageView background;

    private ImageView backgroundShadow;

    private ImageView selectionIndicator;

    private float backgroundXScaling = 1;

    private float backgroundYScaling = 1;

    /**
     * Button chosen by the latest selectButton call, or null before any call.
     */
    private View currentSelectedBarButton;

    private boolean indicatorAdjusted = false;

    int selectionIndicatorMarginTop = 0;

    public KlipSelectionBar(Context context) {
        super(context);
        initView(null);
    }

    public KlipSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public KlipSelectionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    /**
     * Reads the four styled attributes by index (0 background, 1 indicator, 2 indicator top
     * margin, 3 shadow) and builds an ImageView for each drawable, then stacks them in the bar.
     * All three images must be supplied, because the layout code after the loop dereferences each
     * view and throws a NullPointerException if one is missing.
     */
    private void initView(AttributeSet attrs) {
        Context context = getContext();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KlipSelectionBar);
        int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
            case 0:
                int backgroundResId = typedArray.getResourceId(attr, -1);
                Drawable drawable = context.getResources().getDrawable(backgroundResId);
                float f = (float) DisplayUtils.getDisplayWidth(context) / drawable.getIntrinsicWidth();
                background = new ImageView(context);
                RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The background stretches to fill the whole bar regardless of its aspect ratio.
                background.setScaleType(ImageView.ScaleType.FIT_XY);
                background.setLayoutParams(layoutParams);
                background.setImageDrawable(drawable);
                // The ids are needed by the relative layout rules below, which position the shadow
                // and the indicator against them.
                background.setId(R.id.klipSelectionBarBackground);
                break;
            case 1:
                int selectionIndicatorResId = typedArray.getResourceId(attr, -1);
                drawable = context.getResources().getDrawable(selectionIndicatorResId);
                selectionIndicator = new ImageView(context);
                selectionIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
                selectionIndicator.setImageDrawable(drawable);
                selectionIndicator.setId(R.id.klipSelectionBarIndicator);
                break;
            case 2:
                selectionIndicatorMarginTop = typedArray.getDimensionPixelSize(attr, 0);
                break;
            case 3:
                int shadowResId = typedArray.getResourceId(attr, -1);
                drawable = context.getResources().getDrawable(shadowResId);
                backgroundShadow = new ImageView(context);
                backgroundShadow.setScaleType(ImageView.ScaleType.FIT_XY);
                backgroundShadow.setImageDrawable(drawable);
                backgroundShadow.setId(R.id.klipSelectionBarShadow);
                break;
            }
        }
        typedArray.recycle();
        assert background != null : "Background image not defined";
        assert selectionIndicator != null : "Selection indicator image is not defined";
        assert backgroundShadow != null : "Background shadow image is not defined";

        // The shadow sits directly under the background and spans the bar's width. The indicator
        // gets no horizontal rule, so it is laid out at the left edge and moved only by
        // translation animations.
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.klipSelectionBarBackground);
        backgroundShadow.setLayoutParams(layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.klipSelectionBarShadow);
        selectionIndicator.setAdjustViewBounds(true);
        // FIT_CENTER with adjusted bounds replaces the FIT_XY set while parsing, so the indicator
        // keeps its aspect ratio.
        selectionIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        selectionIndicator.setLayoutParams(layoutParams);

        // Added through super so they are not registered as buttons
        super.addView(background, -1, background.getLayoutParams());
        super.addView(backgroundShadow, -1, backgroundShadow.getLayoutParams());
        super.addView(selectionIndicator, -1, selectionIndicator.getLayoutParams());
    }

    /**
     * Each added child must be a ViewGroup, since any other view makes the cast throw. Its direct
     * children, not the group itself, become buttons. Indices continue across calls, so with two
     * groups of three children the second group's buttons get indices 3 to 5.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {
            View nextChild = ((ViewGroup) child).getChildAt(i);
            buttonsList.add(nextChild);
            buttonsMap.put(nextChild, buttonsList.size() - 1);
            nextChild.setOnClickListener(this);
        }
    }

    /**
     * The index must lie within the registered buttons, or buttonsList.get throws. Reselecting the
     * current button fires its unselected listener and then its selected listener again.
     */
    public void selectButton(int index) {
        View view = buttonsList.get(index);
        if (currentSelectedBarButton != null && currentSelectedBarButton instanceof KlipSelectionBarButtonable) {
            // The unselected listener receives the new index and the new view, not those of the
            // button being left.
            KlipSelectionBar.OnUnselectedListener listener = ((KlipSelectionBarButtonable) currentSelectedBarButton).getOnUnselectedListener();
            if (listener != null) {
                listener.onUnselected(index, view);
            }
        }
        currentSelectedBarButton = view;
        if (currentSelectedBarButton != null && currentSelectedBarButton instanceof KlipSelectionBarButtonable) {
            KlipSelectionBar.OnSelectedListener listener = ((KlipSelectionBarButtonable) currentSelectedBarButton).getOnSelectedListener();
            if (listener != null) {
                listener.onSelected(index, view);
            }
        }
        animateSelectionIndicator(index);
        callOnSelectedListener(index, view);
    }

    /**
     * While the bar has not been laid out its width is 0, so an early measure pass places the
     * indicator under button 0. At that point super.onMeasure has already set the measured widths
     * of the bar and the indicator.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getWidth() == 0) {
            animateSelectionIndicator(0);
        }
    }

    /**
     * Returns -1 when nothing is selected or when the selected view is not registered.
     */
    public int getSelectedButtonIndex() {
        Integer index = currentSelectedBarButton == null ? null : buttonsMap.get(currentSelectedBarButton);
        return index != null ? index : -1;
    }

    /**
     * Centres the indicator in the index-th of count equal slots. Example: a bar 480 px wide with
     * 4 buttons and a 20 px indicator has 120 px slots and a 60 px half slot, so index 2 gives 240
     * + 60 - 10 = 290. With no registered buttons count is 0 and the division throws. When the new
     * x equals the stored one nothing happens, and the stored index stays unchanged.
     */
    private void animateSelectionIndicator(int index) {
        int navbarWidth = getMeasuredWidth();
        int count = buttonsMap.keySet().size();
        int newSelectorX = (navbarWidth / count) * index + (navbarWidth / (count * 2)) - selectionIndicator.getMeasuredWidth()
                / 2;
        if (newSelectorX != currentSelectorX) {
            // create new animation for indicator that accounts for previous
            // position
            TranslateAnimation animation = new TranslateAnimation(currentSelectorX, newSelectorX, 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationRunning = false;
                }

            });
            // Duration grows with the number of slots crossed: moving from 0 to 3 takes 375 ms,
            // and the very first move from -1 to 0 takes 125 + 62 = 187 ms.
            int i = Math.abs(currentSelectorIndex - index) * ANIMATION_UNIT;
            animation.setDuration(i + (currentSelectorIndex == -1 ? ANIMATION_UNIT / 2 : 0));
            // Keeps the indicator at its end offset after the animation, since a translation does
            // not move the view's layout position.
            animation.setFillAfter(true);
            animationRunning = true;
            selectionIndicator.startAnimation(animation);

            currentSelectorX = newSelectorX;
            currentSelectorIndex = index;
        }
    }

    /**
     * Clicks on views not in buttonsMap are ignored, and so are all clicks while the indicator is
     * moving.
     */
    @Override
    public void onClick(View view) {
        if (!animationRunning) {
            Integer index = buttonsMap.get(view);
            if (index != null) {
                selectButton(index);
            }
        }
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Returns true only when a bar-level listener is registered and was called.
     */
    private boolean callOnSelectedListener(int index, View v) {
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(index, v);
            return true;
        }
        return false;
    }

    /**
     * Setting -1 makes the next animateSelectionIndicator call run even if its target equals the
     * previous x, and the translation then starts from offset -1.
     */
    public void resetIndicator() {
        currentSelectorX = -1;
    }

}
