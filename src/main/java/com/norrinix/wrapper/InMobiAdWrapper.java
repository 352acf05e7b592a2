/*
 * Fetches native ads over HTTP from a single ad host, turns the JSON reply into AdInfo2 objects,
 * and later pings each ad's tracking URLs when show and click events arrive. init must run first:
 * it stores the Context and a user agent that request building and tracking both read.
 * requestAdAsync hands a RequestTask to a pooled executor, and that task calls requestAdSync.
 * requestAdSync builds the JSON body in buildRequestJson and sends it, then hands the reply to
 * parseResponse, which calls parseAd once per ad. parseAd saves landing and tracking URLs as
 * extras on each AdInfo2, and handleClick, handleDownloadClick and reportEvent read them back
 * under the same keys.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.utils.DigestUtils;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Ad source adapter whose requests and event reports go through one shared OkHttpClient; a
 * RequestTask keeps the request and listener for async calls.
 */
public class InMobiAdWrapper extends ISDKWrapper{

    /**
     * Callers put these keys in AdRequest extras with String values; the getLatitude, getLongitude
     * and getAccuracy helpers parse them into the request's geo block.
     */
    public static final String KEY_GPS_LAT = "inmobi_gps_lat";
    public static final String KEY_GPS_LON = "inmobi_gps_lon";
    public static final String KEY_GPS_ACCURACY = "inmobi_gps_accuracy";

    private static final String TAG = "InMobiSDKWrapper";


    /**
     * Sent as the X-protocol-ver header, used as the last path segment of the request URL, and
     * returned by getSdkVersion.
     */
    private static final String API_VERSION = "v3.1";
    private static final String PROTOCOL = "https";
    private static final String HOST = "c2s.w.inmobi.cn";
    //请求广告的url
    private static final String SHOW_AD_PATH = "showad/" + API_VERSION;

    private static final String MEDIA_TYPE_JSON = "application/json";

    /**
     * Private extra keys: parseAd writes them on each AdInfo2, and the click handlers and
     * reportEvent read them back.
     */
    private static final String KEY_AD_SCAN_URL = "inmobi_ad_scan_url";
    private static final String KEY_AD_DOWN_URL = "inmobi_ad_down_url";
    private static final String KEY_SHOW_URLS = "inmobi_show_urls";
    private static final String KEY_CLICK_URLS = "inmobi_click_urls";

    private Context context;
    /**
     * Static, so every instance shares the value set by the most recent initContext; it stays null
     * until init receives a non-null Context.
     */
    private static String userAgent;

    private OkHttpClient httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();

    /**
     * Async ad requests run as RequestTask jobs on this pool rather than on the caller's thread.
     */
    private ExecutorService executor = ThreadPools.getSingleThreadPool();

    @Override
    public void init(Context context, Map<String, Object> params) {
        initContext(context);
    }

    /**
     * A null Context returns early and leaves the earlier context and user agent in place, so
     * those calls still work if an earlier init succeeded.
     */
    private void initContext(Context context) {
        if (context == null) {
            return;
        }

        this.context = context;

        userAgent = Device.getUserAgent(this.context);
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, final AdResponseListener adResponseListener) throws Exception {
        if (adRequest == null) {
            Logger.error(TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (adResponseListener == null) {
            Logger.error(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        // The null checks above make the call return silently, so the listener is never called for
        // a null request or a null listener.
        executor.execute(new RequestTask(adRequest, adResponseListener));
    }


    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        // Posts the JSON body with a JSON content type and the protocol version header to the URL
        // from buildRequestUrl.
        Request request = new Request.Builder()
                .addHeader("content-type", MEDIA_TYPE_JSON)
                .addHeader("X-protocol-ver", API_VERSION)
                .url(buildRequestUrl())
                .post(buildRequestBody(adRequest))
                .build();

        Response response = null;
        AdResponse adResponse = null;

        // A 2xx status goes to parseResponse and any other status to parseErrorResponse. An
        // IOException, including one thrown while reading an error body, becomes a "no response"
        // result. Other exceptions leave this method; RequestTask catches them.
        try {
            response = httpClient.newCall(request).execute();

            Logger.error(TAG, "requestAdSync response = " + response);
            if (response != null) {
                if (response.isSuccessful()) {
                    adResponse = parseResponse(adRequest, response);
                } else {
                    adResponse = parseErrorResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));

            adResponse = buildNoResponseResult(adRequest);

            e.printStackTrace();
        } finally {
            // Closes the response on every path, including when parsing threw, so the connection
            // is released.
            IoUtils.closeQuietly(response);
        }

        return adResponse;
    }

    /**
     * request: {@link HttpUrl}
     * Build requestUrl
     * @return http url
     */
    private HttpUrl buildRequestUrl() {
        // The path has two segments, "showad" and the API version, because addPathSegments splits
        // its argument on the slash.
        return new HttpUrl.Builder()
                .scheme(PROTOCOL)
                .host(HOST)
                .addPathSegments(SHOW_AD_PATH)
                .build();
    }

    private RequestBody buildRequestBody(AdRequest request) {
        JSONObject jsonObject = buildRequestJson(request);

        // The body is the UTF-8 bytes of the JSON object built below; the media type matches the
        // content-type header set in requestAdSync.
        return RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON),
                jsonObject.toString().getBytes());
    }

    private JSONObject buildRequestJson(AdRequest adRequest) {

        JSONObject requestJson = new JSONObject();

        JSONObject appJson = new JSONObject();
        appJson.put("id", adRequest.getAppId());
        appJson.put("bundle", adRequest.getAppPackageName());

        requestJson.put("app", appJson);

        JSONObject impJson = new JSONObject();
        impJson.put("trackertype", "url_ping");

        JSONObject impExtJson = new JSONObject();
        impExtJson.put("ads", adRequest.getAdCount());

        impJson.put("ext", impExtJson);

        JSONObject nativeJson = new JSONObject();
        nativeJson.put("layout", 0);
        impJson.put("native", nativeJson);
        requestJson.put("imp", impJson);

        JSONObject deviceJson = new JSONObject();

        // An empty value is only logged. It is still sent raw under "iem", and its MD5 and SHA-1
        // hex digests are lowercased and sent beside it.
        String m1Value = Device.getImei(context);
        if (TextUtils.isEmpty(m1Value)) {
            Logger.error(TAG, "get m1 value is null");
        }
        deviceJson.put("iem", m1Value);
        deviceJson.put("md5_imei", DigestUtils.md5(m1Value).toLowerCase());
        deviceJson.put("sha1_imei", DigestUtils.sha1(m1Value).toLowerCase());

        String androidId = Device.getAndroidId(context);
        // The Android ID is sent only as lowercase digests: SHA-1 under "o1" and MD5 under "um5".
        deviceJson.put("o1", DigestUtils.sha1(androidId).toLowerCase());
        deviceJson.put("um5", DigestUtils.md5(androidId).toLowerCase());

        deviceJson.put("ua", userAgent);
        deviceJson.put("ip", Device.getIpAddress(context));

        JSONObject deviceExtJson = new JSONObject();
        // A portrait device sends 1; any other orientation sends 3.
        deviceExtJson.put("orientation", Device.isPortrait(context) ? 1 : 3);

        deviceJson.put("ext", deviceExtJson);

        deviceJson.put("connectiontype", getConnectionType());

        JSONObject geoJson = new JSONObject();

        // Each of the three geo values falls back to 0 when its extra is missing or cannot be
        // parsed, so the geo block is always present.
        geoJson.put("lat", getLatitude(adRequest));
        geoJson.put("lon", getLongitude(adRequest));
        geoJson.put("accu", getAccuracy(adRequest));

        deviceJson.put("geo", geoJson);

        requestJson.put("device", deviceJson);

        JSONObject extJson = new JSONObject();

        extJson.put("responseformat", "json");
        extJson.put("externalSupported", true);
        requestJson.put("ext", extJson);

        return requestJson;
    }

    private int getConnectionType() {
        Device.NetworkType connectType = Device.getNetworkType(context);

        int connectionType = 3;
        switch (connectType) {
            case NETWORK_WIFI:
                connectionType = 2;
                break;
            case NETWORK_2G:
                connectionType = 4;
                break;
            case NETWORK_3G:
                connectionType = 5;
                break;
            case NETWORK_4G:
                connectionType = 6;
                break;
            default:
                connectionType = 3;
        }
        return connectionType;
    }

    private AdResponse parseResponse(AdRequest adRequest, Response response) {
        // Every outcome below is built from this one builder, so request ids and the source name
        // come from adRequest each time.
        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder("inmobi");

        try {
            byte[] res = response.body().bytes();
            JSONObject resBody = JSONObject.parseObject(new String(res));

            if (resBody == null) {
                // A body that parses to null gives a failed response instead of reaching the ads
                // lookup.
                return builder.setSucceed(false).setErrMsg("resBody is null").build();
            }

            JSONArray adsArray = resBody.getJSONArray("ads");
            // A missing or empty "ads" array counts as a failure, just as an array whose entries
            // are all skipped does further down.
            if (adsArray == null || adsArray.size() <= 0) {
                builder.setSucceed(false).setErrMsg("ads is null");
                return builder.build();
            }

            int size = adsArray.size();
            for (int i = 0; i < size; i++) {
                // Null entries are skipped and parseAd gets only objects, so one bad entry does
                // not drop the other ads.
                if ((JSONObject)adsArray.get(i) != null) {
                    AdInfo2 adInfo = parseAd(adRequest, (JSONObject) adsArray.get(i));
                    if (adInfo != null) {
                        builder.addAdInfo(adInfo);
                    }
                }
            }

            resBody.getString("requestId");

            // Success only when at least one AdInfo2 was added. With two entries where one is
            // null, the other ad is returned and the result is a success.
            if (builder.isEmpty()) {
                builder.setSucceed(false).setErrMsg("no ad return from this posId.");
            } else {
                builder.setSucceed(true);
            }

        } catch (IOException e) {
            Logger.error(TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }

        // After an IOException while reading the body, the builder is built without succeed or an
        // error message set.
        return builder.build();
    }

    private AdInfo2 parseAd(AdRequest adRequest, JSONObject adItem) {
        if (adItem == null) {
            return null;
        }

        AdInfo2 adInfo = adRequest.createAdInfo("inmobi");

        // is external
        boolean isExternal = adItem.getBoolean("openExternal");

        JSONObject pubContentJson = adItem.getJSONObject("pubContent");
        if (pubContentJson != null) {
            String title = pubContentJson.getString("title");
            adInfo.setTitle(title);
            String desc = pubContentJson.getString("description");
            adInfo.setDesc(desc);

            // The pubContent landingURL is used only when openExternal is true and it is
            // non-empty. In that case the action URL check after the isApp branch keeps it in
            // place of landingPage.
            if (isExternal) {
                String finalLURL = pubContentJson.getString("landingURL");
                if (!TextUtils.isEmpty(finalLURL)) {
                    adInfo.setActionUrl(finalLURL);
                    adInfo.setOpenExternal(true);
                }
            }

            String cta = pubContentJson.getString("cta");
            adInfo.setBtnText(cta);

            JSONObject icon = pubContentJson.getJSONObject("icon");
            if (icon != null) {
                Integer width = icon.getInteger("width");
                Integer height = icon.getInteger("height");
                String url = icon.getString("url");
                AdInfo2.AdMaterial adMaterial = new AdInfo2.AdMaterial(url, width, height);
                // The icon is saved as a material of type 1 and as the app icon URL; the
                // screenshot below is type 0 and also sets the image URL and size.
                adMaterial.setType(1);
                adInfo.addMaterial(adMaterial);
                adInfo.setAppIconUrl(url);
            }

            JSONObject screenshot = pubContentJson.getJSONObject("screenshots");
            if (screenshot != null) {
                Integer width = screenshot.getInteger("width");
                Integer height = screenshot.getInteger("height");
                String url = screenshot.getString("url");
                adInfo.setImageUrl(url);
                AdInfo2.AdMaterial adMaterial = new AdInfo2.AdMaterial(url, width, height);
                adMaterial.setType(0);

                adInfo.addMaterial(adMaterial);

                adInfo.setImageSize(width, height);
            }

            // Content type 2 when both title and description are empty, and 3 when either one has
            // text.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
                adInfo.setContentType(2);
            } else {
                adInfo.setContentType(3);
            }
        }

        // is App
        boolean isApp = adItem.getBoolean("isApp");
        String landUrl = adItem.getString("landingPage");

        // landingPage is stored under the download key with action type 2 for app ads, and under
        // the scan key with action type 1 otherwise. handleDownloadClick and handleClick read
        // those same keys.
        if (isApp) {
            adInfo.setActionType(2);
            adInfo.putExtra(KEY_AD_DOWN_URL, landUrl);
        } else {
            adInfo.putExtra(KEY_AD_SCAN_URL, landUrl);
            adInfo.setActionType(1);
        }
        // This repeats the external test from above. With openExternal false, or with an empty
        // landingURL, the action URL is landingPage, so an AdInfo2 always ends up with one of the
        // two URLs as its action URL.
        if (!isExternal || pubContentJson == null
                || TextUtils.isEmpty(pubContentJson.getString("landingURL"))) {
            adInfo.setActionUrl(landUrl);
        }

        JSONObject eventTracking = adItem.getJSONObject("eventTracking");

        if (eventTracking != null) {
            // URLs under the "8" entry are stored as click trackers and URLs under the "18" entry
            // as show trackers; reportEvent reads them for events 1 and 0.
            JSONObject clickEvent = eventTracking.getJSONObject("8");
            if (clickEvent != null) {
                JSONArray clickUrls = clickEvent.getJSONArray("urls");
                //click
                if (clickUrls != null && clickUrls.size() > 0) {
                    adInfo.putExtra(KEY_CLICK_URLS, clickUrls.toJavaList(String.class));
                }
            }

            JSONObject showEvent = eventTracking.getJSONObject("18");
            if (showEvent != null) {
                JSONArray showUrls = showEvent.getJSONArray("urls");
                //show
                if (showUrls != null && showUrls.size() > 0) {
                    adInfo.putExtra(KEY_SHOW_URLS, showUrls.toJavaList(String.class));
                }
            }
        }

        return adInfo;
    }

    private AdResponse parseErrorResponse(AdRequest adRequest, Response response) throws IOException {
        int statusCode = response.code();
        String errMsg = response.message();
        // Reads the error body to the end before the response is closed; the body text is thrown
        // away, and only the status code and message reach the result.
        response.body().string();

        JSONObject resultObj = new JSONObject();
        resultObj.put("httpResponseCode", statusCode);
        // The status code and message are encoded as a JSON string in the error message. A 500
        // with an empty message gives errMsg "not define".
        resultObj.put("errMsg", TextUtils.isEmpty(errMsg) ? "not define" : errMsg);

        return adRequest.createResponseBuilder("inmobi")
                .setErrMsg(resultObj.toJSONString())
                .build();
    }

    private AdResponse buildNoResponseResult(AdRequest adRequest) {
        // Built from a new builder instead of adRequest.createResponseBuilder, so only the source
        // name, request id, app id and position id are copied.
        return new AdResponse.AdResponseBuilder()
                .setAdSourceName("inmobi")
                .setRequestId(adRequest.getRequestId())
                .setAppId(adRequest.getAppId())
                .setPosId(adRequest.getAdPositionId())
                .setErrMsg("Request has no response.")
                .build();
    }

    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        // Gives the callback the landingPage that parseAd stored for non-app ads; for app ads
        // nothing is stored under this key.
        callback.onResult((String) adInfo.getExtra(KEY_AD_SCAN_URL));
    }

    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        callback.onResult((String) adInfo.getExtra(KEY_AD_DOWN_URL));
    }

    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) {
        Logger.debug(TAG, "adEvent " + AdEvent.getEventName(adEvent) +
                " adInfo " + adInfo);

        return reportEvent(adEvent ,adInfo);
    }

    private TrackResult reportEvent(int event, AdInfo2 adInfo) {
        List<String> eventUrls = null;

        // Event 0 maps to the show trackers and event 1 to the click trackers; any other event, or
        // an ad with no stored list, is logged and returns null.
        switch (event) {
            case 0:
                eventUrls = (List<String>) adInfo.getExtra(KEY_SHOW_URLS);
                break;
            case 1:
                eventUrls = (List<String>) adInfo.getExtra(KEY_CLICK_URLS);
                break;
            default:
                eventUrls = null;
                break;
        }

        if (eventUrls == null || eventUrls.size() == 0) {
            Logger.debug(TAG, "ignore event type " +
                    AdEvent.getEventName(event));
            return null;
        }

        // reportUrls removes URLs from this list as they connect, so a second report of the same
        // event sends only the URLs that failed before.
        TrackResult result = reportUrls(eventUrls);

        Logger.debug(TAG, "adInfo " + adInfo.getAdId()
                + " report event " + AdEvent.getEventName(event)
                + " report succeed " + result);

        return result;
    }

    private TrackResult reportUrls(List<String> eventUrls) {
        if (eventUrls == null) {
            return null;
        }

        TrackResult.Builder builder = new TrackResult.Builder();

        // Successful URLs are collected first and removed after the loop, because removing from
        // eventUrls while iterating over it would throw.
        List<String> removeList = new ArrayList<>();

        for (String url : eventUrls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            TrackResult result = reportTrackUrl(url);

            // Each URL is tried at most twice. The result added is the last attempt's, and the URL
            // is marked for removal if either attempt connected.
            if (!result.isAnyConnected()) {
                result = reportTrackUrl(url);
                if (result.isAnyConnected()) {
                    removeList.add(url);
                }
            } else {
                removeList.add(url);
            }

            builder.addChild(result);
        }

        //remove successful event url
        for (String eventUrl : removeList) {
            // List.remove drops only the first match, so a URL that appears twice in the list and
            // connected both times is removed both times by the two entries in removeList.
            eventUrls.remove(eventUrl);
        }

        return builder.build();
    }

    private TrackResult reportTrackUrl(String url) {
        // Puts the current time in millis in place of the "&ts=$TS" placeholder; a URL without
        // that placeholder is sent unchanged.
        String requestUrl = url.replace("&ts=$TS", "&ts=" + System.currentTimeMillis());

        TrackResult.Builder builder = new TrackResult.Builder(requestUrl);
        // Starts as not connected, so only a 2xx reply marks the URL as delivered.
        builder.setConnect(false);

        Request request = new Request.Builder()
                .addHeader("content-type", MEDIA_TYPE_JSON)
                .addHeader("User-Agent",userAgent)
                .url(requestUrl)
                .build();

        Response response = null;

        try {
            response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                Logger.debug(TAG, requestUrl + " event report requestTrackUrl succeed");
                builder.setConnect(true);
            } else {
                Logger.debug(TAG, "Event report requestTrackUrl failed");
                builder.setMsg(response.message())
                        .setCode(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            Logger.error(TAG, "report event failed " + e.toString());

            // A transport failure is recorded with code "-1" and the exception text as the body,
            // so it can be told apart from an HTTP status code.
            builder.setCode("-1")
                    .setMsg("no net")
                    .setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return builder.build();
    }

    /**
     * 经度
     */
    private double getLongitude(AdRequest adRequest) {
        Map<String, Object> entryMap = adRequest.getExtras();
        // The value must be a String. "31.2" gives 31.2, while a missing key, a null value or text
        // like "abc" gives 0.0.
        if ((entryMap != null) && (entryMap.containsKey(KEY_GPS_LON))) {
            String lon = (String) entryMap.get(KEY_GPS_LON);
            if (lon != null) {
                try {
                    return Double.valueOf(lon);
                } catch (Exception e) {
                    return 0.0d;
                }
            }
        }
        return 0.0d;
    }

    /**
     * 纬度
     */
    private double getLatitude(AdRequest adRequest) {
        Map<String, Object> entryMap = adRequest.getExtras();
        if ((entryMap != null) && (entryMap.containsKey(KEY_GPS_LAT))) {
            String lat = (String) entryMap.get(KEY_GPS_LAT);
            if (lat != null) {
                try {
                    return Double.valueOf(lat);
                } catch (Exception e) {
                    return 0.0d;
                }
            }
        }
        return 0.0d;
    }

    /**
     * accuracy
     */
    private int getAccuracy(AdRequest adRequest) {
        Map<String, Object> entryMap = adRequest.getExtras();
        if ((entryMap != null) && (entryMap.containsKey(KEY_GPS_ACCURACY))) {
            String accuracy = (String) entryMap.get(KEY_GPS_ACCURACY);
            if (accuracy != null) {
                try {
                    // Integer.valueOf accepts only whole numbers, so "15" gives 15 and "15.5"
                    // gives 0.
                    return Integer.valueOf(accuracy);
                } catch (Exception e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public String getSdkVersion() {
        return API_VERSION;
    }

    @Override
    public String getSdkName() {
        return "inmobi";
    }

    @Override
    public boolean isPreloadSupported() {
        // Requests are served only as native ads; the flags below say no to rewarded video and to
        // interstitials.
        return true;
    }

    @Override
    public boolean isRewardVideoSupported() {
        return false;
    }

    @Override
    public boolean isInterstitial() {
        return false;
    }

    /**
     * 请求响应监听
     */
    private class RequestTask implements Runnable {
        // 广告请求信息
        private AdRequest adRequest;
        // 请求响应后的回调
        private AdResponseListener listener;

        RequestTask(AdRequest adRequest, AdResponseListener listener) {
            this.adRequest = adRequest;
            this.listener = listener;
        }

        @Override
        public void run() {
            // 调用requestAdSync获取广告数据
            AdResponse response = null;
            try {
                response = requestAdSync(adRequest);
            } catch (Exception e) {
                Logger.error(TAG, "exception when request ad : " + e);
                e.printStackTrace();
                // Any exception from requestAdSync, including parse errors it does not catch
                // itself, becomes the same result as a network failure, so the listener still
                // hears back.
                response = buildNoResponseResult(adRequest);
            }

            // The listener is called only when a response was built. A null response means no
            // callback.
            if (listener == null) {
                return;
            }

            if (response != null) {
                listener.onResponse(response);
            }
        }
    }
}
