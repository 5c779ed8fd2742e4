/*
 * Declares how callers register and unregister an OnControlBarSelectionChanged listener with a
 * control bar.
 */
package com.solbera.view;

public interface KlipControlBar {

    public void registerSelectionChangedListener(final OnControlBarSelectionChanged onSelectionChanged);

    public void unregisterSelectionChangedListener(final OnControlBarSelectionChanged onSelectionChanged);

}
