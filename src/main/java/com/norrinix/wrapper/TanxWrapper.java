/*
 * Adapts a remote ad service that speaks protobuf over HTTPS to the ISDKWrapper contract. init
 * stores the context and the app identity in static fields, and buildAdRequest reads them later.
 * requestAdAsync queues a task that calls requestAdSync. requestAdSync posts a serialized
 * TanxSsp.Request and turns the reply, an HTTP error or an I/O failure into an AdResponse.
 * parseResponse and parseSeat copy the first usable ad of a seat into an AdInfo2 and store its
 * tracking URL lists as extras under the KEY_ constants. onEvent reads those extras back and fires
 * each URL through reportUrls, while the click handlers choose between a deep link, a download URL
 * and a click-through URL.
 */
package com.norrinix.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.ad.AdInfo2.AdMaterial;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.utils.AppUtils;
import com.norrinix.common.utils.DigestUtils;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.wrapper.tanx.TanxSsp;
import com.google.protobuf.ProtocolStringList;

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
 * 天下sdk 封装
 */
public class TanxWrapper extends ISDKWrapper {
    /**
     * Static, and or-assigned in init, so once any init turns it on it stays on for every
     * instance. While set, init sends a fixed package name and buildAdUrl adds trace=1.
     */
    public static boolean traceEnabled = false;
    /**
     * Callers put these keys into the AdRequest extras. The values must be decimal strings, which
     * getLatitude and getLongitude parse.
     */
    public static final String KEY_GPS_LAT = "tanx_gps_lat";
    public static final String KEY_GPS_LON = "tanx_gps_lon";
    /**
     * Static app identity filled by init and read by buildAdRequest. A later init on any instance
     * overwrites these fields for all instances.
     */
    private static String appCategory;
    private static String appPackageName;
    private static String appName;

    private static final String TAG = "TanxSDKWrapper";

    private static final String VERSION = "2";
    private static final String SCHEME = "https";
    private static final String HOST_IP = "140.205.241.3";
    private static final String HOST = "ope.tanx.com";
    private static final String PATH_API = "api";
    private static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

    /**
     * parseSeat writes extras on the AdInfo2 under these keys, and resolveClickUrl and
     * dispatchEvent read them back, so the writer and the reader must use the same constant.
     */
    private static final String KEY_AD_SCAN_URL = "tanx_ad_scan_url"; // 点击链接
    private static final String KEY_APP_DEEP_LINK = "tanx_app_deep_link"; // 应用深度链接
    private static final String KEY_APP_DEEP_TRACK = "tanx_app_deep_track"; // 应用深度链接监测链接

    private static final String KEY_VIEW_IMP_URLS = "tanx_view_imp_urls";// 展现监测链接
    private static final String KEY_VIEW_CLICK_URLS = "tanx_view_click_urls";// 点击监测链接

    private static final String KEY_APP_DOWNLOAD_URLS = "tanx_app_download_urls";// 应用下载监测链接
    private static final String KEY_APP_DOWNLOADED_URLS = "tanx_app_downloaded_urls";// 应用下载完成监测链接
    private static final String KEY_APP_INSTALL_URLS = "tanx_app_install_urls";// 应用安装监测链接
    private static final String KEY_APP_INSTALLED_URLS = "tanx_app_installed_urls";// 应用安装完成监测链接

    private static final String KEY_APP_DOWNLOAD_URL = "tanx_app_download_url"; // 应用下载链接

    private static final String KEY_VIDEO_START_URLS = "tanx_video_start_urls";// 视频开始播放监测链接
    private static final String KEY_VIDEO_MID_POINT_URLS = "tanx_video_mid_point_urls";// 视频播放中间监测链接
    private static final String KEY_VIDEO_COMPLETE_URLS = "tanx_video_complete_urls";// 视频播放完成监测链接

    /**
     * Set by init. loadAppLabel, reportSingleUrl, resolveClickUrl and the Device getters all need
     * it, so init must run before any request, click or event.
     */
    private Context context;
    private OkHttpClient okHttpClient;
    private ExecutorService executor;

    /**
     * Every instance shares the client from AdOkHttpClient.INSTANCE, and every AdRequestTask runs
     * on the executor obtained here.
     */
    public TanxWrapper() {
        okHttpClient = AdOkHttpClient.INSTANCE.getOkHttpClient();
        executor = ThreadPools.getSingleThreadPool();
    }

    /**
     * Both the name and the version are reported as null.
     */
    @Override
    public String getSdkName() {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public void init(Context ctx, Map<String, Object> configs) {

        // The |= keeps a flag that is already true, even when test mode is now off.
        traceEnabled |= Device.isTestMode("tanx");
        // Assigned before loadAppLabel runs, because loadAppLabel calls getString on this field
        // rather than on its argument.
        context = ctx;
        appPackageName = ctx.getPackageName();
        if (traceEnabled) {
            appPackageName = "com.dalrira.cardmanager";
        }
        // The cast throws ClassCastException if the config value is not a String. A missing key
        // leaves appCategory null, and buildAdRequest then sends no category.
        appCategory = (String) configs.get("appCategory");
        loadAppLabel(ctx);
    }

    private void loadAppLabel(Context ctx) {
        // Looks up the label resource of this app's own package. If no PackageInfo comes back,
        // appName keeps its previous value, which is null on the first init.
        PackageInfo packageInfo = Device.getPackageInfo(ctx,
                ctx.getPackageName(), 0);
        if (null == packageInfo) {
            return;
        }
        int resId = packageInfo.applicationInfo.labelRes;
        appName = context.getString(resId);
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
    public void requestAdAsync(AdRequest adRequest, AdResponseListener adResponseListener) throws Exception {
        // Null arguments are only logged: no task is queued and the listener is never called.
        if (null == adRequest) {
            Logger.error(TAG, "requestAdAsync , adRequest == null");
            return;
        }

        if (null == adResponseListener) {
            Logger.error(TAG, "requestAdAsync , adResponseListener == null");
            return;
        }

        // The task calls requestAdSync off the caller's thread and passes the result to the
        // listener.
        executor.execute(new AdRequestTask(adRequest, adResponseListener));
    }

    @Override
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        Logger.debug(TAG, "[requestAdSync] params : " + adRequest);

        // Builds a POST carrying the protobuf body. Exceptions thrown while building it are not
        // caught here and propagate to the caller.
        Request request = new Request.Builder().addHeader("content-type", CONTENT_TYPE_OCTET_STREAM)
                .url(buildAdUrl()).post(buildRequestBody(adRequest)).build();
        AdResponse mimoAdResponse = null;

        Response okHttpResponse = null;
        try {
            okHttpResponse = okHttpClient.newCall(request).execute();
            if (okHttpResponse != null) { // OkHttp 认为的请求成功
                // A 2xx reply is decoded by parseResponse. Any other status becomes an error
                // response built from the HTTP code and message.
                if (okHttpResponse.isSuccessful()) {
                    mimoAdResponse = parseResponse(adRequest, okHttpResponse);
                } else {
                    mimoAdResponse = buildFailedResponse(adRequest, okHttpResponse);
                }
            }

        } catch (IOException e) {

            // An IOException from the call, or from reading the body in buildFailedResponse, lands
            // here. It yields a response whose only message says that no reply arrived.
            Logger.error(TAG, e.toString() + " fail " + new Date(System.currentTimeMillis()));
            mimoAdResponse = buildNoResponse(adRequest);
            e.printStackTrace();
        } finally {
            // Closes the response on every path, after any body read above has finished.
            IoUtils.closeQuietly(okHttpResponse);
        }

        return mimoAdResponse;
    }

    /**
     * Puts the HTTP status into the error message as JSON: a 404 with message Not Found gives
     * httpResponseCode 404 and errMsg Not Found. An empty status message becomes "not define".
     * Reading the body can throw IOException, which requestAdSync catches.
     */
    private AdResponse buildFailedResponse(AdRequest adRequest, Response okHttpResponse)
            throws IOException {
        int errCode = okHttpResponse.code();
        String errMsg = okHttpResponse.message();
        String body = okHttpResponse.body().string();
        String log = "ad request failed, errCode: " + errCode + ", errMsg: "
                + (TextUtils.isEmpty(errMsg) ? "not define" : errMsg + ", body: " + body);

        JSONObject errMsgJson = new JSONObject();
        errMsgJson.put("httpResponseCode", errCode);
        errMsgJson.put("errMsg", TextUtils.isEmpty(errMsg) ? "not define" : errMsg);
        return new AdResponse.AdResponseBuilder()
                .setAdSourceName("huzhong").setRequestId(adRequest.getRequestId())
                .setPosId(adRequest.getLocalPosId())
                .setErrMsg(errMsgJson.toJSONString()).build();
    }

    /**
     * Used when no HTTP reply is available. It still carries the request id and the local position
     * id, so the caller can match it to its request.
     */
    private AdResponse buildNoResponse(AdRequest adRequest) {
        String RESPONSE_ERR_NOT_DEFINE = "Request has no response.";
        return new AdResponse.AdResponseBuilder()
                .setAdSourceName("huzhong").setRequestId(adRequest.getRequestId())
                .setPosId(adRequest.getLocalPosId())
                .setErrMsg(RESPONSE_ERR_NOT_DEFINE).build();
    }

    /**
     * Runnable queued by requestAdAsync; each task holds one request and its listener.
     */
    private class AdRequestTask implements Runnable {
        private AdRequest adRequest;
        private AdResponseListener listener;

        AdRequestTask(AdRequest adRequest, AdResponseListener listener) {
            this.adRequest = adRequest;
            this.listener = listener;
        }

        @Override
        public void run() {
            AdResponse adResponse = null;
            // Any exception, including unchecked ones thrown while parsing, is logged and
            // swallowed. adResponse then stays null, so the listener is not called.
            try {
                adResponse = requestAdSync(adRequest);
            } catch (Exception e) {
                Logger.error(TAG, "exception when request ad : " + e);
                e.printStackTrace();
            }

            if (null != listener && null != adResponse) {
                listener.onResponse(adResponse);
            }
        }
    }

    /**
     * Decodes the body as a TanxSsp.Response. A non-zero status becomes a failed response whose
     * message ErrorMessage.describe derives from that status. Zero seats becomes a failed "no ads"
     * response.
     */
    private AdResponse parseResponse(AdRequest adRequest, Response okHttpResponse) {
        AdResponse.AdResponseBuilder responseBuilder = adRequest.createResponseBuilder("tanx");
        AdInfo2 adInfo = null;
        try {
            TanxSsp.Response.Seat seat = null;
            TanxSsp.Response tanxResponse = TanxSsp.Response.parseFrom(okHttpResponse.body().bytes());
            Logger.debug(TAG, "convertResponse +++ \n" + tanxResponse.toString());

            String id = tanxResponse.getId();
            int status = tanxResponse.getStatus();
            if (0 != status) {
                return responseBuilder.setSucceed(false)
                        .setErrMsg(ErrorMessage.describe("tanx", String.valueOf(status))).build();
            }

            int seatCount = tanxResponse.getSeatCount();
            if (0 == seatCount) {
                return responseBuilder.setSucceed(false).setErrMsg("no ads return from this posId")
                        .build();
            }

            // Every seat is parsed, and each non-null seat's result replaces the previous one.
            // With three seats, only the AdInfo2 from the third is added.
            for (int i = 0; i < seatCount; i++) {
                seat = tanxResponse.getSeat(i);
                if (null != seat) {
                    adInfo = parseSeat(adRequest, seat);
                }
            }

            if (null == adInfo) {
                responseBuilder.setSucceed(false).setErrMsg("no ad return from this posId");
            } else {
                responseBuilder.setSucceed(true).addAdInfo(adInfo);
            }

        } catch (IOException e) {
            // On a decode failure the builder is returned as it stood, without setSucceed having
            // been called.
            Logger.error(TAG, "convertResponse exception" + e.toString());
            e.printStackTrace();

        }

        return responseBuilder.build();
    }

    /**
     * Reads the video's name/value attributes. Width, height and duration go through
     * Integer.valueOf, so a non-numeric value throws NumberFormatException. parseResponse does not
     * catch it, and AdRequestTask ends up logging it. Unknown names are ignored, and a repeated
     * name keeps the last value.
     */
    private void adParseVideoAd(AdInfo2 adInfo, TanxSsp.Response.Seat.Ad.VideoAd videoAd) {
        String name;
        String value;
        int count = videoAd.getAttrCount();
        for (int i = 0; i < count; i++) {
            TanxSsp.Response.Seat.Ad.VideoAd.Attr attr = videoAd.getAttr(i);
            name = attr.getName();
            value = attr.getValue();
            if ("video".equals(name)) {
                adInfo.setVideoUrl(value);
            } else if ("video_width".equals(name)) {
                adInfo.setVideoWidth(Integer.valueOf(value));
            } else if ("video_height".equals(name)) {
                adInfo.setVideoHeight(Integer.valueOf(value));
            } else if ("video_duration".equals(name)) {
                adInfo.setVideoDuration(Integer.valueOf(value));
            }
        }
    }

    /**
     * Builds one AdInfo2 per seat, starting as advType 1, from only the first non-null ad in the
     * seat. The loop body always returns: right after the tracking data when there is no native
     * ad, otherwise after the native attributes, deep link and download URL. An empty ad list
     * falls through with only the defaults set.
     */
    private AdInfo2 parseSeat(AdRequest adRequest, TanxSsp.Response.Seat seat) {
        AdInfo2 adInfo = adRequest.createAdInfo("tanx");
        adInfo.setAdvType(1);
        String id = seat.getId();

        TanxSsp.Response.Seat.Ad.NativeAd nativeAd = null;
        TanxSsp.Response.Seat.Ad.VideoAd videoAd = null;
        TanxSsp.Response.Seat.Ad.EventTrack eventTrack = null;

        String name = null;
        String value = null;

        List<TanxSsp.Response.Seat.Ad> ads = seat.getAdList();
        if (null == ads) {
            return adInfo;
        }

        for (TanxSsp.Response.Seat.Ad tad : ads) {
            if (null == tad) {
                continue;
            }

            id = tad.getId(); // 广告 id
            int creativeType = tad.getCreativeType(); // 创意类型
            List<Integer> categories = tad.getCategoryList(); // 类别
            List<String> destUrls = tad.getDestinationUrlList();// 落地页

            // 展现监测
            ProtocolStringList impTrackUrls = tad.getImpressionTrackingUrlList();
            if (null != impTrackUrls) {
                // Stored as plain ArrayLists, so that dispatchEvent can cast the extra to
                // List<String>.
                adInfo.putExtra(KEY_VIEW_IMP_URLS, toStringList(impTrackUrls));
            }

            // 跳转地址
            String clickThroughUrl = tad.getClickThroughUrl();
            // resolveClickUrl reads this back when neither a usable deep link nor a download
            // applies.
            adInfo.putExtra(KEY_AD_SCAN_URL, clickThroughUrl);

            // 点击监测
            ProtocolStringList urls = tad.getClickTrackingUrlList();
            if (null != urls) {
                adInfo.putExtra(KEY_VIEW_CLICK_URLS, toStringList(urls));
            }

            videoAd = tad.getVideoAd();
            if (videoAd != null) {
                // Content type 4 marks video. The native branch further down overwrites it
                // whenever that branch is reached.
                adInfo.setContentType(4);
                adParseVideoAd(adInfo, videoAd);
            }

            int eventTrackCount = tad.getEventTrackCount();
            for (int i = 0; i < eventTrackCount; i++) {
                eventTrack = tad.getEventTrack(i);
                int ebType = eventTrack.getType();

                // Track types 1, 2 and 3 map to the start, midpoint and complete lists that
                // dispatchEvent sends for events 21, 24 and 25. Other types are dropped, and a
                // repeated type keeps the last list.
                switch (ebType) {
                    case 1:
                        adInfo.putExtra(KEY_VIDEO_START_URLS, toStringList(eventTrack.getUrlList()));
                        break;

                    case 2:
                        adInfo.putExtra(KEY_VIDEO_MID_POINT_URLS, toStringList(eventTrack.getUrlList()));
                        break;

                    case 3:
                        adInfo.putExtra(KEY_VIDEO_COMPLETE_URLS, toStringList(eventTrack.getUrlList()));
                        break;

                    default:
                        break;
                }
            }

            nativeAd = tad.getNativeAd();
            // Without a native ad, the tracking data alone is returned and later ads in the seat
            // are not examined.
            if (null == nativeAd) {
                return adInfo;
            }

            // images collects only img_url through img_url4, while the materials also include
            // img_sm, each sized from the requested ad width and height. The image count alone
            // picks the content type below.
            List<String> images = new ArrayList<>();
            int count = nativeAd.getAttrCount();
            for (int i = 0; i < count; i++) {
                TanxSsp.Response.Seat.Ad.NativeAd.Attr attr = nativeAd.getAttr(i);
                name = attr.getName();
                value = attr.getValue();

                if ("img_url".equals(name)) {
                    // 0 大图片地址
                    images.add(value);
                    adInfo.setImageUrl(value);
                    adInfo.addMaterial(new AdMaterial(value, adRequest.getAdWidth(),
                            adRequest.getAdHeight()));
                } else if ("title".equals(name)) {
                    // 1 广告标题
                    adInfo.setTitle(value);
                } else if ("description".equals(name)) {
                    // 2 广告描述
                    adInfo.setDesc(value);
                } else if ("img_url2".equals(name)) {
                    // 3 图片地址2
                    images.add(value);
                    adInfo.addMaterial(new AdMaterial(value, adRequest.getAdWidth(),
                            adRequest.getAdHeight()));
                } else if ("img_url3".equals(name)) {
                    // 4 图片地址3
                    images.add(value);
                    adInfo.addMaterial(new AdMaterial(value, adRequest.getAdWidth(),
                            adRequest.getAdHeight()));
                } else if ("img_url4".equals(name)) {
                    // 5 图片地址4
                    images.add(value);
                    adInfo.addMaterial(new AdMaterial(value, adRequest.getAdWidth(),
                            adRequest.getAdHeight()));
                } else if ("img_sm".equals(name)) {
                    // 6 小图片地址
                    adInfo.setSmallImageUrl(value);
                    adInfo.addMaterial(new AdMaterial(value, adRequest.getAdWidth(),
                            adRequest.getAdHeight()));
                } else if ("ad_words".equals(name)) {
                    // 7 按钮上文字

                } else if ("adv_name".equals(name)) {
                    // 8 advName
                }
            }

            adInfo.setImageUrls(images);
            int materialsSize = images.size();
            // img_url plus img_url2 gives two images and type 5. A single img_url with no title
            // and no description gives type 2, and with either text present gives type 3. No large
            // image gives type 1, even when img_sm was sent.
            if (materialsSize == 0) {
                adInfo.setContentType(1);
            } else if (materialsSize == 1) {
                if (TextUtils.isEmpty(adInfo.getTitle())
                        && TextUtils.isEmpty(adInfo.getDesc())) {
                    adInfo.setContentType(2);
                } else {
                    adInfo.setContentType(3);
                }

            } else {
                adInfo.setContentType(5);
            }

            String dealID = tad.getDealId();
            String campaignDate = tad.getCampaignDate(); // 指定投放时段
            String creativeId = tad.getCreativeId(); // 创意 id
            String adSource = tad.getAdSource();

            String deeplinkUrl = tad.getDeeplinkUrl();
            // A non-empty deep link turns deep linking on. resolveClickUrl still checks that the
            // device can open it.
            if (!TextUtils.isEmpty(deeplinkUrl)) {
                adInfo.setDeepLinkEnabled(true);
                adInfo.setDeepLinkUrl(deeplinkUrl);
            }

            value = tad.getDownloadUrl();
            // A download URL switches advType to 2, which makes resolveClickUrl return this URL
            // instead of the click-through link.
            if (!TextUtils.isEmpty(value)) {
                adInfo.setDownloadUrl(value);
                adInfo.setAdvType(2);
            }

            // 只处理第一个非空广告
            return adInfo;
        }

        return adInfo;
    }

    /**
     * Resolves the target through resolveClickUrl, stores it on the ad and hands it to the
     * callback on the calling thread. handleDownloadClick below does exactly the same.
     */
    @Override
    public void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) {
        String url = resolveClickUrl(adInfo);
        adInfo.setClickUrl(url);
        callback.onResult(url);
    }

    @Override
    public void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback)
            throws Exception {
        String url = resolveClickUrl(adInfo);
        adInfo.setClickUrl(url);
        callback.onResult(url);
    }

    @Override
    public TrackResult onEvent(int adEvent, AdInfo2 adInfo) throws Exception {
        Logger.debug(TAG, "onEvent adEvent " + AdEvent.getName(adEvent) + " adInfo "
                + adInfo.getAdId());

        // Only these event codes are forwarded; every other code returns null without reporting.
        // Codes 10, 12, 16 and 18 have no case in dispatchEvent, so they also end in null after an
        // error log.
        if (adEvent == 0
                || adEvent == 1
                || adEvent == 10
                || adEvent == 12
                || adEvent == 16
                || adEvent == 18
                || adEvent == 21
                || adEvent == 24
                || adEvent == 25
        ) {
            return dispatchEvent(adEvent, adInfo);
        }

        return null;
    }

    /**
     * Picks the URL list that parseSeat stored for the event: 0 is impressions, 1 is clicks, and
     * 21, 24 and 25 are video start, midpoint and completion. The cast assumes the extra is a
     * List<String>, as toStringList stores it.
     */
    private TrackResult dispatchEvent(int adEvent, AdInfo2 adInfo) {
        List<String> trackUrl = null;
        switch (adEvent) {
            case 0:
                trackUrl = (List<String>) adInfo.getExtra(KEY_VIEW_IMP_URLS);
                break;

            case 1:
                trackUrl = (List<String>) adInfo.getExtra(KEY_VIEW_CLICK_URLS);
                break;

            case 21:
                trackUrl = (List<String>) adInfo.getExtra(KEY_VIDEO_START_URLS);
                break;

            case 24:
                trackUrl = (List<String>) adInfo.getExtra(KEY_VIDEO_MID_POINT_URLS);
                break;

            case 25:
                trackUrl = (List<String>) adInfo.getExtra(KEY_VIDEO_COMPLETE_URLS);
                break;

        }

        // A null list means the ad carried no tracking of this kind. The log text mentions
        // impression URLs whatever the event was.
        if (trackUrl == null) {
            Logger.error(TAG, "event view imp failed imp urls is null");
            return null;
        }
        TrackResult trackResult = reportUrls(trackUrl);
        Logger.debug(TAG, "adInfo " + adInfo.getAdId() + " report event "
                + AdEvent.getName(adEvent) + " report succeed " + trackResult);
        return trackResult;
    }

    /**
     * Fires every non-empty URL in order through reportSingleUrl and collects one child result per
     * URL. A null or empty list returns null rather than an empty result. A URL whose first try is
     * not marked connected gets exactly one more try.
     */
    private TrackResult reportUrls(List<String> urls) {
        if (null == urls || 0 == urls.size()) {
            return null;
        }

        TrackResult.Builder trackBuilder = new TrackResult.Builder();
        int size = urls.size();
        for (int i = 0; i < size; i++) {
            String url = urls.get(i);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            boolean retry = false;
            TrackResult trackResult = reportSingleUrl(url, retry);
            if (!trackResult.isAnyConnected()) {
                // On the retry, a non-2xx reply is marked connected. Two 500 replies therefore
                // give a child with code 500 and connect true, while two I/O failures give code -1
                // and connect false.
                trackResult = reportSingleUrl(url, true);
            }

            trackBuilder.addChild(trackResult);
        }
        Logger.error(TAG, trackBuilder.build().toString());
        return trackBuilder.build();
    }

    /**
     * Sends a GET, since no method or body is set, with the device user agent. Success records the
     * status code. A non-2xx reply records code, message and body, with connect equal to retry. An
     * IOException records code -1 and "no net".
     */
    private TrackResult reportSingleUrl(String url, boolean retry) {
        TrackResult.Builder builder = new TrackResult.Builder(url);
        Request request = new Request.Builder().addHeader("content-type", "application/json;charset:utf-8")
                .addHeader("User-Agent", Device.getUserAgent(context))
                .url(url).build();

        Response okHttpResponse = null;
        try {
            okHttpResponse = okHttpClient.newCall(request).execute();
            if (okHttpResponse.isSuccessful()) {
                Logger.debug(TAG, url + " event report reportSingleUrl succeed");
                builder.setConnect(true).setCode(String.valueOf(okHttpResponse.code()));
            } else {
                Logger.error(TAG, "Event report reportSingleUrl failed");
                builder.setConnect(retry).setCode(String.valueOf(okHttpResponse.code()))
                        .setMsg(okHttpResponse.message())
                        .setBody(okHttpResponse.body().string());
            }

        } catch (IOException e) {
            Logger.error(TAG, "report event failed " + e.toString());
            builder.setConnect(false).setCode("-1").setMsg("no net").setBody(e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(okHttpResponse);
        }

        return builder.build();
    }

    /**
     * Tries a deep link the device can resolve first, then the download URL when advType is 2,
     * then the stored click-through link. A null ad, or a missing click-through link, gives the
     * empty string.
     */
    private String resolveClickUrl(AdInfo2 adInfo) {
        // 优先判断是否是直接拉起应用
        if (null == adInfo) {
            return "";
        } else {
            boolean enabled = adInfo.hasDeepLink();
            String deepLink = adInfo.getDeepLinkUrl();

            if (enabled && AppUtils.canResolveDeepLink(context, deepLink)) {
                return deepLink;
            } else {
                if (adInfo.getAdvType() == 2) {
                    return adInfo.getDownloadUrl();
                } else {
                    String link = (String) adInfo.getExtra(KEY_AD_SCAN_URL);
                    if (TextUtils.isEmpty(link)) {
                        Logger.error(TAG, "[requestUrlInner] click_link is null");
                        return "";
                    }

                    return link;
                }
            }
        }
    }

    /**
     * Builds the endpoint from SCHEME, HOST and PATH_API on every call. trace=1 is appended only
     * while traceEnabled is set at the time of the call.
     */
    private HttpUrl buildAdUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(HOST).addPathSegment(PATH_API);
        if (traceEnabled) {
            builder.addQueryParameter("trace", "1");
        }

        HttpUrl url = builder.build();

        Logger.debug(TAG, "spliceRequestAdUrl " + url.url());

        return url;
    }

    private RequestBody buildRequestBody(AdRequest adRequest) {
        TanxSsp.Request tanxSspRerquest = buildAdRequest(adRequest);
        // The body is the protobuf wire bytes of the request, sent with the same octet-stream type
        // as the header.
        return RequestBody.create(MediaType.parse(CONTENT_TYPE_OCTET_STREAM), tanxSspRerquest.toByteArray());
    }

    /**
     * Assembles one request with a single impression (id 0) carrying the ad position, size and
     * slot count. App identity comes from the static fields set by init, and the device section is
     * read from Device at call time. The request id is a fresh random UUID passed through
     * DigestUtils and lowercased, so every call gets a new id, independent of
     * adRequest.getRequestId().
     */
    private TanxSsp.Request buildAdRequest(AdRequest adRequest) {

        String request_id = DigestUtils.digest(UUID.randomUUID().toString()).toLowerCase();
        TanxSsp.Request.Builder mimoAdRequestBuilder = TanxSsp.Request.newBuilder();

        TanxSsp.Request.Impression imp = TanxSsp.Request.Impression.newBuilder()
                .setId(0)
                .setPid(adRequest.getAdPositionId())
                .setWidth(adRequest.getAdWidth())
                .setHeight(adRequest.getAdHeight())
                .setSlotNum(adRequest.getAdCount())
                .build();

        TanxSsp.Request.App.Builder appBuilder = TanxSsp.Request.App.newBuilder()
                .setAppName(appName)
                .setPackageName(appPackageName);
        // A category is sent only when init found a non-empty appCategory.
        if (!TextUtils.isEmpty(appCategory)) {
            appBuilder.addCategory(appCategory);
        }
        TanxSsp.Request.App app = appBuilder.build();

        // The pixel ratio truncates the density, so 2.75 is sent as 2 and 1.5 as 1. The geo
        // coordinates fall back to 0 when the extras lack them.
        TanxSsp.Request.Device device = TanxSsp.Request.Device.newBuilder()
                .setIp(Device.getIpAddress(context))
                .setUserAgent(Device.getUserAgent(context))
                .setIdfa("") // 非 ios 设备值为空
                .setImei(Device.getImei(context))
                .setMac(Device.getMacAddress(context))
                .setAndroidId(Device.getAndroidId(context))
                .setDeviceType(0) // 0-未知；1-手机；2-平板；
                .setBrand(Device.getBrand())
                .setModel(Device.getModel())
                .setOs("Android")// 操作系统：iOS 或 Android
                .setOsv(Device.getOsVersion())
                .setNetwork(getNetworkType())
                .setOperator(getOperatorType())

                .setWidth(Device.getScreenWidth(context))
                .setHeight(Device.getScreenHeight(context))
                .setPixelRatio((int) Device.getDensity(context)) // 设备像素比
                .setOrientation(Device.isPortrait(context) ? 1 : 2) // 1-竖； 2-横
                .setGeo(TanxSsp.Request.Device.Geo.newBuilder().setLat(getLatitude(adRequest)).setLon(getLongitude(adRequest)).build())
                .build();

        mimoAdRequestBuilder
                .setVersion(Integer.parseInt(VERSION))
                .setId(request_id)
                .addImp(imp)
                .setApp(app)
                .setDevice(device);

        TanxSsp.Request mimoAdRequest = mimoAdRequestBuilder.build();
        Logger.debug(TAG, "generateRequest \n" + mimoAdRequest.toString());

        return mimoAdRequest;
    }

    /**
     * Returns 0 when the extra is absent. A present value must be a String holding a decimal
     * number; otherwise ClassCastException or NumberFormatException propagates out of
     * requestAdSync.
     */
    private double getLongitude(AdRequest adRequest) {
        double longitude = 0;
        Map<String, Object> extrasMap = adRequest.getExtras();
        if (extrasMap.containsKey(KEY_GPS_LON)) {
            longitude = Double.valueOf((String) extrasMap.get(KEY_GPS_LON));
        }
        return longitude;
    }

    /**
     * Same rule as getLongitude for the latitude key: "31.23" becomes 31.23, and a missing key
     * gives 0.
     */
    private double getLatitude(AdRequest adRequest) {
        double latitude = 0;
        Map<String, Object> extrasMap = adRequest.getExtras();
        if (extrasMap.containsKey(KEY_GPS_LAT)) {
            latitude = Double.valueOf((String) extrasMap.get(KEY_GPS_LAT));
        }
        return latitude;
    }

    /**
     * Maps Device's network type onto the protocol codes noted below. Any type other than the four
     * listed cases is sent as 0.
     */
    private int getNetworkType() {
        int type = 0; // 0-未知 1-WIFI；2-2G；3-3G；4-4G；

        Device.NetworkType networkType = Device.getNetworkType(context);
        switch (networkType) {
            case NETWORK_WIFI:
                // 连接状态
                type = 1;
                break;
            case NETWORK_2G:
                type = 2;
                break;
            case NETWORK_3G:
                type = 3;
                break;
            case NETWORK_4G:
                type = 4;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Same pattern for the SIM operator: any operator other than the three listed cases is sent as
     * 0.
     */
    private int getOperatorType() {
        int operatorType = 0; // 0-未知 1-移动；2-联通；3-电信
        Device.SimOperator simOperator = Device.getSimOperator(context);
        switch (simOperator) {
            case SIM_OPERATOR_CHINA_MOBILE:
                operatorType = 1;
                break;

            case SIM_OPERATOR_CHINA_UNICOM:
                operatorType = 2;
                break;

            case SIM_OPERATOR_CHINA_TELCOM:
                operatorType = 3;
                break;

            default:
                break;
        }
        return operatorType;
    }

    /**
     * Copies a protobuf string list into a new ArrayList. A null list gives null, and an empty
     * list gives an empty ArrayList.
     */
    private List<String> toStringList(ProtocolStringList list) {
        List<String> strings = null;
        if (null != list) {
            strings = new ArrayList<>();
            for (String s : list) {
                strings.add(s);
            }
        }
        return strings;
    }
}
