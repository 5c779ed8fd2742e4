package com.solbera.view;

import android.graphics.Rect;

/**
 * This class provides utilities for calculating the best fit in a given space for a player
 * frame.
 * 
 */
public class PlayerGeometry {
	/**
	 * Any other orientation value yields an empty rect at the area origin when the area is
	 * portrait.
	 */
	public static final int LANDSCAPE = 0;
	public static final int PORTRAIT = 1;

	/**
	 * Calculates the best fit geometry in a provided display area
	 * @param playerOrientation
	 *            - the orientation of the player. Can be PORTRAIT or LANDSCAPE
	 * @param displayArea
	 *            - the display area to place to player in. The origin of the rectangle specifies
	 *            where it begins and the bounds of its length and width define the space we have to
	 *            work with geometry wise.
	 * @return a rect in the same geometry as the displayArea geometry, which is positioned and sized
	 *         on the best possible fit into the display area.
	 */
	public static Rect getBestFitGeometry(final int playerOrientation, final Rect displayArea) {
		// A square area counts as PORTRAIT.
		int displayAreaOrientation = displayArea.width() > displayArea.height() ? PlayerGeometry.LANDSCAPE
				: PlayerGeometry.PORTRAIT;
		return displayAreaOrientation == PlayerGeometry.PORTRAIT ? getPortraitAreaBestFit(playerOrientation, displayArea)
				: getLandscapeAreaBestFit(playerOrientation, displayArea);
	}

	private static Rect getPortraitAreaBestFit(final int playerOrientation, final Rect displayArea) {
		Rect result = new Rect();
		int playerHeight = 0;
		int playerWidth = 0;
		int playerTopMargin = 0;
		int playerLeftMargin = 0;

		if (playerOrientation == PlayerGeometry.LANDSCAPE) {
			// we first fit the width of the player to that of the screen
			playerWidth = displayArea.width();
			// A 4:3 player pinned to the area's top-left corner, e.g. width 320 gives height 240.
			playerHeight = (int) (playerWidth * 0.75f);
			playerTopMargin = displayArea.top;
			playerLeftMargin = displayArea.left;
		} else if (playerOrientation == PlayerGeometry.PORTRAIT) {
			// first we fit the height to the width, then the width to the height
			playerHeight = (int) (displayArea.width() * 0.75f);
			// Area width 320 gives height 240 and width 180, centred with left margin (320 - 180)
			// / 2 = 70 plus area left.
			playerWidth = (int) (playerHeight * 0.75f);
			playerTopMargin = displayArea.top;
			playerLeftMargin = ((displayArea.width() - playerWidth) / 2) + displayArea.left;
		}

		result.top = playerTopMargin;
		result.bottom = result.top + playerHeight;
		result.left = playerLeftMargin;
		result.right = result.left + playerWidth;
		return result;
	}

	/**
	 * The result here is relative to the area's own origin: top is always 0 and left holds only
	 * the centring offset, without displayArea.left or top.
	 */
	private static Rect getLandscapeAreaBestFit(final int playerOrientation, final Rect displayArea) {
		Rect result = new Rect();
		double playerHeightWidthRatio = playerOrientation == PlayerGeometry.LANDSCAPE ? 0.75 : 1.33f;
		// This method is only reached when width exceeds height, so width is at least 1 and the
		// division is never by zero.
		double displayAreaHeightWidthRatio = displayArea.height() / (double) displayArea.width();
		int playerHeight = 0;
		int playerWidth = 0;
		int playerTopMargin = 0;
		int playerLeftMargin = 0;

		// An area at least as tall, relative to its width, as the ratio limits the player by
		// width; otherwise by height.
		if (displayAreaHeightWidthRatio >= playerHeightWidthRatio) {
			// we fit the width
			playerWidth = displayArea.width();
			// set the height of the player by the ration between player width and player height
			playerHeight = playerOrientation == PlayerGeometry.LANDSCAPE ? (int) (playerWidth * playerHeightWidthRatio)
					: (int) (playerWidth / playerHeightWidthRatio);
			// center horizontally
			playerLeftMargin = (displayArea.width() - playerWidth) / 2;
		} else {
			// we fit the height
			playerHeight = displayArea.height();
			// set the width of the player by the ratio between player height and player width
			playerWidth = (int) (playerHeight / playerHeightWidthRatio);
			// center horizontally
			playerLeftMargin = (displayArea.width() - playerWidth) / 2;
		}

		result.top = playerTopMargin;
		result.bottom = result.top + playerHeight;
		result.left = playerLeftMargin;
		result.right = result.left + playerWidth;
		return result;
	}

}
