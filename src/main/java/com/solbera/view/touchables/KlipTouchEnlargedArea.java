package com.solbera.view.touchables;

import android.graphics.Rect;

/**
 * Implemented by children that want a larger hit area than their bounds; the touch layouts
 * register that area as a delegate.
 */
public interface KlipTouchEnlargedArea {

    /**
     * Get desired extended hit rectangle for the touchable view
     * 
     * @return extended Hit rectangle
     */
    public Rect getDesiredTouchArea();

}
