/*
 * Reads the context's current configuration and display metrics on every call, with no caching, so
 * each call reflects the orientation and configuration at that moment.
 */
package com.valdedex.bestsongnissasabyan;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the screen that the layouts adapt to.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    // a large or extra large screen
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes are ordered ints, so both LARGE and XLARGE pass; UNDEFINED is 0 and fails.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // the width of the screen held upright, in pixels: its shorter side
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1920x1080 in landscape gives 1080, the same as in portrait.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
