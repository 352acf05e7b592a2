package com.dalrira.lib.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadHandler {
    private static Handler sUiHandler;

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        // The handler is created lazily once, under the class lock, so concurrent first callers
        // share one instance.
        synchronized (ThreadHandler.class) {
            if (sUiHandler == null) {
                sUiHandler = new Handler(Looper.getMainLooper());
            }
        }
        sUiHandler.post(runnable);
    }
}
