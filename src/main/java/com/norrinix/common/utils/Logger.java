package com.norrinix.common.utils;

import android.util.Log;

/**
 * The SDK's log facade. Debug and info lines are written only while debugEnabled is set; warnings
 * and errors always are.
 */
public class Logger {
    private static final String DEFAULT_TAG = "Reaper";

    /**
     * A public mutable flag read on every call, so any caller can switch debug output on or off.
     */
    public static boolean debugEnabled = false;

    /**
     * d, e and log are short aliases that follow the same enabled rules as debug and error.
     */
    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        warn(DEFAULT_TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
