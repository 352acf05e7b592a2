// Stand-in for the AMap (Gaode) location SDK's client (com.amap.api.location), with the
// obfuscated names the app calls: a(listener) sets the listener, a() locates once, h() destroys.
// The fix comes from the system property "amap.location" =
// "province|city|district|adCode|latitude|longitude"; without it the fix fails (error 12).
// The listener is called on the main looper, as the SDK does.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    public static final String LOCATION_PROPERTY = "amap.location";

    private AMapLocationListener listener;
    private boolean destroyed;

    public AMapLocationClient(Context context) {
    }

    public void a(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void a() {
        if (destroyed) {
            return;
        }
        final AMapLocation location = new AMapLocation();
        String value = System.getProperty(LOCATION_PROPERTY);
        String[] parts = value == null ? new String[0] : value.split("\\|", -1);
        if (parts.length == 6) {
            location.country = "中国";
            location.province = parts[0];
            location.city = parts[1];
            location.district = parts[2];
            location.adCode = parts[3];
            location.latitude = Double.parseDouble(parts[4]);
            location.longitude = Double.parseDouble(parts[5]);
        } else {
            location.errorCode = 12;
            location.errorInfo = "no location";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !destroyed) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void h() {
        destroyed = true;
        listener = null;
    }
}
