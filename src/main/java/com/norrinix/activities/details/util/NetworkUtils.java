/*
 * Queries the active network through ConnectivityManager: one method says whether it is available,
 * and the other returns its type.
 */
package com.norrinix.activities.details.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    public static int getNetworkType(Context context) {
        // Returns -1 when the service is missing or no active network is available; otherwise it
        // returns a ConnectivityManager TYPE_ constant such as TYPE_WIFI.
        int type = -1;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                type = info.getType();
            }
        }
        return type;
    }
}
