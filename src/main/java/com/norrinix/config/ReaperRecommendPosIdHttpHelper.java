package com.norrinix.config;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.wrapper.AdOkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the SDK server which ad position the app set up for recommended apps.
 */
public class ReaperRecommendPosIdHttpHelper {

    public interface RecommendAppPosIdCallback {
        void success(String posId);

        void fail(Throwable e);
    }

    /** Asynchronous; the callback runs on the HTTP client's thread. */
    public static void getRecommendAppPosId(Context context,
                                            final RecommendAppPosIdCallback callback) {
        // Only the package name is sent: no app id or key.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("api.reaper.vendor.example")
                .addPathSegments("api/reaper/recommend_pos")
                .addQueryParameter("pkg", context.getPackageName())
                .build();
        // enqueue returns at once. The result arrives later through the callback.
        AdOkHttpClient.INSTANCE.getOkHttpClient().newCall(new Request.Builder().url(url).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Covers connection errors, timeouts and cancellation; no response exists
                        // here.
                        callback.fail(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A non-2xx status, an empty body, or a missing or empty pos_id all go
                            // to fail, with the HTTP code in the message.
                            String posId = response.isSuccessful() && response.body() != null
                                    ? JSONObject.parseObject(response.body().string())
                                    .getString("pos_id") : null;
                            if (TextUtils.isEmpty(posId)) {
                                callback.fail(new Exception("no recommend pos id, http "
                                        + response.code()));
                            } else {
                                // If success itself throws, the catch below also calls fail.
                                callback.success(posId);
                            }
                        } catch (Exception e) {
                            callback.fail(e);
                        } finally {
                            // Closes the response on every path, after the callback has returned.
                            response.close();
                        }
                    }
                });
    }
}
