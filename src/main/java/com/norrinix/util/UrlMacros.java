/*
 * Fills placeholder tokens in ad tracking URLs with device and app values, and adjusts some
 * partner URLs by fixed string rules. The two replacement methods run the same sequence of steps,
 * each in its own try block; when a step throws, the error is logged and the URL is returned with
 * only the earlier steps applied, so later placeholders stay literal. The remaining methods either
 * delegate to those two or check a URL prefix or host and append or rewrite query text.
 */
package com.norrinix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.norrinix.common.Device;
import com.norrinix.common.utils.DigestUtils;
import com.norrinix.common.utils.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * URL 宏替换工具
 */

public class UrlMacros {

    public static String replaceMacros(Context context, String url) {
        // Null or empty input gives null, not the input.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String output = url;

        /**
         * 替换系统
         * 0-android
         */
        try {
            output = output.replace("__OS__", "0");
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换ip地址
         */
        try {
            String ip = Device.getIpAddress(context);
            // String.replace throws on a null replacement, so a null IP ends the method here with
            // __IP__ and every later placeholder left unreplaced.
            output = output.replace("__IP__", ip);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换imei
         */
        try {
            String imei = Device.getImei(context);

            // An empty IMEI is not hashed, so __IMEI__ becomes an empty string; a null one throws
            // in replace and stops the method here.
            if (!TextUtils.isEmpty(imei)) {
                imei = DigestUtils.hash(imei);
            }

            output = output.replace("__IMEI__", imei);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换AndoridID
         */
        try {
            String androidid = Device.getAndroidId(context);

            // __ANDROIDID1__ gets the raw id and __ANDROIDID__ its hash; neither token contains
            // the other, so the order of the two replaces does not matter.
            output = output.replace("__ANDROIDID1__", androidid);
            output = output.replace("__ANDROIDID__", DigestUtils.hash(androidid));
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换mac地址
         */
        try {
            String mac = Device.getMacAddress(context);

            // With no MAC, both MAC placeholders stay in the URL and the method continues;
            // otherwise "aa:bb:cc:00:11:22" becomes "AABBCC001122" before hashing, and both
            // placeholders get the same hash.
            if (!TextUtils.isEmpty(mac)) {
                mac = mac.toUpperCase();
                mac = mac.replaceAll(":", "");

                output = output.replace("__MAC1__", DigestUtils.hash(mac));
                output = output.replace("__MAC__", DigestUtils.hash(mac));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }


        /**
         * 替换__APP__
         * 注意urlencode
         */
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();

            // loadLabel returns a CharSequence; a label that is not a String fails the cast and
            // returns the URL with __APP__ unreplaced.
            String appName = (String)appInfo.loadLabel(context.getPackageManager());

            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into '+', so "My App" becomes "My+App".
            appName = URLEncoder.encode(appName);

            output = output.replace("__APP__", appName);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        return output;
    }

    /**
     * Same steps as replaceMacros, except that only the hashed Android ID is filled, under the
     * mixed-case __AndroidID__ token, and the URL-encoded terminal string fills __TERM__ instead
     * of the app name. Because replace is case-sensitive, __ANDROIDID__, __ANDROIDID1__ and
     * __APP__ are left untouched here.
     */
    public static String replaceMacrosExt(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String output = url;

        /**
         * 替换系统
         * 0-android
         */
        try {
            output = output.replace("__OS__", "0");
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换ip地址
         */
        try {
            String ip = Device.getIpAddress(context);
            output = output.replace("__IP__", ip);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换imei
         */
        try {
            String imei = Device.getImei(context);

            if (!TextUtils.isEmpty(imei)) {
                imei = DigestUtils.hash(imei);
            }

            output = output.replace("__IMEI__", imei);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换AndoridID
         */
        try {
            String androidid = Device.getAndroidId(context);

            output = output.replace("__AndroidID__", DigestUtils.hash(androidid));
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        /**
         * 替换mac地址
         */
        try {
            String mac = Device.getMacAddress(context);

            if (!TextUtils.isEmpty(mac)) {
                mac = mac.toUpperCase();
                mac = mac.replaceAll(":", "");

                output = output.replace("__MAC1__", DigestUtils.hash(mac));
                output = output.replace("__MAC__", DigestUtils.hash(mac));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }


        /**
         * 替换__TERM__
         * 注意urlencode
         */
        try {
            String term = Device.getTerminal();
            term = URLEncoder.encode(term);

            output = output.replace("__TERM__", term);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return output;
        }

        return output;
    }

    /**
     * AdMaster tracking URLs use the placeholders replaceMacros fills.
     */
    public static String replaceAdMasterMacros(Context context, String url) {
        return replaceMacros(context, url);
    }

    /**
     * Miaozhen tracking URLs use the __AndroidID__ and __TERM__ placeholders of replaceMacrosExt.
     */
    public static String replaceMiaozhenMacros(Context context, String url) {
        return replaceMacrosExt(context, url);
    }

    /**
     * A landing link that answers with the real download link gets the click coordinates.
     */
    public static String convertLandingUrl(String url) {
        return appendDownCoordinates(url);
    }

    /**
     * Its tracking links get the click id the landing link answers with.
     */
    public static String convertTrackUrl(String url) {
        return appendClickId(url);
    }

    public static String appendClickId(String url) {
        // Only URLs starting with one fixed prefix change; the fixed percent-encoded ext parameter
        // is joined with '&', so the URL is expected to carry a query already, and its
        // __CLICK_ID__ placeholder is not filled by this class.
        if (url != null && url.startsWith("http://bid.adpartner.example")) {
            // 给下载链接加上点击序号
            return url + "&ext=%7B%22click_id%22%3A%22__CLICK_ID__%22%7D";
        }

        return url;
    }

    public static String appendDownCoordinates(String url) {
        // Same prefix rule as appendClickId, with an ext parameter holding the __DOWN_X__,
        // __DOWN_Y__, __UP_X__ and __UP_Y__ placeholders, none of which this class fills.
        if (url != null && url.startsWith("http://bid.adpartner.example")) {
            // 给下载链接加上点击事件的坐标
            return url + "&ext=%7B%22down_x%22%3A%22__DOWN_X__%22%2C%22down_y%22%3A%22__DOWN_Y__%22%2C%22up_x%22%3A%22__UP_X__%22%2C%22up_y%22%3A%22__UP_Y__%22%7D";
        }

        return url;
    }

    /**
     * Returns a new list in the same order, keeping null entries; null input gives null.
     */
    public static ArrayList<String> rewriteCompUrls(List<String> compUrls) {
        if (compUrls == null) {
            return null;
        }

        ArrayList<String> newUrls = new ArrayList<>();

        for (String url: compUrls) {
            // 把 rt=0 修改为 rt=1
            if (url != null && url.contains("track.vendor.example")) {
                url = url.replace("&rt=0&", "&rt=1&");
            }

            newUrls.add(url);
        }

        return newUrls;
    }

}
