/*
 * Two static lookups that read the current resources' configuration and display metrics.
 */
package com.telnoria.happy_asmara_full_album;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers ask for.
 */
final class DisplayHelper {
    private DisplayHelper() {
    }

    /** True for large and extra large screens. */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. Large and xlarge are the two highest size values, so
        // >= accepts both, while small, normal and undefined fail.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
