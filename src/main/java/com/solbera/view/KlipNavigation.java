package com.solbera.view;

/**
 * The Interface KlipNavigation.
 */
public interface KlipNavigation {

	/**
	 * Register selection changed listener.
	 *
	 * @param handler the handler
	 */
	public void registerSelectionChangedListener(OnNavigationSelectionChanged handler);

	/**
	 * Unregister selection changed listener.
	 *
	 * @param handler the handler
	 */
	public void unregisterSelectionChangedListener(OnNavigationSelectionChanged handler);

}
