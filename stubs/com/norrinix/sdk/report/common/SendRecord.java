// Stand-in for the vendored stats SDK's send-time records.
package com.norrinix.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SendRecord {
    public enum SendKey {
        LastSendTime, LastSendDate, SurvivalSaveDate, SurvivalSendDate, SurvivalSendTime
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("norrinix_report_send", Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static boolean isExpired(Context context, String key, long seconds) {
        long last = prefs(context).getLong(key, 0L);
        return System.currentTimeMillis() - last > seconds * 1000L;
    }

    public static boolean isSavedToday(Context context, String key) {
        return today().equals(prefs(context).getString(key, null));
    }

    public static void saveDate(Context context, String key) {
        prefs(context).edit().putString(key, today()).apply();
    }

    public static void saveTime(Context context, String key) {
        prefs(context).edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
