package qiku.xtime.logic.utils;

import android.graphics.Typeface;

/**
 * Process-wide holder of the clock-digit typeface.
 */
public class TypefaceCache {
    /**
     * Null until the first loadCustomTypeface or setTypeface call.
     */
    private static Typeface typeface;

    public static Typeface getTypeface() {
        return typeface;
    }

    public static void setTypeface(Typeface value) {
        typeface = value;
    }
}
