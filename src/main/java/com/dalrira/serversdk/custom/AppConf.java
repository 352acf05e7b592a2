package com.dalrira.serversdk.custom;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app config server: builds the parameters of one resource URL (app, version, api,
 * time, device id _wd, _v, _rom) and sends them through a RestClient. Same design as the ad SDK's
 * com.norrinix.net.ApiClient. The system property "serversdk.url", when set, replaces every base
 * URL (a local stand-in server in tests).
 */
public class AppConf {
    public static final String URL_PROPERTY = "serversdk.url";
    static final String[] SERVER_URLS = {
            "https://api.os.vendor.example/", "https://api-bak.os.vendor.example/"};

    private final String resourceUrl;
    private final RestClient restClient;
    /**
     * These are static, so each new AppConf overwrites the device id and rom info shared by all
     * instances.
     */
    private static String deviceId;
    private static String romInfo;

    public AppConf(String con) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(con);
        } catch (JSONException ex) {
            Log.i("AppConf", "Parse Conffile To Json Failed");
            throw ex;
        }
        resourceUrl = config.optString("resourceUrl");
        String keyStorePath = config.optString("keyStorePath");
        // A set system property overrides the config's baseUrl. An empty result falls back to both
        // built-in servers.
        String baseUrl = System.getProperty(URL_PROPERTY, config.optString("baseUrl"));
        String[] urls = baseUrl.isEmpty() ? SERVER_URLS : new String[]{baseUrl};
        restClient = new RestClient(keyStorePath, config.optString("hostName", null), urls);

        // For example, model "X1" with incremental "123" gives "X1_123".
        romInfo = Build.MODEL + '_' + Build.VERSION.INCREMENTAL;
        try {
            // SystemProperties is a hidden API, so it is reached by reflection; any failure yields
            // "unknown".
            Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class);
            deviceId = (String) get.invoke(null, "gsm.serial", "unknown");
            // A null result throws here and also ends in "unknown".
            if (deviceId.length() > 15) {
                deviceId = deviceId.substring(0, 15);
            }
        } catch (Exception e) {
            deviceId = "unknown";
        }
    }

    private TreeMap<String, String> baseParams(Map<String, String> params) {
        // The TreeMap keeps parameters sorted by name.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("_wd", deviceId);
        map.put("_v", "2.0.6");
        map.put("_rom", romInfo);
        if (params != null) {
            // Caller parameters are put last, so they override _wd, _v and _rom.
            map.putAll(params);
        }
        return map;
    }

    /** Blocking GET; null when the request or the parse failed. */
    public JSONObject getAppConfSync(String app, String version, String api, String time,
            Map<String, String> params) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("app", app);
        map.put("version", version);
        map.put("api", api);
        map.put("time", time);
        // Base and caller parameters go in last, so a caller key "app", "version", "api" or "time"
        // replaces the argument.
        map.putAll(baseParams(params));
        return restClient.Get(resourceUrl, map, null);
    }

    /** GET on the worker pool; the callback gets the result (or null) on the main thread. */
    public void getAppConfAsyncCustom(Map<String, String> params, RestClientResponseCallback callback) {
        // Unlike the blocking form, this adds no app, version, api or time parameter.
        restClient.Get(resourceUrl, baseParams(params), callback);
    }

    public void setDebugTag(String tag) {
        restClient.setDebugTag(tag);
    }

    public void enableDebug(boolean enable) {
        restClient.enableDebug(enable);
    }
}
