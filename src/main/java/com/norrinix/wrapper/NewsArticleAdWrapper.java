/*
 * Connects the ad framework's ISDKWrapper contract to a remote JSON ad API over OkHttp.
 * requestAdAsync hands an AdRequestTask to the executor, and that task calls requestAdSync.
 * requestAdSync POSTs a body that buildPostParams assembles from app, device and slot data, then
 * turns the reply into an AdResponse through convertResponse and convertAd, or into a failure
 * result. convertAd stores each ad's action and tracking URLs in AdInfo2 extras under the *_KEY
 * constants. handleClick, handleDownloadClick and onEvent read those URLs back later to open links
 * or fire tracking GETs. init must run before any request, because it fills the context, package
 * manager and static app fields that request building reads.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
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

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Wrapper of the toutiao ad api.
 */

public class NewsArticleAdWrapper extends ISDKWrapper {

    private static final String LOG_TAG = "NewsArticleSDKWrapper";

    /**
     * Sent as api_version in every request body, and also returned by getSdkVersion.
     */
    private static final String API_VERSION = "1.6";

    private static boolean initialized;

    /**
     * buildAdUrl combines SCHEME, HOST and ADS_PATH into the POST target for ad requests.
     */
    private static final String SCHEME = "https";
    private static final String HOST = "is.snssdk.com";
    private static final String LF_HOST = "lf.snssdk.com";
    private static final String ADS_PATH = "api/ad/union/get_ads_json/";
    private static final String CHECK_PATH = "api/ad/union/check_json/";
    private static final String DOWNLOAD_EVENT_PATH = "api/ad/union/download_event/";
    /**
     * Used as the request header, as the media type of the POST body, and as a header on tracking
     * GETs.
     */
    private static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";

    /**
     * Extra keys on AdInfo2 filled by convertAd. The scan key holds target_url for interaction
     * types 2 and 3, and the down key holds download_url for type 4. handleClick and
     * handleDownloadClick read them back.
     */
    private static final String SCAN_URL_KEY = "tt_ad_scan_url";
    private static final String DOWN_URL_KEY = "tt_ad_down_url";
    /**
     * Hold the show_url and click_url arrays as List<String>. reportEvent reads the first for
     * event 0 and the second for event 1.
     */
    private static final String IMP_URLS_KEY = "tt_view_imp_urls";
    private static final String CLICK_URLS_KEY = "tt_view_click_urls";

    /**
     * Set by loadAppInfo and read by buildDeviceInfo, buildPostParams, convertAd and
     * reportTrackUrl, so all of them need init to have supplied a non-null context.
     */
    private Context context;
    private PackageManager packageManager;
    // Executor is used for asynchronous http ad request
    private ExecutorService executor;
    private OkHttpClient okHttpClient;

    /**
     * These fields are static, so values loaded by one instance's init are shared by every
     * instance and overwritten by the latest init. buildAppInfo copies them into the request's app
     * object.
     */
    private static String appName;
    private static String packageName;
    private static String versionName;
    private static String versionCode;

    private static String appId;

    /**
     * Takes the shared OkHttp client from AdOkHttpClient and an executor from ThreadPools. No app
     * or device state is read here; that waits for init.
     */
    public NewsArticleAdWrapper() {
        okHttpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getSingleThreadPool();
    }

    /**
     * Loads app info first, then reads an optional app_id from extra. A null map or a value that
     * is not a String leaves appId as it was.
     */
    @Override
    public void init(Context context, Map<String, Object> extra) {
        // Load application information
        loadAppInfo(context);

        // Load extra information
        if (extra == null) {
            return;
        }

        Object obj = extra.get("app_id");
        if (obj != null && obj instanceof String) {
            appId = (String) obj;
        }
    }

    /**
     * Fills context, packageManager and the static app fields from the app's own package. If
     * context is null, or the lookup throws NameNotFoundException, the method returns early and
     * the remaining fields stay unset.
     */
    private void loadAppInfo(Context context) {
        if (context == null) {
            return;
        }

        // context is assigned before the package lookup, so it is available even when the lookup
        // fails and packageManager stays null.
        this.context = context;
        PackageManager packageManager = this.context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            return;
        }

        versionName = packageInfo.versionName;
        versionCode = String.valueOf(packageInfo.versionCode);

        this.packageManager = this.context.getPackageManager();
        appName = (String) context.getApplicationInfo().loadLabel(this.packageManager);
        packageName = context.getPackageName();
    }

    /**
     * A null request or listener is logged and gets no callback. Otherwise the work is queued, so
     * the caller's thread does not block on the network.
     */
    @Override
    public void requestAdAsync(final AdRequest adRequest, final AdResponseListener adResponseListener) throws Exception {
        if (adRequest == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (adResponseListener == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        executor.execute(new AdRequestTask(adRequest, adResponseListener));
    }

    /**
     * Runs one ad request on the executor and delivers the result. Any Exception from
     * requestAdSync, not only IOException, becomes a no-response result, so the listener still
     * hears back.
     */
    private class AdRequestTask implements Runnable {

        private AdRequest request;
        private AdResponseListener listener;

        AdRequestTask(AdRequest request, AdResponseListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            AdResponse adResponse = null;
            try {
                adResponse = requestAdSync(request);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "exception when request ad : " + e);
                e.printStackTrace();
                adResponse = buildNoResponseResult(request);
            }

            // The listener is called only when a response object exists. After an exception in
            // requestAd, the caller gets a "no response" failure result.
            if (listener != null && adResponse != null) {
                listener.onResponse(adResponse);
            }
        }
    }

    /**
     * Builds and posts the JSON request synchronously. A 2xx status goes through convertResponse,
     * any other status through buildFailedResponse, and an IOException during the call yields
     * buildNoResponseResult.
     */
    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        // buildAdUrl and buildRequestBody run before the try block. Exceptions from building the
        // body, such as a null ad type reaching the String switch in buildAdSlot, therefore
        // propagate to the caller instead of becoming a no-response result.
        Request request = new Request.Builder()
                .addHeader("content-type", CONTENT_TYPE_JSON)
                .url(buildAdUrl())
                .post(buildRequestBody(adRequest))
                .build();
        Response response = null; // Post response
        AdResponse adResponseEntity = null; // 头条 Response 的实体
        try {
            response = okHttpClient.newCall(request).execute();
            if (null != response) {
                //判断response成功
                if (response.isSuccessful()) {
                    adResponseEntity = convertResponse(adRequest, response);
                } else {
                    //请求sdk失败
                    adResponseEntity = buildFailedResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            // Only an IOException becomes a "no response" result. Any other exception thrown while
            // building or sending the request propagates to the caller; in the async path,
            // AdRequestTask catches it and the listener receives a "no response" result.
            adResponseEntity = buildNoResponseResult(adRequest);
            e.printStackTrace();
        } finally {
            // Closing in finally releases the body and connection on every path, including after
            // buildFailedResponse has read the body.
            IoUtils.closeQuietly(response);
        }
        return adResponseEntity;
    }

    /**
     * Returns the same fixed endpoint on every call, with no query parameters.
     */
    private HttpUrl buildAdUrl() {
        HttpUrl loadUrl = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(HOST)
                .addPathSegments(ADS_PATH)
                .build();
        return loadUrl;
    }

    /**
     * Serializes the buildPostParams output to JSON text and wraps its bytes with the JSON media
     * type.
     */
    private RequestBody buildRequestBody(AdRequest adRequest) {
        JSONObject adRequestParams = buildPostParams(adRequest);
        return RequestBody.create(MediaType.parse(CONTENT_TYPE_JSON), adRequestParams.toString().getBytes());
    }

    /**
     * JSON object for http POST request
     *
     * @return JSON object for http POST request
     */
    private JSONObject buildPostParams(AdRequest adRequest) {
        JSONObject postParams = new com.alibaba.fastjson.JSONObject();
        // A fresh random UUID is digested and lowercased on each call, so every request carries a
        // new id.
        postParams.put("request_id", DigestUtils.digest(UUID.randomUUID().toString()).toLowerCase());
        postParams.put("api_version", API_VERSION);
        postParams.put("uid", "");
        // Set value for key "user"
        JSONObject userObject = buildUserInfo();
        // user and app are added only when non-null, so a null from buildUserInfo or buildAppInfo
        // drops the key instead of writing a JSON null.
        if (userObject != null) {
            postParams.put("user", userObject);
        }
        postParams.put("source_type", "app");
        JSONObject app = buildAppInfo(adRequest);
        if (app != null) {
            postParams.put("app", app);
        }
        // Set value for key "device"
        JSONObject device = buildDeviceInfo();
        // device is always present. ua and ip come from Device using the stored context, so
        // context must already be set.
        postParams.put("device", device);

        postParams.put("ua", Device.getUserAgent(context));
        postParams.put("ip", Device.getIpAddress(context));

        // Set value for key "adslots"
        JSONArray adslots = buildAdSlots(adRequest);
        // adslots carries exactly one slot, built from this request.
        postParams.put("adslots", adslots);

        Logger.debug(LOG_TAG, "generateAdPostParams " + postParams.toString());

        return postParams;
    }

    private JSONObject buildUserInfo() {

        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("gender", 0);
        json.put("age", 28);
        json.put("keywords", "");
        json.put("app_list", getNonSystemAppPackages());
        json.put("data", "");
        return null;
    }

    /**
     * Lists installed packages and keeps only those whose applicationInfo flags lack FLAG_SYSTEM.
     * It relies on packageManager having been set by loadAppInfo. A null or empty package list
     * yields an empty array.
     */
    private String[] getNonSystemAppPackages() {
        List<PackageInfo> packages;
        if (Build.VERSION.SDK_INT >= 24) {
            packages = packageManager.getInstalledPackages(8192);
        }
        else {
            packages = packageManager.getInstalledPackages(8192);
        }

        if (packages == null || packages.size() == 0) {
            return new String[0];
        }

        int packageCount = packages.size();
        List<String> packageList = new ArrayList();

        for(int i = 0; i < packageCount; ++i) {
            PackageInfo packageInfo = packages.get(i);
            // A bitwise test against FLAG_SYSTEM: any non-zero result marks a system app, and that
            // app is skipped.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                continue;
            }

            packageList.add(packageInfo.packageName);
        }
        return (String[]) packageList.toArray(new String[packageList.size()]);
    }

    /**
     * appid comes from the request. name, package_name and version are the static values from
     * loadAppInfo, so they are null if init never loaded them.
     */
    private com.alibaba.fastjson.JSONObject buildAppInfo(AdRequest adRequest) {
        JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("appid", adRequest.getAppId());
        jsonObject.put("name", appName);
        jsonObject.put("package_name", packageName);
        jsonObject.put("version", versionName);

        // geo is attached only when buildGeoInfo returns a non-null object.
        com.alibaba.fastjson.JSONObject geo = buildGeoInfo(adRequest);
        if (geo != null) {
            jsonObject.put("geo", geo);
        }
        jsonObject.put("is_paid_app", false);
        return jsonObject;
    }

    private com.alibaba.fastjson.JSONObject buildGeoInfo(AdRequest adRequest) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("latitude", "");
        jsonObject.put("longitude", "");
        jsonObject.put("city", "");
        jsonObject.put("province", "");
        jsonObject.put("district", "");
        return null;
    }

    /**
     * Build device related information.
     *
     * @return Device related information.
     */
    private com.alibaba.fastjson.JSONObject buildDeviceInfo() {
        // Collects identifiers and hardware details through Device helpers with the stored
        // context, plus WifiManager data. It needs init to have set context first.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", "");
        jsonObject.put("imei", Device.getImei(context));
        jsonObject.put("android_id", Device.getAndroidId(context));
        jsonObject.put("uuid", Device.getUuid());
        // wifi information
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // getConnectionInfo can return null; in that case both wifi keys are left out of the
        // object rather than set to null.
        if (wifiInfo != null) {
            jsonObject.put("ssid", wifiInfo.getBSSID());
            jsonObject.put("wifi_mac", wifiInfo.getMacAddress());
        }
        jsonObject.put("phone_name", Device.getModel());
        jsonObject.put("power_on_time", "");
        jsonObject.put("imsi", Device.getImsi(context));
        jsonObject.put("rom_version", Device.getRomVersion());
        // Build.TIME is the build timestamp in milliseconds, sent as a decimal string.
        jsonObject.put("sys_compiling_time", String.valueOf(Build.TIME));
        jsonObject.put("type", 1);
        jsonObject.put("os", 1);  // 1 表示 android
        jsonObject.put("os_version", Device.getOsVersion());
        jsonObject.put("vendor", Device.getVendor());
        jsonObject.put("model", Device.getModel());
        jsonObject.put("language", Device.getLanguage());
        // conn_type: 网络类型 (1:NET_WIFI，2:NET_2G，3:NET_3G，4:NET_4G，0:NET_UNKNOWN)
        jsonObject.put("conn_type", getConnectionType());
        jsonObject.put("mac", Device.getMacAddress(context));
        jsonObject.put("screen_width", Device.getScreenWidth(context));
        jsonObject.put("screen_height", Device.getScreenHeight(context));
        return jsonObject;
    }

    /**
     * 0:NET_UNKNOWN，1:NET_WIFI，2:NET_2G，3:NET_3G，4:NET_4G
     */
    private int getConnectionType() {
        // Starts at 0, so any NetworkType not matched below is reported as 0.
        int connectionType = 0;
        Device.NetworkType networkType = Device.getNetworkType(context);
        switch (networkType) {
            case NETWORK_WIFI:
                connectionType = 1;
                break;
            case NETWORK_2G:
                connectionType = 2;
                break;
            case NETWORK_3G:
                connectionType = 3;
                break;
            case NETWORK_4G:
                connectionType = 4;
                break;
            default:
                connectionType = 0;
        }
        return connectionType;
    }

    /**
     * Wraps the single slot so that adslots is a one-element array.
     */
    private com.alibaba.fastjson.JSONArray buildAdSlots(AdRequest adRequest) {
        com.alibaba.fastjson.JSONArray adslots = new com.alibaba.fastjson.JSONArray();
        adslots.add(buildAdSlot(adRequest));
        return adslots;
    }

    /**
     * Maps the request's ad type string to a numeric adtype and pos pair. Because this is a switch
     * on a String, it throws NullPointerException if getAdType returns null.
     */
    private com.alibaba.fastjson.JSONObject buildAdSlot(AdRequest adRequest) {
        JSONObject adSlotObject = new JSONObject();
        adSlotObject.put("id", adRequest.getAdPositionId());

        // adtype: 1:BANNER, 2:INTERSTITIAL, 3:SPLASH, 5:NATIVE
        int adtype = 3;
        // Every branch below overwrites these defaults. For example, "insert_adv" gives adtype 2
        // and pos 4, "app_wall" gives 3 and 5, and an unknown string such as "video" gives 3 and
        // 3.
        int pos = 3;

        switch (adRequest.getAdType()) {
            // Banner
            case "banner_adv":
                adtype = 1;
                pos = 1;
                break;
            // Interaction
            case "insert_adv":
                adtype = 2;
                pos = 4;
                break;
            // feed
            case "original_adv":
            case "feed_adv":
                adtype = 5;
                pos = 3;
                break;
            case "openapp_adv":
            case "app_wall":
                adtype = 3;
                pos = 5;
                break;
            default:
                adtype = 3;
                pos = 3;
                break;
        }
        adSlotObject.put("adtype", adtype);
        adSlotObject.put("pos", pos);

        // "accepted_size": 允许的尺寸
        JSONObject acceptedSize = new JSONObject();
        // The slot accepts exactly one size: the requested width and height.
        acceptedSize.put("width", adRequest.getAdWidth());
        acceptedSize.put("height", adRequest.getAdHeight());

        JSONArray acceptedSizes = new com.alibaba.fastjson.JSONArray();
        acceptedSizes.add(acceptedSize);

        adSlotObject.put("accepted_size", acceptedSizes);

        adSlotObject.put("ad_count", adRequest.getAdCount());

        return adSlotObject;
    }

    /**
     * Reads the whole body, parses it as JSON and adds one AdInfo2 for each convertible entry in
     * ads. The result is marked succeeded only if at least one ad was added.
     */
    private AdResponse convertResponse(AdRequest adRequest, Response response) {
        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder(getSdkName());
        try {
            byte[] content = response.body().bytes();
            String resBody = new String(content);
            JSONObject jsonResponse = JSONObject.parseObject(resBody);
            // A null parse result is reported as a failure before any field is read.
            if (jsonResponse == null) {
                return builder.setSucceed(false).setErrMsg("resBody is null").build();
            }
            String requestId = (String) jsonResponse.get("request_id");
            JSONArray adsArray = jsonResponse.getJSONArray("ads");
            int processingTimeMS = jsonResponse.getIntValue("processing_time_ms");
            // getIntValue gives 0 for an absent key, so a reply without status_code is described
            // as code "0".
            int statusCode = jsonResponse.getIntValue("status_code");
            int reason = jsonResponse.getIntValue("reason");
            int expirationTime = jsonResponse.getIntValue("expiration_time");

            // A reply without an ads array fails, and the error message carries the raw body plus
            // the ErrorMessage description of status_code.
            if (null == adsArray) { //  resBody 中无 广告
                String errorMessage = ErrorMessage.describe("toutiao", String.valueOf(statusCode));
                return builder.setSucceed(false)
                        .setErrMsg("no ads return from this posId. resBody:" + resBody + " errorMessage:" + errorMessage)
                        .build();
            }

            // Each entry is cast to JSONObject. Null entries, and entries that convertAd rejects
            // for lacking creative, are skipped. For example, three entries where one lacks
            // creative add two ads, and the result succeeds.
            for (int i = 0, n = adsArray.size(); i < n; i++) {
                JSONObject adObj = (JSONObject) adsArray.get(i);
                if (null != adObj) {
                    AdInfo2 ai = convertAd(adRequest, adObj);
                    if (ai != null) {
                        builder.addAdInfo(ai);
                    }
                }
            }

            if (builder.isEmpty()) {
                builder.setSucceed(false).setErrMsg("no ad return from this posId.");
            } else {
                builder.setSucceed(true);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Builds one AdInfo2 from an ads entry's creative object, or returns null when creative is
     * missing. It sets image, action, text, tracking lists, content type and icon, and adds each
     * non-empty image or icon as a material.
     */
    private AdInfo2 convertAd(AdRequest adRequest, JSONObject json) {
        String adId = json.getString("ad_id");
        JSONObject creativeObj = json.getJSONObject("creative");
        int price = json.getIntValue("price");

        if (creativeObj == null) {
            return null;
        }

        AdInfo2 adInfo = adRequest.createAdInfo(getSdkName());

        int type = creativeObj.getIntValue("creative_type");
        int iInteractionType = creativeObj.getIntValue("interaction_type");

        // image, 两个媒资字段image、image_list，优先取image
        JSONObject imageObj = creativeObj.getJSONObject("image");
        // A missing image object leaves url null and the size 0 by 0. That url is still set on
        // adInfo, but it becomes a material only if it is non-empty.
        String url = imageObj == null ? null : imageObj.getString("url");
        int width = imageObj == null ? 0 : imageObj.getIntValue("width");
        int height = imageObj == null ? 0 : imageObj.getIntValue("height");

        adInfo.setImageUrl(url);
        if (!TextUtils.isEmpty(url)) {
            adInfo.addMaterial(new AdInfo2.AdMaterial(url, width, height));
        }
        adInfo.setImageSize(width, height);

        String clickUrl;
        // Types 2 and 3 become action type 1, with target_url stored under the scan key. Type 4
        // becomes action type 2, with download_url under the down key. Any other value sets no
        // action, so handleClick later finds no scan url.
        switch (iInteractionType) {
            // 点击
            case 2:
            case 3:
                clickUrl = creativeObj.getString("target_url");

                adInfo.setActionType(1);
                adInfo.setActionUrl(clickUrl);
                adInfo.putExtra(SCAN_URL_KEY, clickUrl);
                break;
            case 4: // 下载
                clickUrl = creativeObj.getString("download_url");

                adInfo.setActionType(2);
                adInfo.setActionUrl(clickUrl);
                adInfo.putExtra(DOWN_URL_KEY, clickUrl);
                break;
        }
        // 内容
        String title = creativeObj.getString("title");
        adInfo.setTitle(title);
        String desc = creativeObj.getString("description");
        adInfo.setDesc(desc);
        String source = creativeObj.getString("source");
        String appName = creativeObj.getString("app_name");
        String pkgName = creativeObj.getString("package_name");
        adInfo.setAppName(appName);
        adInfo.setAppPackageName(pkgName);
        adInfo.bindContext(context);
        // tracks
        JSONArray winNotices = creativeObj.getJSONArray("win_notice_url");

        JSONArray showUrls = creativeObj.getJSONArray("show_url");
        // Tracking lists are stored only when non-empty. For an ad without them, reportEvent finds
        // null and returns without any request.
        if (showUrls != null && showUrls.size() > 0) {
            List<String> publishUrls = showUrls.toJavaList(String.class);
            adInfo.putExtra(IMP_URLS_KEY, publishUrls);
        }

        JSONArray clickUrls = creativeObj.getJSONArray("click_url");
        if (clickUrls != null && clickUrls.size() > 0) {
            List<String> clickUrlList = clickUrls.toJavaList(String.class);
            adInfo.putExtra(CLICK_URLS_KEY, clickUrlList);
        }

        String ext = creativeObj.getString("ext");

        int imageMode = creativeObj.getIntValue("image_mode");
        // Mode 2 or 3 gives content type 2 when both title and description are empty, and 3
        // otherwise. Mode 4 gives 5 and adds every image_list entry. Other modes leave content
        // type unset here.
        if (imageMode == 2 || imageMode == 3) { // 大图
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
                adInfo.setContentType(2);
            } else {
                adInfo.setContentType(3);
            }
        } else if (imageMode == 4) { // 组图
            adInfo.setContentType(5);

            JSONArray imageList = creativeObj.getJSONArray("image_list");
            if (imageList != null && imageList.size() > 0) {
                List<String> urlList = new ArrayList<>();
                for (int i = 0, n = imageList.size(); i < n; i++) {
                    // url, width and height are reused from the single-image step. Each list image
                    // becomes a material in addition to any material already added from the image
                    // field.
                    JSONObject mediaObj = (JSONObject) imageList.get(i);
                    url = mediaObj.getString("url");
                    width = mediaObj.getIntValue("width");
                    height = mediaObj.getIntValue("height");
                    adInfo.addMaterial(new AdInfo2.AdMaterial(url, width, height));
                    urlList.add(url);
                }
                adInfo.setImageUrls(urlList);
            }
        }

        String phoneNum = creativeObj.getString("phone_num");
        String buttonText = creativeObj.getString("button_text");
        adInfo.setBtnText(buttonText);
        String icon = creativeObj.getString("icon");
        adInfo.setAppIconUrl(icon);
        // An empty icon is still set as the icon url, but it is not added as a material.
        if (!TextUtils.isEmpty(icon)) {
            adInfo.addMaterial(new AdInfo2.AdMaterial(icon, 1));
        }
        return adInfo;
    }

    /**
     * The returned response carries only a JSON string with httpResponseCode and errMsg, where an
     * empty HTTP message becomes "not define". For example, 503 with "Service Unavailable" gives
     * {"httpResponseCode":503,"errMsg":"Service Unavailable"}. Reading the body consumes it before
     * requestAdSync closes the response.
     */
    private AdResponse buildFailedResponse(AdRequest adRequest, Response response) throws IOException {
        int errCode = response.code();
        String httpMsg = response.message();
        String body = response.body().string();
        String errMsg = "ad request failed, errCode: " + errCode + ", errMsg: "
                + (TextUtils.isEmpty(httpMsg) ? "not define" : httpMsg + ", body: " + body);
        JSONObject jResult = new JSONObject();
        jResult.put("httpResponseCode", errCode);
        jResult.put("errMsg", TextUtils.isEmpty(httpMsg) ? "not define" : httpMsg);
        return adRequest.createResponseBuilder(getSdkName()).setErrMsg(jResult.toJSONString()).build();
    }

    /**
     * 没结果需要上报异常信息
     */
    private AdResponse buildNoResponseResult(AdRequest adRequest) {
        // Uses a fresh builder filled from the request's uuid, position id and type, so this
        // result can be built even when the call never reached the server.
        AdResponse.AdResponseBuilder builder = new AdResponse.AdResponseBuilder();
        return builder.setAdSourceName(getSdkName())
                .setUuid(adRequest.getUuid())
                .setPosId(adRequest.getAdPositionId())
                .setAdType(adRequest.getAdType())
                .setErrMsg("Request has no response.")
                .build();
    }

    /**
     * Passes the scan url that convertAd stored to the callback. For an ad without interaction
     * type 2 or 3, that value is null.
     */
    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        String clickUrl = (String) adInfo.getExtra(SCAN_URL_KEY);
        callback.openScanUrl(clickUrl);
    }

    /**
     * Reads the download url stored for interaction type 4 and hands it to the callback's
     * openScanUrl.
     */
    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        String clickUrl = (String) adInfo.getExtra(DOWN_URL_KEY);
        callback.openScanUrl(clickUrl);
    }

    /**
     * Events 0, 1, 10, 12, 16 and 18 go to reportEvent; any other event returns null without a
     * request. reportEvent has URL lists only for 0 (impressions) and 1 (clicks), so 10, 12, 16
     * and 18 get null from it.
     */
    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) throws Exception {
        Logger.debug(LOG_TAG, "onEvent adEvent " + AdEvent.getEventName(adEvent) + " adInfo " + adInfo.getUuid());

        switch (adEvent) {
            case 0:
            case 10:
            case 12:
            case 16:
            case 18: {
                return reportEvent(adEvent, adInfo);
            }
            case 1: {
                return reportEvent(adEvent, adInfo);
            }
            default:
                break;
        }

        return null;
    }

    private TrackResult reportEvent(int adEvent, AdInfo2 adInfo) {
        Object publishUrls = null;
        switch (adEvent) {
            // 广告的曝光监测
            case 0: {
                publishUrls = adInfo.getExtra(IMP_URLS_KEY);
                break;
            }
            case 1: {
                publishUrls = adInfo.getExtra(CLICK_URLS_KEY);
                break;
            }
            default:
                break;
        }
        // A null list, whether from an unmapped event or from an ad stored without tracking urls,
        // ends here with no network call.
        if (publishUrls == null) {
            Logger.debug(LOG_TAG, "event view imp failed imp urls is null");
            return null;
        }

        TrackResult trackResult = reportTrackUrls((List) publishUrls);

        Logger.debug(LOG_TAG, "adInfo " + adInfo.getUuid() + " report event " + AdEvent.getEventName(adEvent) + " report succeed " + trackResult);
        return trackResult;
    }

    /**
     * 头条上报 jsonArray 里可能有多个曝光监测链接。
     */
    private TrackResult reportTrackUrls(List<String> trackUrls) {
        // Empty entries are skipped. Each url gets one retry when the first try did not connect,
        // and only the last attempt's result is added as a child. For example, urls [a, "", b],
        // where a fails once and then succeeds, give two children.
        if (trackUrls == null) {
            return null;
        }

        TrackResult.Builder builder = new TrackResult.Builder();
        for (String url : trackUrls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            // 失败时重试一次
            TrackResult trackResult = reportTrackUrl(url);
            if (!trackResult.isAnyConnected()) {
                trackResult = reportTrackUrl(url);
            }
            builder.addChild(trackResult);
        }
        return builder.build();
    }

    /**
     * Issues a GET to one tracking url with the device user agent. connect starts false and turns
     * true only on a 2xx. A non-2xx records message and code, and an IOException records code -1
     * with the exception text.
     */
    private TrackResult reportTrackUrl(String url) {
        Closeable resource = null;
        TrackResult.Builder builder = new TrackResult.Builder(url);
        builder.setConnect(false);

        // .url(url) runs outside the try, so a url OkHttp cannot parse throws
        // IllegalArgumentException to the caller instead of producing a result.
        Request request = new Request.Builder()
                .addHeader(
                        "content-type", CONTENT_TYPE_JSON
                )
                .addHeader(
                        "User-Agent", Device.getUserAgent(context)
                )
                .url(url)
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            // resource is set only after execute returns, so if execute throws there is no
            // response to close.
            resource = response;
            if (response.isSuccessful()) {
                Logger.debug(LOG_TAG, url + " event report requestTrackUrl succeed");
                builder.setConnect(true);
            } else {
                Logger.debug(LOG_TAG, "Event report requestTrackUrl failed");
                builder.setMsg(response.message());
                builder.setCode(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "report event failed " + e.toString());
            builder.setCode("-1");
            builder.setMsg("no net");
            builder.setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(resource);
        }
        return builder.build();
    }

    @Override
    public String getSdkVersion() {
        // Reports the request API version constant as the SDK version.
        return NewsArticleAdWrapper.API_VERSION;
    }

    /**
     * This name tags the responses and ads created through createResponseBuilder, createAdInfo and
     * buildNoResponseResult.
     */
    @Override
    public String getSdkName() {
        return "toutiao";
    }

    /**
     * Capability flags for the framework: asynchronous requests run through requestAdAsync, while
     * preloading and caching are reported as unsupported.
     */
    @Override
    public boolean isAsyncSupported() {
        return true;
    }

    @Override
    public boolean isPreloadSupported() {
        return false;
    }

    @Override
    public boolean isCacheSupported() {
        return false;
    }
}
