/*
 * Adapts one ad network's HTTP API to the ISDKWrapper contract. It builds a JSON request
 * describing the app, device, network and ad slot, encrypts it and POSTs it, then decrypts the
 * reply and turns each returned ad into an AdInfo2. requestAdAsync queues an AdRequestTask on the
 * executor, which calls requestAdSync and hands the AdResponse to the listener. parseAd stores
 * tracking URLs as extras on each AdInfo2 under the KEY_* constants; onEvent later reads them back
 * by event number and sends them as GET requests. Clicks resolve the stored landing or download
 * link, fill size and touch-coordinate macros, and for some download ads call the link to get the
 * real URL and a click id. init should run first, because the static app name, package, version
 * and user agent that it loads are read whenever a request is built.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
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
import com.norrinix.util.IntentResolver;
import com.norrinix.util.UrlMacros;

import java.io.Closeable;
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
import okhttp3.ResponseBody;

/**
 * App metadata and the user agent live in static fields, so every instance reads whatever the most
 * recent successful loadAppInfo wrote. The HTTP client and executor are per-instance fields taken
 * from their providers at construction.
 */
public class HuayiAdWrapper extends ISDKWrapper {

    /**
     * Compared with the "plat" field of each event_track entry, to choose which UrlMacros
     * replacement runs on that tracking URL before it is stored.
     */
    public static final String PLATFORM_MIAOZHEN = "MIAOZHEN";
    public static final String PLATFORM_ADMASTER = "ADMASTER";

    private static final String LOG_TAG = "QKHuaYiSDKWrapper";
    /**
     * Written only in init, through |=. Once test mode has set it to true, nothing in this class
     * sets it back to false.
     */
    public static boolean sdkAvailable = false;
    /**
     * One client serves the ad pull, every tracking request and click-link resolution. Each call
     * is made with execute(), so it blocks the calling thread.
     */
    private OkHttpClient httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
    private Context context;
    /**
     * requestAdAsync submits every AdRequestTask here, so the blocking network work runs off the
     * caller's thread.
     */
    private ExecutorService executor = ThreadPools.getSingleThreadPool();
    private PackageManager packageManager;
    /**
     * Filled by loadAppInfo and sent in the "app" object. These stay null until a call to
     * loadAppInfo succeeds.
     */
    private static String appName;
    private static String packageName;
    private static String appVersionName;
    private static String appVersionCode;

    private static final String API_VERSION = "1.0";
    private static final String SCHEME = "https";
    /**
     * Joined with SCHEME and PULL_ADS_PATH by buildUrl. It is the only host the ad pull goes to.
     */
    private static String apiHost = "adapi.example";
    private static final String PULL_ADS_PATH = "api/sdkPullAds.do";

    private static final String JSON_MEDIA_TYPE = "application/json";

    /**
     * Extra keys that parseAd writes onto each AdInfo2. resolveClickUrl, reportEventByType and
     * reportAppDownloadEvent read them back. The scan URL holds the landing link and the down URL
     * holds the download link.
     */
    private static final String KEY_AD_SCAN_URL = "huayi_ad_scan_url";
    private static final String KEY_AD_DOWN_URL = "huayi_ad_down_url";
    private static final String KEY_SHOW_URLS = "huayi_show_urls";
    private static final String KEY_CLICK_URLS = "huayi_click_urls";
    private static final String KEY_START_DOWNLOAD_URLS = "huayi_start_download_urls";
    private static final String KEY_DOWNLOADED_URLS = "huayi_downloaded_urls";
    private static final String KEY_START_INSTALLED_URLS = "huayi_start_installed_urls";
    private static final String KEY_INSTALLED_URLS = "huayi_installed_urls";
    private static final String KEY_CLOSE_URLS = "huayi_close_urls";
    private static final String KEY_OPEN_URLS = "huayi_open_urls";
    private static final String KEY_ACTIVE_URLS = "huayi_active_urls";
    /**
     * Holds the click id that resolveRedirectUrl gets from the server. reportAppDownloadEvent
     * needs it to build its conversion URL.
     */
    private static final String KEY_APP_DOWNLOAD_ID = "huayi_app_download_id";
    /**
     * Used both as a key in the server JSON and as the AdInfo2 extra key, so parseAd copies the
     * value under the same name.
     */
    private static final String KEY_URL_TYPE = "url_type";

    /**
     * Hold the requested ad size per ad, so resolveClickUrl can later fill the
     * __REQ_WIDTH__/__WIDTH__ and __REQ_HEIGHT__/__HEIGHT__ macros.
     */
    private static final String KEY_REQUEST_WIDTH = "huayi_request_width";
    private static final String KEY_REQUEST_HEIGHT = "huayi_request_height";

    private static String userAgent;
    private int maxAdCount;
    private int timeoutMs;
    private int cacheDurationMs;
    private int retryCount;

    /**
     * Values sent as network_type. getNetworkType writes 4G as the literal 4, and any unmatched
     * type becomes NETWORK_TYPE_UNKNOWN.
     */
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_UNKNOWN = 0;

    /**
     * getCarrierId returns one of these from the IMSI prefix, or 0 when no prefix matches.
     */
    public static final int CARRIER_CMCC = 70120;
    public static final int CARRIER_TELECOM = 70121;
    public static final int CARRIER_UNICOM = 70123;

    /**
     * All four values go into the "asset" list of every adspace through buildAssetTypes.
     */
    public static final int ASSET_TYPE_TITLE = 1;
    public static final int ASSET_TYPE_DESCRIPTION = 2;
    public static final int ASSET_TYPE_IMAGE = 3;
    public static final int ASSET_TYPE_ICON = 4;

    /**
     * Matched against the "type" of each imgList entry in parseAd. They become material types 0, 1
     * and 2 and decide whether the URL is an image, the app icon or the logo.
     */
    public static final int IMAGE_TYPE_IMAGE = 1;
    public static final int IMAGE_TYPE_ICON = 2;
    public static final int IMAGE_TYPE_LOGO = 3;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String getSdkName() {
        // Matches the source name literal that every response and AdInfo2 in this class is created
        // with.
        return "huayi";
    }

    @Override
    public void init(Context context, Map<String, Object> params) {
        // The |= means test mode can switch availability on but never off here.
        sdkAvailable |= Device.isTestMode("huayi");
        // With a null context, loadAppInfo returns at once and leaves the static fields as they
        // were.
        loadAppInfo(context);
    }

    /**
     * Stores the context that later Device calls, parseAd and the tracking code use. It then fills
     * the static app fields. If the package lookup fails, it returns before the name, package and
     * user agent are set, so those keep their earlier values, which may be null.
     */
    private void loadAppInfo(Context context) {
        if (context == null) {
            return;
        }
        // Assigned before the package lookup, so the instance keeps a usable context even when the
        // lookup fails below.
        this.context = context;

        PackageInfo packageInfo = null;
        PackageManager packageManager = this.context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without package info, nothing below runs, so userAgent may still be null when a request
        // header is built.
        if (packageInfo == null) {
            return;
        }

        appVersionName = packageInfo.versionName;
        // versionCode is an int here. The string form is what buildAppInfo sends as app_version.
        appVersionCode = String.valueOf(packageInfo.versionCode);

        this.packageManager = this.context.getPackageManager();
        try {
            // loadLabel returns a CharSequence, and the cast assumes it is a String. The catch
            // takes any exception and leaves appName unchanged.
            appName = (String) this.context.getApplicationInfo().loadLabel(this.packageManager);
        } catch (Exception e) {

        }
        packageName = this.context.getPackageName();

        // The same value is sent as the User-Agent header on every request and as both ua and
        // browser_ua in the request body.
        userAgent = Device.getUserAgent(this.context);
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, AdResponseListener adResponseListener) throws Exception {
        if (adRequest == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adRequest == null");
            return;
        }
        if (adResponseListener == null) {
            Logger.error(LOG_TAG, "requestAdAsync , adResponseListener == null");
            return;
        }
        // The task calls the blocking requestAdSync on the executor thread instead of the caller's
        // thread.
        executor.execute(new AdRequestTask(adRequest, adResponseListener));
    }

    /**
     * Carries one request and its listener into the executor. It turns any exception from
     * requestAdSync into a "no response" result, so the listener still hears back.
     */
    private class AdRequestTask implements Runnable {

        private AdRequest adRequest;
        private AdResponseListener listener;

        AdRequestTask(AdRequest adRequest, AdResponseListener adResponseListener) {
            this.adRequest = adRequest;
            this.listener = adResponseListener;
            // Only logs. The task is still built, and requestAdAsync has already rejected null
            // requests before it gets here.
            if (this.adRequest == null) {
                Logger.debug(LOG_TAG, "AdRequestRunnable mAdRequest is null");
                return;
            }
        }

        @Override
        public void run() {
            // Any exception from requestAdSync, including ones it does not catch itself, falls
            // back to buildNoResponse. If requestAdSync returns null, the listener is not called.
            AdResponse adResponse = null;
            try {
                adResponse = requestAdSync(this.adRequest);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "exception when request ad : " + e);
                e.printStackTrace();
                adResponse = buildNoResponse(this.adRequest);
            }
            // The listener is called on the executor thread, not the main thread.
            if (this.listener != null && adResponse != null) {
                this.listener.onResponse(adResponse);
                Logger.debug(LOG_TAG, "mAdRequest = " + this.adRequest
                        + ", isSucceed = " + adResponse.isSucceed());
            }
        }

    }

    /**
     * Sends one encrypted POST and turns the result into an AdResponse. A 2xx reply goes through
     * convertResponse, any other status through buildErrorResponse, and an IOException through
     * buildNoResponse. Other exceptions propagate to the caller, and AdRequestTask catches them.
     */
    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {

        // This early error response has no request id or position id, unlike buildNoResponse.
        if (adRequest == null) return new AdResponse.AdResponseBuilder().setAdSourceName("huayi").setErrMsg("adRequest is null.").build();

        // 构建请求头
        Request postRequest = new Request.Builder()
                .addHeader("content-type", JSON_MEDIA_TYPE)
                .addHeader("Content-Encrypt", "AES")
                .addHeader("User-Agent", userAgent)
                .url(buildUrl(adRequest))
                .post(buildRequestBody(adRequest))
                .build();

        // Stays null if execute returns null, and then the method returns null.
        AdResponse adResponse = null;

        // 获取服务器返回结果
        Response response = null;
        try {
            // Synchronous OkHttp call. It must not run on Android's main thread, which forbids
            // network access.
            response = httpClient.newCall(postRequest).execute();
            if (response != null) {
                Logger.debug(LOG_TAG, "response = " + response);
                // isSuccessful is true only for HTTP codes 200 to 299. A 404, for example, goes to
                // buildErrorResponse.
                adResponse = response.isSuccessful() ? convertResponse(adRequest, response) : buildErrorResponse(adRequest, response);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            adResponse = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            // Runs whatever path was taken, so the response is closed after the body has been
            // read.
            IoUtils.closeQuietly(response);
        }
        return adResponse;
    }

    /**
     * Uses neither the request nor any per-request value, so every ad pull goes to the same HTTPS
     * host and path.
     */
    private HttpUrl buildUrl(AdRequest adRequest) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(apiHost)
                .addPathSegment(PULL_ADS_PATH);
        // Logs the builder before build(), which shows the URL parts before they are assembled.
        Logger.debug(LOG_TAG, "url = " + urlBuilder.toString());
        return urlBuilder.build();
    }

    /**
     * Serializes the request JSON and encrypts it with DigestUtils' default cipher, taking the key
     * and IV from its maps for that cipher. The ciphertext is sent as the body, labelled with the
     * JSON media type. Returns null when encryption yields null.
     */
    private RequestBody buildRequestBody(AdRequest adRequest) {
        String encpydata = null;
        JSONObject params = buildRequestJson(adRequest);
        if (params != null) {
            Logger.debug(LOG_TAG, "spliceRequestAdBody , params = " + params.toString());
            // 对params 加密
            encpydata = DigestUtils.encrypt(params.toString(), DigestUtils.DEFAULT_CIPHER,
                    DigestUtils.CIPHER_KEYS.get(DigestUtils.DEFAULT_CIPHER), DigestUtils.CIPHER_IVS.get
                            (DigestUtils.DEFAULT_CIPHER));
            Logger.debug(LOG_TAG, "spliceRequestAdBody , encpydata = " + encpydata);
        }
        if (encpydata == null) {
            return null;
        }
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        return RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), encpydata.getBytes());
    }

    /**
     * Builds the plaintext request. The device section is built after the top-level object exists,
     * because buildDeviceIds writes the "bid" field into that same top-level object.
     */
    private JSONObject buildRequestJson(AdRequest adRequest) {
        JSONObject requestJson = new JSONObject();
        requestJson.put("sdk_type", "reaper");
        requestJson.put("api_version", API_VERSION);
        requestJson.put("ua", userAgent);
        requestJson.put("browser_ua", userAgent);
        // Fixed version strings, sent unchanged with every request.
        requestJson.put("sdk_version_code", "42");
        requestJson.put("sdk_version", "21");

        requestJson.put("app", buildAppInfo(adRequest));
        // Passing requestJson lets buildDeviceIds add "bid" as a side effect. The device object
        // itself does not contain it.
        requestJson.put("device", buildDeviceInfo(requestJson));
        requestJson.put("network", buildNetworkInfo());

        // The adspaces array always holds exactly one entry, built from this request.
        requestJson.put("adspaces", buildAdspaces(adRequest));
        // Every request is sent with is_debug set to false, even in test mode.
        requestJson.put("is_debug", false);
        return requestJson;
    }

    /**
     * Maps Device's network enum to the integer codes sent as network_type. For example,
     * NETWORK_4G gives 4, and any other enum value gives 0.
     */
    private int getNetworkType() {
        int networkType = NETWORK_TYPE_UNKNOWN;
        Device.NetworkType result = Device.getNetworkType(context);
        switch (result) {
            case NETWORK_WIFI:
                networkType = NETWORK_TYPE_WIFI;
                break;
            case NETWORK_2G:
                networkType = NETWORK_TYPE_2G;
                break;
            case NETWORK_3G:
                networkType = NETWORK_TYPE_3G;
                break;
            case NETWORK_4G:
                networkType = 4;
                break;
        }
        return networkType;
    }

    /**
     * Reads the body text, decrypts it with the same cipher, key and IV used for the request, and
     * parses it as JSON. Each non-null element of "ads" is then passed to parseAd. An IOException
     * while reading is logged, and the builder is returned without a success flag being set.
     */
    private AdResponse convertResponse(AdRequest adRequest, Response response) {

        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder("huayi");
        try {
            ResponseBody body = response.body();
            // new String(byte[]) uses the platform default charset before decryption.
            String resBody = new String(body.bytes());

            Logger.debug(LOG_TAG, "resBody:" + resBody);
            String decodeData = DigestUtils.decrypt(resBody, DigestUtils.DEFAULT_CIPHER, DigestUtils.CIPHER_KEYS.get(DigestUtils.DEFAULT_CIPHER), DigestUtils.CIPHER_IVS.get
                    (DigestUtils.DEFAULT_CIPHER));
            Logger.debug(LOG_TAG, "resBody after decode:" + decodeData);
            JSONObject resJson = JSONObject.parseObject(decodeData);
            // A body that decrypts to nothing parseable ends as a failure with a plain message,
            // not the error_code JSON built below.
            if (resJson == null) return builder.setSucceed(false).setErrMsg("resBody is null").build();

            JSONArray adsJson = resJson.getJSONArray("ads");
            if (adsJson != null && !adsJson.isEmpty()) {
                for (int i = 0; i < adsJson.size(); i++) {
                    if (adsJson.get(i) != null) {
                        // Each element is cast to JSONObject. A non-object element throws
                        // ClassCastException, which the IOException catch here does not take.
                        AdInfo2 adInfo = parseAd(adRequest, (JSONObject) adsJson.get(i));
                        if (adInfo != null) {
                            Logger.debug(LOG_TAG, "adInfo = " + adInfo.toString());
                            builder.addAdInfo(adInfo);
                        }
                    }
                }
            }

            // Runs when no ad was added, whether the server sent no ads or parseAd dropped all of
            // them. The server's own error_code and error_msg are copied into the message.
            if (builder.isEmpty()) {
                JSONObject errorJson = new JSONObject();
                String error_code = resJson.getString("error_code");
                String errorMsg = resJson.getString("error_msg");
                errorJson.put("error_code", error_code);
                errorJson.put("error_msg", errorMsg);
                // String.valueOf on a missing code yields "null". ErrorMessage.describe is then
                // called with that text.
                errorJson.put("errorMessage", ErrorMessage.describe("huayi", String.valueOf(error_code)));
                builder.setSucceed(false).setErrMsg(errorJson.toJSONString());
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
     * Turns one ad into an AdInfo2 from its first creative only. interaction_object sets a landing
     * link, and download_object, when it has a URL, overrides it with a download link. A creative
     * with neither link is kept only if its deeplink can be handled. After that, adm fills the
     * display fields and event_track fills the tracking lists. Returns null to drop the ad.
     */
    private AdInfo2 parseAd(AdRequest adRequest, JSONObject ad) {
        if (ad == null) return null;
        AdInfo2 adInfo = adRequest.createAdInfo("huayi");
        // The requested size is recorded before anything else, so even minimal ads can later fill
        // the size macros in resolveClickUrl.
        adInfo.putExtra(KEY_REQUEST_WIDTH, adRequest.getAdWidth());
        adInfo.putExtra(KEY_REQUEST_HEIGHT, adRequest.getAdHeight());
        String clickLink = null;
        String appDownLink = null;
        JSONArray creativeJson = ad.getJSONArray("creative");
        // Ads without any creative are dropped.
        if (creativeJson == null || creativeJson.size() == 0) return null;

        JSONObject creative = creativeJson.getJSONObject(0);
        // Kept for the event_track step, where "3" unlocks the download-related tracking codes
        // even for ads that are not download ads.
        String interaction_type = creative.getString("interaction_type");
        JSONObject jsonObject = creative.getJSONObject("interaction_object");
        if (jsonObject != null) {
            // Action type 1 is the landing case. download_object below may change it to 2.
            adInfo.setActionType(1);
            clickLink = jsonObject.getString("url");
            // getIntValue gives 0 when the field is missing, so url_type 0 means no conversion.
            int urlType = jsonObject.getIntValue(KEY_URL_TYPE);
            adInfo.putExtra(KEY_URL_TYPE, urlType);
            Logger.debug(LOG_TAG, "convertResponse url_type = " + urlType);
            // With url_type 2 the landing URL is also converted into a download link. That link is
            // used only as a fallback for the checks below.
            if (!TextUtils.isEmpty(clickLink) && urlType == 2) {
                appDownLink = UrlMacros.convertLandingUrl(clickLink);
            }

            if (!TextUtils.isEmpty(clickLink)) {
                adInfo.putExtra(KEY_AD_SCAN_URL, clickLink);
                adInfo.setClickUrl(clickLink);
            } else {
                clickLink = appDownLink;
            }
            // A deeplink enables deep linking but does not replace the click URL.
            String deepLink = jsonObject.getString("deeplink");
            if (!TextUtils.isEmpty(deepLink)) {
                adInfo.setDeepLinkUrl(deepLink);
                adInfo.setDeepLinkEnabled(true);
            }
        }
        // Reuses jsonObject for the download section. A non-empty URL here overrides the action
        // type and click URL set above.
        jsonObject = creative.getJSONObject("download_object");
        if (jsonObject != null) {
            appDownLink = jsonObject.getString("url");
            // An empty download URL leaves the ad as whatever the interaction section made it.
            if (!TextUtils.isEmpty(appDownLink)) {
                adInfo.setActionType(2);
                adInfo.putExtra(KEY_AD_DOWN_URL, appDownLink);
                adInfo.setClickUrl(appDownLink);
                // getBooleanValue gives false when the field is missing.
                adInfo.setOpenSilence(jsonObject.getBooleanValue("open_silence"));
                adInfo.setInstallSilence(jsonObject.getBooleanValue("install_silence"));
                String pkgName = jsonObject.getString("package_name");
                if (!TextUtils.isEmpty(pkgName)) {
                    adInfo.setAppPackageName(pkgName);
                    // Called only after the package name is set, so the app state is checked for
                    // the advertised package.
                    adInfo.updateAppState(context);
                }
            }
        }
        // Runs only when the ad has neither a landing nor a download link. It is kept only if a
        // deeplink exists and IntentResolver finds something on the device that can handle it.
        if (TextUtils.isEmpty(clickLink) && TextUtils.isEmpty(appDownLink)) {
            clickLink = adInfo.getDeepLinkUrl();
            if (TextUtils.isEmpty(clickLink) || !IntentResolver.canHandleAction(context, clickLink)) {
                Logger.error(LOG_TAG, "only deepLinkUrl,but not resolveAction");
                return null;
            }
        }
        JSONObject admJson = creative.getJSONObject("adm");
        if (admJson != null) {
            // The creative style drives two lookups: mapInteractionType gives the interaction type
            // and mapActionType gives the content type. Unknown styles give -1 for both.
            int creativeType = admJson.getIntValue("style");
            adInfo.setInteractionType(mapInteractionType(creativeType));
            adInfo.setContentType(mapActionType(creativeType));
            // "nativ" is the key name as this code reads it from the payload.
            JSONObject nativeJson = admJson.getJSONObject("nativ");
            if (nativeJson != null) {
                JSONObject titleJson = nativeJson.getJSONObject("title");
                if (titleJson != null) {
                    adInfo.setTitle(titleJson.getString("text"));
                }
                String text = nativeJson.getString("desc");
                if (!TextUtils.isEmpty(text)) {
                    adInfo.setDesc(text);
                }
                String source = nativeJson.getString("source");
                if (!TextUtils.isEmpty(source)) {
                    adInfo.setSource(source);
                }
                String buttonText = nativeJson.getString("buttonTxt");
                if (!TextUtils.isEmpty(buttonText)) {
                    adInfo.setBtnText(buttonText);
                }
                JSONArray imgsJson = nativeJson.getJSONArray("imgList");
                if (imgsJson != null && imgsJson.size() > 0) {
                    List<String> images = new ArrayList<>();
                    for (Object o : imgsJson) {
                        if (o instanceof JSONObject) {
                            JSONObject imgJson = (JSONObject) o;
                            String url = imgJson.getString("url");
                            // Entries without a URL are skipped entirely. An entry with an unknown
                            // type is still added as a material, without setType being called.
                            if (TextUtils.isEmpty(url)) {
                                continue;
                            }
                            int width = imgJson.getIntValue("width");
                            int height = imgJson.getIntValue("height");
                            int type = imgJson.getIntValue("type");
                            String md5 = imgJson.getString("md5");
                            AdInfo2.AdMaterial material = new AdInfo2.AdMaterial(url, width, height);
                            if (!TextUtils.isEmpty(md5)) {
                                material.setMd5(md5);
                            }
                            switch (type) {
                                case IMAGE_TYPE_IMAGE:
                                    images.add(url);
                                    // Called for every main image, so when there are several, the
                                    // size of the last one wins.
                                    adInfo.setImageSize(width, height);
                                    material.setType(0);
                                    break;
                                case IMAGE_TYPE_ICON:
                                    adInfo.setAppIconUrl(url);
                                    material.setType(1);
                                    break;
                                case IMAGE_TYPE_LOGO:
                                    adInfo.setLogoUrl(url);
                                    material.setType(2);
                                    break;
                            }
                            adInfo.addMaterial(material);
                        }
                    }
                    // Exactly one main image becomes the single image URL. Any other count,
                    // including zero when only icon or logo entries came back, sets the list
                    // instead.
                    if (images.size() == 1) {
                        adInfo.setImageUrl(images.get(0));
                    } else {
                        adInfo.setImageUrls(images);
                    }
                }
            }
        }
        // Sorts the tracking entries into one list per event and stores them as extras. An entry's
        // event_type either names a single event or is the composite code, whose URL is a template
        // to be filled once per event.
        JSONArray eventPVJson = creative.getJSONArray("event_track");
        if (eventPVJson != null && eventPVJson.size() > 0) {
            List<String> showUrls = new ArrayList<>();
            List<String> clickUrls = new ArrayList<>();
            List<String> startDownloadUrls = new ArrayList<>();
            List<String> downloadedUrls = new ArrayList<>();
            List<String> installedUrls = new ArrayList<>();
            List<String> activeUrls = new ArrayList<>();
            List<String> startInstalledUrls = new ArrayList<>();
            List<String> spare9Urls = new ArrayList<>();
            List<String> openUrls = new ArrayList<>();
            List<String> closeUrls = new ArrayList<>();
            for (Object o : eventPVJson) {
                if (o instanceof JSONObject) {
                    JSONObject eventPVObj = (JSONObject) o;
                    String eventCode = eventPVObj.getString("event_type");
                    int urlType = eventPVObj.getIntValue(KEY_URL_TYPE);
                    String notifyUrl = eventPVObj.getString("notify_url");
                    String plat = eventPVObj.getString("plat");
                    // Vendor macros are filled in at parse time, before the URL is stored. Click
                    // coordinates are filled later, in replaceMacros.
                    if (PLATFORM_ADMASTER.equals(plat)) {
                        notifyUrl = UrlMacros.replaceAdMasterMacros(context, notifyUrl);
                    } else if (PLATFORM_MIAOZHEN.equals(plat)) {
                        notifyUrl = UrlMacros.replaceMiaozhenMacros(context, notifyUrl);
                    }

                    // url_type 2 tracking URLs go through UrlMacros.convertTrackUrl before they
                    // are split by event.
                    if (urlType == 2) {
                        notifyUrl = UrlMacros.convertTrackUrl(notifyUrl);
                    }

                    // A composite URL is copied once per event, with the placeholder replaced by
                    // that event's code. For example, "t?e=__EVENTTYPE__" becomes "t?e=1" for
                    // show, "t?e=2" for click and "t?e=11" for close.
                    if (EVENT_CODE_COMPOSITE.equals(eventCode)) {
                        if (!TextUtils.isEmpty(notifyUrl)) {
                            showUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_SHOW));
                            clickUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_CLICK));
                            // The download-stage copies are made only for download ads, or when
                            // the creative's interaction_type is "3".
                            if (adInfo.isDownloadAd() || "3".equals(interaction_type)) {
                                startDownloadUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_START_DOWNLOAD));
                                downloadedUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_DOWNLOADED));
                                installedUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_INSTALLED));
                                activeUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_ACTIVE));
                                startInstalledUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_START_INSTALLED));
                                spare9Urls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_SPARE_9));
                                openUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_OPEN));
                            }
                            closeUrls.add(notifyUrl.replace(EVENT_TYPE_PLACEHOLDER, EVENT_CODE_CLOSE));
                        }
                    } else if (EVENT_CODE_SHOW.equals(eventCode)) {
                        showUrls.add(notifyUrl);
                    } else if (EVENT_CODE_CLICK.equals(eventCode)) {
                        clickUrls.add(notifyUrl);
                    } else if (EVENT_CODE_START_DOWNLOAD.equals(eventCode)) {
                        startDownloadUrls.add(notifyUrl);
                    } else if (EVENT_CODE_DOWNLOADED.equals(eventCode)) {
                        downloadedUrls.add(notifyUrl);
                    } else if (EVENT_CODE_INSTALLED.equals(eventCode)) {
                        installedUrls.add(notifyUrl);
                    } else if (EVENT_CODE_ACTIVE.equals(eventCode)) {
                        activeUrls.add(notifyUrl);
                    } else if (EVENT_CODE_START_INSTALLED.equals(eventCode)) {
                        startInstalledUrls.add(notifyUrl);
                    } else if (EVENT_CODE_SPARE_9.equals(eventCode)) {
                        spare9Urls.add(notifyUrl);
                    }
                }
            }

            // Every list is stored, even when empty, and reportEventByType treats an empty list as
            // nothing to send. The open and close lists are filled only from composite entries.
            adInfo.putExtra(KEY_SHOW_URLS, showUrls);
            adInfo.putExtra(KEY_CLICK_URLS, clickUrls);
            adInfo.putExtra(KEY_START_DOWNLOAD_URLS, startDownloadUrls);
            adInfo.putExtra(KEY_DOWNLOADED_URLS, downloadedUrls);
            adInfo.putExtra(KEY_START_INSTALLED_URLS, startInstalledUrls);
            adInfo.putExtra(KEY_INSTALLED_URLS, installedUrls);
            adInfo.putExtra(KEY_OPEN_URLS, openUrls);
            adInfo.putExtra(KEY_CLOSE_URLS, closeUrls);
            adInfo.putExtra(KEY_ACTIVE_URLS, activeUrls);
        }
        return adInfo;
    }

    /**
     * Records the HTTP status and reason phrase as a JSON message. For example, a 503 with reason
     * "Service Unavailable" gives {"httpResponseCode":503,"errMsg":"Service Unavailable"}. An
     * empty reason becomes "not define".
     */
    private AdResponse buildErrorResponse(AdRequest adRequest, Response response) throws IOException {
        int httpResponseCode = response.code();
        String msg = response.message();

        JSONObject errorJson = new JSONObject();
        errorJson.put("httpResponseCode", httpResponseCode);
        errorJson.put("errMsg", TextUtils.isEmpty(msg) ? "not define" : msg);
        AdResponse.AdResponseBuilder adResponseBuilder = adRequest.createResponseBuilder("huayi");
        return adResponseBuilder.setErrMsg(errorJson.toJSONString()).build();
    }

    /**
     * Built from a fresh builder rather than createResponseBuilder. The source name, request id,
     * position id and ad type are copied from the request by hand.
     */
    private AdResponse buildNoResponse(AdRequest adRequest) {
        AdResponse.AdResponseBuilder adResponseBuilder = new AdResponse.AdResponseBuilder();
        return adResponseBuilder.setAdSourceName("huayi").setRequestId(adRequest.getRequestId()).setPosId(adRequest.getAdPositionId()).setAdType(adRequest.getAdType()).setErrMsg("Request has no response.").build();
    }

    /**
     * Caching, direct download and reward video are all reported as unsupported.
     */
    @Override
    public boolean isCacheSupported() {
        return false;
    }

    @Override
    public boolean isDirectDownloadSupported() {
        return false;
    }

    @Override
    public boolean isRewardVideoSupported() {
        return false;
    }

    /**
     * No app key is used, since requests are identified by the app id inside the body.
     */
    @Override
    public String getAppKey() {
        return null;
    }

    /**
     * May block on the network: for download ads with url_type 1 or 2, resolveClickUrl calls the
     * link synchronously. The callback gets "" when no link was stored.
     */
    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback trackUrlCallback) throws Exception {
        String clickUrl = resolveClickUrl(adInfo);
        adInfo.setClickUrl(clickUrl);
        trackUrlCallback.onResult(clickUrl);
    }

    /**
     * Same path as handleClick. The result is resolved from the stored extras, whatever the ad's
     * deeplink is.
     */
    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback trackUrlCallback) throws Exception {
        String deeplinkUrl = resolveClickUrl(adInfo);
        adInfo.setClickUrl(deeplinkUrl);
        trackUrlCallback.onResult(deeplinkUrl);
    }

    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) {
        Logger.debug(LOG_TAG, "adEvent " + AdEvent.nameOf(adEvent) + " adInfo " + adInfo);
        return reportEventByType(adEvent, adInfo);
    }

    /**
     * Maps event numbers to stored extras. The pairs are 0 show, 1 click, 2 close, 10 start
     * download, 12 downloaded, 15 start install, 16 installed, 18 active and 19 open. Any other
     * number, or a missing or empty list, returns null without a request. The casts assume parseAd
     * stored lists of strings.
     */
    private TrackResult reportEventByType(int adEvent, AdInfo2 adInfo) {
        List<String> urls = null;
        switch (adEvent) {
            case 0:
                urls = (List<String>) adInfo.getExtra(KEY_SHOW_URLS);
                break;
            case 1:
                urls = (List<String>) adInfo.getExtra(KEY_CLICK_URLS);
                if (urls != null) {
                    // replaceMacros returns a new list, so the stored templates keep their
                    // placeholders and each click is filled with its own coordinates.
                    urls = replaceMacros(adInfo, urls);
                }
                break;
            case 2:
                urls = (List<String>) adInfo.getExtra(KEY_CLOSE_URLS);
                break;
            case 10:
                urls = (List<String>) adInfo.getExtra(KEY_START_DOWNLOAD_URLS);
                break;
            case 12:
                urls = (List<String>) adInfo.getExtra(KEY_DOWNLOADED_URLS);
                break;
            case 15:
                urls = (List<String>) adInfo.getExtra(KEY_START_INSTALLED_URLS);
                break;
            case 16:
                urls = (List<String>) adInfo.getExtra(KEY_INSTALLED_URLS);
                break;
            case 18:
                urls = (List<String>) adInfo.getExtra(KEY_ACTIVE_URLS);
                break;
            case 19:
                urls = (List<String>) adInfo.getExtra(KEY_OPEN_URLS);
                break;
        }
        if (urls == null || urls.size() == 0) {
            Logger.debug(LOG_TAG, "ignore event type " + AdEvent.nameOf(adEvent));
            return null;
        }

        TrackResult trackResult = sendTrackUrls(urls, adEvent);
        Logger.debug(LOG_TAG, "adInfo " + adInfo.getAdId() + " report event " + AdEvent.nameOf(adEvent) + " report succeed " + trackResult);
        return trackResult;
    }

    /**
     * Sends each non-empty URL and gathers one child result per URL. For example, ["", a, b] sends
     * a and b and adds two children. A URL whose first attempt reports no connection is tried
     * exactly once more, and only the second result is kept.
     */
    private TrackResult sendTrackUrls(List<String> urls, int adEvent) {
        if (urls == null) {
            return null;
        }

        TrackResult.Builder trackResultBuilder = new TrackResult.Builder();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            TrackResult result = sendTrackUrl(url, adEvent);
            if (!result.isAnyConnected()) {
                result = sendTrackUrl(url, adEvent);
            }
            trackResultBuilder.addChild(result);
        }
        return trackResultBuilder.build();
    }

    /**
     * OkHttp's Request.Builder defaults to GET, so this request has no body. The result starts as
     * not connected and becomes connected only on a 2xx reply.
     */
    private TrackResult sendTrackUrl(String url, int adEvent) {
        TrackResult.Builder trackResultBuilder = new TrackResult.Builder(url);
        trackResultBuilder.setConnect(false);
        Request postRequest = new Request.Builder()
                .addHeader("content-type", JSON_MEDIA_TYPE)
                .addHeader("User-Agent", userAgent)
                .url(url)
                .build();

        Response response = null;
        try {
            response = httpClient.newCall(postRequest).execute();
            if (response != null && response.isSuccessful()) {
                Logger.debug(LOG_TAG, url + " event report requestTrackUrl succeed adEvent is " + AdEvent.nameOf(adEvent));
                trackResultBuilder.setConnect(true);
            } else {
                Logger.debug(LOG_TAG, "Event report requestTrackUrl failed adEvent is " + AdEvent.nameOf(adEvent));
                trackResultBuilder.setMsg(response.message()).setCode(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "report event failed " + e.toString());
            // Network failures are recorded with code "-1" and message "no net", and the exception
            // text goes into the body.
            trackResultBuilder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return trackResultBuilder.build();
    }

    /**
     * Reports one download-stage conversion to the stored download URL. It needs both the click id
     * and that URL, otherwise it returns a not-connected result without sending anything. Events
     * 10, 12 and 16 map to action ids 5, 6 and 7, and any other event gives -1.
     */
    private TrackResult reportAppDownloadEvent(AdInfo2 adInfo, int adEvent) {
        TrackResult.Builder trackResultBuilder = new TrackResult.Builder();
        trackResultBuilder.setConnect(false);

        String clickId = (String) adInfo.getExtra(KEY_APP_DOWNLOAD_ID);
        String serviceUrl = (String) adInfo.getExtra(KEY_AD_DOWN_URL);
        if (TextUtils.isEmpty(clickId)) {
            trackResultBuilder.setMsg("app download ad click id is null");
            Logger.error(LOG_TAG, "app download ad click id is null");
            return trackResultBuilder.build();
        }
        if (TextUtils.isEmpty(serviceUrl)) {
            trackResultBuilder.setMsg("app download ad click conversion_link is null");
            Logger.error(LOG_TAG, "app download ad click conversion_link is null");
            return trackResultBuilder.build();
        }

        int actionId = -1;
        switch (adEvent) {
            case 10:
                actionId = 5;
                break;
            case 12:
                actionId = 6;
                break;
            case 16:
                actionId = 7;
                break;
            default:
                break;
        }

        // For example, event 12 with click id "abc" turns __ACTION_ID__ into 6 and __CLICK_ID__
        // into abc.
        String url = serviceUrl.replace("__ACTION_ID__", String.valueOf(actionId)).replace("__CLICK_ID__", clickId);
        // The host is recorded before sending, so a failed result still shows where the request
        // went.
        trackResultBuilder.setHostFromUrl(url);
        Request postRequest = new Request.Builder()
                .addHeader("content-type", JSON_MEDIA_TYPE + ";" + "charset:utf-8")
                .url(url)
                .build();

        Response response = null;
        try {
            response = httpClient.newCall(postRequest).execute();
            if (response != null && response.isSuccessful()) {
                JSONObject jsonObject = JSONObject.parseObject(response.body().string());
                // getIntValue returns 0 when "ret" is missing, so a reply without that field
                // counts as success.
                int ret = jsonObject.getIntValue("ret");
                String msg = jsonObject.getString("msg");
                trackResultBuilder.setCode(String.valueOf(ret)).setMsg(msg);
                if (ret == 0) {
                    trackResultBuilder.setConnect(true);
                    Logger.debug(LOG_TAG, "report app download event " + AdEvent.nameOf(adEvent) + " success " + clickId);
                } else {
                    Logger.error(LOG_TAG, "report app download event " + AdEvent.nameOf(adEvent) + " failed " + clickId + ", ret:" + ret + " msg:" + msg);
                }
            } else {
                // The error body is read into the result before finally closes the response.
                trackResultBuilder.setCode(String.valueOf(response.code())).setMsg(response.message()).setBody(response.body().string());
                Logger.error(LOG_TAG, "report app download event " + AdEvent.nameOf(adEvent) + " failed " + clickId);
            }
        } catch (IOException e) {
            trackResultBuilder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        return trackResultBuilder.build();
    }

    /**
     * Token inside composite tracking URLs. parseAd replaces it with one of the event codes below.
     */
    public static final String EVENT_TYPE_PLACEHOLDER = "__EVENTTYPE__";

    /**
     * This code marks a template URL, which parseAd expands into several events instead of one.
     */
    public static final String EVENT_CODE_COMPOSITE = "0";

    /**
     * String event codes as they appear in event_type. They are also substituted into composite
     * templates.
     */
    public static final String EVENT_CODE_SHOW = "1";
    public static final String EVENT_CODE_CLICK = "2";
    public static final String EVENT_CODE_START_DOWNLOAD = "3";
    public static final String EVENT_CODE_DOWNLOADED = "4";
    public static final String EVENT_CODE_INSTALLED = "5";
    public static final String EVENT_CODE_ACTIVE = "6";
    public static final String EVENT_CODE_SPARE_7 = "7";
    public static final String EVENT_CODE_START_INSTALLED = "8";
    public static final String EVENT_CODE_SPARE_9 = "9";
    public static final String EVENT_CODE_OPEN = "10";
    public static final String EVENT_CODE_CLOSE = "11";

    /**
     * Fills touch-coordinate macros in click tracking URLs, in both the %%NAME%% and __NAME__
     * spellings. Any coordinate missing from the touch info, or all of them when it is null,
     * becomes -999. For example, downX 120 and no upX turn "dx=__DOWN_X__&ux=%%UPX%%" into
     * "dx=120&ux=-999".
     */
    private List<String> replaceMacros(AdInfo2 adInfo, List<String> urls) {
        Map<String, Object> extrasMap = adInfo.getTouchInfo();
        int downX = -999;
        int downY = -999;
        int upX = -999;
        int upY = -999;
        if (extrasMap != null) {
            // The casts expect Integer values in the touch map.
            downX = extrasMap.containsKey("downX") ? (Integer) extrasMap.get("downX") : -999;
            downY = extrasMap.containsKey("downY") ? (Integer) extrasMap.get("downY") : -999;
            upX = extrasMap.containsKey("upX") ? (Integer) extrasMap.get("upX") : -999;
            upY = extrasMap.containsKey("upY") ? (Integer) extrasMap.get("upY") : -999;
        }

        List<String> relaceUrls = new ArrayList<>();
        for (String url : urls) {
            String replaceUrl = url
                    .replace("%%DOWNX%%", String.valueOf(downX))
                    .replace("%%DOWNY%%", String.valueOf(downY))
                    .replace("%%UPX%%", String.valueOf(upX))
                    .replace("%%UPY%%", String.valueOf(upY))
                    .replace("__DOWN_X__", String.valueOf(downX))
                    .replace("__DOWN_Y__", String.valueOf(downY))
                    .replace("__UP_X__", String.valueOf(upX))
                    .replace("__UP_Y__", String.valueOf(upY));
            relaceUrls.add(replaceUrl);
        }
        return relaceUrls;
    }

    /**
     * Picks the download link for action type 2 and the landing link otherwise. Returns "" when
     * none is stored. Otherwise it fills the size and coordinate macros, and for download ads with
     * url_type 1 or 2 it swaps the link for the result of resolveRedirectUrl.
     */
    private String resolveClickUrl(AdInfo2 adInfo) {
        String clickUrl;
        if (adInfo.getActionType() == 2) {
            clickUrl = (String) adInfo.getExtra(KEY_AD_DOWN_URL);
        } else {
            clickUrl = (String) adInfo.getExtra(KEY_AD_SCAN_URL);
        }
        if (TextUtils.isEmpty(clickUrl)) {
            Logger.error(LOG_TAG, "[requestUrlInner] click_link is null");
            return "";
        } else {
            //替换huayi sdk的macro
            clickUrl = clickUrl
                    .replace("__REQ_WIDTH__", String.valueOf(adInfo.getExtra(KEY_REQUEST_WIDTH)))
                    .replace("__REQ_HEIGHT__", String.valueOf(adInfo.getExtra(KEY_REQUEST_HEIGHT)))
                    .replace("__WIDTH__", String.valueOf(adInfo.getExtra(KEY_REQUEST_WIDTH)))
                    .replace("__HEIGHT__", String.valueOf(adInfo.getExtra(KEY_REQUEST_HEIGHT)));
            //获取坐标信息
            Map<String, Object> extrasMap = adInfo.getTouchInfo();
            // Same -999 defaults as replaceMacros, so click links and click tracking carry the
            // same coordinates for a missing touch.
            int downX = -999;
            int downY = -999;
            int upX = -999;
            int upY = -999;
            if (extrasMap != null) {
                downX = extrasMap.containsKey("downX") ? (Integer) extrasMap.get("downX") : -999;
                downY = extrasMap.containsKey("downY") ? (Integer) extrasMap.get("downY") : -999;
                upX = extrasMap.containsKey("upX") ? (Integer) extrasMap.get("upX") : -999;
                upY = extrasMap.containsKey("upY") ? (Integer) extrasMap.get("upY") : -999;
            }
            //替换坐标
            clickUrl = clickUrl
                    .replace("%%DOWNX%%", String.valueOf(downX))
                    .replace("%%DOWNY%%", String.valueOf(downY))
                    .replace("%%UPX%%", String.valueOf(upX))
                    .replace("%%UPY%%", String.valueOf(upY))
                    .replace("__DOWN_X__", String.valueOf(downX))
                    .replace("__DOWN_Y__", String.valueOf(downY))
                    .replace("__UP_X__", String.valueOf(upX))
                    .replace("__UP_Y__", String.valueOf(upY));
            Logger.debug(LOG_TAG, "requestUrlInner " + clickUrl);
            //判断是否需要解析url
            int urlType = 0;
            // Any value that is not an Integer, including a missing one, is treated as url_type 0,
            // and the link is returned without resolution.
            Object object = adInfo.getExtra(KEY_URL_TYPE);
            if (object instanceof Integer) {
                urlType = (Integer) object;
            }
            Logger.debug(LOG_TAG, "requestUrlInner url_type = " + object);
            // Only download ads are resolved. A landing link with url_type 1 is returned as filled
            // in.
            if (adInfo.getActionType() == 2 && (urlType == 1 || urlType == 2)) {
                return resolveRedirectUrl(clickUrl, adInfo);
            }
            return clickUrl;
        }
    }

    /**
     * Calls the click link and reads the real link from its JSON reply. A 200 reply for a download
     * ad gives data.dstlink, which is stored as the real click URL. The data.clickid value is
     * stored and immediately reported as a start-download conversion. Returns "" on a failed call,
     * an empty body or a missing data object. It can return null when data has no dstlink.
     */
    private String resolveRedirectUrl(String url, AdInfo2 adInfo) {
        Logger.debug(LOG_TAG, "requestAdDetailUrl " + url);
        String clikckUrl = "";
        Request postGetRequest = new Request.Builder()
                .addHeader("content-type", JSON_MEDIA_TYPE + ";" + "charset:utf-8")
                .url(url)
                .build();
        Closeable closeable = null;
        try {
            // Blocks the calling thread. handleClick and handleDownloadClick reach this method
            // synchronously.
            Response httpResponse = httpClient.newCall(postGetRequest).execute();
            closeable = httpResponse;
            if (httpResponse != null && httpResponse.isSuccessful()) {
                Logger.debug(LOG_TAG, "adInfo requestAdDetailUrl response success code " + httpResponse.code());
                int responseCode = httpResponse.code();
                if (adInfo.getActionType() == 1 && responseCode == 302) {
                    Logger.debug(LOG_TAG, "adInfo" + " get action type is browser and code is 302");
                    clikckUrl = httpResponse.body().string();
                    Logger.debug(LOG_TAG, "browser url " + clikckUrl);
                } else if (adInfo.getActionType() == 2 && responseCode == 200) {
                    Logger.debug(LOG_TAG, "adInfo" + " get action type is download and code is 200");
                    String response = httpResponse.body().string();
                    if (TextUtils.isEmpty(response)) {
                        return "";
                    }
                    JSONObject responseJson = JSONObject.parseObject(response);
                    if (responseJson == null) return clikckUrl;
                    responseJson.getIntValue("ret");
                    JSONObject dataJsonObject = responseJson.getJSONObject("data");
                    if (dataJsonObject == null) return clikckUrl;
                    clikckUrl = dataJsonObject.getString("dstlink");
                    if (!TextUtils.isEmpty(clikckUrl)) {
                        // set realClickUrl
                        adInfo.setRealClickUrl(clikckUrl);
                    }
                    // The click id has to be stored before reportAppDownloadEvent runs, because
                    // that method reads it back from the extras.
                    String clickId = dataJsonObject.getString("clickid");
                    if (!TextUtils.isEmpty(clickId)) {
                        // set clickId
                        adInfo.putExtra(KEY_APP_DOWNLOAD_ID, clickId);
                        // Event 10 maps to action id 5 there. The report runs synchronously on
                        // this thread, and its result is not used here.
                        reportAppDownloadEvent(adInfo, 10);
                    }
                }
            } else if (httpResponse != null) {
                String msg = "requestAdDetailUrl fail response get code " + httpResponse.code() + " msg " + httpResponse.message();
                Logger.error(LOG_TAG, msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The response is closed through the Closeable reference on every path, including the
            // early returns above.
            IoUtils.closeQuietly(closeable);
        }
        return clikckUrl;
    }

    /**
     * app_version carries the version code string, not the version name. Channel, category and
     * keywords are sent as empty strings.
     */
    private JSONObject buildAppInfo(AdRequest adRequest) {
        JSONObject appJson = new JSONObject();
        appJson.put("app_id", adRequest.getAppId());
        appJson.put("app_name", appName);
        appJson.put("package_name", packageName);
        appJson.put("app_version", appVersionCode);
        appJson.put("channel_id", "");
        appJson.put("category", "");
        appJson.put("app_keywords", "");
        return appJson;
    }

    /**
     * Takes the top-level request object only so buildDeviceIds can write "bid" into it. os_type
     * and device_type are fixed at 2, and orientation is 1 for portrait and 2 for landscape.
     */
    private JSONObject buildDeviceInfo(JSONObject params) {

        JSONObject deviceJson = new JSONObject();
        deviceJson.put("device_id", buildDeviceIds(params));
        deviceJson.put("os_type", 2);
        deviceJson.put("os_version", Device.getOsVersion());
        deviceJson.put("brand", Device.getBrand());
        deviceJson.put("model", Device.getModel());
        deviceJson.put("channel", Device.getChannel());
        deviceJson.put("device_type", 2);
        deviceJson.put("language", Device.getLanguage());
        deviceJson.put("screen_width", Device.getScreenWidth(context));
        deviceJson.put("screen_height", Device.getScreenHeight(context));
        deviceJson.put("screen_height", Device.getScreenHeight(context));
        // The cast drops the fraction, so a density of 2.75 is sent as 2.
        deviceJson.put("screen_density", (int) Device.getDensity(context));
        deviceJson.put("screen_orientation", !Device.isLandscape(context) ? 1 : 2);
        deviceJson.put("jailbreaked", false);
        return deviceJson;
    }

    /**
     * Adds an id entry for each non-empty source, in this order: OAID, IMSI, Android id, and the
     * IMEI twice, as lowercase MD5 and as lowercase SHA-256. Each id added is also appended to
     * forSha, which seeds the request's "bid".
     */
    private JSONArray buildDeviceIds(JSONObject params) {
        JSONArray deviceIdsJson = new JSONArray();
        String forSha = "";

        String oaid = Device.getOaid(context);
        if (!TextUtils.isEmpty(oaid)) {
            DeviceIdInfo oaidInfo = new DeviceIdInfo();
            oaidInfo.deviceId = oaid;
            oaidInfo.deviceIdType = DeviceIdInfo.DEVICE_ID_TYPE_OAID;
            oaidInfo.hashType = DeviceIdInfo.HASH_TYPE_NONE;
            forSha += oaidInfo.deviceId;
            deviceIdsJson.add(oaidInfo.toJson());
        }
        String imsi = Device.getImsi(context);
        if (!TextUtils.isEmpty(imsi)) {
            DeviceIdInfo imsiInfo = new DeviceIdInfo();
            imsiInfo.deviceId = imsi;
            imsiInfo.deviceIdType = DeviceIdInfo.DEVICE_ID_TYPE_IMSI;
            imsiInfo.hashType = DeviceIdInfo.HASH_TYPE_NONE;
            forSha += imsiInfo.deviceId;
            deviceIdsJson.add(imsiInfo.toJson());
        }
        String androidId = Device.getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            DeviceIdInfo androidIdInfo = new DeviceIdInfo();
            androidIdInfo.deviceId = androidId;
            androidIdInfo.deviceIdType = DeviceIdInfo.DEVICE_ID_TYPE_ANDROID_ID;
            androidIdInfo.hashType = DeviceIdInfo.HASH_TYPE_NONE;
            forSha += androidIdInfo.deviceId;
            deviceIdsJson.add(androidIdInfo.toJson());
        }
        String m1 = Device.getImei(context);
        Logger.debug(LOG_TAG, "m1 = " + m1);
        if (!TextUtils.isEmpty(m1)) {
            String m1Imei = DigestUtils.md5(m1);
            if (m1Imei != null) {
                m1Imei = m1Imei.toLowerCase();
                DeviceIdInfo imeiInfo = new DeviceIdInfo();
                imeiInfo.deviceId = m1Imei;
                imeiInfo.deviceIdType = DeviceIdInfo.DEVICE_ID_TYPE_IMEI;
                imeiInfo.hashType = DeviceIdInfo.HASH_TYPE_NONE;
                forSha += imeiInfo.deviceId;
                deviceIdsJson.add(imeiInfo.toJson());
            }
        }
        // Checks the same IMEI again, so one IMEI gives both an MD5 entry and a SHA-256 entry,
        // each under its own type.
        if (!TextUtils.isEmpty(m1)) {
            String shaM1 = DigestUtils.sha256(m1);
            if (shaM1 != null) {
                shaM1 = shaM1.toLowerCase();
                DeviceIdInfo shaInfo = new DeviceIdInfo();
                shaInfo.deviceId = shaM1;
                shaInfo.deviceIdType = DeviceIdInfo.DEVICE_ID_TYPE_SHA;
                shaInfo.hashType = DeviceIdInfo.HASH_TYPE_NONE;
                forSha += shaInfo.deviceId;
                deviceIdsJson.add(shaInfo.toJson());
            }
        }
        // Appending System.nanoTime() makes bid differ on every request, even from the same
        // device. With only Android id "a1" and nanoTime 123, bid is md5("a1123").
        params.put("bid", DigestUtils.md5(forSha + System.nanoTime()));
        return deviceIdsJson;
    }

    /**
     * Builds the network section: IP, network type, an is_abroad flag read from a system property,
     * and carrier fields derived from the IMSI.
     */
    private JSONObject buildNetworkInfo() {
        JSONObject networkJson = new JSONObject();
        networkJson.put("ip", Device.getIpAddress(context));
        networkJson.put("network_type", getNetworkType());
        String isabroad = Device.getProperty("persist.qiku.operators.isabroad", "0");
        try {
            // A property value that is not a number makes Integer.valueOf throw. The catch then
            // sends 0 instead.
            networkJson.put("is_abroad", Integer.valueOf(isabroad));
        } catch (Exception e) {
            networkJson.put("is_abroad", 0);
        }
        String imsi = Device.getImsi(context);
        if (!TextUtils.isEmpty(imsi)) {
            int carrierId = getCarrierId(imsi);
            networkJson.put("carrier_id", carrierId);
            // real_carrier_id carries the whole IMSI string. carrier_id is only the code derived
            // from its prefix.
            networkJson.put("real_carrier_id", imsi);
        } else {
            networkJson.put("carrier_id", 0);
            networkJson.put("real_carrier_id", "");
        }
        return networkJson;
    }

    /**
     * Builds a one-element adspaces array for the request. Splash requests (adspace type 2) ask
     * for the full screen size, and every other type asks for the requested ad size.
     */
    private JSONArray buildAdspaces(AdRequest adRequest) {
        JSONArray adspacesJson = new JSONArray();
        JSONObject adsapce = new JSONObject();
        adsapce.put("adspace_id", adRequest.getAdPositionId());
        int adspaceType = getAdspaceType(adRequest);
        adsapce.put("adspace_type", adspaceType);
        adsapce.put("allowed_html", false);
        // An unrecognised ad type gives adspace_type -1 and takes the requested-size branch.
        if (adspaceType == 2) {
            adsapce.put("width", Device.getScreenWidth(context));
            adsapce.put("height", Device.getScreenHeight(context));
        } else {
            adsapce.put("width", adRequest.getAdWidth());
            adsapce.put("height", adRequest.getAdHeight());
        }
        adsapce.put("impression_num", 1);
        adsapce.put("open_type", 0);
        ArrayList<Integer> intereactionTypes = new ArrayList<>();
        intereactionTypes.add(2);
        intereactionTypes.add(3);
        intereactionTypes.add(7);
        adsapce.put("interaction_type", intereactionTypes);
        adsapce.put("asset", buildAssetTypes());
        adsapce.put("adspace_position", 0);
        adsapce.put("rec_type", 0);
        adsapce.put("keywords", "");
        adsapce.put("page_id", "");
        adsapce.put("session_data", "");
        adsapce.put("impression_time", 8);

        adspacesJson.add(adsapce);
        return adspacesJson;
    }

    /**
     * Maps the ad type string to adspace_type: banner_adv 1, openapp_adv 2, insert_adv 3,
     * original_adv 4, and -1 for anything else, including null.
     */
    private int getAdspaceType(AdRequest adRequest) {
        String slotId = adRequest.getAdType();
        if ("banner_adv".equals(slotId)) {
            return 1;
        } else if ("openapp_adv".equals(slotId)) {
            return 2;
        } else if ("insert_adv".equals(slotId)) {
            return 3;
        } else if ("original_adv".equals(slotId)) {
            return 4;
        } else {
            return -1;
        }
    }

    private ArrayList<Integer> buildAssetTypes() {
        ArrayList<Integer> assetTypes = new ArrayList<>();
        assetTypes.add(ASSET_TYPE_TITLE);
        assetTypes.add(ASSET_TYPE_DESCRIPTION);
        assetTypes.add(ASSET_TYPE_IMAGE);
        assetTypes.add(ASSET_TYPE_ICON);
        return assetTypes;
    }

    /**
     * Matches the first five IMSI digits against fixed prefix lists. For example, "46001..." gives
     * CARRIER_UNICOM, and an unlisted prefix or null gives 0.
     */
    private static int getCarrierId(String imsi) {
        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                return CARRIER_CMCC;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                return CARRIER_UNICOM;
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                return CARRIER_TELECOM;
            }
        }
        return 0;
    }

    /**
     * Maps adm style to the AdInfo2 interaction type. For example, style 1 gives 2, style 12 gives
     * 5, styles 11, 13 to 16 and 21 give 3, and anything else gives -1.
     */
    private int mapInteractionType(int type) {
        switch (type) {
            case 1:
                return 2;
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
                return 3;
            case 12:
                return 5;
            case 21:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * The result is used for setContentType. For example, style 13 gives 1, style 16 gives 4,
     * styles 12 and 21 both give 7, and unknown styles give -1.
     */
    private int mapActionType(int type) {
        switch (type) {
            case 1:
                return 5;
            case 11:
                return 6;
            case 12:
                return 7;
            case 13:
                return 1;
            case 14:
                return 2;
            case 15:
                return 3;
            case 16:
                return 4;
            case 21:
                return 7;
            default:
                return -1;
        }
    }

    /**
     * One entry of the device_id array. buildDeviceIds fills the three public fields directly and
     * serializes them with toJson.
     */
    public static class DeviceIdInfo {

        public static final int DEVICE_ID_TYPE_UNKNOWN = 0;
        public static final int DEVICE_ID_TYPE_IMEI = 1;
        public static final int DEVICE_ID_TYPE_MEID = 2;
        public static final int DEVICE_ID_TYPE_OAID = 3;
        public static final int DEVICE_ID_TYPE_ANDROID_ID = 4;
        public static final int DEVICE_ID_TYPE_GAID = 5;
        public static final int DEVICE_ID_TYPE_MAC = 6;
        public static final int DEVICE_ID_TYPE_SERIAL = 7;
        public static final int DEVICE_ID_TYPE_IMSI = 8;
        public static final int DEVICE_ID_TYPE_SHA = 9;

        public static final int HASH_TYPE_NONE = 0;
        public static final int HASH_TYPE_MD5 = 1;
        public static final int HASH_TYPE_SHA1 = 2;
        public static final int HASH_TYPE_SHA256 = 3;

        public String deviceId;
        public int deviceIdType;
        public int hashType;

        /**
         * Reads the same three keys that toJson writes. Each field has its own try, so a failure
         * on one still lets the others be read.
         */
        public void parseFrom(JSONObject info) {
            try {
                deviceId = info.getString("device_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                deviceIdType = info.getIntValue("device_id_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hashType = info.getIntValue("hash_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A null id is written as an empty string, so the device_id key is always present.
         */
        public JSONObject toJson() {
            JSONObject info = new JSONObject();
            try {
                info.put("device_id", deviceId == null ? "" : deviceId);
                info.put("device_id_type", deviceIdType);
                info.put("hash_type", hashType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }
    }
}
