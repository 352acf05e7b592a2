// Stand-in for the vendored stats SDK's pre-send hook (nothing to prepare here).
package com.norrinix.sdk.report.presend;

import android.content.Context;

public class PreSendTask {
    public static void run(Context context) {
    }
}
