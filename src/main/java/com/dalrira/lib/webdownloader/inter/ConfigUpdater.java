package com.dalrira.lib.webdownloader.inter;

import android.os.Bundle;

/**
 * Fetches the downloader's remote config for the app and answers through the callback.
 */
public interface ConfigUpdater {
    /**
     * Answers by calling callback.onConfigUpdate with the fetched parameters.
     */
    void onConfigRequest(String appName, String versionName, String requestApi, Bundle params, UpdateCallback callback);

    interface UpdateCallback {
        void onConfigUpdate(Bundle params);
    }
}
