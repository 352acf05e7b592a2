/*
 * Adapts one server-to-server ad source to the ISDKWrapper contract. init caches app and device
 * context; requestAdSync builds a GET URL carrying device, location and app data as query
 * parameters, sends it with OkHttp and turns the JSON reply into an AdResponse of AdInfo2 entries.
 * parseAd stores landing and tracking URLs in each AdInfo2's extras under the private keys below,
 * and handleClick, handleDownloadClick and onEvent later read them back, so those keys link
 * request time to event time. requestAdAsync only queues requestAdSync through AdRequestTask. init
 * should run first, since URL building and request headers read the context and the static app
 * fields it fills.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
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

public class FancyWrapper extends ISDKWrapper {
    private static final String TAG = "FancySDKWrapper";

    // 是否使用测试环境
    public static boolean sandboxEnabled;

    // 设备类型
    private static final String DEVICE_TYPE_VALUE = "1";

    /**
     * sandboxEnabled switches host and mid together in buildAdUrl, so test traffic always pairs
     * TEST_HOST with TEST_MID and production pairs PROD_HOST with PROD_MID.
     */
    private static final String SCHEME = "https";
    private static final String PROD_HOST = "g.fancyapi.com";
    private static final String TEST_HOST = "g.test.amnetapi.com";
    private static final String S2S_PATH = "s2s";
    private static final String PROD_MID = "131"; // 正式 mid
    private static final String TEST_MID = "109"; // 测试 mid
    private static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

    // 请求中携带的定位参数键
    public static final String GPS_LAT_KEY = "fancy_gps_lat";
    /**
     * The latitude and longitude values are read from AdRequest extras as Strings and parsed by
     * getLatitude and getLongitude; a missing or unparsable value becomes 0.
     */
    public static final String GPS_LON_KEY = "fancy_gps_lon";
    /**
     * Expected to hold epoch milliseconds as a String; getTimestamp divides it by 1000 before it
     * goes into the gps JSON.
     */
    public static final String CUR_MILLIS_KEY = "fancy_cur_millis";

    /**
     * Keys into AdInfo2 extras. parseAd writes them, and handleClick, handleDownloadClick and
     * reportEventUrls read them back, so renaming one side without the other silently yields null
     * URLs.
     */
    private static final String AD_SCAN_URL_KEY = "fancy_ad_scan_url";
    private static final String AD_DOWN_URL_KEY = "fancy_ad_down_url";
    private static final String SHOW_URLS_KEY = "fancy_show_urls";
    private static final String CLICK_URLS_KEY = "fancy_click_urls";
    private static final String START_DOWNLOAD_URLS_KEY = "fancy_start_download_urls";
    private static final String DOWNLOADED_URLS_KEY = "fancy_downloaded_urls";
    private static final String INSTALLED_URLS_KEY = "fancy_installed_urls";
    private static final String AD_CLICK_URL_KEY = "fancy_ad_click_url";

    /**
     * The requested slot size is copied into every parsed ad, separate from the creative size set
     * through setAdSize.
     */
    private static final String REQUEST_WIDTH_KEY = "fancy_request_width";
    private static final String REQUEST_HEIGHT_KEY = "fancy_request_height";

    // extra info
    private static String appName;
    /**
     * These static fields are shared by all instances and are filled only by loadAppInfo; they
     * keep earlier values, or stay null, when a later init gets no context or the package lookup
     * fails.
     */
    private static String packageName;
    private static String userAgent;
    private static String appVersion;
    private static String versionCode;
    /**
     * Used only to load the application label in loadAppInfo.
     */
    private PackageManager packageManager;

    /**
     * Set by loadAppInfo and passed to every Device call during URL and device JSON building; it
     * stays null if init received a null context.
     */
    private Context context;

    /**
     * A shared client from AdOkHttpClient, used both for ad requests and for tracking reports.
     */
    private OkHttpClient okHttpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();

    /**
     * requestAdAsync queues AdRequestTask here, so the listener is called on this pool's thread,
     * not on the caller's thread.
     */
    private ExecutorService executor = ThreadPools.getSingleThreadPool();

    @Override
    public String getSdkName() {
        return "fancy";
    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    public boolean isCacheSupported() {
        return false;
    }

    @Override
    public void init(Context context, Map<String, Object> extras) {
        sandboxEnabled |= Device.isTestMode("fancy");
        loadAppInfo(context);
    }

    /**
     * A null context returns before anything is stored. If the package lookup fails, this.context
     * is already set but the version, name and user-agent fields keep their previous values.
     */
    private void loadAppInfo(Context context) {
        if (context == null) {
            return;
        }

        this.context = context;

        PackageInfo packageInfo = null;
        PackageManager pm = this.context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return;
        }

        appVersion = packageInfo.versionName;
        versionCode = String.valueOf(packageInfo.versionCode);
        packageManager = this.context.getPackageManager();
        try {
            // loadLabel returns a CharSequence. The catch-all means a failed lookup, or a label
            // that cannot be cast to String, leaves appName unchanged instead of aborting init.
            appName = (String) this.context.getApplicationInfo().loadLabel(packageManager);
        } catch (Exception e) {
            // ignore
        }

        packageName = this.context.getPackageName();

        // 设置 userAgent
        userAgent = Device.getUserAgent(this.context);
    }

    @Override
    public void requestAdAsync(final AdRequest adRequest, final AdResponseListener adResponseListener) throws Exception {
        if (adRequest == null) {
            Logger.error(TAG, "requestAdAsync , adRequest == null");
            return;
        }
        if (adResponseListener == null) {
            Logger.error(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }
        executor.execute(new AdRequestTask(adRequest, adResponseListener));
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        AdResponse adResponse = null;

        Request request = new Request.Builder()
                .addHeader("content-type", JSON_CONTENT_TYPE)
                .addHeader("User-Agent", userAgent)
                .url(buildAdUrl(adRequest))
                .build();

        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    adResponse = parseAdResponse(adRequest, response);
                } else {
                    // 请求失败，携带错误信息返回
                    adResponse = buildErrorResponse(adRequest, response);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            adResponse = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection whichever branch ran, including after the
            // body has been read.
            IoUtils.closeQuietly(response);
        }
        return adResponse;
    }

    /**
     * addQueryParameter percent-encodes each value, so the device and gps JSON strings travel as
     * single encoded parameters. OkHttp accepts a null value and then adds the name without a
     * value, which happens for app fields that init never filled.
     */
    private HttpUrl buildAdUrl(AdRequest adRequest) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(sandboxEnabled ? TEST_HOST : PROD_HOST)
                .addPathSegment(S2S_PATH)
                .addQueryParameter("mid", sandboxEnabled ? TEST_MID : PROD_MID)
                .addQueryParameter("si", adRequest.getAdPositionId())
                .addQueryParameter("ip", Device.getIpAddress(context))
                .addQueryParameter("ua", userAgent)
                .addQueryParameter("device_type", DEVICE_TYPE_VALUE)
                .addQueryParameter("device", buildDeviceJson())
                .addQueryParameter("gps", buildLocationJson(adRequest))
                .addQueryParameter("mimes", "jpg,png,txt,icon") // 素材类型
                .addQueryParameter("app_name", appName)
                .addQueryParameter("pkg_name", packageName)
                .addQueryParameter("app_version", appVersion)
                .addQueryParameter("v", "1");

        Logger.info(TAG, "url = " + builder.toString());

        return builder.build();
    }

    /**
     * Maps Device.NetworkType to the numeric code sent as "network" in the device JSON: WIFI is 1,
     * 2G is 2, 3G is 3, 4G is 4, and any other state is 0.
     */
    private int getNetworkType() {
        Device.NetworkType networkType = Device.getNetworkType(context);
        int netWorkType = 0;
        switch (networkType) {
            case NETWORK_WIFI:
                netWorkType = 1;
                break;
            case NETWORK_2G:
                netWorkType = 2;
                break;
            case NETWORK_3G:
                netWorkType = 3;
                break;
            case NETWORK_4G:
                netWorkType = 4;
                break;
            default:
                netWorkType = 0;
                break;
        }
        return netWorkType;
    }

    /**
     * Fails with "resBody is null" when the body does not parse to an object, and with "ads is
     * null" when the "ad" array is missing or empty. Otherwise it parses each non-null element and
     * succeeds only if at least one AdInfo2 was added. A JSON parse error is not an IOException,
     * so it propagates to the caller.
     */
    private AdResponse parseAdResponse(AdRequest adRequest, Response response) {
        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder("fancy");
        try {
            // The body is decoded with the platform default charset, which is UTF-8 on Android.
            String resBody = new String(response.body().bytes());
            Logger.info(TAG, "resBody:" + resBody);
            JSONObject jObj = JSONObject.parseObject(resBody);
            if (jObj == null) {
                return builder.setSucceed(false).setErrMsg("resBody is null").build();
            }

            JSONArray jAds = jObj.getJSONArray("ad");
            if (jAds == null || jAds.size() <= 0) {
                return builder.setSucceed(false).setErrMsg("ads is null").build();
            }
            int adsNum = jAds.size();
            for (int iAd = 0; iAd < adsNum; iAd++) {
                if (jAds.get(iAd) != null) {
                    AdInfo2 adInfo = parseAd(adRequest, (JSONObject) jAds.get(iAd));
                    if (adInfo != null) {
                        builder.addAdInfo(adInfo);
                    }
                }
            }
            Logger.info(TAG, "version = " + jObj.getString("version") + " pt = " + jObj.getString("pt"));

            // 检查是否没有广告返回
            if (builder.isEmpty()) {
                builder.setSucceed(false).setErrMsg("no ad return from this posId.");
            } else {
                builder.setSucceed(true);
            }
        } catch (IOException e) {
            Logger.error(TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }

        return builder.build();
    }

    // 解析返回的广告对象
    private AdInfo2 parseAd(AdRequest adRequest, JSONObject jAd) {
        // Returns null only for a null element; any non-null element produces an AdInfo2 even when
        // fields are missing, because the getString calls return null for absent keys.
        if (jAd == null) {
            return null;
        }
        AdInfo2 adInfo = adRequest.createAdInfo("fancy");

        // 宽高
        adInfo.putExtra(REQUEST_WIDTH_KEY, adRequest.getAdWidth());
        adInfo.putExtra(REQUEST_HEIGHT_KEY, adRequest.getAdHeight());

        // 广告 ID
        String sid = jAd.getString("sid");

        // 素材类型
        String mime = jAd.getString("mime");

        // 图片素材
        String src = jAd.getString("src");

        // 广告宽/高
        int width = jAd.getIntValue("width");
        // getIntValue yields 0 for a missing width or height, so such a creative is sized 0x0.
        int height = jAd.getIntValue("height");
        adInfo.setAdSize(width, height);

        // 标题
        String title = jAd.getString("title");
        adInfo.setTitle(title);

        // 描述
        String desc = jAd.getString("desc");
        adInfo.setDesc(desc);

        JSONArray jExtUrls = jAd.getJSONArray("ext_urls");
        // With a non-empty ext_urls the ad becomes type 5. For example, src "a" with ext_urls
        // ["b","c"] gives materials and image urls [a, b, c]. Without ext_urls, the single src
        // image is type 2 when title and desc are both empty, otherwise type 3.
        if (jExtUrls != null && jExtUrls.size() > 0) {
            adInfo.setContentType(5); // 多图
            List<String> imageUrlList = new ArrayList<>();
            if (!TextUtils.isEmpty(src)) { // 有示意图片的情况下，放在第一张展示
                adInfo.addMaterial(new AdInfo2.AdMaterial(src));
                imageUrlList.add(src);
            }
            int srcLength = jExtUrls.size();
            for (int intLength = 0; intLength < srcLength; intLength++) {
                // Each ext_urls element is cast to String, so the array is expected to hold only
                // strings.
                String imageUrl = (String) jExtUrls.get(intLength);
                adInfo.addMaterial(new AdInfo2.AdMaterial(imageUrl));
                imageUrlList.add(imageUrl);
            }
            adInfo.setImageUrls(imageUrlList);
        } else {
            adInfo.setImageUrl(src);
            // Only the single-image path records the creative width and height on the material.
            adInfo.addMaterial(new AdInfo2.AdMaterial(src, width, height));
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
                adInfo.setContentType(2);
            } else {
                adInfo.setContentType(3);
            }
        }

        // 落地页 URL
        String adLandingUrl = jAd.getString("url");

        // 广告动作
        int action = jAd.getInteger("action");
        // An action of 0 marks a download ad and stores the URL under the download key; any other
        // value marks a browse ad and stores it under the scan key. Each ad therefore has only one
        // of the two, so the other click handler passes null to its callback.
        if (action == 0) { // 下载
            adInfo.setActionType(2);
            adInfo.putExtra(AD_DOWN_URL_KEY, adLandingUrl);
        } else {
            adInfo.setActionType(1);
            adInfo.putExtra(AD_SCAN_URL_KEY, adLandingUrl);
        }

        // The same landing URL also serves as the action URL and as the AD_CLICK_URL_KEY extra.
        adInfo.setActionUrl(adLandingUrl);

        // 点击 URL
        adInfo.putExtra(AD_CLICK_URL_KEY, adLandingUrl);

        // 深度链接 URL
        String deeplink = jAd.getString("dp_url");
        // An empty or missing dp_url leaves deep linking unset, so the later dp_clk branch depends
        // on this check.
        if (!TextUtils.isEmpty(deeplink)) {
            adInfo.setDeepLinkEnabled(true);
            adInfo.setDeepLinkUrl(deeplink);
        }

        // app
        JSONObject jApp = jAd.getJSONObject("app");
        if (jApp != null) {
            // icon 地址
            String iconUrl = jApp.getString("icon_url");
            if (!TextUtils.isEmpty(iconUrl)) {
                adInfo.setAppIconUrl(iconUrl);
                adInfo.addMaterial(new AdInfo2.AdMaterial(iconUrl, 1));
            }

            // app 名称
            String appName = jApp.getString("name");
            // These locals shadow the static appName and packageName fields; only the ad's own app
            // info is set here, and the host app fields stay as they are.
            if (!TextUtils.isEmpty(appName)) {
                adInfo.setAppName(appName);
            }

            // app 包名
            String packageName = jApp.getString("package_name");
            if (!TextUtils.isEmpty(packageName)) {
                adInfo.setAppPackageName(packageName);
            }
        }

        // 展示监测
        JSONObject jImp = jAd.getJSONObject("imp");
        if (jImp != null) {
            // Impression URLs are read from the array under key "0" inside the imp object; any
            // other keys in imp are not read.
            JSONArray jShowUrls = jImp.getJSONArray("0");
            if (jShowUrls != null && jShowUrls.size() > 0) {
                adInfo.putExtra(SHOW_URLS_KEY, jShowUrls.toJavaList(String.class));
            }
        }

        // 点击监测
        JSONArray jClickUrls = jAd.getJSONArray("clk");
        if (jClickUrls != null && jClickUrls.size() > 0) {
            adInfo.putExtra(CLICK_URLS_KEY, jClickUrls.toJavaList(String.class));
        }
        // 深度链接点击地址
        if (adInfo.isDeeplinkAd()) {
            // For a deeplink ad, a non-empty dp_clk list replaces the clk list stored above; if
            // dp_clk is empty or missing, the clk list stays.
            jClickUrls = jAd.getJSONArray("dp_clk");
            if (jClickUrls != null && jClickUrls.size() > 0) {
                adInfo.putExtra(CLICK_URLS_KEY, jClickUrls.toJavaList(String.class));
            }
        }

        // 下载开始
        JSONArray jDownLoadUrls = jAd.getJSONArray("download_urls");
        // Each lifecycle list (download start, download finished, installed) is stored only when
        // non-empty, so reportEventUrls ignores that event for ads without one.
        if (jDownLoadUrls != null && jDownLoadUrls.size() > 0) {
            adInfo.putExtra(START_DOWNLOAD_URLS_KEY, jDownLoadUrls.toJavaList(String.class));
        }

        // 下载完成
        jDownLoadUrls = jAd.getJSONArray("downloaded_urls");
        if (jDownLoadUrls != null && jDownLoadUrls.size() > 0) {
            adInfo.putExtra(DOWNLOADED_URLS_KEY, jDownLoadUrls.toJavaList(String.class));
        }

        // 安装完成
        jDownLoadUrls = jAd.getJSONArray("installed_urls");
        if (jDownLoadUrls != null && jDownLoadUrls.size() > 0) {
            adInfo.putExtra(INSTALLED_URLS_KEY, jDownLoadUrls.toJavaList(String.class));
        }

        return adInfo;
    }

    // 异常情况下构造 AdResponse
    private AdResponse buildErrorResponse(AdRequest adRequest, Response response) throws IOException {
        // errMsg carries a JSON object, for example {"httpResponseCode":404,"errMsg":"Not Found"};
        // an empty status message is replaced with "not define".
        int code = response.code();
        String message = response.message();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("httpResponseCode", code);
        jsonObject.put("errMsg", TextUtils.isEmpty(message) ? "not define" : message);
        return adRequest.createResponseBuilder("fancy").setErrMsg(jsonObject.toJSONString()).build();
    }

    private AdResponse buildNoResponse(AdRequest adRequest) {
        // Uses a fresh builder and copies uuid, position id and ad type by hand. It is used both
        // for IOException in requestAdSync and for any exception caught in AdRequestTask.
        return new AdResponse.AdResponseBuilder()
                .setAdSourceName("fancy")
                .setUuid(adRequest.getUuid())
                .setPosId(adRequest.getAdPositionId())
                .setAdType(adRequest.getAdType())
                .setErrMsg("Request has no response.")
                .build();
    }

    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        // Passes the scan URL, which is null for download ads (action 0).
        callback.onResult((String) adInfo.getExtra(AD_SCAN_URL_KEY));
    }

    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        // Passes the download URL, which is null for ads whose action was not 0.
        callback.onResult((String) adInfo.getExtra(AD_DOWN_URL_KEY));
    }

    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) {
        Logger.info(TAG, "adEvent " + AdEvent.getEventName(adEvent) + " adInfo " + adInfo);
        return reportEventUrls(adEvent, adInfo);
    }

    // 进行数据上报
    private TrackResult reportEventUrls(int adEvent, AdInfo2 adInfo) {
        // Selects the stored tracking list by event code. Only click URLs go through
        // replaceMacros, which returns a new list so the stored templates keep their macros for
        // later clicks. Any other event code finds no list.
        List<String> urls = null;
        switch (adEvent) {
            case 0: // 展示
                urls = (List<String>) adInfo.getExtra(SHOW_URLS_KEY);
                break;
            case 1: // 点击
                urls = (List<String>) adInfo.getExtra(CLICK_URLS_KEY);
                urls = replaceMacros(adInfo, urls);
                break;
            case 10: // 开始下载
                urls = (List<String>) adInfo.getExtra(START_DOWNLOAD_URLS_KEY);
                break;
            case 12: // 下载完成
                urls = (List<String>) adInfo.getExtra(DOWNLOADED_URLS_KEY);
                break;
            case 16: // 安装完成
                urls = (List<String>) adInfo.getExtra(INSTALLED_URLS_KEY);
                break;
            default:
                break;
        }

        // Returns null, not an empty result, when the event has no URLs; callers of onEvent must
        // handle null.
        if (urls == null || urls.size() == 0) {
            Logger.info(TAG, "ignore event type " + AdEvent.getEventName(adEvent));
            return null;
        }

        TrackResult reportResult = reportUrls(urls, adEvent);
        Logger.info(TAG, "adInfo " + adInfo.getUuid() + " report event " + AdEvent.getEventName(adEvent)
                + " report succeed " + reportResult);

        return reportResult;
    }

    /**
     * Skips empty URLs and makes at most two attempts per URL, retrying once when the first result
     * reports no connection. One child result is added per non-empty URL, in list order.
     */
    private TrackResult reportUrls(List<String> urls, final int adEvent) {
        if (urls == null) {
            return null;
        }
        TrackResult.Builder builder = new TrackResult.Builder();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            TrackResult result = reportUrl(url, adEvent);
            if (!result.isAnyConnected()) {
                // 连接失败时重试一次
                result = reportUrl(url, adEvent);
            }

            builder.addChild(result);
        }

        return builder.build();
    }

    /**
     * execute() blocks, so onEvent does network I/O on the calling thread and should not be called
     * from the Android main thread. The connect flag becomes true only for a 2xx reply; a non-2xx
     * reply records the status message and code, and an IOException records code "-1", "no net"
     * and the exception text.
     */
    private TrackResult reportUrl(String url, final int adEvent) {
        TrackResult.Builder builder = new TrackResult.Builder(url);
        builder.setConnect(false);
        Request request = new Request.Builder()
                .addHeader("content-type", JSON_CONTENT_TYPE)
                .addHeader("User-Agent", userAgent)
                .url(url)
                .build();

        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                Logger.info(TAG, url + " event report requestTrackUrl succeed adEvent is " + AdEvent.getEventName(adEvent));
                builder.setConnect(true);
            } else {
                Logger.info(TAG, "Event report requestTrackUrl failed adEvent is " + AdEvent.getEventName(adEvent));
                builder.setMsg(response.message()).setCode(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            Logger.error(TAG, "report event failed " + e.toString());
            builder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return builder.build();
    }

    /**
     * 替换宏
     *
     * @param adInfo      广告信息
     * @param originaList 原始地址
     * @return 返回替换后的地址集合
     */
    private List<String> replaceMacros(AdInfo2 adInfo, List<String> originaList) {
        // Reads touch coordinates from getTouchInfo, defaulting each missing key or a missing map
        // to -999. For example, downX 120 and downY 340 with no up keys replace __AZMX__ with 120,
        // __AZMY__ with 340, and both __AZCX__ and __AZCY__ with -999. Present values must be
        // Integers for the (int) casts.
        if (originaList == null) {
            return null;
        }
        final int DEFAULT_POS = -999;

        Map<String, Object> macroValueMap = adInfo.getTouchInfo();
        int downX = DEFAULT_POS;
        int downY = DEFAULT_POS;
        int upX = DEFAULT_POS;
        int upY = DEFAULT_POS;

        if (macroValueMap != null) {
            downX = macroValueMap.containsKey("downX") ? (int) macroValueMap.get("downX") : DEFAULT_POS;
            downY = macroValueMap.containsKey("downY") ? (int) macroValueMap.get("downY") : DEFAULT_POS;
            upX = macroValueMap.containsKey("upX") ? (int) macroValueMap.get("upX") : DEFAULT_POS;
            upY = macroValueMap.containsKey("upY") ? (int) macroValueMap.get("upY") : DEFAULT_POS;
        }

        List<String> newList = new ArrayList<>();
        for (String tmpUrl : originaList) {
            newList.add(tmpUrl.replace("__AZMX__", String.valueOf(downX))
                    .replace("__AZMY__", String.valueOf(downY))
                    .replace("__AZCX__", String.valueOf(upX))
                    .replace("__AZCY__", String.valueOf(upY)));
        }
        return newList;
    }

    /**
     * Maps the request's ad type string to a code: banner 5, splash 6, interstitial 7, feed 8; any
     * other type or a null request gives an empty string.
     */
    private String getAdTypeCode(AdRequest adRequest) {
        if (adRequest != null) {
            String adType = adRequest.getAdType();
            if ("banner_adv".equals(adType)) {
                return "5"; //横幅
            } else if ("openapp_adv".equals(adType)) {
                return "6";//开屏
            } else if ("insert_adv".equals(adType)) {
                return "7"; //插屏
            } else if ("feed_adv".equals(adType)) {
                return "8"; //原生模板
            }
        }
        return "";
    }

    /**
     * Maps the SIM operator to the "operator" code in the device JSON: 1, 2 or 3 for the three
     * listed carriers and 0 for anything else.
     */
    private int getSimOperatorType() {
        Device.SimOperator simOperator = Device.getSimOperator(context);
        int operator = 0;
        switch (simOperator) {
            case SIM_OPERATOR_CHINA_MOBILE:
                operator = 1;
                break;
            case SIM_OPERATOR_CHINA_UNICOM:
                operator = 2;
                break;
            case SIM_OPERATOR_CHINA_TELCOM:
                operator = 3;
                break;
            default:
                operator = 0;
                break;
        }
        return operator;
    }

    /**
     * The extra must be stored as a String because the cast sits outside the try. A non-numeric
     * string is swallowed and yields 0, the same as an absent key.
     */
    private double getLongitude(AdRequest adRequest) {
        Map<String, Object> map = adRequest.getExtras();
        if (map != null && map.containsKey(GPS_LON_KEY)) {
            String lonStr = (String) map.get(GPS_LON_KEY);
            if (lonStr != null) {
                try {
                    return Double.valueOf(lonStr);
                } catch (Exception e) {

                }
            }
        }
        return 0;
    }

    /**
     * Same parsing rules as getLongitude, applied to the latitude key.
     */
    private double getLatitude(AdRequest adRequest) {
        Map<String, Object> map = adRequest.getExtras();
        if (map != null && map.containsKey(GPS_LAT_KEY)) {
            String latStr = (String) map.get(GPS_LAT_KEY);
            if (latStr != null) {
                try {
                    return Double.valueOf(latStr);
                } catch (Exception e) {

                }
            }
        }
        return 0;
    }

    /**
     * Converts milliseconds to whole seconds by integer division, so "12345" gives 12; a missing
     * or unparsable value gives 0.
     */
    private long getTimestamp(AdRequest adRequest) {
        Map<String, Object> map = adRequest.getExtras();
        if (map != null && map.containsKey(CUR_MILLIS_KEY)) {
            String millisStr = (String) map.get(CUR_MILLIS_KEY);
            if (millisStr != null) {
                try {
                    return Long.valueOf(millisStr) / 1000;
                } catch (Exception e) {

                }
            }
        }
        return 0;
    }

    /**
     * The IMEI is stored as udid with identify_type "imei" even when it is empty, after an error
     * log. os is fixed at 1 and density is sent as a string, while width and height stay numeric.
     */
    private String buildDeviceJson() {
        JSONObject jDevice = new JSONObject();
        String imei = Device.getImei(context);
        if (TextUtils.isEmpty(imei)) {
            Logger.error(TAG, "get m1 value is null");
        }
        jDevice.put("udid", imei);
        jDevice.put("identify_type", "imei");
        jDevice.put("android_id", Device.getAndroidId(context));
        jDevice.put("mac", Device.getMacAddress(context));
        jDevice.put("vendor", Device.getVendor());
        jDevice.put("model", Device.getModel());
        jDevice.put("os", 1);
        jDevice.put("os_version", Device.getOsVersion());
        jDevice.put("network", getNetworkType());
        jDevice.put("operator", getSimOperatorType());
        jDevice.put("density", Device.getDensity(context) + "");
        jDevice.put("width", Device.getScreenWidth(context));
        jDevice.put("height", Device.getScreenHeight(context));
        return jDevice.toString();
    }

    /**
     * When the request carries no location extras, lat, lng and timestamp are all sent as 0.
     */
    private String buildLocationJson(AdRequest adRequest) {
        JSONObject jLocation = new JSONObject();
        jLocation.put("lat", getLatitude(adRequest));
        jLocation.put("lng", getLongitude(adRequest));
        jLocation.put("timestamp", getTimestamp(adRequest));
        return jLocation.toString();
    }

    /**
     * Wraps a blocking requestAdSync call so it runs on the executor. Any Exception is logged and
     * turned into buildNoResponse, so the listener still receives a result.
     */
    private class AdRequestTask implements Runnable {
        private AdRequest request;
        private AdResponseListener listener;

        AdRequestTask(AdRequest adRequest, AdResponseListener adResponseListener) {
            request = adRequest;
            listener = adResponseListener;
        }

        @Override
        public void run() {
            AdResponse response = null;
            try {
                response = requestAdSync(request);
            } catch (Exception e) {
                Logger.error(TAG, "exception when request ad : " + e);
                e.printStackTrace();
                response = buildNoResponse(request);
            }
            if (listener != null && response != null) {
                listener.onResponse(response);
            }
            return;
        }
    }
}
