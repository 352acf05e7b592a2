// Stand-in for the Torch ad SDK's download/install reporting; the engine that would receive these
// reports is not present, so they are only logged.
package com.ak.torch.shell.download;

import android.content.Context;

import com.ak.torch.shell.base.TorchUtils;

public final class DownloadUtils {
    public static void onDownloadStarted(Context context, String appKey, String key) {
        TorchUtils.logDebug("onDownloadStarted " + key);
    }

    public static void onDownloadProgress(Context context, String appKey, String key, int progress) {
        TorchUtils.logDebug("onDownloadProgress " + key + " " + progress);
    }

    public static void onDownloadCompleted(Context context, String appKey, String key) {
        TorchUtils.logDebug("onDownloadCompleted " + key);
    }

    public static void onApkInstalled(Context context, String appKey, String key) {
        TorchUtils.logDebug("onApkInstalled " + key);
    }

    public static void onApkActived(Context context, String appKey, String key) {
        TorchUtils.logDebug("onApkActived " + key);
    }
}
