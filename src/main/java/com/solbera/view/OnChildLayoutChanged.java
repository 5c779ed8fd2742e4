/*
 * Callback interface for being told that a given view's layout changed.
 */
package com.solbera.view;

import android.view.View;

public interface OnChildLayoutChanged {
  public abstract void onLayoutChanged(View layout);
}
