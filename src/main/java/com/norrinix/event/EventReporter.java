package com.norrinix.event;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.common.utils.Logger;
import com.norrinix.wrapper.AdOkHttpClient;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends tracked events to the SDK's statistics server, one JSON POST per event.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";
    private static final String URL = "https://stat.reaper.vendor.example/api/reaper/event";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static void report(Context context, String event, HashMap params) {
        if (!initialized) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("event", event);
        body.put("params", params);
        Request request = new Request.Builder().url(URL)
                .post(RequestBody.create(JSON, body.toJSONString())).build();
        AdOkHttpClient.INSTANCE.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "report failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
