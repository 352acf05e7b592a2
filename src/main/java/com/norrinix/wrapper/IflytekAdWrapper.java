/*
 * Adapts one remote ad network's JSON protocol to the shared wrapper interface. init caches the
 * app's identity; requestAdSync builds a JSON body of slot, device, app and location data, POSTs
 * it over HTTPS, and turns the first ad in the reply into an AdInfo2 inside an AdResponse.
 * requestAdAsync runs the same path on the executor through RequestTask. URLs parsed from the
 * reply are stored as extras on the AdInfo2, and later handleClick, handleDownloadClick and
 * onEvent read them back, fill in placeholders and fire them as GET requests. init must run first,
 * because building the body reads appContext and the cached static app fields.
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
import com.norrinix.common.utils.Md5Utils;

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

public class IflytekAdWrapper extends ISDKWrapper {

    /**
     * Keys a caller sets in AdRequest extras, with String values, to add a "geo" field to the
     * request. Both must be present and non-empty, or the location is left out.
     */
    public static final String GPS_LAT_KEY = "iflytek_gps_lat";
    public static final String GPS_LON_KEY = "iflytek_gps_lon";

    private static final String TAG = "IflytekSDKWrapper";

    /**
     * Sent as the X-protocol-ver header and also returned by getSdkVersion, so changing it changes
     * both.
     */
    private static final String PROTOCOL_VERSION = "2.0";
    private static final String SCHEME = "https";
    private static final String HOST = "ws.voiceads.cn";
    /**
     * buildRequestUrl joins this as path segments after SCHEME and HOST; addPathSegments splits on
     * "/", so this becomes two segments.
     */
    private static final String AD_REQUEST_PATH = "ad/request";

    private static final String JSON_MEDIA_TYPE = "application/json;charset=utf-8";

    /**
     * Extra keys under which values parsed from the reply are stored on each AdInfo2.
     * parseAdObject and requestDeepLinkUrl write them, and buildClickUrl, dispatchEvent and
     * getTrackUrls read them back, so both sides must use the same key.
     */
    private static final String AD_SCAN_URL_KEY = "iflytek_ad_scan_url";
    private static final String AD_DOWN_URL_KEY = "iflytek_ad_down_url";
    private static final String SHOW_URLS_KEY = "iflytek_show_urls";
    private static final String CLICK_URLS_KEY = "iflytek_click_urls";
    private static final String START_DOWNLOAD_URLS_KEY = "iflytek_start_download_urls";
    private static final String DOWNLOADED_URLS_KEY = "iflytek_downloaded_urls";
    private static final String START_INSTALLED_URLS_KEY = "iflytek_start_installed_urls";
    private static final String INSTALLED_URLS_KEY = "iflytek_installed_urls";
    private static final String AD_CLICK_URL_KEY = "iflytek_ad_click_url";
    private static final String REQUEST_WIDTH_KEY = "iflytek_request_width";
    private static final String REQUEST_HEIGHT_KEY = "iflytek_request_height";
    /**
     * Filled by requestDeepLinkUrl from the click-resolve reply, then substituted for __CLICK_ID__
     * in the download and install tracking URLs.
     */
    private static final String APP_DOWNLOAD_ID_KEY = "iflytek_app_download_id";
    /**
     * Set only when an ad's download_type is 1. Its presence makes buildClickUrl resolve a
     * non-redirect click link through requestDeepLinkUrl instead of returning it directly.
     */
    private static final String AD_APP_ACTION_KEY = "iflytek_ad_app_action";

    /**
     * Static, so every instance shares them and each successful init overwrites them. They stay
     * null until loadAppInfo finds the package.
     */
    private static String appVersionName;
    private static String appVersionCode;
    private static String appName;
    private static String appPackageName;
    private static String userAgent;

    private Context appContext;
    private PackageManager packageManager;

    /**
     * Both come from shared providers in the constructor; the wrapper neither creates nor shuts
     * them down.
     */
    private OkHttpClient httpClient;
    private ExecutorService executor;

    public IflytekAdWrapper() {
        httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getSingleThreadPool();
    }

    @Override
    public void init(Context context, Map<String, Object> config) {
        // The config map is not read; only the context is used.
        loadAppInfo(context);
    }

    private void loadAppInfo(Context context) {
        // A null context leaves appContext and the static app fields as an earlier init left them,
        // or null.
        if (context == null) {
            return;
        }

        appContext = context;

        PackageInfo packageInfo = null;
        PackageManager pm = appContext.getPackageManager();

        try {
            // Flags 0 asks for the basic package info only, which is enough for the version name
            // and code.
            packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // On a missing package the fields below stay unset, but appContext has already been
        // assigned above.
        if (packageInfo == null) {
            return;
        }

        //版本号
        appVersionName = packageInfo.versionName;
        // versionCode is the int form of the version, turned into a string here for the appver
        // field.
        appVersionCode = String.valueOf(packageInfo.versionCode);
        packageManager = appContext.getPackageManager();
        // Reads the app's display label through the package manager set on the previous line.
        appName = (String) appContext.getApplicationInfo().loadLabel(packageManager);
        appPackageName = appContext.getPackageName();
        userAgent = Device.getUserAgent(appContext);
    }

    @Override
    public void requestAdAsync(final AdRequest request, AdResponseListener listener)
            throws Exception {
        // Both guards only log and return, so a caller passing null gets no callback at all.
        if (request == null) {
            Logger.e(TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (listener == null) {
            Logger.e(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        // The HTTP call runs off the caller's thread, and the listener is invoked on the
        // executor's thread.
        executor.execute(new RequestTask(request, listener));
    }

    @Override
    public AdResponse requestAdSync(AdRequest request) throws Exception {
        // Headers, URL and body are built before the call, so an exception while building them
        // propagates to the caller instead of becoming a failed response here.
        Request httpRequest = new Request.Builder()
                .addHeader("content-type", JSON_MEDIA_TYPE)
                .addHeader("X-protocol-ver", PROTOCOL_VERSION)
                .addHeader("User-Agent", userAgent)
                .url(buildRequestUrl())
                .post(buildRequestBody(request))
                .build();
        AdResponse response = null;
        okhttp3.Response httpResponse = null;

        try {
            httpResponse = httpClient.newCall(httpRequest).execute();
            // A 2xx status is parsed as an ad reply; any other status goes to
            // convertErrorResponse, which keeps only the status code and reason phrase.
            if (httpResponse != null) {
                if (httpResponse.isSuccessful()) {
                    response = convertResponse(request, httpResponse);
                } else {
                    response = convertErrorResponse(request, httpResponse);
                }
            }
        } catch (IOException e) {
            // A network error or timeout becomes a response from createFailedAd instead of an
            // exception.
            Logger.e(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            response = createFailedAd(request);
            e.printStackTrace();
        } finally {
            // The response is closed on every path, including after convertResponse has read its
            // body.
            IoUtils.closeQuietly(httpResponse);
        }

        // Null only if execute returned null.
        return response;
    }

    private HttpUrl buildRequestUrl() {
        HttpUrl url = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(HOST)
                .addPathSegments(AD_REQUEST_PATH)
                .build();
        return url;
    }

    private RequestBody buildRequestBody(AdRequest request) {
        JSONObject requestJson = buildRequestJson(request);
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // charset declared in JSON_MEDIA_TYPE.
        return RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE),
                requestJson.toString().getBytes());
    }

    private JSONObject buildRequestJson(AdRequest request) {
        // A null request yields an empty object, so the body is sent as "{}".
        if (request == null) {
            return new JSONObject();
        }

        // 开始组装requestJson
        JSONObject requestJson = new JSONObject();
        // All fields are flat top-level keys except csinfo, which is a nested object. The JSON
        // types go out as written: most flags are strings, while secure, density, ts, isboot and
        // the sizes are numbers.
        requestJson.put("adunitid", request.getAdPositionId());// 广告位ID
        requestJson.put("tramaterialtype", "json");// 物料类型

        requestJson.put("api_ver", "2.0");// 协议版本号
        requestJson.put("is_support_deeplink", "1");// 是否接受deeplink
        requestJson.put("secure", 3);// 安全连接标识

        requestJson.put("devicetype", "0");// 设备类型，0:手机,1:平板
        requestJson.put("os", "android");// 操作系统类型
        requestJson.put("osv", Device.getOsVersion());// 操作系统版本
        requestJson.put("adid", Device.getAndroidId(appContext));

        String imei = Device.getImei(appContext);
        // Only the lowercase MD5 hex of the IMEI is sent, never the raw value. The MAC address is
        // handled the same way.
        requestJson.put("imeimd5", Md5Utils.md5(imei).toLowerCase());// IMEI的值md5.toLowerCase处理后
        requestJson.put("imeimd5", Md5Utils.md5(imei).toLowerCase());
        requestJson.put("macmd5", Md5Utils.md5(Device.getMacAddress(appContext)).toLowerCase());

        requestJson.put("density", appContext.getResources().getDisplayMetrics().density);// 屏幕分辨率，相对于160dpi的比率系数

        String operator = Device.getOperator(appContext);
        // An empty operator value falls back to the fixed code 46000.
        requestJson.put("operator", TextUtils.isEmpty(operator) ? "46000" : operator);// 运营商编号

        // getNetworkCode's int is sent as a string by concatenating it with the empty string; for
        // example, WiFi becomes "2".
        requestJson.put("net", getNetworkCode() + "");
        requestJson.put("ip", Device.getIpAddress(appContext));// 用户ip地址
        requestJson.put("ua", userAgent);// 用户的浏览器代理信息
        // Epoch milliseconds at the moment the body is built, not when it is sent.
        requestJson.put("ts", System.currentTimeMillis());//当前系统时间毫秒级
        requestJson.put("dvw", Device.getScreenWidth(appContext));// 设备屏宽
        requestJson.put("dvh", Device.getScreenHeight(appContext));// 设备屏高
        requestJson.put("adw", request.getAdWidth());// 广告宽度
        requestJson.put("adh", request.getAdHeight());// 广告高度
        // Sends "0" for portrait and "1" for anything else.
        requestJson.put("orientation", Device.isPortrait(appContext) ? "0" : "1");// 设备的物理方向0为竖屏,1为横屏

        requestJson.put("vendor", Device.getVendor());// 生产厂商编号
        requestJson.put("model", Device.getModel());// 手机型号编号
        requestJson.put("lan", Device.getLanguage());// 系统语言
        // isboot is 1 only when the request's ad type equals "openapp_adv", and 0 for every other
        // type, including null.
        requestJson.put("isboot", "openapp_adv".equals(request.getAdType()) ? 1 : 0); // 是否是开屏广告0:普通请求，
        // 其它值表示开屏类广告
        requestJson.put("batch_cnt", "1");// 请求广告数量

        // gps
        Map<String, Object> extras = request.getExtras();
        // The geo value puts longitude first: lat "31.8" and lon "117.2" give "117.2,31.8". A
        // value under either key that is not a String throws ClassCastException here.
        if (null != extras) {
            String latitude = null;
            String longtitude = null;
            if (extras.containsKey(GPS_LAT_KEY)) {
                latitude = (String) extras.get(GPS_LAT_KEY);// 纬度
            }
            if (extras.containsKey(GPS_LON_KEY)) {
                longtitude = (String) extras.get(GPS_LON_KEY);// 经度
            }
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longtitude)) {
                requestJson.put("geo", longtitude + "," + latitude);
            }
        }

        // appInfo
        requestJson.put("appid", request.getAppId());// 应用标识ID
        requestJson.put("appname", appName);// 应用名称
        requestJson.put("pkgname", appPackageName);// 应用包名
        requestJson.put("appver", appVersionCode);// 应用版本号

        // The cell info string is split on commas, and the number of parts picks the layout. For
        // example, "a,b,c,d,e" has 5 parts and gives mcc a, mnc b, lac c and cid d. Eight parts
        // give mcc, mnc, sid, nid and bid from parts 0 to 4. Any other count still sends csinfo,
        // holding only ptype.
        String csInfo = Device.getCellInfo(appContext);
        if (!TextUtils.isEmpty(csInfo)) {
            JSONObject jojectInfo = new JSONObject();
            String[] infoArr = csInfo.split(",");
            jojectInfo.put("ptype", Device.getPhoneType(appContext));// 网络制式
            if (infoArr.length == 5) {
                jojectInfo.put("mcc", infoArr[0]);// 国家码
                jojectInfo.put("mnc", infoArr[1]);// 运营商编码
                // 以下仅GSM制式存在
                jojectInfo.put("lac", infoArr[2]);// 位置区域码
                jojectInfo.put("cid", infoArr[3]);// 基站编码
            } else if (infoArr.length == 8) {
                 jojectInfo.put("mcc", infoArr[0]);// 国家码
                 jojectInfo.put("mnc", infoArr[1]);// 运营商编码
                // 以下仅CDMA制式存在
                 jojectInfo.put("sid", infoArr[2]);// 系统ID
                 jojectInfo.put("nid", infoArr[3]);// 网络ID
                 jojectInfo.put("bid", infoArr[4]);// 基站ID
            }
            // csinfo is added only when the cell info is non-empty; otherwise the key is absent.
            requestJson.put("csinfo", jojectInfo);
        }
        return requestJson;
    }

    /**
     * Maps the device network type to the numeric code sent as "net": 4G gives 6, 3G gives 5, 2G
     * gives 4, WiFi gives 2, and any other type gives 0.
     */
    private int getNetworkCode() {
        int value;
        Device.NetworkType networkType = Device.getNetworkType(appContext);
        switch (networkType) {
            case NETWORK_4G:
                value = 6;
                break;
            case NETWORK_3G:
                value = 5;
                break;
            case NETWORK_2G:
                value = 4;
                break;
            case NETWORK_WIFI:
                value = 2;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Reads the whole body. The reply counts as a success only when it parses to a JSON object, rc
     * equals 70200, batch_ma is non-empty, and its first element yields an AdInfo2. Each earlier
     * exit returns a failed response with its own message.
     */
    private AdResponse convertResponse(AdRequest request, okhttp3.Response httpResponse) {
        AdResponse.AdResponseBuilder builder = request.createResponseBuilder("iflytek");
        try {
            byte[] responseBytes = httpResponse.body().bytes();
            // The bytes are decoded with the platform default charset.
            String responseStr = new String(responseBytes);

            // The null check covers a body that parses to no object.
            JSONObject jsonObject = JSONObject.parseObject(responseStr);
            if (jsonObject == null) {
                return builder.setSucceed(false)
                        .setErrMsg("resBody is null")
                        .build();
            }

            int status_code = jsonObject.getIntValue("rc");
            Logger.e(TAG, "convertResponse status_code:" + status_code);
            // For any other rc, the raw body and the description from ErrorMessage.describe go
            // into the error message, so the failure can be read from logs.
            if (status_code != 70200) {
                // 无广告
                return builder.setSucceed(false)
                        .setErrMsg("no ads return from this posId. resBody:"
                                + responseStr + " errorMessage:"
                                + ErrorMessage.describe("iflytek", String.valueOf
                                (status_code)))
                        .build();
            }

            JSONArray batchAds = jsonObject.getJSONArray("batch_ma");
            if (batchAds == null || batchAds.size() <= 0) {
                return builder.setSucceed(false)
                        .setErrMsg("ad is null")
                        .build();
            }

            // Only the first entry of batch_ma is used; any later ads in the batch are ignored.
            JSONObject adObject = (JSONObject) batchAds.get(0);
            AdInfo2 ad = parseAdObject(request, adObject);

            if (ad != null) {
                builder.addAdInfo(ad);
            }

            // isEmpty holds when parseAdObject returned null, for example for an ad whose type is
            // not 1.
            if (builder.isEmpty()) {
                builder.setSucceed(false)
                        .setErrMsg("no ad return from this posId.");
            } else {
                builder.setSucceed(true);
            }
        } catch (IOException e) {
            // A read failure is only logged, and the builder is then built as it stands.
            Logger.e(TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Maps one ad object onto a new AdInfo2. Images are chosen by various_native_type, the click
     * action by adtype, and the tracking URL lists are stored as extras. The request's width and
     * height are kept as extras as well.
     */
    private AdInfo2 parseAdObject(AdRequest request, JSONObject adObject) {
        if (adObject == null) {
            return null;
        }

        AdInfo2 adInfo = request.createAdInfo("iflytek");
        adInfo.putExtra(REQUEST_WIDTH_KEY, request.getAdWidth());
        adInfo.putExtra(REQUEST_HEIGHT_KEY, request.getAdHeight());

        // A missing type passes; only an explicit type other than 1 rejects the ad.
        Integer type = adObject.getInteger("type");
        // type 1 图文广告
        if (type != null && type != 1) {
            return null;
        }
        String title = adObject.getString("title");// 广告文案标题
        adInfo.setTitle(title);

        String subTitle = adObject.getString("sub_title");
        adInfo.setSubTitle(subTitle);

        String iconUrl = adObject.getString("right_icon_url");
        String imageUrl = adObject.getString("image");
        // getIntValue gives 0 when w or h is absent, so the image size can be 0 by 0.
        int w = adObject.getIntValue("w");
        int h = adObject.getIntValue("h");
        adInfo.setImageSize(w, h);
        String variousNativeType = adObject.getString("various_native_type");
        // With "2" or "3", the image field is used, and the content type is 2 when both title and
        // subtitle are empty and 3 otherwise. "4" sets type 2 and keeps only the first img_urls
        // entry. "5" sets type 5 and keeps every entry. Any other non-empty value adds no image.
        if (!TextUtils.isEmpty(variousNativeType)) {
            if ("2".equals(variousNativeType) || "3".equals(variousNativeType)) {
                // 大图
                adInfo.setImageUrl(imageUrl);
                AdInfo2.AdMaterial image = new AdInfo2.AdMaterial(imageUrl,
                        w, h);
                adInfo.addMaterial(image);

                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle)) {
                    adInfo.setContentType(2);
                } else {
                    adInfo.setContentType(3);
                }
            } else if ("4".equals(variousNativeType)) {
                // 双图
                adInfo.setContentType(2);

                JSONArray imgUrls = adObject.getJSONArray("img_urls");
                if (null != imgUrls && imgUrls.size() > 0) {
                    // Only the first URL is kept even when img_urls holds more.
                    String imgUrl0 = (String) imgUrls.get(0);
                    AdInfo2.AdMaterial image0 = new AdInfo2.AdMaterial(imgUrl0);
                    adInfo.addMaterial(image0);
                    adInfo.setImageUrl(imgUrl0);
                }
            } else if ("5".equals(variousNativeType)) {
                adInfo.setContentType(5);
                JSONArray imgUrls = adObject.getJSONArray("img_urls");
                if (null != imgUrls && imgUrls.size() > 0) {
                    List<String> imgUrlStrings = new ArrayList<String>();
                    // Each URL becomes both a material and an entry in the image URL list, keeping
                    // the array's order.
                    for (int index = 0, size = imgUrls.size(); index < size; index++) {
                        String imgUrl = (String) imgUrls.get(index);
                        AdInfo2.AdMaterial image = new AdInfo2.AdMaterial(imgUrl);
                        adInfo.addMaterial(image);
                        imgUrlStrings.add(imgUrl);
                    }
                    adInfo.setImageUrls(imgUrlStrings);
                }
            }
        } else {
            // 小图
            if (!TextUtils.isEmpty(iconUrl)) {
                // With no native type, right_icon_url takes precedence over image, using the same
                // title and subtitle rule for content type 2 or 3. When both are empty, no image
                // or content type is set.
                adInfo.setImageUrl(iconUrl);
                AdInfo2.AdMaterial smallPic = new AdInfo2.AdMaterial(iconUrl,
                        w, h);
                adInfo.addMaterial(smallPic);
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle)) {
                    adInfo.setContentType(2);
                } else {
                    adInfo.setContentType(3);
                }
            } else if (!TextUtils.isEmpty(imageUrl)) {
                adInfo.setImageUrl(imageUrl);
                AdInfo2.AdMaterial smallPic = new AdInfo2.AdMaterial(imageUrl,
                        w, h);
                adInfo.addMaterial(smallPic);
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle)) {
                    adInfo.setContentType(2);
                } else {
                    adInfo.setContentType(3);
                }
            }
        }

        String appIconUrl = adObject.getString("icon");
        adInfo.setAppIconUrl(appIconUrl);
        if (!TextUtils.isEmpty(appIconUrl)) {
            // The app icon is added as a separate material alongside any image added above. Unlike
            // the image materials, it takes the argument 1 instead of a width and height.
            AdInfo2.AdMaterial smallPic = new AdInfo2.AdMaterial(appIconUrl, 1);
            adInfo.addMaterial(smallPic);
        }

        // "redirect" and "brand" set action type 1 and store landing_url as both the scan and
        // click URL. "download" sets action type 2 and stores it as the download and click URL.
        // Any other adtype sets no action and no click URL, so buildClickUrl later returns "".
        String adType = adObject.getString("adtype");

        // 图文广告，直接跳转网页
        if ("redirect".equals(adType) || "brand".equals(adType)) {
            String clickLink = adObject.getString("landing_url");

            adInfo.setActionType(1);
            adInfo.setActionUrl(clickLink);
            adInfo.putExtra(AD_SCAN_URL_KEY, clickLink);
            adInfo.putExtra(AD_CLICK_URL_KEY, clickLink);
        } else if ("download".equals(adType)) { // 下载广告
            String landingUrl = adObject.getString("landing_url");// 落地页

            int download_type = adObject.getIntValue("download_type");
            // download_type 1 is what later routes the click through requestDeepLinkUrl.
            if (download_type == 1) {
                adInfo.putExtra(AD_APP_ACTION_KEY, landingUrl);
            }
            adInfo.setActionType(2);
            adInfo.setActionUrl(landingUrl);
            adInfo.putExtra(AD_DOWN_URL_KEY, landingUrl);
            adInfo.putExtra(AD_CLICK_URL_KEY, landingUrl);
        }

        String appname = adObject.getString("package_name");
        adInfo.setAppPackageName(appname);
        // Binds the wrapper's cached application context, not a per-request one.
        adInfo.bindContext(appContext);

        String buttonString = adObject.getString("click_text");
        adInfo.setBtnText(buttonString);

        String deepLink = adObject.getString("deep_link");
        // Deep linking is enabled only for a non-empty deep_link; otherwise the flags are left as
        // createAdInfo set them.
        if (!TextUtils.isEmpty(deepLink)) {
            adInfo.setDeepLinkEnabled(true);
            adInfo.setDeepLinkUrl(deepLink);
        }

        // 展现链接、点击链接
        JSONArray showUrls = adObject.getJSONArray("impr_url");
        // toJavaList copies each array into a List<String>. Missing or empty arrays store nothing,
        // so dispatchEvent later treats that event as having no URLs.
        if (null != showUrls && showUrls.size() > 0) {
            adInfo.putExtra(SHOW_URLS_KEY, showUrls.toJavaList(String.class));
        }

        JSONArray clickUrls = adObject.getJSONArray("click_url");
        if (null != clickUrls && clickUrls.size() > 0) {
            adInfo.putExtra(CLICK_URLS_KEY, clickUrls.toJavaList(String.class));
        }

        // 开始下载链接
        JSONArray startDownloadUrls = adObject.getJSONArray("inst_downstart_url");
        if (null != startDownloadUrls && startDownloadUrls.size() > 0) {
            adInfo.putExtra(START_DOWNLOAD_URLS_KEY, startDownloadUrls.toJavaList(String.class));
        }

        // 下载完成链接
        JSONArray downloadedUrls = adObject.getJSONArray("inst_downsucc_url");
        if (null != downloadedUrls && downloadedUrls.size() > 0) {
            adInfo.putExtra(DOWNLOADED_URLS_KEY, downloadedUrls.toJavaList(String.class));
        }

        // 开始安装链接
        JSONArray startInstalledUrls = adObject.getJSONArray("inst_installstart_url");
        if (null != startInstalledUrls && startInstalledUrls.size() > 0) {
            adInfo.putExtra(START_INSTALLED_URLS_KEY, startInstalledUrls.toJavaList(String.class));
        }

        // 安装完成链接
        if (!TextUtils.isEmpty(appname)) {
            // Install-complete URLs are kept only when the ad names a package; without one, event
            // 16 fires nothing.
            JSONArray installedUrls = adObject.getJSONArray("inst_installsucc_url");
            if (null != installedUrls && installedUrls.size() > 0) {
                adInfo.putExtra(INSTALLED_URLS_KEY, installedUrls.toJavaList(String.class));
            }
        }
        String sourceMark = adObject.getString("ad_source_mark");
        if (!TextUtils.isEmpty(sourceMark)) {
            // The mark is stored with "|广告" appended, for example "X" becomes "X|广告".
            adInfo.setAdSourceMark(sourceMark + "|" + "广告");
        }

        return adInfo;
    }

    private AdResponse convertErrorResponse(AdRequest request, okhttp3.Response httpResponse)
            throws IOException {
        // The body is read to the end and discarded. The error message is JSON holding
        // httpResponseCode and errMsg: a 503 with reason "Service Unavailable" carries those two
        // values, and an empty reason gives "not define".
        int httpStatus = httpResponse.code();
        String httpMessage = httpResponse.message();
        httpResponse.body().string();

        JSONObject resultJsonObject = new JSONObject();
        resultJsonObject.put("httpResponseCode", httpStatus);
        resultJsonObject.put("errMsg", TextUtils.isEmpty(
                httpMessage) ? "not define" : httpMessage);

        return request.createResponseBuilder("iflytek")
                .setErrMsg(resultJsonObject.toJSONString()).build();
    }

    /**
     * Builds the response directly from the request's id, position and ad type rather than through
     * createResponseBuilder, and sets only an error message.
     */
    private AdResponse createFailedAd(AdRequest request) {
        return new AdResponse.AdResponseBuilder()
                .setAdSourceName("iflytek")
                .setRequestId(request.getRequestId())
                .setPosId(request.getAdPositionId())
                .setAdType(request.getAdType())
                .setErrMsg("Request has no response.")
                .build();
    }

    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        // Fills in and possibly resolves the click link before opening it. The resolve step makes
        // a blocking HTTP call, which Android rejects on the main thread. An empty result replaces
        // the action URL as well.
        String clickUrl = buildClickUrl(adInfo);
        adInfo.setActionUrl(clickUrl);
        callback.openScanUrl(clickUrl);
    }

    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        // Follows the same path as handleClick; whether the click is resolved depends on the
        // stored extras, not on which method is called.
        String clickUrl = buildClickUrl(adInfo);
        adInfo.setActionUrl(clickUrl);
        callback.openScanUrl(clickUrl);
    }

    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) {
        Logger.d(TAG, "adEvent " + AdEvent.getEventName(adEvent) + " adInfo " + adInfo);
        return dispatchEvent(adEvent, adInfo);
    }

    /**
     * Event 0 fires the show URLs, 1 the click URLs, and 10, 12, 15 and 16 the download and
     * install lists through getTrackUrls. Any other event, or an absent or empty list, returns
     * null without a request.
     */
    private TrackResult dispatchEvent(int adEvent, AdInfo2 adInfo) {
        List<String> urls = null;
        switch (adEvent) {
            case 0:
                urls = (List<String>) adInfo.getExtra(SHOW_URLS_KEY);
                break;
            case 1:
                urls = (List<String>) adInfo.getExtra(CLICK_URLS_KEY);
                break;
            case 10:
            case 12:
            case 15:
            case 16:
                urls = getTrackUrls(adInfo, adEvent);
                break;
        }

        if (urls == null || urls.size() == 0) {
            Logger.d(TAG, "ignore event type " + AdEvent.getEventName(adEvent));
            return null;
        }

        // The requests run synchronously on the calling thread, one URL after another.
        TrackResult response = sendTrackUrls(urls, adEvent);
        Logger.d(TAG, "adInfo " + adInfo.getUuid(
                ) + " report event " + AdEvent.getEventName(adEvent)
                + " report succeed " + response);
        return response;
    }

    /**
     * Sends each non-empty URL in order, retrying it once when isAnyConnected is false, and keeps
     * only the last try's result as a child. For example, three URLs where one fails twice give
     * three children, one of them unconnected.
     */
    private TrackResult sendTrackUrls(List<String> urls, int adEvent) {
        if (urls == null) {
            return null;
        }

        TrackResult.Builder builder = new TrackResult.Builder();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            TrackResult result = sendTrackUrl(url, adEvent);

            // 失败时重试一次
            if (!result.isAnyConnected()) {
                result = sendTrackUrl(url, adEvent);
            }

            builder.addChild(result);
        }

        return builder.build();
    }

    /**
     * Fires a GET carrying the JSON content type and the cached User-Agent. The result starts
     * unconnected: a 2xx status marks it connected, another status records the reason and code,
     * and an IOException records code "-1", message "no net" and the exception text as the body.
     */
    private TrackResult sendTrackUrl(String url, int adEvent) {
        okhttp3.Response httpResponse = null;
        TrackResult.Builder builder = new TrackResult.Builder(url);
        builder.setConnect(false);

        Request httpRequest = new Request.Builder()
                .addHeader("content-type", JSON_MEDIA_TYPE)
                .addHeader("User-Agent", userAgent)
                .url(url)
                .build();

        try {
            httpResponse = httpClient.newCall(httpRequest).execute();
            if (httpResponse.isSuccessful()) {
                Logger.d(TAG, url + " event report requestTrackUrl succeed adEvent is " +
                        AdEvent.getEventName(adEvent));
                builder.setConnect(true);
            } else {
                Logger.d(TAG, "Event report requestTrackUrl failed adEvent is " +
                        AdEvent.getEventName(adEvent));
                builder.setMsg(httpResponse.message()).setCode(String.valueOf(
                        httpResponse.code()));
            }

        } catch (IOException e) {
            Logger.e(TAG, "report event failed " + e.toString());
            builder.setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(httpResponse);
        }

        return builder.build();
    }

    /**
     * Replaces the four click-point placeholders with touch coordinates, using -999 for any that
     * are missing. For example, downX 120 alone turns IT_CLK_PNT_DOWN_X into 120 and the other
     * three into -999.
     */
    private String buildClickUrl(AdInfo2 adInfo) {
        String click_link = (String) adInfo.getExtra(AD_CLICK_URL_KEY);
        // Without a stored click link, the empty string is returned and later opened.
        if (TextUtils.isEmpty(click_link)) {
            Logger.e(TAG, "[requestUrlInner] click_link is null");
            return "";
        }

        int DOWN_X = -999;
        int DOWN_Y = -999;
        int UP_X = -999;
        int UP_Y = -999;
        Map<String, Object> touchInfo = adInfo.getTouchInfo();
        if (touchInfo != null) {
            if (touchInfo.containsKey("downX")) {
                // Each value is unboxed as an int, so a non-Integer value under these keys throws.
                DOWN_X = (int) touchInfo.get("downX");
            }
            if (touchInfo.containsKey("downY")) {
                DOWN_Y = (int) touchInfo.get("downY");
            }
            if (touchInfo.containsKey("upX")) {
                UP_X = (int) touchInfo.get("upX");
            }
            if (touchInfo.containsKey("upY")) {
                UP_Y = (int) touchInfo.get("upY");
            }
        }

        click_link = click_link.replace("IT_CLK_PNT_DOWN_X", String.valueOf(DOWN_X))
                .replace("IT_CLK_PNT_DOWN_Y", String.valueOf(DOWN_Y))
                .replace("IT_CLK_PNT_UP_X", String.valueOf(UP_X))
                .replace("IT_CLK_PNT_UP_Y", String.valueOf(UP_Y));

        Logger.d(TAG, "requestUrlInner " + click_link);
        // Action type 1 returns the filled link as is. Otherwise the link is resolved only when
        // AD_APP_ACTION_KEY holds a value.
        if (adInfo.getActionType() == 1) {
            return click_link;
        }

        String type = (String) adInfo.getExtra(AD_APP_ACTION_KEY);
        // requestDeepLinkUrl returns "" on any failure, so the caller then gets "" rather than the
        // filled link.
        return TextUtils.isEmpty(type) ? click_link : requestDeepLinkUrl(click_link, adInfo);
    }

    /**
     * Fetches the filled click link. For download ads answered with status 200 and JSON ret 0, it
     * returns data.dstlink, stores it as the download URL, and keeps data.clickid for tracking.
     * Every other outcome returns "".
     */
    private String requestDeepLinkUrl(String url, AdInfo2 adInfo) {
        Logger.d(TAG, "requestAdDetailUrl " + url);
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .url(url)
                .build();

        okhttp3.Response response = null;
        String dstLink = "";
        try {
            response = httpClient.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                Logger.d(TAG, "adInfo requestAdDetailUrl response success code "
                        + response.code());
                int code = response.code();
                // Only download ads, action type 2, have the reply body read; other action types
                // return "" even on success.
                if (adInfo.getActionType() == 2 && code == 200) {
                    Logger.d(TAG, "adInfo get action type is download and code is 0");
                    String responseStr = response.body().string();
                    if (!TextUtils.isEmpty(responseStr)) {
                        JSONObject jsonObject = JSONObject.parseObject(responseStr);
                        if (jsonObject != null) {
                            // getIntValue gives 0 when ret is absent, so a missing ret also counts
                            // as success.
                            int return_code = jsonObject.getIntValue("ret");  // 状态码0-成功
                            if (return_code == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                dstLink = data.getString("dstlink");
                                if (!TextUtils.isEmpty(dstLink)) {
                                    adInfo.setDownloadUrl(dstLink);
                                }

                                // The click id is kept so getTrackUrls can put it into later
                                // download and install tracking URLs.
                                String clickid = data.getString("clickid");
                                if (!TextUtils.isEmpty(clickid)) {
                                    adInfo.putExtra(APP_DOWNLOAD_ID_KEY, clickid);
                                }
                            }
                        }
                    }
                }
            } else if (response != null) {
                String errorMsg = "requestAdDetailUrl fail response get code " + response.code()
                        + " msg " + response.message();
                Logger.e(TAG, errorMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed on every path, after the body has been read as a string.
            IoUtils.closeQuietly(response);
        }

        return dstLink;
    }

    /**
     * Picks the stored list for event 10, 12, 15 or 16. When requestDeepLinkUrl saved a click id,
     * it returns a new list with __CLICK_ID__ replaced in each URL; for example,
     * "u?c=__CLICK_ID__" with id "abc" becomes "u?c=abc". Without a click id, the stored list is
     * returned unchanged.
     */
    private List<String> getTrackUrls(AdInfo2 adInfo, int adEvent) {
        TrackResult.Builder builder = new TrackResult.Builder();
        builder.setConnect(false);

        List<String> urls = null;
        switch (adEvent) {
            case 10:
                urls = (List<String>) adInfo.getExtra(START_DOWNLOAD_URLS_KEY);
                break;
            case 12:
                urls = (List<String>) adInfo.getExtra(DOWNLOADED_URLS_KEY);
                break;
            case 15:
                urls = (List<String>) adInfo.getExtra(START_INSTALLED_URLS_KEY);
                break;
            case 16:
                urls = (List<String>) adInfo.getExtra(INSTALLED_URLS_KEY);
                break;
        }

        if (urls == null || urls.size() == 0) {
            Logger.d(TAG, "ignore event type " + adEvent);
            return null;
        }

        // The id exists only after a resolved download click, so before that the placeholder is
        // sent as is.
        String clickId = (String) adInfo.getExtra(APP_DOWNLOAD_ID_KEY);
        if (TextUtils.isEmpty(clickId)) {
            return urls;
        }

        List<String> trackUrls = new ArrayList<String>();
        for (String url : urls) {
            // Null entries are dropped only on this path; the unchanged list returned above can
            // still hold them, and sendTrackUrls skips them.
            if (url == null) {
                continue;
            }
            trackUrls.add(url.replace("__CLICK_ID__", clickId));
        }

        return trackUrls;
    }

    @Override
    public String getSdkVersion() {
        // The protocol version doubles as the reported SDK version.
        return PROTOCOL_VERSION;
    }

    @Override
    public String getSdkName() {
        return "iflytek";
    }

    @Override
    public boolean isAsyncSupported() {
        // Callers may use requestAdAsync; preloading and caching are reported as unsupported
        // below.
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

    /**
     * Runs one ad request on the executor and delivers only non-null responses; exceptions are
     * logged and delivered as a failed response.
     */
    private class RequestTask implements Runnable {

        private AdRequest request;
        private AdResponseListener listener;

        RequestTask(AdRequest request, AdResponseListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            AdResponse response = null;
            try {
                // Any exception from requestAdSync ends up here, including ones thrown while
                // building the request; I/O failures during the call are already turned into a
                // failed response inside it.
                response = requestAdSync(request);
            } catch (Exception e) {
                Logger.e(TAG, "exception when request ad : " + e);
                e.printStackTrace();
                response = createFailedAd(request);
            }

            if (listener != null && response != null) {
                listener.onResponse(response);
            }
        }
    }
}
