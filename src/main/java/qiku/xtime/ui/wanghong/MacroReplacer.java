/*
 * Fills placeholder tokens in a string with device values: OS, local IPv4 address, IMEI, raw and
 * MD5-hashed Android ID, MD5-hashed MAC address, an app name and the device model. replaceMacros
 * collects each value through a private helper and applies String.replace, so every occurrence of
 * each token is replaced. Each helper catches its own errors and falls back to an empty string or
 * to its input.
 */
package qiku.xtime.ui.wanghong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;

import qiku.xtime.ui.main.TraceLog;

/**
 * 宏替换
 */

public class MacroReplacer {
    private static final String LOG_TAG = MacroReplacer.class.getSimpleName();

    /**
     * 替换宏定义
     */
    public static String replaceMacros(Context con, String paramString) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(paramString)) {
            return paramString;
        }

        // on failure the string keeps the replacements done so far
        String str4 = paramString;
        // An exception at any step, for example a null Android ID passed to replace, ends
        // substitution there and returns the string with the replacements made so far.
        try {
            str4 = paramString.replace("__OS__", "0");

            String ipStr = getLocalIpAddress(con);
            // An empty IP here also makes the MAC lookup below return an empty string.
            str4 = str4.replace("__IP__", ipStr);

            String imei = getImei(con);
            // getDeviceId may return null, which replace would reject, so null becomes an empty
            // string.
            str4 = str4.replace("__IMEI__", imei == null ? "" : imei);

            String androidId = getAndroidId(con);
            str4 = str4.replace("__ANDROIDID1__", androidId);
            // From here on the variable holds the 32-character lowercase hex MD5 of the ID, which
            // is used for both spellings of the token.
            androidId = getMd5Digest(androidId);
            str4 = str4.replace("__ANDROIDID__", androidId);
            str4 = str4.replace("__AndroidID__", androidId);

            // The MAC is looked up from the interface that holds the chosen IP. With no IP it is
            // "", and both MAC tokens then get the MD5 of the empty string.
            String macAddress = getMacAddressByIp(ipStr).toUpperCase();
            str4 = str4.replace("__MAC1__", getMd5Digest(macAddress));
            // __MAC1__ hashes the uppercased MAC as returned; __MAC__ hashes the same string with
            // any colons removed.
            str4 = str4.replace("__MAC__", getMd5Digest(macAddress.replaceAll(":", "")));

            str4 = str4.replace("__APP__", URLEncoder.encode("PatchSystem"));

            str4 = str4.replace("__MODEL__", Build.MODEL);
            // __MODEL__ gets the raw model name and __TERM__ its URL-encoded form, so for example
            // a space becomes "+".
            str4 = str4.replace("__TERM__", URLEncoder.encode(Build.MODEL));

        } catch (Exception e) {
            TraceLog.debug(LOG_TAG, "macroReplace: " + e);
        }
        return str4;
    }

    /**
     * 获取IP地址
     */
    private static String getLocalIpAddress(Context con) {
        try {
            // A null result here (no interfaces) causes an exception that is caught below, and ""
            // is returned.
            Enumeration<NetworkInterface> enNetI =
                    NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                NetworkInterface netI = enNetI.nextElement();
                Enumeration<InetAddress> enumIpAddr = netI
                        .getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first address, in enumeration order, that is IPv4 and neither
                    // loopback nor link-local (169.254.x.x).
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            TraceLog.debug(LOG_TAG, "getLocalIpAddress: " + ex);
        }
        return "";
    }

    /**
     * 将byte转为16进制
     */
    private static String bytesToHex(byte[] bytes) {
        String buf = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff maps a signed byte to 0-255, so -1 becomes 255 and then "ff".
            // Single digits are padded, so 10 gives "a" and then "0a", and each byte yields
            // exactly two lowercase characters.
            String part = Integer.toHexString(bytes[i] & 0xff);
            if (part.length() == 1) part = "0" + part;
            buf += part;
        }
        return buf;
    }

    /**
     * md5加密
     */
    private static String getMd5Digest(String paramString) {
        try {
            byte[] md5Digest = md5Digest(paramString.getBytes("utf-8"));
            return bytesToHex(md5Digest);
        } catch (Exception localException) {
            TraceLog.debug(LOG_TAG, "getMD5Digest: " + localException);
        }
        // If hashing fails, the caller gets the input text back unhashed.
        return paramString;
    }

    /**
     * MessageDigest md5
     */
    private static byte[] md5Digest(byte[] paramArrayOfByte) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            return instance.digest(paramArrayOfByte);
        } catch (Exception localException) {
            TraceLog.debug(LOG_TAG, "getMD5Digest: " + localException);
        }
        // On failure the raw input bytes come back, so getMd5Digest then hex-encodes the unhashed
        // text.
        return paramArrayOfByte;
    }

    /**
     * 获取androidId
     */
    private static String getAndroidId(Context con) {
        try {
            String androidID = Settings.Secure.getString(con.getContentResolver(), "android_id");
            return androidID;
        } catch (Exception e) {
            TraceLog.debug(LOG_TAG, "getAndroidID: " + e);
        }
        return "";
    }

    /**
     * 通过IP地址获取MAC地址
     */
    private static String getMacAddressByIp(String strIp) {
        String strMac = "";
        if (strIp == null || strIp.length() <= 0) {
            return strMac;
        }
        try {
            // getByInetAddress gives null when no interface owns the address; the exception that
            // follows is caught and "" is returned.
            NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress
                    .getByName(strIp));

            byte[] mac = ne.getHardwareAddress();
            if (mac == null || mac.length <= 0) {
                return strMac;
            }
            // The hex has no separators, so six bytes give twelve characters.
            strMac = bytesToHex(mac);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMac;
    }

    /**
     * 获取imei
     */
    @SuppressLint("MissingPermission")
    private static String getImei(Context con) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // This needs the phone-state permission; a SecurityException is caught and the
                // result stays "".
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

}
