/*
 * Pairs a file path with a portrait-orientation flag.
 */
package com.solbera.view;

public class ListItem {
	boolean portrait;
	String filePath;

	public ListItem(String filePath, boolean portrait) {
		this.filePath = filePath;
		this.portrait = portrait;
	}
}
