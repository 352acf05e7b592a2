/*
 * Reports whether the device has an active network that is marked available, answering false when
 * the context or connectivity service is missing.
 */
package com.norrinix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 
 * Provide utils for network
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * 
     * Check if network available
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            // getActiveNetworkInfo is null when there is no default network, which also gives
            // false.
            NetworkInfo network = manager.getActiveNetworkInfo();
            return network != null && network.isAvailable();
        }
    }
}
