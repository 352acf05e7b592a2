// Stand-in for the vendored stats SDK's agent (its error reporting and upload-state flag).
package com.norrinix.sdk.report;

import android.content.Context;

import com.norrinix.sdk.report.common.ReportLog;

public class QHStatAgent {
    private static volatile boolean uploadFailed;

    public enum DataUploadLevel {
        L5
    }

    public static void onError(Context context, String error, String tag) {
        ReportLog.warn(tag, error);
    }

    public static void setUploadFailed(boolean failed) {
        uploadFailed = failed;
    }
}
