package com.selrelia.android.weather.sdk;

import android.util.Base64;

/**
 * Turns the gzipped query into URL-safe-able text (Base64, no line breaks) for the "p=" parameter.
 */
public class RequestEncoder {

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the output on one line. The standard alphabet's '+', '/' and '=' remain in
        // the result.
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
