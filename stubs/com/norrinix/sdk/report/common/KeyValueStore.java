// Stand-in for the vendored stats SDK's key-value store.
package com.norrinix.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyValueStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("norrinix_report_kv", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putNumber(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
