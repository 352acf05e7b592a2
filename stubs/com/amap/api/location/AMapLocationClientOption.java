// Stand-in for the AMap (Gaode) location SDK's options (com.amap.api.location), with the
// obfuscated setter names the app calls; the stand-in client ignores them.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    /**
     * Ignores the mode, unlike AMap, whose option stores it.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption a(long value) {
        return this;
    }

    public AMapLocationClientOption b(long value) {
        return this;
    }

    public AMapLocationClientOption b(boolean value) {
        return this;
    }

    public AMapLocationClientOption c(boolean value) {
        return this;
    }

    public AMapLocationClientOption f(boolean value) {
        return this;
    }

    public AMapLocationClientOption h(boolean value) {
        return this;
    }

    public AMapLocationClientOption i(boolean value) {
        return this;
    }
}
