// Stand-in for the QDAS analytics SDK's settings (com.qihoo.sdk.report): records each call.
package com.qihoo.sdk.report;

import android.content.Context;

public class QHConfig {

    public static void setReportServer(ReportServerAddress address) {
        QHStatAgent.record("setReportServer");
    }

    public static void setDataGatherSwitch(Context context, long mask) {
        QHStatAgent.record("setDataGatherSwitch:" + mask);
    }

    public static void setFileNameUseAppkey(boolean use) {
        QHStatAgent.record("setFileNameUseAppkey:" + use);
    }
}
