/*
 * Small time helpers: whole days since the epoch, hour of day in the default time zone, and one
 * shared formatter for "yyyy-MM-dd HH:mm:ss" timestamps.
 */
package com.norrinix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * return days since 1970-1-1.
     */
    public static long toDays(long timeMillis) {
        long days = 0;
        // Non-positive input yields 0; otherwise integer division by 86,400,000 ms, so 90,000,000
        // ms gives 1 day, counted in UTC and not the local zone.
        if (timeMillis > 0) {
            days = timeMillis / (24 * 60 * 60 * 1000);
        }

        return days;
    }

    public static int getHourOfDay(long timeMillis) {
        int hour = 0;
        // Calendar uses the default time zone; non-positive input returns 0, the same value as
        // midnight.
        if (timeMillis > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeMillis);
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }

        return hour;
    }

    public static String formatTime(long timeMillis) {
        Date date = new Date(timeMillis);
        return formatter.format(date);
    }
}
