package com.solbera.view;

/**
 * Any view that wants to add the ability to trigger a klip refresh request, will need to implement
 * this interface. The implementers are expected to show a pull to refresh header when the setter is called.
 * 
 */
public interface PullToRefreshable {
	/**
	 * Use to make the refresh header that is specific
	 * to the views implementing this interface visible / invisible
	 * @param visible - true to set visible, false to set invisible
	 */
	abstract void setRefreshHeaderVisible(boolean visible);
}
