package com.dalrira.lib.utils;

import android.content.Context;

public class ResUtils {

    /**
     * Returns "" when the resource is missing.
     */
    public static String getString(Context context, int resId) {
        // Any failure, such as an unknown id, is logged rather than thrown.
        try {
            return context.getString(resId);
        } catch (Exception e) {
            LOG.ex("ResUtils", e);
            return "";
        }
    }
}
