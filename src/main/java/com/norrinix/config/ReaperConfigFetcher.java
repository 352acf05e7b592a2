package com.norrinix.config;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.wrapper.AdOkHttpClient;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the app's ad position config from the SDK server and stores it.
 */
public class ReaperConfigFetcher {
    private static final String TAG = "ReaperConfigFetcher";
    private static final String HOST = "api.reaper.vendor.example";
    private static final String TEST_HOST = "test.api.reaper.vendor.example";

    /** Use the SDK's test server. */
    public static boolean SERVER_TEST_MODE = false;

    /** Blocking; true when a config was fetched and stored. */
    public static boolean fetch(Context context, String appId, String appKey) {
        // HttpUrl.Builder percent-encodes the query values. execute() below blocks, so call this
        // off the main thread.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(SERVER_TEST_MODE ? TEST_HOST : HOST)
                .addPathSegments("api/reaper/config")
                .addQueryParameter("app_id", appId)
                .addQueryParameter("app_key", appKey)
                .addQueryParameter("pkg", context.getPackageName())
                .build();
        Response response = null;
        try {
            response = AdOkHttpClient.INSTANCE.getOkHttpClient()
                    .newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx status or an empty body saves nothing and keeps any stored config.
            if (!response.isSuccessful() || response.body() == null) {
                Logger.error(TAG, "config fetch failed: " + response.code());
                return false;
            }
            String body = response.body().string();
            // Only a body with a "positions" array is stored. Invalid JSON throws and is caught
            // below.
            if (JSONObject.parseObject(body).getJSONArray("positions") == null) {
                Logger.error(TAG, "config without positions");
                return false;
            }
            // The raw text is stored and parsed again on every lookup.
            ReaperConfigManager.saveConfig(context, body);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "config fetch: " + e);
            return false;
        } finally {
            // Runs on every return path. The response is null when execute() threw.
            IoUtils.closeQuietly(response);
        }
    }
}
