// Stand-in for the vendored stats SDK's preferences.
package com.norrinix.sdk.report.common;

import android.content.Context;

public class ReportPrefs {
    private static final String NAME = "norrinix_report_prefs";

    public static void init(Context context) {
    }

    public static String getString(Context context, String key, String def) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void put(Context context, String key, Object value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putString(key, String.valueOf(value)).apply();
    }
}
