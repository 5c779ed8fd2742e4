package com.solbera.view;

/**
 * Controller callbacks for the navigation bar, for selection and for layout param changes.
 */
public interface OnNavigationSelectionChanged {

  /**
   * Controller callback called when a navigation button is selected
   * @param button the button selected
   */
  public abstract void handleSelectionChanged(KlipNavButton button);

  /**
   * Callback when the a selected button changed layout params.
   * @param button  the button whose layout params changed
   */
  public abstract void handleSelectionLayoutChanged(KlipNavButton button);
}
