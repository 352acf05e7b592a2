package qiku.xtime.carrier;

import android.os.SystemProperties;

/**
 * Vendor device properties ("ro.qiku." + a CarrierKeys name). Off a vendor build they are absent
 * and every getter gives its plain default (carrier 0, no DM, feature off).
 */
public class DeviceSettings {
    private static final String PREFIX = "ro.qiku.";
    /** "1" when the China Mobile device-management client is present. */
    private static final String DM_FLAG = PREFIX + "mobile.dm";

    /**
     * Reads 0 when the property is absent or does not parse as an int.
     */
    public static int getIntProperty(String key) {
        return SystemProperties.getInt(PREFIX + key, 0);
    }

    /**
     * An absent property reads as "0", the same as no DM client.
     */
    public static String getDmFlag() {
        return SystemProperties.get(DM_FLAG, "0");
    }

    /**
     * An absent property reads as false, so the feature stays off off a vendor build.
     */
    public static boolean isFeatureEnabled(String key) {
        return SystemProperties.getBoolean(PREFIX + key, false);
    }
}
