// Stand-in for the vendored stats SDK's device-id helper.
package com.norrinix.sdk.qhdeviceid;

import android.content.Context;
import android.provider.Settings;

public class QHDevice {
    public enum DataType {
        AndroidID
    }

    public static String getDeviceId(Context context, DataType type) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
