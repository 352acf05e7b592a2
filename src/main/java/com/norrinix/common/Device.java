package com.norrinix.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Device facts the ad networks ask for. Ids that cannot be read come back as "" (never null).
 */
public class Device {

    /**
     * NETWORK_UNKNOWN also stands for "no connected network", not only for an unrecognised type.
     */
    public enum NetworkType {
        NETWORK_UNKNOWN, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G
    }

    public enum SimOperator {
        SIM_OPERATOR_UNKNOWN, SIM_OPERATOR_CHINA_MOBILE, SIM_OPERATOR_CHINA_UNICOM,
        SIM_OPERATOR_CHINA_TELCOM
    }

    private static String sUserAgent;
    /**
     * Created once when the class loads, so it stays fixed for the process and changes on every
     * restart.
     */
    private static final String sUuid = UUID.randomUUID().toString();

    // ---- network ----

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as unknown, not as its transport type.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        // Wi-Fi is checked first, so the cellular subtype is only read for non-Wi-Fi links.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        }
        // Only the listed 2G subtypes and LTE are named. Every other subtype, including unknown
        // ones, falls to NETWORK_3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_4G;
            default:
                return NetworkType.NETWORK_3G;
        }
    }

    /**
     * Matches on the prefix of the SIM's MCC+MNC. The "" returned when there is no SIM or no
     * telephony matches no prefix and gives UNKNOWN.
     */
    public static SimOperator getSimOperator(Context context) {
        String op = getOperator(context);
        if (op.startsWith("46000") || op.startsWith("46002") || op.startsWith("46007")) {
            return SimOperator.SIM_OPERATOR_CHINA_MOBILE;
        }
        if (op.startsWith("46001") || op.startsWith("46006")) {
            return SimOperator.SIM_OPERATOR_CHINA_UNICOM;
        }
        if (op.startsWith("46003") || op.startsWith("46005") || op.startsWith("46011")) {
            return SimOperator.SIM_OPERATOR_CHINA_TELCOM;
        }
        return SimOperator.SIM_OPERATOR_UNKNOWN;
    }

    /** MCC+MNC of the SIM, e.g. "46000". */
    public static String getOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : nonNull(tm.getSimOperator());
    }

    public static int getPhoneType(Context context) {
        TelephonyManager tm = telephony(context);
        // PHONE_TYPE_NONE is also returned when the device has no telephony service.
        return tm == null ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
    }

    /** Network operator name of the serving cell, "" when unknown. */
    public static String getCellInfo(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : nonNull(tm.getNetworkOperator());
    }

    // ---- ids ----

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // Reading the device id can throw without the phone-state permission. Any failure returns
        // "" rather than propagating.
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : nonNull(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : nonNull(tm.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        try {
            return nonNull(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /** The advertising id is read from the vendor's settings key; "" on other devices. */
    public static String getOaid(Context context) {
        try {
            return nonNull(Settings.Global.getString(context.getContentResolver(), "oaid"));
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is fetched from the application context, not from the caller's
            // context.
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? "" : nonNull(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /** First non-loopback IPv4 address of the device. */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the
            // first match wins. A null interface list throws inside Collections.list and ends in
            // "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte raw address is IPv4. 16-byte IPv6 addresses are skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** A random id for this process's lifetime. */
    public static String getUuid() {
        return sUuid;
    }

    public static String getUserAgent(Context context) {
        // Cached after the first call, including the fallback value, so later calls never touch
        // WebView.
        if (sUserAgent == null) {
            try {
                sUserAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                // Any Throwable from WebView, Errors included, falls back to the JVM's http.agent
                // property, or "".
                sUserAgent = System.getProperty("http.agent", "");
            }
        }
        return nonNull(sUserAgent);
    }

    // ---- build ----

    public static String getBrand() {
        return nonNull(Build.BRAND);
    }

    public static String getModel() {
        return nonNull(Build.MODEL);
    }

    public static String getVendor() {
        return nonNull(Build.MANUFACTURER);
    }

    public static String getOsVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    public static String getRomVersion() {
        return nonNull(Build.DISPLAY);
    }

    public static String getTerminal() {
        // Brand "A" and model "B" give "A B". With both empty the result is " ", not "".
        return getBrand() + " " + getModel();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getChannel() {
        return getProperty("ro.build.channel", "");
    }

    /**
     * Returns null when the package is not installed or the lookup fails.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- screen ----

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    /**
     * Any orientation other than landscape, undefined included, counts as portrait.
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscape(Context context) {
        return !isPortrait(context);
    }

    // ---- system properties and test switches ----

    public static String getProperty(String key, String def) {
        try {
            // The Throwable catch also covers linkage errors from this hidden class and returns
            // def.
            return android.os.SystemProperties.get(key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    public static boolean getSystemPropertyBoolean(String key, boolean def) {
        // Passing null as the default lets an unset property be told apart. Unset or "" gives def.
        // Only "true" (any case) or "1" is true, and any other set value is false, not def.
        String value = getProperty(key, null);
        return TextUtils.isEmpty(value) ? def : "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** Per-network test switch: debug.reaper.NAME.test. */
    public static boolean isTestMode(String name) {
        // For example, name "foo" reads "debug.reaper.foo.test" and defaults to false.
        return getSystemPropertyBoolean("debug.reaper." + name + ".test", false);
    }

    /** Test time stamp that replaces "now" in the activation check. */
    public static String testTimeStamp() {
        return getProperty("debug.reaper.time_stamp", "");
    }

    /** Test global reset day for the activation check. */
    public static String testGlobalResetDay() {
        return getProperty("debug.reaper.global_reset_day", "");
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Keeps the class rule that ids are "" rather than null.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
