package com.norrinix.activities.details.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    /**
     * Convert dp unit to equivalent pixels, depending on device density.
     */
    public static int dpToPx(Context context, double dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive dp, e.g. 10dp at
        // density 2.75 gives 28.
        int px = (int) (dp * metrics.density + 0.5);
        return px;
    }

    /**
     * return screen width px size
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Current orientation's width, so the value changes on rotation.
        return metrics.widthPixels;
    }
}
