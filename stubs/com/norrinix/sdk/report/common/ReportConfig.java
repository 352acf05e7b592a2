// Stand-in for the vendored stats SDK's configuration. mainUrl/secondaryUrl are the collector's
// address: set them (QHConfig.setReportServer does; tests point them at a local collector); the
// defaults are a port on this machine where no collector runs, so records are kept.
package com.norrinix.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

public class ReportConfig {
    public static String mainUrl = "http://127.0.0.1:8766/sdk";
    public static String secondaryUrl = "http://127.0.0.1:8766/sdk";
    private static final String VERSION = "1.0.0";
    private static final String PREFS = "norrinix_report_config";
    private static int flags = 0;
    private static String protocols = "1";

    public static void init(Context context) {
    }

    public static void update(Context context) {
    }

    public static int getFlags(Context context) {
        return flags;
    }

    public static String getProtocols(Context context) {
        return protocols;
    }

    public static long getSendTimes(Context context, String key) {
        return prefs(context).getLong("send_times_" + key, 0L);
    }

    public static void setSendTimes(Context context, long times, String key) {
        prefs(context).edit().putLong("send_times_" + key, times).apply();
    }

    public static String getVersion() {
        return VERSION;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
