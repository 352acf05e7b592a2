// Stand-in for the vendored stats SDK's configuration (performance level; the default level 0),
// and the settings StatisticsHelper makes: the report server is the collector address that
// ReportConfig holds for ReportSender.
package com.norrinix.sdk.report;

import android.content.Context;

import com.norrinix.sdk.report.common.ReportConfig;

public class QHConfig {
    private static int performanceLevel = 0;

    public static boolean isPerformanceLevel(int level) {
        return performanceLevel == level;
    }

    public static void setReportServer(ReportServerAddress address) {
        ReportConfig.mainUrl = address.server;
        ReportConfig.secondaryUrl = address.server;
    }

    /** Nothing here gathers data beyond the app's own calls. */
    public static void setDataGatherSwitch(Context context, long mask) {
    }

    /** The record store has one folder whatever the app key. */
    public static void setFileNameUseAppkey(boolean use) {
    }
}
