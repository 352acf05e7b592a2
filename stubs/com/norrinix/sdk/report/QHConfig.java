// Stand-in for the vendored stats SDK's configuration (performance level; the default level 0).
package com.norrinix.sdk.report;

public class QHConfig {
    private static int performanceLevel = 0;

    public static boolean isPerformanceLevel(int level) {
        return performanceLevel == level;
    }
}
