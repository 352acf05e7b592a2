/*
 * Finds a process name by pid by scanning the running app processes that ActivityManager reports;
 * the current-process variant passes this process's own pid.
 */
package com.norrinix.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {
    public static String getCurrentProcessName(Context context) {
        return getProcessName(context, android.os.Process.myPid());
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = am.getRunningAppProcesses();
            // On recent Android versions this list holds only the caller's own processes, so other
            // pids usually fall through to the default.
            if (appProcessInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfoList) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        }

        // Returned for an unmatched pid or a missing service, so callers never receive null.
        return "unknown_process";
    }
}
