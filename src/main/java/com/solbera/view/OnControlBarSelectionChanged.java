package com.solbera.view;

import com.solbera.view.touchables.KlipTouchImageButton;

/**
 * Implemented by the controller that reacts to control bar button selection.
 */
public interface OnControlBarSelectionChanged {
  
  /**
   * Controller callback called when a control bar button is selected
   * @param button the button selected
   */
  public abstract void handleSelectionChanged(KlipTouchImageButton button);
}
