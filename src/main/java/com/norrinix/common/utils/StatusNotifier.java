package com.norrinix.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows download status lines to the user as short toasts.
 */
public class StatusNotifier {
    private static StatusNotifier instance;
    private final Context context;

    private StatusNotifier(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is used. Contexts passed on later calls are ignored.
     */
    public static synchronized StatusNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new StatusNotifier(context);
        }
        return instance;
    }

    public void showStatus(String status) {
        Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
    }
}
