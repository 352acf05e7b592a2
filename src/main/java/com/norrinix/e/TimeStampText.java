package com.norrinix.e;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time-stamp text helpers for ReaperLocalActiveChecker.
 */
public class TimeStampText {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** A test time ("yyyy-MM-dd HH:mm:ss", or ms digits) as a ms time stamp; null if unreadable. */
    public static String parse(String time) {
        if (TextUtils.isEmpty(time) || TextUtils.isDigitsOnly(time)) {
            return time;
        }
        try {
            return String.valueOf(new SimpleDateFormat(PATTERN, Locale.US).parse(time).getTime());
        } catch (Exception ex) {
            return null;
        }
    }

    public static String format(long millis) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(millis));
    }
}
