/*
 * Reports display width, height and density and picks layout-specific values by width bucket,
 * treating devices whose diagonal is at least six inches as tablets. Display metrics are cached in
 * a static field and refreshed whenever the configuration's orientation differs from the one last
 * seen. On phones width means the shorter side and height the longer; on tablets the current
 * orientation's values are used.
 */
package com.solbera.view.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static final boolean SHOW_SEARCH_BUTTON = true;

    private static final int[] AVAILABLE_LAYOUT_WIDTHS = { 480, 540, 720, 768, 800 };
    private static DisplayMetrics displayMetrics = null;
    private static int currentOrientation = 0;

    private static void ensureDisplayStructure(Context context) {
        // updateOrientation runs first so the recorded orientation is updated even when metrics
        // are still null, which the || would otherwise skip; the starting value 0 makes the first
        // call count as a change.
        if (updateOrientation(context) || displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
    }

    public static int getDisplayWidth(Context c) {
        ensureDisplayStructure(c);

        if (amIOnTablet(c)) {
            return displayMetrics.widthPixels;
        } else {
            // on phones, take the smaller dimension as width
            return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
    }

    public static int getPhoneWidth(Context c) {
        ensureDisplayStructure(c);
        // Always return smaller size
        return (displayMetrics.widthPixels < displayMetrics.heightPixels) ? displayMetrics.widthPixels
                : displayMetrics.heightPixels;
    }

    public static int getFallbackDisplayWidth(Context c) {
        ensureDisplayStructure(c);
        int width = getDisplayWidth(c);
        // Returns the smallest bucket at least as wide as the display, or 800 once the list is
        // exhausted: 600 gives 720, 1080 gives 800.
        int ret = AVAILABLE_LAYOUT_WIDTHS[0];
        for (int i = 0; i < AVAILABLE_LAYOUT_WIDTHS.length; i++) {
            ret = AVAILABLE_LAYOUT_WIDTHS[i];
            if (width <= AVAILABLE_LAYOUT_WIDTHS[i]) {
                return ret;
            }
        }
        return ret;
    }

    public static int getDisplayHeight(Context c) {
        ensureDisplayStructure(c);

        if (amIOnTablet(c)) {
            return displayMetrics.heightPixels;
        } else {
            // on phones, always return the bigger dimension as height
            return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

    }

    public static <T> T selectForDisplayWidth(Context c, T s480, T s540, T s720, T s800, T s768,
            T sHD2HD, T sHDPhone2HD) {

        int width = getDisplayWidth(c);
        // Checked before the bucket method: tablets 1600 wide or more get sHD2HD and phones 800 or
        // more get sHDPhone2HD, so on this path s768 is reached only by phones 768 to 799 wide.
        if (amIOnTablet(c) && width >= 1600) {
            return sHD2HD;
        }
        else if (width >= 800 && !amIOnTablet(c)) {
            return sHDPhone2HD;
        }
        else {
            return selectForDisplayWidth(c, s480, s540, s720, s800, s768);
        }
    }

    public static <T> T selectForDisplayWidth(Context c, T s480, T s540, T s720, T s800, T s768) {

        int width = getDisplayWidth(c);

        // Phone buckets are half-open: 539 gives s480, 600 gives s540, 740 gives s720; every
        // tablet gets s800.
        if (!amIOnTablet(c)) {
            if (width < 540) {
                return s480;
            }
            else if (width < 720) {
                return s540;
            }
            else if (width < 768) {
                return s720;
            }
            else {
                return s768;
            }
        }

        return s800;
    }

    public static boolean amIOnTablet(Context c) {
        // get the display metrics
        ensureDisplayStructure(c);
        // Pixels over dots per inch approximate physical size: 1080x1920 at 480 dpi is 2.25 by 4
        // inches, about 4.6 diagonal, a phone; 1600x2560 at 320 dpi is about 9.4, a tablet.
        float scaledWidth = (float) displayMetrics.widthPixels / displayMetrics.densityDpi;
        float scaledHeight = (float) displayMetrics.heightPixels / displayMetrics.densityDpi;

        // get the scaled screen size in inches
        double screenInches = Math.sqrt(Math.pow(scaledWidth, 2) + Math.pow(scaledHeight, 2));
        // tablet devices should have a screen size of at least 6 inches
        if (screenInches >= 6.0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean updateOrientation(Context c) {
        boolean changed = currentOrientation != c.getResources().getConfiguration().orientation;
        currentOrientation = c.getResources().getConfiguration().orientation;
        return changed;
    }

    public static int getDisplayDensity(Context c) {
        ensureDisplayStructure(c);
        return displayMetrics.densityDpi;
    }
}
