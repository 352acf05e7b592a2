/*
 * Adapts a remote ad service to the ISDKWrapper contract. init stores the Context and the host
 * app's version fields. requestAdAsync queues an AdRequestTask that calls requestAdSync, which
 * sends an HTTPS GET carrying device data and turns the JSON reply into AdInfo2 objects through
 * parseResponse and parseAd. parseAd stores per-event tracking URL lists as extras on each ad;
 * onEvent later reads them back in dispatchEvent and calls each URL through reportUrls. Clicks go
 * through buildClickUrl, which returns an openable deep link or else the scan URL with touch
 * coordinates filled in. init must run first, because the header, URL and device helpers all read
 * context.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.utils.AppUtils;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The version fields and sandboxMode are static, so every instance shares them and the most recent
 * init decides their values.
 */
public class AdeazSdkWrapper extends ISDKWrapper {
    private static final String LOG_TAG = "AdeazSDKWrapper";
    private static final String SDK_VERSION = "1.2.2";
    
    private static final String SCHEME = "https";
    /**
     * buildRequestUrl picks between these two hosts from sandboxMode each time it builds a URL, so
     * the host can change at runtime.
     */
    private static final String SANDBOX_HOST = "sx.g.fastapi.net";
    private static final String PROD_HOST = "x.fastapi.net";
    private static final String PATH_S2S = "s2s";

    /**
     * Extra keys on AdInfo2: parseAd writes them and dispatchEvent reads them back, except the
     * scan URL, which only buildClickUrl reads.
     */
    private static final String KEY_SCAN_URL = "hz_ad_scan_url";
    private static final String KEY_IMP_URLS = "hz_view_imp_urls";
    private static final String KEY_CLICK_URLS = "hz_view_click_urls";
    private static final String KEY_DOWNLOAD_URLS = "hz_app_download_urls";
    private static final String KEY_DOWNLOADED_URLS = "hz_app_downloaded_urls";
    private static final String KEY_INSTALL_URLS = "hz_app_install_urls";
    private static final String KEY_INSTALLED_URLS = "hz_app_installed_urls";
    private static final String KEY_DEEP_TRACK_URLS = "hz_app_deep_track";

    /**
     * Both stay null until cacheAppInfo finds package info, and buildRequestUrl passes them as the
     * app_version and v parameters.
     */
    private static String appVersionName;
    private static String appVersionCode;

    /**
     * Public and static, so it can be set to true before init; init only ORs the test-mode flag
     * into it and never clears it.
     */
    public static boolean sandboxMode = false;

    private Context context;
    
    /**
     * Request and report calls run as blocking execute() calls on this client.
     */
    private OkHttpClient httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
    /**
     * requestAdAsync submits each AdRequestTask here; onEvent reporting does not use it and runs
     * on the caller's thread.
     */
    private ExecutorService executor = ThreadPools.getSingleThreadPool();

    @Override
    public void init(Context context, Map<String, Object> config) {
        // The compound OR keeps a true value set earlier, so sandbox mode cannot be turned off by
        // a later init.
        sandboxMode |= (Device.isTestMode("huzhong"));
        cacheAppInfo(context);
    }

    private void cacheAppInfo(Context context) {
        // The context is stored before the null check, so it is set even when package info cannot
        // be read and only the version fields stay unset.
        this.context = context;
        String pkgName = context.getPackageName();
        PackageInfo packageInfo = Device.getPackageInfo(context, pkgName, 0);
        if (packageInfo == null) {
            return;
        }
        // String.valueOf turns the int code into text, e.g. 42 becomes "42", for use as the v
        // query parameter.
        appVersionCode = String.valueOf(packageInfo.versionCode);
        appVersionName = String.valueOf(packageInfo.versionName);
    }

    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) {
        // buildClickUrl returns one of three values: a deep link, a scan URL with coordinates
        // filled in, or "". The callback receives whichever one it is, even the empty string.
        String scanUrl = buildClickUrl(adInfo);
        adInfo.setClickUrl(scanUrl);
        callback.openScanUrl(scanUrl);
    }

    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback trackUrlCallback) throws Exception {
        // Follows the same path as handleClick, so download clicks also prefer an openable deep
        // link over the scan URL.
        String scanUrl = buildClickUrl(adInfo);
        adInfo.setClickUrl(scanUrl);
        trackUrlCallback.openScanUrl(scanUrl);
    }

    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) throws Exception {
        Logger.debug(LOG_TAG, "onEvent adEvent " + AdEvent.getEventName(adEvent) + " adInfo " + adInfo.getAdId());
        // These are the only codes dispatchEvent has tracking lists for. Any other code returns
        // null without a network call.
        boolean report = adEvent == 0
                || adEvent == 1
                || adEvent == 10
                || adEvent == 12
                || adEvent == 16
                || adEvent == 18;
        if (report) {
            // The report calls are blocking HTTP requests made on the thread that called onEvent.
            return dispatchEvent(adEvent, adInfo);
        }
        return null;
    }

    @Override
    public String getSdkName() {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCacheSupported() {
        return false;
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, AdResponseListener listener) throws Exception {
        // A null request or listener is logged and dropped, so no listener is ever told about it.
        if (adRequest == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adRequest == null");
            return;
        }
        if (listener == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adResponseListener == null");
            return;
        }
        // requestAdSync runs later on the executor; this method returns at once.
        executor.execute(new AdRequestTask(adRequest, listener));
    }

    private class AdRequestTask implements Runnable {

        private AdRequest request;
        private AdResponseListener listener;

        AdRequestTask(AdRequest adRequest, AdResponseListener l) {
            request = adRequest;
            listener = l;
        }

        @Override
        public void run() {
            AdResponse response = null;
            try {
                // IOExceptions are handled inside requestAdSync itself. Other exceptions land
                // here, such as a ClassCastException raised while parsing, and are turned into a
                // no-response result.
                response = requestAdSync(request);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "exception when request ad : " + e);
                e.printStackTrace();
                response = buildNoResponse(request);
            }
            // The listener is only called with a non-null response.
            if (listener != null && response != null) {
                listener.onResponse(response);
            }
        }
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        AdResponse ad = null;
        Logger.debug(LOG_TAG, "[requestAdSync] params : " + adRequest);
        // The User-Agent header and the ua query parameter both come from
        // Device.getUserAgent(context), so context must already be set by init.
        Request req = new Request.Builder().addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("User-Agent", Device.getUserAgent(context)).url(buildRequestUrl(adRequest))
                .build();

        Response response = null;
        try {
            // A blocking call. Its result decides whether the reply is parsed or turned into a
            // failure response.
            response = httpClient.newCall(req).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    ad = parseResponse(adRequest, response);
                } else {
                    ad = buildFailedResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            // Network failures still produce a response carrying an error message, so async
            // listeners are notified.
            Logger.error(LOG_TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            ad = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            // The response body is read inside parseResponse or buildFailedResponse before this
            // line closes the response.
            IoUtils.closeQuietly(response);
        }
        return ad;
    }

    private AdResponse buildFailedResponse(AdRequest request, Response response) throws IOException {
        int errCode = response.code();
        String errMsg = response.message();
        // The body is read here as well, so the response must still be open when this method runs.
        String errBody = response.body().string();
        StringBuilder sb = new StringBuilder();
        sb.append("ad request failed, errCode: ").append(errCode).append(", errMsg: ");
        if (TextUtils.isEmpty(errMsg)) {
            // From here on errMsg is never empty.
            errMsg = "not define";
            sb.append(errMsg);
        } else {
            sb.append(errMsg);
            sb.append(", body: ").append(errBody);
        }

        // The response's error message is compact JSON. For example, a 404 reply with message "Not
        // Found" gives {"httpResponseCode":404,"errMsg":"Not Found"}.
        JSONObject msg = new JSONObject();
        msg.put("httpResponseCode", errCode);
        msg.put("errMsg", TextUtils.isEmpty(errMsg) ? "not define" : errMsg);
        return request.createResponseBuilder("huzhong").setErrMsg(msg.toJSONString()).build();
    }

    /**
     * Built from scratch rather than with createResponseBuilder. It copies the uuid, position id
     * and ad type from the request and never sets a succeed flag.
     */
    private AdResponse buildNoResponse(AdRequest request) {
        return new AdResponse.AdResponseBuilder()
                .setAdSourceName("huzhong")
                .setUuid(request.getUuid())
                .setPosId(request.getAdPositionId())
                .setAdType(request.getAdType())
                .setErrMsg("Request has no response.")
                .build();
    }

    private AdResponse parseResponse(AdRequest request, Response response) {
        AdResponse.AdResponseBuilder builder = request.createResponseBuilder("huzhong");
        try {
            // Decoded with the platform default charset, which on Android is UTF-8.
            String json = new String(response.body().bytes());
            Logger.debug(LOG_TAG, "convertResponse +++ " + json);
            JSONObject msg = JSONObject.parseObject(json);
            // A body that parses to null, such as empty text, gives a failure response and never
            // reaches the ad array.
            if (msg == null) {
                return builder.setSucceed(false).setErrMsg("resBody is null").build();
            }

            JSONArray ads = msg.getJSONArray("ad");
            if (ads == null) {
                return builder.setSucceed(false).setErrMsg("no ads return from this posId").build();
            }

            int adNum = ads.size();
            for (int i = 0; i < adNum; i++) {
                // Null entries are skipped. An entry that is not a JSON object throws
                // ClassCastException, which is not caught here and leaves requestAdSync.
                JSONObject adObj = (JSONObject) ads.get(i);
                if (adObj == null) continue;
                AdInfo2 ai = parseAd(request, adObj);
                if (ai != null) {
                    builder.addAdInfo(ai);
                }
            }

            msg.getString("version");
            msg.getLong("pt");
            msg.getString("reqid");

            // Success needs at least one added ad, so an empty "ad" array gives the failure
            // message.
            if (builder.isEmpty()) {
                builder.setSucceed(false).setErrMsg("no ad return from this posId");
            } else {
                builder.setSucceed(true);
            }
        } catch (IOException e) {
            // After an IOException the builder is built as it stands, without a succeed flag and
            // with any ads already added.
            Logger.error(LOG_TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }

        return builder.build();
    }

    private AdInfo2 parseAd(AdRequest request, JSONObject obj) {
        AdInfo2 ad = request.createAdInfo("huzhong");
        obj.getString("sid");
        obj.getString("aid");
        // The content type from mimeToType is replaced with 5 later on when ext_urls has entries.
        int type = mimeToType(obj.getString("mime"));
        ad.setContentType(type);

        // getLongValue gives 0 for a missing field, and autoboxing makes these non-null Longs.
        Long width = obj.getLongValue("width");
        Long height = obj.getLongValue("height");
        final String src = obj.getString("src");
        if (!TextUtils.isEmpty(src)) {
            ad.setImageUrl(src);
            // width and height are boxed Longs. A missing size field reads as 0.
            ad.addMaterial(new AdInfo2.AdMaterial(src, width.intValue(), height.intValue()));
        }

        final JSONArray extUrls = obj.getJSONArray("ext_urls");
        if (extUrls != null && extUrls.size() > 0) {
            // src comes first, then each non-empty ext URL. For example, src "a" with ext_urls
            // ["", "b"] gives image URLs [a, b] and materials a and b, both with the same width
            // and height.
            List<String> materialUrls = new ArrayList<String>();
            if (!TextUtils.isEmpty(src)) {
                materialUrls.add(src);
            }
            for (String url : (Iterable<String>) (Iterable) extUrls) {
                if (TextUtils.isEmpty(url)) continue;
                materialUrls.add(url);
                ad.addMaterial(new AdInfo2.AdMaterial(url, width.intValue(), height.intValue()));
            }
            ad.setImageUrls(materialUrls);
            ad.setContentType(5);
        }
        // This runs even without src. Missing width or height are set as 0.
        ad.setImageSize(width.intValue(), height.intValue());

        // Impression urls are read from the "0" entry of the "imp" object. If "imp" is absent,
        // no impression urls are stored.
        final JSONObject imp = obj.getJSONObject("imp");
        final JSONArray impUrls = imp == null ? null : imp.getJSONArray("0");
        if (impUrls != null) {
            ad.putExtra(KEY_IMP_URLS, impUrls.toJavaList(String.class));
        }
        // Each tracking list is stored only when its array is present. dispatchEvent treats a
        // missing key as null.
        final JSONArray clkUrls = obj.getJSONArray("clk");
        if (clkUrls != null) {
            ad.putExtra(KEY_CLICK_URLS, clkUrls.toJavaList(String.class));
        }

        String title = obj.getString("title");
        ad.setTitle(title);
        String desc = obj.getString("desc");
        ad.setDesc(desc);

        String scanUrl = obj.getString("url");
        ad.putExtra(KEY_SCAN_URL, scanUrl);

        // getIntValue returns 0 when the field is missing, so a missing action maps to action type
        // 2 and any non-zero value maps to 1.
        int action = obj.getIntValue("action");
        ad.setActionType(action == 0 ? 2 : 1);

        obj.getIntValue("price");

        JSONObject appInfo = obj.getJSONObject("app");
        // App name, package, icon and bindContext are set only when the "app" object exists.
        if (appInfo != null) {
            String logoUrl = appInfo.getString("icon_url");
            ad.setAppIconUrl(logoUrl);
            ad.addMaterial(new AdInfo2.AdMaterial(logoUrl, 1));
            String appName = appInfo.getString("name");
            ad.setAppName(appName);
            String packageName = appInfo.getString("package_name");
            ad.setAppPackageName(packageName);
            ad.bindContext(context);
        }

        // download app
        final JSONArray downUrls = obj.getJSONArray("download_urls");
        // The four download and install lists are read back by dispatchEvent for events 10, 12, 16
        // and 18, in that order.
        if (downUrls != null) {
            ad.putExtra(KEY_DOWNLOAD_URLS, downUrls.toJavaList(String.class));
        }
        final JSONArray downedUrls = obj.getJSONArray("downloaded_urls");
        if (downedUrls != null) {
            ad.putExtra(KEY_DOWNLOADED_URLS, downedUrls.toJavaList(String.class));
        }
        final JSONArray instUrls = obj.getJSONArray("install_urls");
        if (instUrls != null) {
            ad.putExtra(KEY_INSTALL_URLS, instUrls.toJavaList(String.class));
        }
        final JSONArray instedUrls = obj.getJSONArray("installed_urls");
        if (instedUrls != null) {
            ad.putExtra(KEY_INSTALLED_URLS, instedUrls.toJavaList(String.class));
        }

        String dpUrl = obj.getString("dp_url");
        // Both buildClickUrl and the click branch of dispatchEvent check this value with
        // AppUtils.canOpenDeepLink.
        ad.setDeepLinkUrl(dpUrl);

        // These URLs are reported only on event 1, and only when the deep link can be opened at
        // that moment.
        JSONArray dpUrls = obj.getJSONArray("dp_clk");
        if (dpUrls != null) {
            ad.putExtra(KEY_DEEP_TRACK_URLS, dpUrls.toJavaList(String.class));
        }

        return ad;
    }

    /**
     * Any value not listed, including null, falls back to 3, the same result as "icon". For
     * example, "mp4" gives 4 and "jpeg" gives 3. TextUtils.equals accepts a null mime.
     */
    private int mimeToType(String mime) {
        int type = 3;
        if (TextUtils.equals(mime, "txt")) {
            type = 1;
        } else if (TextUtils.equals(mime, "jpg")
                || TextUtils.equals(mime, "png")
                || TextUtils.equals(mime, "gif")
                || TextUtils.equals(mime, "webp")) {
            type = 2;
        } else if (TextUtils.equals(mime, "icon")) {
            type = 3;
        } else if (TextUtils.equals(mime, "flv")
                || TextUtils.equals(mime, "swf")
                || TextUtils.equals(mime, "mp4")) {
            type = 4;
        }
        return type;
    }

    /**
     * Each event reads one list from the ad's extras. Event 1 also reads the deep-link tracking
     * list. The result is either one TrackResult per list or a combined parent result.
     */
    private TrackResult dispatchEvent(final int adEvent, final AdInfo2 ad) {
        List<String> urls = null;
        List<String> deepLinkUrl = null;
        switch (adEvent) {
            case 0:
                urls = (List<String>) ad.getExtra(KEY_IMP_URLS);
                break;

            case 1:
                urls = (List<String>) ad.getExtra(KEY_CLICK_URLS);
                deepLinkUrl = (List<String>) ad.getExtra(KEY_DEEP_TRACK_URLS);
                break;

            case 10:
                urls = (List<String>) ad.getExtra(KEY_DOWNLOAD_URLS);
                break;

            case 12:
                urls = (List<String>) ad.getExtra(KEY_DOWNLOADED_URLS);
                break;

            case 16:
                urls = (List<String>) ad.getExtra(KEY_INSTALL_URLS);
                break;

            case 18:
                urls = (List<String>) ad.getExtra(KEY_INSTALLED_URLS);
                break;
        }

        // Returns null when the ad has no extras for this event. This happens for ads that lacked
        // the matching JSON array.
        if (urls == null && deepLinkUrl == null) {
            Logger.error(LOG_TAG, "event view imp failed imp urls is null");
            return null;
        }

        TrackResult result = null;
        TrackResult childResult = null;
        if (urls != null) {
            childResult = reportUrls(urls);
            Logger.debug(LOG_TAG, "adInfo " + ad.getAdId() + " report event "
                    + AdEvent.getEventName(adEvent) + " report succeed " + childResult);
        }

        // For events other than 1, the result is just the report of that one list, or null when it
        // had no URLs.
        if (adEvent != 1) {
            return childResult;
        }

        String pkg = ad.getDeepLinkUrl();
        // The deep link is checked again here, at event time. If it cannot be opened, the
        // deep-link tracking URLs are not sent.
        if (!TextUtils.isEmpty(pkg) && AppUtils.canOpenDeepLink(context, pkg)) {
            // deep link succeed
            ad.setDeepLinkOpened(true);
        } else {
            return childResult;
        }

        // The parent holds up to two children: the click report and the deep-link report. Either
        // one is left out when it is null.
        TrackResult.Builder resBuilder = new TrackResult.Builder();
        if (childResult != null) {
            resBuilder.addChild(childResult);
        }
        if (deepLinkUrl != null) {
            childResult = reportUrls(deepLinkUrl);
            Logger.debug(LOG_TAG, "adInfo " + ad.getAdId() + " report deep link event "
                    + AdEvent.getEventName(adEvent) + " report succeed " + childResult);
            if (childResult != null) {
                resBuilder.addChild(childResult);
            }
        }
        result = resBuilder.build();
        return result;
    }

    private TrackResult reportUrls(List<String> urls) {
        // A null or empty list gives null rather than an empty result.
        if (urls == null || urls.size() == 0) {
            return null;
        }

        int size = urls.size();
        TrackResult.Builder builder = new TrackResult.Builder();
        TrackResult childRes = null;
        // URLs are called one after another in list order, and empty entries are skipped. Each
        // non-empty URL adds exactly one child, taken from the retry if there was one.
        for (int i = 0; i < size; i++) {
            String reportUrl = urls.get(i);
            if (TextUtils.isEmpty(reportUrl)) continue;
            childRes = reportSingleUrl(reportUrl, false);
            // retry once if the first attempt did not connect
            if (!childRes.isAnyConnected()) {
                childRes = reportSingleUrl(reportUrl, true);
            }
            builder.addChild(childRes);
        }
        Logger.error(LOG_TAG, builder.build().toString());

        return builder.build();
    }

    /**
     * The connect flag is true for a 2xx reply, false for an IOException, and equal to usePuid for
     * any other reply. For example, a 500 on the first try sets it to false and triggers a retry;
     * a 500 on the retry sets it to true.
     */
    private TrackResult reportSingleUrl(final String reportUrl, boolean usePuid) {
        TrackResult.Builder builder = new TrackResult.Builder(reportUrl);
        Request req = new Request.Builder().addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("User-Agent", Device.getUserAgent(context)).url(reportUrl)
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(req).execute();
            if (response.isSuccessful()) {
                Logger.debug(LOG_TAG, reportUrl + " event report reportSingleUrl succeed");
                builder.setConnect(true).setCode(String.valueOf(response.code()));
            } else {
                Logger.error(LOG_TAG, "Event report reportSingleUrl failed");
                builder.setConnect(usePuid).setCode(String.valueOf(response.code()))
                        .setMsg(response.message()).setBody(response.body().string());
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "report event failed " + e.toString());
            // With no reply, the code is "-1" and the body holds the exception text.
            builder.setConnect(false).setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return builder.build();
    }

    private String buildClickUrl(AdInfo2 adInfo) {
        // A null ad gives "", the same value as a missing scan URL.
        if (adInfo == null) return "";

        String pkg = adInfo.getDeepLinkUrl();
        // A deep link that can be opened beats the scan URL, and the ad is marked as opened before
        // the link is returned.
        final boolean deepLinkOpen = (!TextUtils.isEmpty(pkg) && AppUtils.canOpenDeepLink(context, pkg));
        if (deepLinkOpen) {
            adInfo.setDeepLinkOpened(true);
            return pkg;
        }

        String scanUrl = (String) adInfo.getExtra(KEY_SCAN_URL);
        if (TextUtils.isEmpty(scanUrl)) {
            Logger.error(LOG_TAG, "[requestUrlInner] click_link is null");
            return "";
        }

        int downX = 0;
        int downY = 0;
        int upX = 0;
        int upY = 0;

        Map<String, Object> materials = adInfo.getTouchInfo();
        if (materials != null) {
            // Values must be boxed Integers, because the cast unboxes them. A missing key leaves
            // the coordinate at 0.
            downX = materials.containsKey("downX") ? (int) materials.get("downX") : 0;
            downY = materials.containsKey("downY") ? (int) materials.get("downY") : 0;
            upX = materials.containsKey("upX") ? (int) materials.get("upX") : 0;
            upY = materials.containsKey("upY") ? (int) materials.get("upY") : 0;
        }

        // fill the touch coordinates into the url placeholders
        scanUrl = scanUrl.replace("__AZMX__", String.valueOf(downX));
        // For example, "x=__AZMX__&y=__AZMY__" with downX 120 and downY 340 becomes "x=120&y=340".
        scanUrl = scanUrl.replace("__AZMY__", String.valueOf(downY));
        scanUrl = scanUrl.replace("__AZCX__", String.valueOf(upX));
        scanUrl = scanUrl.replace("__AZCY__", String.valueOf(upY));

        Logger.debug(LOG_TAG, "requestUrlInner " + scanUrl);

        // Type 2 comes from a zero or missing "action" field in parseAd. Only those ads get the
        // filled URL as their action URL.
        if (adInfo.getActionType() == 2) {
            adInfo.setActionUrl(scanUrl);
        }
        return scanUrl;
    }

    private HttpUrl buildRequestUrl(AdRequest request) {
        // OkHttp percent-encodes each query value, so the device JSON travels as one encoded
        // parameter. The "ip" value is the literal text "client".
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(sandboxMode ? SANDBOX_HOST : PROD_HOST)
                .addPathSegment(PATH_S2S)
                .addQueryParameter("ip", "client")
                .addQueryParameter("ua", Device.getUserAgent(context))
                .addQueryParameter("si", request.getAdPositionId())
                .addQueryParameter("app_version", appVersionName)
                .addQueryParameter("mimes", "img,txt,icon,mp4,flv,c,swf")
                .addQueryParameter("v", appVersionCode)
                .addQueryParameter("device", buildDeviceInfo());
        Logger.debug(LOG_TAG, "spliceRequestAdUrl " + builder.build().url());
        return builder.build();
    }

    /**
     * identify_type and os are fixed values. The other fields come from Device helpers that read
     * context, so init must run before this method.
     */
    private String buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("udid", Device.getImei(context));
        deviceInfo.put("identify_type", "imei");
        deviceInfo.put("android_id", Device.getAndroidId(context));
        deviceInfo.put("mac", Device.getMacAddress(context));
        deviceInfo.put("vendor", Device.getVendor());
        deviceInfo.put("model", Device.getModel());
        deviceInfo.put("os", "1");
        deviceInfo.put("os_version", Device.getOsVersion());
        deviceInfo.put("network", getNetworkType());
        deviceInfo.put("operator", getOperatorType());
        deviceInfo.put("density", Device.getDensity(context));
        deviceInfo.put("width", Device.getScreenWidth(context));
        deviceInfo.put("height", Device.getScreenHeight(context));
        return deviceInfo.toString();
    }

    private int getNetworkType() {
        Device.NetworkType nt = Device.getNetworkType(context);
        int network = 0;
        // WIFI, 2G, 3G and 4G map to 1 through 4; any other network type maps to 0.
        switch (nt) {
            default:
                network = 0;
                break;
            case NETWORK_WIFI:
                network = 1;
                break;
            case NETWORK_2G:
                network = 2;
                break;
            case NETWORK_3G:
                network = 3;
                break;
            case NETWORK_4G:
                network = 4;
                break;
        }
        return network;
    }

    private int getOperatorType() {
        Device.SimOperator sim = Device.getSimOperator(context);
        int operator = 0;
        // The three listed carrier cases map to 1, 2 and 3; any other SIM operator value maps to
        // 0.
        switch (sim) {
            default:
                operator = 0;
                break;
            case SIM_OPERATOR_CHINA_MOBILE:
                operator = 1;
                break;
            case SIM_OPERATOR_CHINA_UNICOM:
                operator = 2;
                break;
            case SIM_OPERATOR_CHINA_TELCOM:
                operator = 3;
                break;
        }
        return operator;
    }
}
