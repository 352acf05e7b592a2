package com.norrinix.event;

import android.content.Context;

import com.norrinix.common.Device;

import java.util.HashMap;

/**
 * Parameters every event report carries: the host app and the device.
 */
public class CommonParams {
    private static final HashMap<String, String> params = new HashMap<>();

    public static synchronized void init(Context context) {
        params.put(EventParamKeys.APP_PKG, context.getPackageName());
        params.put("model", Device.getModel());
        params.put("os_version", Device.getOsVersion());
        params.put("brand", Device.getBrand());
    }

    /** A copy; empty before init. */
    public static synchronized HashMap<String, String> getParams() {
        return new HashMap<>(params);
    }
}
