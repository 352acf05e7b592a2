/*
 * Creates one ReaperApi per process, keeps it in a static field and returns it. init builds the
 * webview and file-downloader process names from the package name. In those two processes it
 * returns whatever instance already exists, which may be null, without creating one. In any other
 * process it warns on a uid mismatch and reuses the stored instance if it is still valid.
 * Otherwise it builds a new one from a fresh ReaperConfig and the core singleton. getReaperApi
 * only reads the field, so it returns null until init has created an instance.
 */
package com.norrinix.loader;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.norrinix.config.ReaperConfig;
import com.norrinix.common.utils.Logger;
import com.norrinix.util.ProcessUtils;

public class ReaperInit {

    private static final String TAG = "ReaperInit";

    private static final boolean DEBUG_REAPER_PATCH = true;

    private static ReaperApi sApi;

    private static String PROCESS_NAME_WEBVIEW;
    private static String PROCESS_NAME_FILE_DOWNLOADER;

    public static ReaperApi init(Context context) {
        int myUid = Process.myUid();
        int myPid = Process.myPid();
        int uid = context.getApplicationInfo().uid;
        String processName = ProcessUtils.getProcessName(context, myPid);
        Logger.debug(TAG, "Init ReaperApi, myUid: " + myUid + " myPid: " + myPid + " processName: " + processName
                        + " uid: " + uid);
        PROCESS_NAME_WEBVIEW = context.getPackageName() + ".webview";
        PROCESS_NAME_FILE_DOWNLOADER = context.getPackageName() + ":filedownloader";
        // 在WebView进程和filedownloader进程中不初始化，直接返回已有实例
        if (TextUtils.equals(PROCESS_NAME_WEBVIEW, processName)
                || TextUtils.equals(PROCESS_NAME_FILE_DOWNLOADER, processName)) {
            Logger.warn("Init ReaperApi in webview process or file downloader process, ignore");
            return sApi;
        }
        // A mismatch is only logged, and initialization still goes ahead.
        if (myUid != uid) {
            Logger.warn("Init ReaperApi in uid different from context will cause some problems, myUid: "
                    + myUid
                    + " uid: " + uid);
        }
        // A stored instance that is no longer valid is replaced, not reused.
        if (sApi != null && sApi.isValid()) {
            Logger.warn(TAG, "already init, use : " + sApi);
            return sApi;
        }
        ReaperConfig config = new ReaperConfig();
        sApi = new ReaperApi(config, com.norrinix.core.ReaperCore.getInstance());
        return sApi;
    }

    public static ReaperApi getReaperApi() {
        return sApi;
    }
}
