package com.dalrira.lib.utils;

import android.util.Log;

/**
 * Logger of the web downloader library.
 */
public class LOG {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Error-level log whose message is the exception's toString, followed by its stack trace.
     */
    public static void ex(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
