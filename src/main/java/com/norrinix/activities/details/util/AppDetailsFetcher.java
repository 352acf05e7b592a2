/*
 * Looks up details for one package over HTTPS and copies the fields it finds into the given
 * AppDetails. It then tells the caller whether the lookup worked and sends a tracking event with
 * the outcome. fetch() runs everything synchronously on the calling thread: requestDetails() sends
 * the request on the shared OkHttpClient, parseResponse() turns the JSON body into a FetchResult
 * while writing into details, and reportResult() records the outcome. HTTP errors, I/O errors,
 * JSON errors and an empty data array all end in onFailure with a message rather than in an
 * exception.
 */
package com.norrinix.activities.details.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.aidl.AppDetails;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.event.EventRequestAppDetailParam;
import com.norrinix.event.Tracker;
import com.norrinix.wrapper.AdOkHttpClient;

import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppDetailsFetcher {
    /**
     * One client, built once in the static initializer, serves every request, so all calls share
     * its connection pool and configuration.
     */
    private static OkHttpClient client;

    static {
        client = AdOkHttpClient.INSTANCE.getOkHttpClient();
    }

    public static void fetch(Context context, AppDetails details, FetchCallback callback) {
        requestDetails(context, details, callback);
    }

    private static void requestDetails(Context context, AppDetails details,
                                       FetchCallback callback) {
        Request request = new Request.Builder()
                .addHeader("content-type", "charset:utf-8")
                .url(buildUrl(details.getPackageName())).build();
        FetchResult result = new FetchResult();
        Response response = null;
        try {
            // execute() blocks until the response arrives, so fetch() must not be called on the
            // main thread, where Android rejects network access.
            response = client.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    // On success the parsed result replaces the default one, whose success flag is
                    // false.
                    result = parseResponse(details, response);
                } else {
                    result.message = "response is not successful";
                }
            } else {
                result.message = "response is null";
            }
        } catch (IOException e) {
            Logger.log(TAG,
                    e.toString() + " fail " + new Date(System.currentTimeMillis()));
            e.printStackTrace();
            result.message = e.getMessage();
        } catch (JSONException e) {
            Logger.log(TAG,
                    e.toString() + " fail " + new Date(System.currentTimeMillis()));
            result.message = e.getMessage();
        } finally {
            // The response is closed on every path, failures included, so its connection is
            // released.
            IoUtils.closeQuietly(response);
        }
        // The callback runs before the tracking event is sent, on the same thread that called
        // fetch().
        if (result.success) {
            callback.onSuccess();
        } else {
            callback.onFailure(result.message);
        }
        reportResult(context, details.getPackageName(), result);
    }

    private static void reportResult(Context context, String pkgName, FetchResult result) {
        EventRequestAppDetailParam param = new EventRequestAppDetailParam();
        param.type = 1;
        param.targetPackage = pkgName;
        param.hostPackage = context.getPackageName();
        if (result.success) {
            param.result = "ok";
            param.reason = "";
        } else {
            param.result = "failed";
            // A failure with a null or empty message is reported as unknown reason, so the event
            // never carries an empty reason on failure.
            param.reason = TextUtils.isEmpty(result.message) ? "unknown reason" : result.message;
        }
        Tracker.getInstance().trackAdRequestAppDetail(context, param);
    }

    private static FetchResult parseResponse(AppDetails details, Response response)
            throws IOException {
        FetchResult result = new FetchResult();
        // bytes() reads the whole body into memory, and new String decodes it with the platform
        // default charset.
        byte[] bytes = response.body().bytes();
        JSONObject object = JSONObject.parseObject(new String(bytes));

        if (object != null) {
            // These are read as strings whether the server sends strings or numbers.
            String errno = object.getString("errno");
            String total = object.getString("total");
            String isFeedback = object.getString("is_feedback");

            JSONArray dataArray = object.getJSONArray("data");
            // Success depends only on data holding at least one element. Each field below is
            // optional, and a missing or empty one leaves the matching value in details unchanged.
            if (dataArray != null && !dataArray.isEmpty()) {
                result.success = true;

                // Only the first entry is used; any further entries are ignored.
                JSONObject dataObj = dataArray.getJSONObject(0);

                String singleWord = dataObj.getString("single_word");
                if (!TextUtils.isEmpty(singleWord)) {
                    details.setSingleWord(singleWord);
                }

                String brief = dataObj.getString("brief");
                if (!TextUtils.isEmpty(brief)) {
                    details.setIntroduction(brief);
                }

                String logoUrl = dataObj.getString("logo_url");
                if (!TextUtils.isEmpty(logoUrl)) {
                    details.setIconUrl(logoUrl);
                }

                String apkMd5 = dataObj.getString("apk_md5");
                if (!TextUtils.isEmpty(apkMd5)) {
                    details.setFileMd5(apkMd5);
                }

                String downloadTimes = dataObj.getString("download_times");
                if (!TextUtils.isEmpty(downloadTimes)) {
                    details.setDownloadTimes(downloadTimes);
                }

                // 发行商
                String corp = dataObj.getString("corp");
                if (!TextUtils.isEmpty(corp)) {
                    details.setCorpName(corp);
                }

                String name = dataObj.getString("name");
                if (!TextUtils.isEmpty(name)) {
                    details.setAppName(name);
                }

                String trumb = dataObj.getString("trumb");
                if (!TextUtils.isEmpty(trumb)) {
                    details.setIntroductionImg(trumb);
                }

                // A size that is not a plain decimal long, for example "12.5", is skipped and
                // pkgSize keeps its previous value.
                String size = dataObj.getString("size");
                if (!TextUtils.isEmpty(size)) {
                    try {
                        long sizeValue = Long.parseLong(size);
                        details.setPkgSize(sizeValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                result.message = "data is empty";
            }
        } else {
            result.message = "json response is null ";
        }
        return result;
    }

    private static HttpUrl buildUrl(String packageName) {
        // HttpUrl percent-encodes the package name as a query parameter, so callers need not
        // escape it.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("openbox.mobilem.360.cn")
                .addPathSegments("Iservice/GetAppDetail")
                .addQueryParameter("pname", packageName)
                .addQueryParameter("ch", "YOUR_CHANNEL_ID")
                .addQueryParameter("from", "osIntelligenceconverge")
                .build();
        return url;
    }

    /**
     * Fields start as false and null, so a result that no branch touches counts as a failure with
     * no message.
     */
    private static class FetchResult {
        boolean success;
        String message;
    }

    public interface FetchCallback {
        void onSuccess();
        void onFailure(String message);
    }

    private static final String TAG = "AppStore360API";
}
