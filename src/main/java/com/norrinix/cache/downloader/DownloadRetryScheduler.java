package com.norrinix.cache.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrinix.ad.AdInfo2;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.common.utils.Logger;
import com.norrinix.common.utils.NetworkUtils;

/**
 * Starts a failed app download again after a pause, while the ad has retries left.
 */
public class DownloadRetryScheduler {
    private static final String TAG = "DownloadRetryScheduler";
    /**
     * Retries run on the main looper after this delay.
     */
    static final long RETRY_DELAY_MS = 30 * 1000L;

    private static DownloadRetryScheduler instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class RetryItem {
        final String url;
        final AdInfo2 adInfo;
        final int retriesLeft;

        public RetryItem(String url, AdInfo2 adInfo, int retriesLeft) {
            this.url = url;
            this.adInfo = adInfo;
            this.retriesLeft = retriesLeft;
        }
    }

    private DownloadRetryScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadRetryScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRetryScheduler(context);
        }
        return instance;
    }

    /**
     * An item with no retries left is dropped at once, without scheduling.
     */
    public void addRetryItem(final RetryItem item) {
        if (item.retriesLeft <= 0) {
            Logger.debug(TAG, "no retries left, uuid " + item.adInfo.getUuid());
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When offline at run time, the retry is dropped, not rescheduled.
                if (!NetworkUtils.isNetworkConnected(context)) {
                    Logger.debug(TAG, "offline, drop retry of " + item.adInfo.getUuid());
                    return;
                }
                // Stores one retry fewer on the ad. An item with retriesLeft 1 runs once and
                // leaves 0. The new request is neither Wi-Fi-only nor silent.
                item.adInfo.setRetryData(item.retriesLeft - 1);
                AdCacheManager.getInstance().requestDownload(item.adInfo, false, false);
            }
        }, RETRY_DELAY_MS);
    }
}
