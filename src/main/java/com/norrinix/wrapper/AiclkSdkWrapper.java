/*
 * Adapts an HTTP JSON ad server to the ISDKWrapper contract. init stores the context and package
 * name. requestAdSync posts a JSON body assembled section by section from app, device, network,
 * client and slot data, and parseAdResponse turns a native-material reply into one AdInfo2 that
 * carries its impression and click tracking URLs in extras. requestAdAsync runs the same
 * synchronous path on the executor and hands the result to a listener. Later, onEvent reads those
 * extras back, fires a GET for each tracking URL and collects the outcomes into a TrackResult
 * tree.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AiclkSdkWrapper extends ISDKWrapper {
    private static final String TAG = "AiclkSDKWrapper";

    /**
     * Static, so it is shared by every instance; init sets it from the application context, and
     * the media section of each request body sends it as the app's package name, which stays null
     * until init runs.
     */
    private static String packageName;

    /**
     * Static and only ever ORed toward true in init, so once any instance sees test mode, every
     * instance in the process sends to the test host and reports network type 1.
     */
    private static boolean useTestServer = false;

    // Aiclk sdk request url schemes
    private static final String SCHEME = "https";
    // Aiclk sdk test url hosts
    private static final String TEST_HOST = "testapi.aiclk.com";
    // Aiclk sdk product url hosts
    private static final String HOST = "api.aiclk.com";
    // Aiclk sdk url paths
    private static final String API_PATH = "v3/json";

    /**
     * Selectors for buildPart, each picking which JSON section it fills; buildRequestBody asks for
     * all five.
     */
    private static final int TYPE_CLIENT = 1;
    private static final int TYPE_MEDIA = 2;
    private static final int TYPE_DEVICE = 3;
    private static final int TYPE_NETWORK = 4;
    private static final int TYPE_ADSLOT = 5;

    private static final Map<String, Integer> AD_TYPE_CODES = new HashMap<>();
    static {
        AD_TYPE_CODES.put("original_adv", 1);
        AD_TYPE_CODES.put("banner_adv", 2);
    }

    /**
     * Both are set in the constructor; the executor runs AdRequestTask for asynchronous requests,
     * and the client serves both ad requests and tracking pings.
     */
    private OkHttpClient httpClient = null;
    private ExecutorService executor = null;

    private static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";
    private static final String SDK_VERSION = "1.6.4";

    private Context context;

    // AdInfo extra keys
    private static final String VIEW_IMP_URLS_KEY = "aiclk_view_imp_urls";
    /**
     * Extras keys under which parseAdResponse stores tracking data on an AdInfo2; the
     * view-impression and click keys hold a List<String> that reportEvent reads back, and the
     * video key holds a list of maps with time and imp_url.
     */
    private static final String VIDEO_IMP_URLS_KEY = "aiclk_video_imp_urls";
    private static final String VIEW_CLICK_URLS_KEY = "aiclk_view_click_urls";

    /**
     * Extras key marking that requestAdSync has already retried this request; its value is the
     * string "true".
     */
    private static final String TENCENT_RETRY_KEY = "tencent_request_ad_tried";

    public AiclkSdkWrapper() {
        httpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getSingleThreadPool();
    }

    @Override
    public void init(Context applicationContext, Map<String, Object> params) {

        // The OR keeps an earlier true, so calling init again cannot switch the test server off.
        useTestServer = Device.isTestMode("aiclk") | useTestServer;
        com.norrinix.common.utils.Logger.debug(TAG, "[init] AiclkSDKWrapper");
        context = applicationContext;
        // Stored statically, so the most recent init call decides the package name for all
        // instances.
        packageName = applicationContext.getPackageName();
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        com.norrinix.common.utils.Logger.debug(TAG, "[requestAdSync] params : " + adRequest);
        // A missing app id or position id returns an error response at once, before any network
        // call.
        String validateError = validateParams(adRequest);
        if (!TextUtils.isEmpty(validateError)) {
            return new AdResponse.AdResponseBuilder().setAdSourceName("aiclk").setRequestId(adRequest.getRequestId())
                    .setPosId(adRequest.getAdPositionId()).setAdType(adRequest.getAdType())
                    .setErrMsg(validateError).build();
        }
        // Headers, URL and body are rebuilt on every call, so a retry reads the device and network
        // data again.
        Request request = new Request.Builder().addHeader("content-type", CONTENT_TYPE_JSON)
                .addHeader("User-Agent", Device.getUserAgent(
                        context))
                .url(buildUrl()).post(buildRequestBody
                        (adRequest)).build();
        Response response = null;
        AdResponse adResponse = null;
        try {
            // execute() blocks the calling thread until the call finishes or fails; requestAdAsync
            // runs this on the executor instead.
            response = httpClient.newCall(request).execute();
            if (response != null) {
                com.norrinix.common.utils.Logger.info(TAG, "response:" + response.toString());
                // isSuccessful covers codes 200 to 299: only 200 is parsed, 204 yields an error
                // response, and any other 2xx code leaves adResponse null so the fallback message
                // below applies.
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        adResponse = parseAdResponse(adRequest, response.body().string());
                    } else if (response.code() == 204 || response.code() == 400) {
                        JSONObject errorObj = new JSONObject();
                        errorObj.put("httpResponseCode", response.code());
                        errorObj.put("message", response.message() == null ? "no message" : response
                                .message());
                        adResponse = new AdResponse.AdResponseBuilder().setAdSourceName("aiclk").setRequestId(adRequest
                                .getRequestId()).
                                setPosId(adRequest.getAdPositionId()).setAdType(adRequest.getAdType())
                                .setErrMsg(errorObj.toJSONString()).build();
                    }
                } else {
                    // Retry once, the extras remember that a retry was already made.
                    Map<String, Object> extra = adRequest.getExtras();
                    // The marker is written into the caller's extras and never removed, so sending
                    // the same AdRequest object again later gets no retry; extras must be non-null
                    // here.
                    if (!TextUtils.equals("true", (String) extra.get(TENCENT_RETRY_KEY))) {
                        extra.put(TENCENT_RETRY_KEY, "true");
                        // The recursive call runs the whole request again, including validation
                        // and both result branches, and closes its own response in its own finally
                        // block.
                        adResponse = requestAdSync(adRequest);
                    } else {
                        // Reached inside the retry call, where the marker is already set, so it
                        // reports the status and text of the second attempt.
                        JSONObject errorObj = new JSONObject();
                        errorObj.put("httpResponseCode", response.code());
                        errorObj.put("message", response.message() == null ? "no message" : response
                                .message());
                        com.norrinix.common.utils.Logger.info(TAG, "request ad twice failed, errCode: " +
                                response.code() + ", errMsg: " + errorObj.toString());
                        adResponse = new AdResponse.AdResponseBuilder().setAdSourceName("aiclk").setRequestId(adRequest
                                .getRequestId()).
                                setPosId(adRequest.getAdPositionId()).setAdType(adRequest.getAdType())
                                .setErrMsg(errorObj.toJSONString()).build();
                    }

                }

            }
        } catch (IOException ioEx) {
            // I/O failures are only logged; adResponse stays null and becomes the no-response
            // error below. Any other exception leaves the method, and in the async path
            // AdRequestTask catches it.
            ioEx.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        // Guarantees a non-null result: an I/O error, a null response and a non-200 2xx status all
        // end here with the same message.
        if (adResponse == null) {
            adResponse = new AdResponse.AdResponseBuilder().setAdSourceName("aiclk")
                    .setRequestId(adRequest.getRequestId()).
                    setPosId(adRequest.getAdPositionId()).setAdType(adRequest.getAdType())
                    .setErrMsg("Request has no response.").build();
        }

        return adResponse;
    }

    @Override
    public void requestAdAsync(AdRequest adRequest, AdResponseListener listener) {

        // Returns at once; the task calls requestAdSync on the executor thread, and the listener
        // is called back on that thread, not the caller's.
        executor.execute(new AdRequestTask(adRequest, listener));
    }

    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) {

        callback.openScanUrl(buildWebUrl(adInfo));
    }

    @NonNull
    private String buildWebUrl(AdInfo2 adInfo) {
        // The click URL is used as is and must already carry a query string, because the tap data
        // is appended with & rather than ?.
        String clkUrl = adInfo.getClickUrl();
        JSONObject sdObject = new JSONObject();
        sdObject.put("down_x", adInfo.getDownX());
        sdObject.put("down_y", adInfo.getDownY());
        sdObject.put("slot_w", adInfo.getSlotWidth());
        sdObject.put("slot_h", adInfo.getSlotHeight());
        com.norrinix.common.utils.Logger.debug(TAG, "requestWebUrl, sd=" + sdObject.toJSONString());
        // Example: a tap at (120, 80) in a 640x100 slot appends sd= and then the URL-encoded JSON
        // holding down_x 120, down_y 80, slot_w 640 and slot_h 100.
        return clkUrl + "&sd=" + URLEncoder.encode(sdObject.toJSONString());
    }

    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception {
        // Unlike handleClick, the download path opens the raw click URL with no tap or slot data
        // appended.
        callback.openScanUrl(adInfo.getClickUrl());
    }

    @Override
    public TrackResult onEvent(int eventCode, AdInfo2 adInfo) throws Exception {
        com.norrinix.common.utils.Logger.debug(TAG, "onEvent " + AdEvent.getEventName(eventCode) + " adInfo " + adInfo
                .getUuid
                ());
        // Only the listed event codes reach reportEvent; code 0 fires the stored view-impression
        // URLs and code 1 the stored click URLs.
        switch (eventCode) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 16:
            case 18:

                return reportEvent(eventCode, adInfo);
        }
        // Any other event code returns null, so the caller gets no TrackResult for it.
        return null;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSdkName() {
        return "aiclk";
    }

    @Override
    public boolean supportsNativeAd() {
        return true;
    }

    @Override
    public boolean supportsVideoAd() {
        return false;
    }

    @Override
    public boolean isRewardVideoSupported() {
        return false;
    }

    /**
     * Returns null when both ids are present, otherwise a message naming the first missing one,
     * with the app id checked first.
     */
    private String validateParams(AdRequest adRequest) {
        String sourceMsg = "Aiclk ";

        if (StringUtil.isEmpty(adRequest.getAppId())) {
            return sourceMsg + "app id is null";
        }
        if (StringUtil.isEmpty(adRequest.getAdPositionId())) {
            return sourceMsg + "ad position id is null";
        }
        return null;
    }

    private HttpUrl buildUrl() {
        // Uses https on the test or production host, chosen by useTestServer at call time, and
        // adds the API path as segments.
        return new HttpUrl.Builder().scheme(SCHEME)
                .host(useTestServer ? TEST_HOST : HOST)
                .addPathSegments(API_PATH)
                .build();
    }

    /**
     * Each of the five sections goes under its own key; the whole body, device identifiers
     * included, is logged at info level before it is encoded as bytes.
     */
    private RequestBody buildRequestBody(AdRequest adRequest) {
        JSONObject bodyObject = new JSONObject();
        JSONObject media = buildPart(adRequest, TYPE_MEDIA);
        bodyObject.put("media", media);
        JSONObject device = buildPart(adRequest, TYPE_DEVICE);
        bodyObject.put("device", device);
        JSONObject network = buildPart(adRequest, TYPE_NETWORK);
        bodyObject.put("network", network);
        JSONObject client = buildPart(adRequest, TYPE_CLIENT);
        bodyObject.put("client", client);
        JSONObject adSlot = buildPart(adRequest, TYPE_ADSLOT);
        bodyObject.put("adslot", adSlot);
        com.norrinix.common.utils.Logger.info(TAG, "RequestBody:" + bodyObject.toString());
        RequestBody body = RequestBody.create(MediaType.parse
                (CONTENT_TYPE_JSON), bodyObject
                .toString().getBytes());
        return body;
    }

    /**
     * Each type fills a fresh object, and a type that matches no case returns an empty object
     * rather than failing.
     */
    private JSONObject buildPart(AdRequest adRequest, int type) {
        JSONObject partObject = new JSONObject();
        switch (type) {
            case TYPE_MEDIA:
                partObject.put("type", 1);
                JSONObject appObject = new JSONObject();
                appObject.put("package_name", packageName);
                Device.getPackageInfo(context, packageName, 8192);
                appObject.put("app_version", "1.0");
                partObject.put("app", appObject);
                break;
            case TYPE_CLIENT:
                partObject.put("type", 3);
                partObject.put("version", "1.6.7");
                break;
            case TYPE_DEVICE:
                partObject.put("id_imei", Device.getImei(context));
                partObject.put("id_androidid", Device.getAndroidId(context));
                partObject.put("id_mac", Device.getMacAddress(context));
                partObject.put("height", Device.getScreenHeight(context));
                partObject.put("width", Device.getScreenWidth(context));
                partObject.put("brand", Device.getBrand());
                partObject.put("model", Device.getModel());
                partObject.put("os_type", 1);
                partObject.put("os_version", Device.getOsVersion());
                break;
            case TYPE_NETWORK:
                // On the test server the network type is fixed at 1, the same code getNetworkType
                // gives for Wi-Fi.
                partObject.put("type", useTestServer ? 1 : getNetworkType());
                break;
            case TYPE_ADSLOT:
                partObject.put("id", adRequest.getAdPositionId());
                partObject.put("type", 1);
                partObject.put("width", adRequest.getAdWidth());
                partObject.put("height", adRequest.getAdHeight());
                // capacity is the number of ads asked for, taken from the request's ad count.
                partObject.put("capacity", adRequest.getAdCount());
                break;
        }
        return partObject;
    }

    /**
     * Translates the device network type into the server's codes: Wi-Fi 1, 2G 3, 3G 4, 4G 5, and
     * any other type 2.
     */
    private int getNetworkType() {
        int value = 2;
        Device.NetworkType networkType = Device.getNetworkType(context);
        switch (networkType) {
            case NETWORK_2G:
                value = 3;
                break;
            case NETWORK_3G:
                value = 4;
                break;
            case NETWORK_4G:
                value = 5;
                break;
            case NETWORK_WIFI:
                value = 1;
                break;
            default:
                value = 2;
                break;
        }
        return value;

    }

    /**
     * An inner class, so it can call requestAdSync on the enclosing wrapper; each task carries one
     * request and its listener.
     */
    private class AdRequestTask implements Runnable {
        private AdRequest request;
        private AdResponseListener listener;

        AdRequestTask(AdRequest adRequest, AdResponseListener responseListener) {
            request = adRequest;
            listener = responseListener;
        }

        @Override
        public void run() {

            AdResponse response = null;
            try {
                // requestAdSync already turns I/O failures into error responses, so this catch
                // handles anything else it throws.
                response = requestAdSync(request);
            } catch (Exception e) {
                e.printStackTrace();
                com.norrinix.common.utils.Logger.info(TAG, "exception when request ad : " + e);
                response = new AdResponse.AdResponseBuilder().setAdSourceName("aiclk")
                        .setRequestId(request.getRequestId())
                        .setPosId(request.getAdPositionId()).setAdType(request.getAdType())
                        .setErrMsg("exception when request ad : " + e).build();
            }
            // A thrown exception is turned into a failed response, so the listener still gets a
            // callback.
            if (listener != null && response != null) {
                // With a null listener the result is dropped without notice.
                listener.onResponse(response);
            }
        }
    }

    /**
     * A body that is not JSON, or has no "ads" object, makes materialType fall back to 1, and no
     * native material is parsed.
     */
    private AdResponse parseAdResponse(AdRequest adRequest, String responseStr) {
        // The builder comes from the request, so the result carries its ids; it is marked
        // succeeded only when an AdInfo2 is produced.
        AdResponse.AdResponseBuilder builder = adRequest.createResponseBuilder("aiclk");
        AdInfo2 adInfo = null;
        JSONObject responseObject = null;
        try {
            responseObject = JSONObject.parseObject(responseStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONObject ads = responseObject != null ? responseObject.getJSONObject("ads") : null;
        // Only material_type 1 with a native_material object creates an AdInfo2; every other case
        // leaves adInfo null and ends in the error response.
        int materialType = ads != null ? ads.getIntValue("material_type") : 1;
        if (materialType == 1 && ads != null) {
            JSONObject nativeMaterialObj = ads.getJSONObject("native_material");
            if (nativeMaterialObj != null) {
                adInfo = adRequest.createAdInfo("aiclk");
                int type = nativeMaterialObj.getIntValue("type");
                // Any interaction_type other than 2, a missing one included, becomes 1; only 2
                // later pulls app details from ext.
                int interactionType = nativeMaterialObj.getIntValue("interaction_type") == 2 ? 2 : 1;
                adInfo.setInteractionType(interactionType);
                // type：1、3、5文字图标，2、6、7图片，4视频
                switch (type) {
                    case 1:
                    case 3:
                    case 5:
                        JSONObject textIconSnippet = nativeMaterialObj.getJSONObject
                                ("text_icon_snippet");
                        adInfo.setTitle(textIconSnippet.getString("title"));
                        adInfo.setDesc(textIconSnippet.getString("desc"));
                        int width = textIconSnippet.getIntValue("width");
                        int height = textIconSnippet.getIntValue("height");
                        String url = textIconSnippet.getString("url");
                        adInfo.setClickUrl(textIconSnippet.getString("c_url"));
                        JSONArray extUrls = textIconSnippet.getJSONArray("ext_urls");
                        // With extra URLs, materials are made only from ext_urls, while the image
                        // list gets the main url in front: url u with ext_urls [a, b] gives
                        // materials a and b and image URLs [u, a, b].
                        if (extUrls != null && !extUrls.isEmpty()) {
                            List<String> urls = extUrls.toJavaList(String.class);
                            if (urls != null) {
                                for (String ext : urls) {
                                    adInfo.addMaterial(new AdInfo2.AdMaterial(ext, width, height));
                                }
                                urls.add(0, url);
                                adInfo.setImageUrls(urls);
                            }
                        } else {
                            adInfo.setImageUrl(url);
                            adInfo.addMaterial(new AdInfo2.AdMaterial(url, width, height));
                        }
                        // Every material of a text-icon ad shares the one width and height from
                        // the snippet.
                        adInfo.setImageSize(width, height);
                        JSONArray impUrl = textIconSnippet.getJSONArray("imp");
                        if (impUrl != null && impUrl.size() > 0) {
                            adInfo.putExtra(VIEW_IMP_URLS_KEY, impUrl.toJavaList(String
                                    .class));
                        }
                        JSONArray clkUrl = textIconSnippet.getJSONArray("clk");
                        if (clkUrl != null && clkUrl.size() > 0) {
                            adInfo.putExtra(VIEW_CLICK_URLS_KEY, clkUrl.toJavaList(String.class));
                        }
                        break;
                    case 2:
                    case 6:
                    case 7:
                        JSONObject imgSnippet = nativeMaterialObj.getJSONObject("image_snippet");
                        String imgUrl = imgSnippet.getString("url");
                        adInfo.setImageUrl(imgUrl);
                        adInfo.setClickUrl(imgSnippet.getString("c_url"));
                        int imgWidth = imgSnippet.getIntValue("width");
                        int imgHeight = imgSnippet.getIntValue("height");
                        adInfo.setImageSize(imgWidth, imgHeight);
                        adInfo.addMaterial(new AdInfo2.AdMaterial(imgUrl, imgWidth, imgHeight));
                        JSONArray impUrls = imgSnippet.getJSONArray("imp");
                        if (impUrls != null && impUrls.size() > 0) {
                            adInfo.putExtra(VIEW_IMP_URLS_KEY, impUrls.toJavaList(String.class));
                        }
                        JSONArray clkUrls = imgSnippet.getJSONArray("clk");
                        if (clkUrls != null && clkUrls.size() > 0) {
                            adInfo.putExtra(VIEW_CLICK_URLS_KEY, clkUrls.toJavaList(String.class));
                        }
                        adInfo.setTitle(imgSnippet.getString("title"));
                        adInfo.setDesc(imgSnippet.getString("desc"));
                        break;
                    case 4:// 视频广告
                        JSONObject videoSnippet = nativeMaterialObj.getJSONObject("video_snippet");
                        // The logo URL has no setter on AdInfo2, so it is kept in extras; the
                        // video's view impressions and clicks go under the same keys as for
                        // images, so reportEvent handles both alike.
                        adInfo.putExtra("aiclk_logo_url",
                                videoSnippet.getString("logo_url"));
                        adInfo.setVideoUrl(videoSnippet.getString("url"));
                        adInfo.setClickUrl(videoSnippet.getString("c_url"));
                        adInfo.setImageSize(videoSnippet.getIntValue("width"),
                                videoSnippet.getIntValue("height"));
                        adInfo.setVideoDuration(videoSnippet.getIntValue("duration"));

                        JSONArray imps = videoSnippet.getJSONArray("imp");
                        if (imps != null && imps.size() > 0) {
                            adInfo.putExtra(VIEW_IMP_URLS_KEY, imps.toJavaList(String.class));
                        }
                        JSONArray videoImps = videoSnippet.getJSONArray("video_imp");

                        if (videoImps != null && videoImps.size() > 0) {
                            List<Map<String, Object>> videoProgressImp = new ArrayList<>();
                            // Each video_imp entry becomes a map with its time and imp_url, kept
                            // in server order.
                            for (int index = 0; index < videoImps.size(); index++) {
                                JSONObject impObj = videoImps.getJSONObject(index);
                                Map<String, Object> prgImpMap = new HashMap<>();
                                int time = impObj.getIntValue("time");
                                String prgImp = impObj.getString("imp_url");
                                prgImpMap.put("time", time);
                                prgImpMap.put("imp_url", prgImp);
                                videoProgressImp.add(prgImpMap);
                            }
                            adInfo.putExtra(VIDEO_IMP_URLS_KEY, videoProgressImp);
                        }

                        JSONArray videoClkUrls = videoSnippet.getJSONArray("clk");
                        if (videoClkUrls != null && videoClkUrls.size() > 0) {
                            adInfo.putExtra(VIEW_CLICK_URLS_KEY, videoClkUrls.toJavaList(String.class));
                        }
                        break;
                }
                // Derives the display style from the snippet type: 1 and 5 give 3, 4 gives 4, 3
                // gives 5, and 2, 6, 7 or any unknown type keep the default 2.
                int materialStyle = 2;
                switch (type) {
                    case 1:
                    case 5:
                        materialStyle = 3;
                        break;
                    case 4:
                        materialStyle = 4;
                        break;
                    case 3:
                        materialStyle = 5;
                        break;
                }
                adInfo.setMaterialStyle(materialStyle);
                // App details are read only for interaction type 2 and only when ext is present;
                // updateAppState is called after the name and package are set and gets the context
                // stored by init.
                if (interactionType == 2) {
                    JSONObject extObj = nativeMaterialObj.getJSONObject("ext");
                    if (extObj != null) {
                        String appmd5 = extObj.getString("appmd5");
                        String appName = extObj.getString("appname");
                        String appPackage = extObj.getString("apppackage");
                        adInfo.setAppName(appName);
                        adInfo.setAppPackageName(appPackage);
                        adInfo.updateAppState(context);
                    }
                }
            }
        } else if (materialType == 0) {
            String htmlSnippet = ads.getString("html_snippet");
        }
        if (adInfo != null) {
            builder.setSucceed(true);
            builder.addAdInfo(adInfo);
        } else {
            // Without an ad, the error message is an empty JSON object, "{}", rather than a
            // description.
            builder.setErrMsg(new JSONObject().toJSONString());
        }
        return builder.build();
    }

    /**
     * Picks the stored URL list for the event and pings it; the unchecked cast expects the
     * List<String> that parseAdResponse stored, and a missing entry reaches reportTrackUrls as
     * null.
     */
    private TrackResult reportEvent(int event, AdInfo2 adInfo) {
        Object urls = null;

        switch (event) {
            case 0:
                urls = adInfo.getExtra(VIEW_IMP_URLS_KEY);
                break;
            case 1:
                urls = adInfo.getExtra(VIEW_CLICK_URLS_KEY);
                break;
        }

        TrackResult result = reportTrackUrls((List<String>) urls);

        com.norrinix.common.utils.Logger.debug(TAG, "adInfo " + adInfo.getUuid() + " report event " + AdEvent.getEventName
                (event) + " report succeed " + result);

        return result;
    }

    private TrackResult reportTrackUrls(List<String> urls) {
        TrackResult.Builder builder = new TrackResult.Builder();
        // An empty or missing list gives a result with connect false and code -2 and no children.
        if (urls == null || urls.isEmpty()) {
            builder.setConnect(false).setCode("-2").setMsg("track urls is empty");
            return builder.build();
        }

        // Report multiple track urls.
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                // This url is empty, skip.
                continue;
            }
            // Each URL is tried at most twice, and when the first try made no connection only the
            // second try's result is kept.
            TrackResult result = reportTrackUrl(url);
            if (!result.isAnyConnected()) {
                // Retry.
                result = reportTrackUrl(url);
            }

            // The parent never sets connect itself, so its isAnyConnected is true exactly when
            // some child connected.
            builder.addChild(result);
        }
        return builder.build();
    }

    /**
     * Fires one GET, since no method or body is set, with the JSON content type and the device
     * user agent, and records the outcome under the URL's host.
     */
    private TrackResult reportTrackUrl(String url) {
        TrackResult.Builder builder = new TrackResult.Builder(url);
        // Starts as not connected, so every failure path reports false without setting it again.
        builder.setConnect(false);

        Request request = new Request.Builder().addHeader("content-type", CONTENT_TYPE_JSON)
                .addHeader("User-Agent", Device.getUserAgent(context))
                .url(url)
                .build();

        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                com.norrinix.common.utils.Logger.debug(TAG, url + " event " +
                        "report" + " requestTrackUrl succeed");
                builder.setConnect(true);
            } else {
                com.norrinix.common.utils.Logger.debug(TAG, "Event " + "report" + " " +
                        "requestTrackUrl failed");
                // A reply outside 2xx keeps connect false and records the status text and code,
                // for example code "404".
                builder.setMsg(response.message()).setCode(String.valueOf(response.code()));
            }
        } catch (IOException ioEx) {
            com.norrinix.common.utils.Logger.info(TAG, "report event" + " failed " + ioEx.toString());
            // Code -1 marks a transport failure, distinct from an HTTP status and from -2 for an
            // empty list.
            builder.setCode("-1").setMsg("no net").setBody(ioEx.toString());
            ioEx.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }

        return builder.build();
    }
}
