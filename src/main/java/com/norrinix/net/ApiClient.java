/*
 * Builds request parameter maps for a REST service and hands them to a RestClient created from a
 * JSON config string. The constructor chooses the server URLs and TLS host name, then fills the
 * static device id and ROM string. Every send overload adds these as _wd and _rom, along with a
 * fixed _v. The overloads differ in whether caller params may override those defaults, whether a
 * JSON body is sent, and whether a JsonCallback is passed on. Because deviceId and romInfo are
 * static, each new instance overwrites them for every instance.
 */
package com.norrinix.net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.norrinix.common.Device;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Path or URL passed to every RestClient call; it is empty when the config has no resourceUrl,
     * since optString then returns an empty string.
     */
    private String resourceUrl;
    private RestClient httpClient;
    private static String deviceId;// 设备标识
    private static String romInfo;// 系统信息(手机型号_系统版本)

    public ApiClient(String con) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(con);
        } catch (JSONException ex) {
            // A parse failure is logged and rethrown, so no instance is built from an invalid
            // config.
            Log.i("AppConf", "Parse Conffile To Json Failed");
            throw ex;
        }
        URL baseUrl;
        String bUrl = config.optString("baseUrl");
        resourceUrl = config.optString("resourceUrl");
        String password = config.optString("keyStorePath");
        String sslHost;
        // An empty baseUrl selects the built-in server list for the region given by isAbroad();
        // the TLS host name then defaults to that region's API host unless the config sets
        // hostName.
        if (bUrl.equals("")) {
            sslHost = config.optString("hostName", isAbroad() ? "api-en.os.vendor.example"
                    : "api.os.vendor.example");
            httpClient = new RestClient(password, sslHost, isAbroad() ? ServerConfig.ABROAD_URLS : ServerConfig.DOMESTIC_URLS);
        } else {
            try{
                baseUrl = new URL(bUrl);
                sslHost = config.optString("hostName", baseUrl.getHost());
                httpClient = new RestClient(password, sslHost, new String[]{bUrl});
                Log.i("AppConf", baseUrl.getHost());
            }catch(MalformedURLException ex){
                // A baseUrl that java.net.URL cannot parse is still used as the only server, but
                // with no TLS host name.
                httpClient = new RestClient(password, null, new String[]{bUrl});
            }
        }

        // 全局设置
        romInfo = Build.MODEL + '_' + Build.VERSION.INCREMENTAL;

        // 设备标识 _wd
        deviceId = null;
        try {// 标识最长取15位
            // SystemProperties is reached by reflection; any failure in this block leaves deviceId
            // as "unknown".
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            deviceId = (String) (get.invoke(c, "gsm.serial", "unknown"));
            if (deviceId.equals("unknown")) {
                // Without a GSM serial, the id becomes the URL-safe, unpadded Base64 of the first
                // 9 SHA-1 bytes of ro.serialno (12 characters), followed by the serial's first 4
                // characters, for 16 in all. A serial shorter than 4 characters makes substring
                // throw, so the id falls back to "unknown".
                deviceId = (String) (get.invoke(c, "ro.serialno", ""));
                MessageDigest md = MessageDigest.getInstance("sha1");
                md.update(deviceId.getBytes("utf-8"));
                deviceId = Base64.encodeToString(md.digest(), 0, 9,
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                        + deviceId.substring(0, 4);
            } else if (deviceId.length() > 15) {
                // For example, a 20-character GSM serial keeps only its first 15 characters.
                deviceId = deviceId.substring(0, 15);
            }
        } catch (Exception e) {
            deviceId = ("unknown");
        }
    }

    private static boolean isAbroad() {
        // Only the exact property value "1" counts as abroad; "0" is passed as the default.
        return TextUtils.equals("1", Device.getProperty("persist.qiku.operators.isabroad", "0"));
    }

    // app,version,api,time
    public JSONObject send(String app, String version, String api, String time,
            Map<String, String> params) {
        // The TreeMap keeps the keys sorted. Because params are added last, a caller's map can
        // replace any of these entries, including app, time, _wd, _v and _rom.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("app", app);
        map.put("version", version);
        map.put("api", api);
        map.put("time", time);

        // 添加设备标识 _wd
        if (!map.containsKey("_wd")) {
            map.put("_wd", deviceId);
        }

        // 添加 _v
        if (!map.containsKey("_v")) {
            map.put("_v", "2.0.6");
        }

        // 添加 _rom
        map.put("_rom", romInfo);

        // 添加其他参数
        if (null != params)
            map.putAll(params);

        // 请求网络
        JSONObject result = httpClient.request(resourceUrl, map, null);
        return result;
    }

    public void send(String app, String version, String api, String time,
            Map<String, String> params, JsonCallback callback) {
        // Builds the same parameters as the synchronous overload, but hands callback to RestClient
        // and returns nothing.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("app", app);
        map.put("version", version);
        map.put("api", api);
        map.put("time", time);

        // 添加设备标识 _wd
        if (!map.containsKey("_wd")) {
            map.put("_wd", deviceId);
        }

        // 添加 _v
        if (!map.containsKey("_v")) {
            map.put("_v", "2.0.6");
        }

        // 添加 _rom
        map.put("_rom", romInfo);

        // 添加其他参数
        if (null != params)
            map.putAll(params);

        httpClient.request(resourceUrl, map, callback);
    }

    // _wd _v 可由调用方自定义
    public JSONObject send(Map<String, String> params) {
        // params must not be null. A caller's _wd or _v replaces the default, and a _rom in params
        // also wins, because putAll runs after the defaults are set.
        TreeMap<String, String> map = new TreeMap<String, String>();
        // 添加设备标识 _wd
        if (!params.containsKey("_wd")) {
            map.put("_wd", deviceId);
        }

        // 添加 _v
        if (!params.containsKey("_v")) {
            map.put("_v", "2.0.6");
        }

        // 添加 _rom
        map.put("_rom", romInfo);

        map.putAll(params);

        // 请求网络
        JSONObject result = httpClient.request(resourceUrl, map, null);
        return result;
    }

    public void send(Map<String, String> params, JsonCallback callback) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        // 添加设备标识 _wd
        if (!params.containsKey("_wd")) {
            map.put("_wd", deviceId);
        }

        // 添加 _v
        if (!params.containsKey("_v")) {
            map.put("_v", "2.0.6");
        }

        // 添加 _rom
        map.put("_rom", romInfo);

        map.putAll(params);

        httpClient.request(resourceUrl, map, callback);
    }

    public JSONObject send(String app, String version, String api, String time,
            JSONObject body) {
        // With a JSON body, _wd, _v and _rom are always the defaults, since no caller map is
        // merged; the body is passed to requestWithBody separately from this map.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("app", app);
        map.put("version", version);
        map.put("api", api);
        map.put("time", time);

        // 添加设备标识 _wd
        map.put("_wd", deviceId);

        // 添加 _v
        map.put("_v", "2.0.6");

        // 添加 _rom
        map.put("_rom", romInfo);

        // 请求网络
        JSONObject result = httpClient.requestWithBody(resourceUrl, map, body, null);
        return result;
    }

    public JSONObject send(String app, String version, String api, String time,
            JSONObject body, JsonCallback callback) {
        // Returns whatever requestWithBody returns, even though a callback is also given.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("app", app);
        map.put("version", version);
        map.put("api", api);
        map.put("time", time);

        // 添加设备标识 _wd
        map.put("_wd", deviceId);

        // 添加 _v
        map.put("_v", "2.0.6");

        // 添加 _rom
        map.put("_rom", romInfo);

        return httpClient.requestWithBody(resourceUrl, map, body, callback);
    }

    /**
     * Sends only the body plus the three default fields, without app, version, api or time.
     */
    public JSONObject send(JSONObject body) {
        TreeMap<String, String> map = new TreeMap<String, String>();

        // 添加设备标识 _wd
        map.put("_wd", deviceId);

        // 添加 _v
        map.put("_v", "2.0.6");

        // 添加 _rom
        map.put("_rom", romInfo);

        // 请求网络
        JSONObject result = httpClient.requestWithBody(resourceUrl, map, body, null);
        return result;
    }

    /**
     * params must not be null; caller entries override the defaults before the body is sent.
     */
    public JSONObject send(Map<String, String> params, JSONObject body) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        // 添加设备标识 _wd
        if (!params.containsKey("_wd")) {
            map.put("_wd", deviceId);
        }

        // 添加 _v
        if (!params.containsKey("_v")) {
            map.put("_v", "2.0.6");
        }

        // 添加 _rom
        map.put("_rom", romInfo);

        map.putAll(params);

        // 请求网络
        JSONObject result = httpClient.requestWithBody(resourceUrl, map, body, null);
        return result;
    }

    public JSONObject send(JSONObject body, JsonCallback callback) {
        TreeMap<String, String> map = new TreeMap<String, String>();

        // 添加设备标识 _wd
        map.put("_wd", deviceId);

        // 添加 _v
        map.put("_v", "2.0.6");

        // 添加 _rom
        map.put("_rom", romInfo);

        return httpClient.requestWithBody(resourceUrl, map, body, callback);
    }

    public void setUserAgent(String userAgent) {
        httpClient.setUserAgent(userAgent);
    }

    public void setDebug(boolean d){
        httpClient.setDebug(d);
    }
}
