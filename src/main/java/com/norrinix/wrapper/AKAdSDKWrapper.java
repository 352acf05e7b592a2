/*
 * Adapts an ad loader SDK to the app's ISDKWrapper contract: init starts the SDK, requestAdAsync
 * hands each request to an AKAdRequester, and the later click and event callbacks drive the loaded
 * ad objects. A requester picks a native or splash load by ad type, and native loads also get a
 * main-thread timeout message. Loader results go to the single-thread executor, where
 * NativeAdRunnable or SplashAdRunnable turns each ad's JSON content into an AdInfo2. Each AdInfo2
 * keeps its SDK ad object under AD_EVENT_KEY, so handleClick, handleDownloadClick and onEvent can
 * find it again. init must run before any request, because the loaders use the context and appKey
 * it stores.
 */
package com.norrinix.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.ak.torch.common.base.ActionCallBack;
import com.ak.torch.shell.TorchAd;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.download.DownloadUtils;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.ak.torch.shell.splash.TorchNativeSplashAd;
import com.alibaba.fastjson.JSONArray;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.Device;
import com.norrinix.common.ThreadPools;
import com.norrinix.common.utils.Logger;
import com.norrinix.common.utils.ScreenLockUtils;
import com.norrinix.util.CollectionFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AKAD SDK 接入
 */
public class AKAdSDKWrapper extends ISDKWrapper {

    private static final String LOG_TAG = "AKAdSDKWrapper";

    private static final String SDK_VERSION = "3.7.3030_0614";

    private static final String AD_KEY = "ak_ad_key";

    /**
     * Extra key under which NativeAdRunnable and SplashAdRunnable store the SDK ad object in
     * AdInfo2. The click and event handlers read it back and act only when it is a TorchNativeAd.
     */
    private static final String AD_EVENT_KEY = "akad_event_native_ad";

    /**
     * Request parameter that buildAdSpace reads as an Integer giving how many entries of the
     * REQ_SIZE_ARR_KEY array it should parse.
     */
    public static final String REQ_SIZE_NUM_KEY = "akad_req_size_num";

    /**
     * Request parameter that buildAdSpace casts to String[]. Each entry is a "width*height" pair,
     * for example "640*320".
     */
    public static final String REQ_SIZE_ARR_KEY = "akad_req_size_arr";

    /**
     * Keys of the touch coordinates in an ad's event params. getDownPoint and getUpPoint read them
     * and fall back to -999 when a key is absent.
     */
    private static final String DOWN_X_KEY = "downX";
    private static final String DOWN_Y_KEY = "downY";
    private static final String UP_X_KEY = "upX";
    private static final String UP_Y_KEY = "upY";
    private static final String PLAY_POSITION_KEY = "position";

    /**
     * Static, so a value set by one wrapper's init is seen by every instance; init only ORs into
     * it and never clears it.
     */
    public static boolean testMode = false;

    private static final int HTTP_OK_CODE = 200;

    private String appKey;
    private Context context;
    /**
     * Single worker thread, so NativeAdRunnable and SplashAdRunnable jobs build their responses
     * one after another, in submission order, off the loader's callback thread.
     */
    private ExecutorService executor = ThreadPools.getSingleThreadPool();

    /**
     * k: fighter事件code <br/>
     * v: AKAD事件code
     */
    private static final Map<Integer, Integer> EVENT_CODE_MAP = new HashMap<>();
    /**
     * Splash ad space ids whose offline task loadSplashAd has already started. The set lives on
     * this wrapper instance, so each id is set up at most once per wrapper.
     */
    private Set<String> requestedSpaceIds = new HashSet<>();

    static {
        // onEvent routes only these five keys (21, 22, 23, 25, 27) to reportVideoChanged. Event
        // 27, for example, reaches the SDK as code 84.
        EVENT_CODE_MAP.put(21, 81);
        EVENT_CODE_MAP.put(22, 82);
        EVENT_CODE_MAP.put(23, 83);
        EVENT_CODE_MAP.put(27, 84);
        EVENT_CODE_MAP.put(25, 85);
    }

    /**
     * 超过此时间未得到广告响应，则终止本次广告加载
     */
    private static final Long AD_TIMEOUT_MS = 10 * 1000L;

    /**
     * Stores the context and derives appKey before calling initSdk. The loaders and DownloadUtils
     * calls use both later, so this must run before any request or event. customParams must be
     * non-null.
     */
    @Override
    public void init(Context context, Map<String, Object> customParams) {
        // The flag can only go from false to true here, so a test mode set earlier stays on.
        testMode |= Device.isTestMode("jx");

        this.context = context;

        // appKey is only set when "app_key" holds a String, which is then prefixed with "ag". Any
        // other value leaves appKey as it was, which is null on a fresh instance, and that value
        // is passed to initSdk.
        Object customAppKey = customParams.get("app_key");
        if (customAppKey != null && customAppKey instanceof String) {
            appKey = "ag" + customAppKey;
        }

        Logger.info(LOG_TAG, "sAppKey: " + appKey + " test: " + testMode);

        initSdk();
    }

    /**
     * Passes the debug-log flag and the test flag to the SDK together with the stored context and
     * appKey.
     */
    private void initSdk() {
        Logger.info(LOG_TAG, "[init] in AKAd " + context.getPackageName());
        TorchAd.initSdk(context, appKey, Logger.debugEnabled,
                testMode);
    }

    /**
     * Each call gets its own AKAdRequester, so a request's timestamp, responded flag and listener
     * are never shared with another request.
     */
    @Override
    public void requestAdAsync(final AdRequest adRequest, AdResponseListener adResponseListener) {
        Logger.info(LOG_TAG, "[requestAdAsync]");
        AKAdRequester requester = new AKAdRequester(adRequest, adResponseListener);
        requester.request();
    }

    /**
     * Handles clicks on ads whose action type is 1 by forwarding the click to the SDK ad. The
     * landing URL reaches the caller through callback.onResult from the SDK's onAction callback.
     * The ad object must be the TorchNativeAd stored under AD_EVENT_KEY, and a normal click needs
     * "view" and "activity" in the event params.
     */
    @Override
    public void handleClick(final AdInfo2 adInfo, final TrackUrlCallback callback) throws
            Exception {
        Map<String, Object> eventParams = adInfo.getEventParams();
        Object nativeAdObj = adInfo.getExtra(AD_EVENT_KEY);
        Logger.info(LOG_TAG, "[requestWebUrl] UUID " + adInfo.getUuid() + " nativeAdObj " +
                nativeAdObj);

        // Without a TorchNativeAd there is nothing to forward the click to, so the callback gets
        // an error and the method stops.
        if (nativeAdObj == null || !(nativeAdObj instanceof TorchNativeAd)) {
            Logger.info(LOG_TAG, "[requestWebUrl] nativeAdObj is null or not instanceof " +
                    "TorchNativeAd, return.");
            callback.onError("nativeAdObj is null or not instanceof TorchNativeAd");
            return;
        }

        final TorchNativeAd nativeAd = (TorchNativeAd) nativeAdObj;
        Logger.info(LOG_TAG, "[requestWebUrl] ad actionType: " + nativeAd.getActionType());
        // 1: TYPE_INNER
        if (nativeAd.getActionType() != 1) {
            // Ads of other action types go back to the caller with no callback call here.
            // onEvent's click handling covers the types that are neither 1 nor 2.
            Logger.info(LOG_TAG, "[requestWebUrl] ad action type is not TYPE_INNER, ignore");
            return;
        }

        // A component click goes to onComClick with only the down point. onResult(null) and
        // onComplete are called right away, without waiting for the unlock callback, so the caller
        // never gets a URL to open.
        if (adInfo.isRenderComponent() && adInfo.isComponentClicked()) {
            // 组件广告点中从组件内跳转 不需要再走webview
            ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils.Callback() {
                @Override
                public void success() {
                    Logger.info(LOG_TAG, "[requestWebUrl] ad has component, and is component " +
                            "clicked, ignore request web url");
                    nativeAd.onComClick(getDownPoint(adInfo));
                }
            });
            callback.onResult(null);
            callback.onComplete();
        } else {
            // A click without a view cannot be forwarded, so it becomes an error. Only the
            // presence of the "view" key is checked; the "activity" entry is cast as is.
            if (eventParams.containsKey("view")) {
                // The down and up points are read at the moment of the call. Either one can hold
                // -999 coordinates when the touch keys were not recorded.
                nativeAd.onAdClick(
                        (Activity) eventParams.get("activity"),
                        (View) eventParams.get("view"),
                        9,
                        new ActionCallBack() {
                            @Override
                            public void onAction(int actType, JSONObject actInfo) {
                                // Action type 1 delivers a URL in the "path" field. If that field
                                // is missing, getString throws, the exception is only printed, and
                                // onResult is never called for this click.
                                if (actType == 1) {
                                    try {
                                        final String url = actInfo.getString("path");
                                        callback.onResult(url);
                                        Logger.info(LOG_TAG, "actType:TYPE_INNER, URL: " + url);
                                    } catch (JSONException jsonException) {
                                        jsonException.printStackTrace();
                                    }
                                } else if (actType == 8) {
                                    // Action type 8 opens a deep link once the screen is unlocked.
                                    // No URL is passed to the callback in this case.
                                    ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils.Callback() {
                                        @Override
                                        public void success() {
                                            boolean ret = nativeAd.openDeepLink();
                                            Logger.info(LOG_TAG, "actType:TYPE_DEEPLINK, open " +
                                                    "deeplink result: " + ret);
                                        }
                                    });
                                }
                            }
                        }, getDownPoint(adInfo), getUpPoint(adInfo));
                // onComplete runs as soon as onAdClick returns. It does not wait for onAction, so
                // it is not ordered after any onResult call made from there.
                callback.onComplete();
            } else {
                callback.onError("the view param is empty, ignore click event");
                Logger.info(LOG_TAG, "[requestWebUrl] the view param is empty, ignore click " +
                        "event.");
            }
        }
    }

    /**
     * Same structure as handleClick, but for action type 2 ads. Here onAction may start an
     * installed app, open a deep link or an installed app, or record download settings on adInfo
     * and pass the download URL to the callback.
     */
    @Override
    public void handleDownloadClick(final AdInfo2 adInfo, final TrackUrlCallback callback) throws
            Exception {
        Map<String, Object> eventParams = adInfo.getEventParams();
        Object nativeAdObj = adInfo.getExtra(AD_EVENT_KEY);
        Logger.info(LOG_TAG, "[requestDownloadUrl] UUID " + adInfo.getUuid() + " nativeAdObj " +
                nativeAdObj);

        if (nativeAdObj == null || !(nativeAdObj instanceof TorchNativeAd)) {
            Logger.info(LOG_TAG, "[requestDownloadUrl] nativeAdObj is null or not instanceof " +
                    "TorchNativeAd, return.");
            callback.onError("nativeAdObj is null or not instanceof TorchNativeAd");
            return;
        }

        final TorchNativeAd nativeAd = (TorchNativeAd) nativeAdObj;
        Logger.info(LOG_TAG, "[requestDownloadUrl] ad actionType: " + nativeAd.getActionType());
        // 2: TYPE_DOWNLOAD
        if (nativeAd.getActionType() != 2) {
            Logger.info(LOG_TAG, "[requestDownloadUrl] ad action type is not TYPE_DOWNLOAD, " +
                    "ignore");
            return;
        }

        // A component click skips onAdClick. It reports a null result and completes immediately,
        // while onComClick runs only after the device is unlocked.
        if (adInfo.isRenderComponent() && adInfo.isComponentClicked()) {
            // 组件广告点中走组件点击逻辑
            ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils.Callback() {
                @Override
                public void success() {
                    Logger.info(LOG_TAG, "[requestWebUrl] ad has component, and is component " +
                            "clicked, ignore request download url");
                    nativeAd.onComClick(getDownPoint(adInfo));
                }
            });
            callback.onResult(null);
            callback.onComplete();
        } else {
            if (eventParams.containsKey("view")) {
                // The click goes through onAdClick with the code 26, where handleClick uses 9.
                // After that, the download flow depends only on the actType that onAction
                // receives.
                nativeAd.onAdClick(
                        (Activity) eventParams.get("activity"),
                        (View) eventParams.get("view"),
                        26,
                        new ActionCallBack() {
                            @Override
                            public void onAction(int actType, JSONObject actInfo) {
                                Logger.info(LOG_TAG, "onAdClick.onAction actType:" + actType + "" +
                                        " actInfo:" + actInfo);
                                // Only action types 2, 8 and 16 cause any effect. Any other type
                                // that onAction receives is logged and ignored.
                                switch (actType) {
                                    case 2: // TYPE_DOWNLOAD
                                        try {
                                            // installed defaults to false when absent. If the app
                                            // is already installed, it is launched and no download
                                            // URL is passed to the callback.
                                            boolean installed = actInfo.optBoolean("installed",
                                                    false);
                                            if (installed) {
                                                // 如果已经安装，就尝试启动应用
                                                Logger.info(LOG_TAG, "onAdClick.onAction " +
                                                        "installed:" + installed);
                                                ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils
                                                        .Callback() {
                                                    @Override
                                                    public void success() {
                                                        boolean ret = nativeAd
                                                                .openInstalledApk();
                                                        Logger.info(LOG_TAG, "actType:TYPE_OPEN, " +
                                                                "open installed apk result: "
                                                                + ret);
                                                    }
                                                });
                                            } else {
                                                // getBoolean throws when "install" or "open" is
                                                // missing. The catch then only prints the exception,
                                                // so onResult is never called and adInfo keeps only
                                                // the settings written before the throw.
                                                final String url = actInfo.getString("path");
                                                boolean install = actInfo.getBoolean("install");
                                                boolean open = actInfo.getBoolean("open");

                                                // The URL and flags are stored on adInfo before
                                                // onResult is called, so anything the callback
                                                // triggers already sees them on the ad.
                                                adInfo.setDownloadUrl(url);
                                                adInfo.setAutoInstall(install);
                                                adInfo.setAutoOpen(open);

                                                callback.onResult(url);
                                                Logger.info(LOG_TAG, "request download " +
                                                        context.getPackageName() + " install: " + install + " open: " + open + " URL: " + url);
                                            }
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }
                                        break;
                                    // Action type 8 here opens the deep link after unlock and
                                    // gives no result to the callback, as in handleClick.
                                    case 8: // TYPE_DEEPLINK
                                        ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils.Callback() {
                                            @Override
                                            public void success() {
                                                boolean ret = nativeAd.openDeepLink();
                                                Logger.info(LOG_TAG, "actType:TYPE_DEEPLINK, " +
                                                        "open deeplink result: " + ret);
                                            }
                                        });
                                        break;
                                    // Action type 16 starts the installed app once the device is
                                    // unlocked. This is the same call that the installed branch of
                                    // case 2 makes.
                                    case 16: // TYPE_OPEN
                                        ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils.Callback() {
                                            @Override
                                            public void success() {
                                                boolean ret = nativeAd.openInstalledApk();
                                                Logger.info(LOG_TAG, "actType:TYPE_OPEN, open " +
                                                        "installed apk result: " + ret);
                                            }
                                        });
                                        break;
                                    default:
                                }

                            }
                        }, getDownPoint(adInfo), getUpPoint(adInfo));
                callback.onComplete();
            } else {
                // Without a view nothing is forwarded to the SDK, and the caller gets an error
                // instead of a result.
                callback.onError("the view param is empty, ignore click event");
                Logger.info(LOG_TAG, "[requestDownloadUrl] the view param is empty, ignore click" +
                        " event.");
            }
        }
    }

    /**
     * Routes a tracking event for a loaded ad to the matching SDK call: shown, click, close,
     * download progress stages, or video changes. It always returns null, so callers get no
     * TrackResult from this wrapper. Any event id not listed in the switch is ignored.
     */
    @Override
    public TrackResult onEvent(int eventId, AdInfo2 adInfo) {
        Map<String, Object> eventParams = adInfo.getEventParams();
        Object nativeAdObj = adInfo.getExtra(AD_EVENT_KEY);
        Logger.info(LOG_TAG, "[onEvent] " + AdEvent.getName(eventId) + " UUID " + adInfo.getUuid()
                + " nativeAdObj " + nativeAdObj);

        // Events for AdInfo2 entries that hold no TorchNativeAd under AD_EVENT_KEY are dropped.
        if (nativeAdObj == null || !(nativeAdObj instanceof TorchNativeAd)) {
            Logger.info(LOG_TAG, "[onEvent] nativeAdObj is null or not instanceof TorchNativeAd" +
                    ", return.");
            return null;
        }

        TorchNativeAd nativeAd = (TorchNativeAd) nativeAdObj;

        // Every branch below reads eventParams or would act on incomplete data, so a null map ends
        // the call.
        if (eventParams == null) {
            Logger.info(LOG_TAG, "[onEvent] eventParams is null, return.");
            return null;
        }

        // Cases 10, 11, 12, 16 and 18 forward download stages to DownloadUtils. Each call is keyed
        // by appKey and the ad's key, so all reports about one ad use the same pair.
        switch (eventId) {
            case 0:
                if (eventParams.containsKey("view")) {
                    reportAdShown(adInfo, nativeAd, (View) eventParams.get("view"));
                } else {
                    Logger.info(LOG_TAG, "[onEvent] the view param is empty, ignore view success " +
                            "event.");
                }
                // The ad is marked reported even when no view was present and onAdShowed was never
                // called.
                adInfo.markReported();
                break;
            // The cast to Activity and View here assumes the event params store those types under
            // "activity" and "view".
            case 1:
                if (eventParams.containsKey("view")) {
                    handleAdClick(adInfo, nativeAd, (Activity) eventParams.get("activity"),
                            (View) eventParams.get("view"));
                } else {
                    Logger.info(LOG_TAG, "[onEvent] the view param is empty, ignore click event.");
                }
                break;
            case 2:
                closeAd(nativeAd);
                break;
            case 10:
                DownloadUtils.onDownloadStarted(context, appKey, nativeAd.getKey());
                break;
            case 11:
                DownloadUtils.onDownloadProgress(context, appKey, nativeAd.getKey(),
                        adInfo.getDownloadProgress());
                break;
            case 12:
                DownloadUtils.onDownloadCompleted(context, appKey, nativeAd.getKey());
                break;
            case 16:
                DownloadUtils.onApkInstalled(context, appKey, nativeAd.getKey());
                break;
            case 18:
                DownloadUtils.onApkActived(context, appKey, nativeAd.getKey());
                break;
            // 视频事件
            case 21:
            // Every case label in this group is a key of EVENT_CODE_MAP, so the map lookup never
            // returns null before it is unboxed to an int.
            case 22:
            case 23:
            case 25:
            case 27:
                // The position defaults to 0 when absent. When present, it must be an Integer, or
                // the cast throws. For example, an event 23 with position 15 calls
                // onVideoChanged(83, 15).
                int playTime = 0;
                if (eventParams.containsKey(PLAY_POSITION_KEY)) {
                    playTime = (int) eventParams.get(PLAY_POSITION_KEY);
                }
                reportVideoChanged(nativeAd, EVENT_CODE_MAP.get(eventId), playTime);
                break;
        }

        return null;
    }

    /**
     * The impression reaches the SDK only when both the ad and the view exist, together with the
     * show info carried by the AdInfo2.
     */
    private void reportAdShown(AdInfo2 adInfo, TorchNativeAd torchNativeAd, View view) {
        if (null == torchNativeAd || null == view) {
            return;
        }

        torchNativeAd.onAdShowed(view, adInfo.getShowInfo());
    }

    /**
     * For action types 1 and 2 the click already went through onAdClick in handleClick or
     * handleDownloadClick, so this only logs. Any other type is forwarded after unlock, either as
     * a component click or as a plain onAdClick with no action callback.
     */
    private void handleAdClick(final AdInfo2 adInfo, final TorchNativeAd nativeAd,
                               final Activity activity, final View view) {
        if (null == nativeAd || null == view) {
            Logger.info(LOG_TAG, "[eventAdClick] the param is empty, ignore click event.");
            return;
        }

        // 1: TYPE_INNER, 2: TYPE_DOWNLOAD
        if (nativeAd.getActionType() == 1 || nativeAd.getActionType() ==
                2) {
            // 已经在onAction中回调过，此处不需要再回调
            Logger.info(LOG_TAG, "[eventAdClick] the action type is TYPE_INNER or TYPE_DOWNLOAD," +
                    " ignore ");
        } else {
            // The forwarding waits for the device to be unlocked, but the component check runs
            // inside the callback. It therefore reads adInfo's flags as they are when the unlock
            // happens.
            ScreenLockUtils.runWhenUnlocked(context, new ScreenLockUtils.Callback() {
                @Override
                public void success() {
                    if (adInfo.isRenderComponent() && adInfo.isComponentClicked()) {
                        Logger.info(LOG_TAG, "[eventAdClick] ad has component, and is component " +
                                "clicked, call jx onComClick and not call back");
                        nativeAd.onComClick(getDownPoint(adInfo));
                    } else {
                        nativeAd.onAdClick(activity, view, getDownPoint(adInfo), getUpPoint(adInfo));
                        Logger.info(LOG_TAG, "[eventAdClick] the action type is not TYPE_INNER " +
                                "and TYPE_DOWNLOAD, call jx onAdClick and not call back");
                    }
                }
            });
            // The ad is marked clicked and reported right away, without waiting for the unlock
            // callback to run.
            adInfo.markClicked();
            adInfo.markReported();
        }
    }

    /**
     * Returns null only when the ad has no event params at all. Otherwise each missing coordinate
     * becomes -999; for example, downX=120 with no downY gives Point(120, -999). Present values
     * must be Integers, or the cast throws.
     */
    private Point getDownPoint(AdInfo2 adInfo) {
        Point downPoint = null;
        Map<String, Object> eventParams = adInfo.getEventParams();
        if (eventParams != null) {
            int downX = eventParams.containsKey(DOWN_X_KEY) ? (int) eventParams.get(DOWN_X_KEY)
                    : -999;
            int downY = eventParams.containsKey(DOWN_Y_KEY) ? (int) eventParams.get(DOWN_Y_KEY)
                    : -999;
            downPoint = new Point(downX, downY);
        }

        return downPoint;
    }

    /**
     * Same rules as getDownPoint, applied to the upX and upY keys: null without params, and -999
     * for each missing coordinate.
     */
    private Point getUpPoint(AdInfo2 adInfo) {
        Point upPoint = null;
        Map<String, Object> eventParams = adInfo.getEventParams();
        if (eventParams != null) {
            int upX = eventParams.containsKey(UP_X_KEY) ? (int) eventParams.get(UP_X_KEY)
                    : -999;
            int upY = eventParams.containsKey(UP_Y_KEY) ? (int) eventParams.get(UP_Y_KEY)
                    : -999;
            upPoint = new Point(upX, upY);
        }

        return upPoint;
    }

    /**
     * Report ad is closed
     */
    private void closeAd(TorchNativeAd ad) {
        if (ad == null) {
            return;
        }

        ad.onAdClosed();
    }

    /**
     * 视频事件上报
     *
     * @param event       AKAD视频事件code
     * @param playTimeSec 播放位置
     */
    private void reportVideoChanged(TorchNativeAd ad, int event, int playTimeSec) {
        // A null ad is ignored. Otherwise the SDK code from EVENT_CODE_MAP and the play position
        // are passed through unchanged.
        if (ad == null) {
            return;
        }

        ad.onVideoChanged(event, playTimeSec);
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSdkName() {
        return "jx";
    }

    @Override
    public boolean supportsDeepLink() {
        return false;
    }

    @Override
    public boolean isCacheSupported() {
        return false;
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    /**
     * AKAD广告请求
     */
    private class AKAdRequester {

        /**
         * Set by the loader callbacks only inside the 10-second window. timeoutHandler reads it to
         * decide whether to report a timeout failure.
         */
        public boolean responded;
        private AdRequest adRequest;
        private AdResponseListener callback;
        /**
         * Wall-clock start of the request. Both native loader callbacks compare it with
         * AD_TIMEOUT_MS to find late results.
         */
        private Long requestTime;

        AKAdRequester(AdRequest adRequest, AdResponseListener callback) {
            this.adRequest = adRequest;
            this.callback = callback;
        }

        /**
         * Records the start time and then picks the load path by ad type. Six native types share
         * loadNativeAds with a timeout, the splash type uses loadSplashAd without one, and any
         * other type gets an error response immediately.
         */
        public void request() {
            requestTime = System.currentTimeMillis();

            switch (adRequest.getAdType()) {
                case "banner_adv":
                case "insert_adv":
                case "app_wall":
                case "feed_adv":
                case "original_adv":
                case "video_adv":
                    // The timer is queued before the load starts, so even a loader that calls back
                    // at once is still covered by the timeout check.
                    startTimeoutTimer();
                    loadNativeAds();
                    break;
                // No timeout message is queued for splash loads, so this path never gets the "AKAD
                // time out return" failure from timeoutHandler.
                case "openapp_adv":
                    loadSplashAd();
                    break;
                // An unknown ad type never reaches the SDK, and the listener is answered
                // synchronously on the calling thread.
                default:
                    reportUnsupportedType();
                    break;
            }
        }

        /**
         * The message carries this requester as obj. After AD_TIMEOUT_MS, timeoutHandler can then
         * check this specific request's responded flag on the main looper.
         */
        private void startTimeoutTimer() {
            Message message = new Message();
            message.what = MSG_TIMEOUT;
            message.obj = this;
            timeoutHandler.sendMessageDelayed(message, AD_TIMEOUT_MS);
        }

        /**
         * Answers with an error body whose httpResponseCode and akAdErrCode are both 1. Unlike
         * onAdLoadFailedCallback, it adds no errorMessage description.
         */
        private void reportUnsupportedType() {
            com.alibaba.fastjson.JSONObject baseErrorJson = new com.alibaba.fastjson.JSONObject();
            baseErrorJson.put("httpResponseCode", 1);
            baseErrorJson.put("akAdErrCode", 1);
            baseErrorJson.put("akAdErrMsg", "the AKAD source " +
                    "not support ad type [" + adRequest.getAdType() + "]");
            AdResponse akAdResponse = adRequest.createResponseBuilder("jx").setResponseBody(baseErrorJson
                    .toString()).build();
            if (callback != null) {
                callback.onResponse(akAdResponse);
            }
        }

        /**
         * Creates the native loader for the space from buildAdSpace and applies optional targeting
         * (keywords, categories, a recommended app) before loadAds. The loader's listener then
         * answers the request: success is handed to the executor, and failure is reported
         * directly.
         */
        private void loadNativeAds() {
            TorchAdSpace adSpace = buildAdSpace();
            TorchNativeAdLoader nativeAdLoader = TorchAd.getNativeAdLoader(context,
                    new TorchAdLoaderListener<TorchNativeAd>() {
                        @Override
                        public void onAdLoadSuccess(List<TorchNativeAd> ads) {
                            // A result arriving after 10 s is turned into a failure with
                            // ERR_EXPIRED_SUCCESS. If the timeout message already reported one,
                            // the listener then receives a second failure response; for example, a
                            // load finishing at 12 s yields two.
                            if ((System.currentTimeMillis() - requestTime) > AD_TIMEOUT_MS) {
                                Logger.warn(LOG_TAG, "onAdLoadSuccess has expired");
                                onAdLoadFailedCallback(ERR_EXPIRED_SUCCESS,
                                        "ad request has expired");
                                return;
                            }

                            // Marking the request as answered keeps the pending timeout message
                            // from also reporting a failure.
                            responded = true;
                            Logger.info(LOG_TAG, "onAdLoadSuccess has response " + responded);
                            if (callback != null) {
                                executor.execute(new NativeAdRunnable(adRequest, ads,
                                        callback));
                            }
                        }

                        @Override
                        public void onAdLoadFailed(int errCode, String errMsg) {
                            if ((System.currentTimeMillis() - requestTime) > AD_TIMEOUT_MS) {
                                Logger.warn(LOG_TAG, "onAdLoadFailed has expired");
                                onAdLoadFailedCallback(ERR_EXPIRED_FAILED,
                                        "ad request has expired");
                                return;
                            }

                            responded = true;
                            onAdLoadFailedCallback(errCode, errMsg);
                        }
                    }, adSpace);

            // If no loader is returned, the request fails at once with code 0. The timeout message
            // is still queued, but since responded stays false it later reports a second failure.
            if (nativeAdLoader != null) {
                // Copying into a HashSet removes duplicates, so keywords ["a", "a", "b"] reach the
                // loader as {a, b}.
                List<String> keyWordList = adRequest.getKeyWords();
                if (keyWordList != null && keyWordList.size() > 0) {
                    // 设置关键词去匹配广告下发
                    HashSet<String> keyWords = new HashSet<>();
                    keyWords.addAll(keyWordList);
                    Logger.info(LOG_TAG, "requestNativeAd, set key words, " + CollectionFormatter
                            .format(keyWords));
                    nativeAdLoader.setKeyWords(keyWords);
                }

                // Categories are copied into a fresh set and passed as recommended tag ids only
                // when there is at least one.
                HashSet<String> channels = adRequest.getCategories();
                if (channels != null && !channels.isEmpty()) {
                    HashSet<String> adTags = new HashSet<>();
                    adTags.addAll(channels);
                    Logger.info(LOG_TAG, "requestNativeAd, set categories, " +
                            CollectionFormatter.format(adTags));
                    nativeAdLoader.setRecomTagIds(adTags);
                }

                // 设置推荐APP
                SharedPreferences sp = context.getSharedPreferences("sp_reaper_config_recommend_app",
                        Context.MODE_PRIVATE);
                // All three values default to empty strings, so nothing is applied unless a
                // recommendation was stored earlier.
                String posId = sp.getString("recommend_app_pos_id", "");
                String packageName = sp.getString("ad_app_pkg", "");
                String appName = sp.getString("ad_app_name", "");

                // The stored recommendation applies only to its own position. For example, a
                // stored pos id "X" affects a request for position "X" only when a package name is
                // also stored. The app name may be empty.
                if (TextUtils.equals(posId, adRequest.getAdPositionId())
                        && !TextUtils.isEmpty(packageName)) {
                    Logger.info(LOG_TAG, "requestNativeAd, set recommend app, " +
                            "packageName: " + packageName + " appName: " + appName);
                    nativeAdLoader.setRecomApp(appName, packageName);
                }

                // The load starts only after all targeting setters have run, so the request
                // carries every setting applied above.
                nativeAdLoader.loadAds();
            } else {
                onAdLoadFailedCallback(0, "can not create AKAD loader");
            }
        }

        /**
         * Loads one splash ad for the request's position id. The id is used without the "ag"
         * prefix that buildAdSpace adds for native loads. Only the first ad of a successful result
         * is used.
         */
        private void loadSplashAd() {
            String adSpaceId = adRequest.getAdPositionId();
            Logger.info(LOG_TAG, "load splash ad. adSpaceId: " + adSpaceId);

            TorchAdSpace adSpace = new TorchAdSpace(adSpaceId);

            // 每个广告位只初始化一次离线任务
            if (!requestedSpaceIds.contains(adSpaceId)) {
                // Recording the id right after starting the task stops later splash requests on
                // this wrapper from starting it again.
                TorchAd.initSplashAdOfflineTask(context, adSpace);
                requestedSpaceIds.add(adSpaceId);
            }

            TorchAdLoaderListener<TorchNativeSplashAd> l = new
                    TorchAdLoaderListener<TorchNativeSplashAd>() {
                @Override
                public void onAdLoadSuccess(List<TorchNativeSplashAd> list) {
                    Logger.info(LOG_TAG, "load splash ad success. size: " + list.size());
                    // An empty success list is reported as failure code 1, so the listener gets an
                    // answer either way.
                    if (!list.isEmpty()) {
                        if (callback != null) {
                            executor.execute(
                                    new SplashAdRunnable(adRequest, list.get(0), callback)
                            );
                        }
                    } else {
                        onAdLoadFailedCallback(1, "load ad success, but ad list is empty");
                    }
                }

                @Override
                public void onAdLoadFailed(int errCode, String errMsg) {
                    Logger.info(LOG_TAG, "load splash ad failed. " +
                            "errCode: " + errCode + " errMsg: " + errMsg);
                    onAdLoadFailedCallback(errCode, errMsg);
                }
            };
            // Starts the splash load with the listener above. The 0 and 10000L arguments are
            // passed to the SDK as they stand.
            TorchAd.getNativeSplashAd(context, adSpace, 0, 10000L, l);
        }

        /**
         * Shared failure path. It builds a JSON body with httpResponseCode 0, the SDK code and
         * message, and a description from ErrorMessage, then answers the listener on the calling
         * thread. The timeout handler, the expiry checks and the loader failures all call it.
         */
        private void onAdLoadFailedCallback(int errCode, String errMsg) {
            com.alibaba.fastjson.JSONObject baseErrorJson = new com.alibaba.fastjson.JSONObject();
            baseErrorJson.put("httpResponseCode", 0);
            baseErrorJson.put("akAdErrCode", errCode);
            baseErrorJson.put("akAdErrMsg", errMsg);
            // The error code is turned into a string before the lookup, so codes 100 and 101 are
            // looked up as "100" and "101".
            String description = ErrorMessage.describe("jx", String.valueOf(errCode));
            baseErrorJson.put("errorMessage", description);

            Logger.warn(LOG_TAG, "adRequest failed, errCode: " + errCode + ", errMsg: " + errMsg
                    + ", errorMessage: " + description);

            AdResponse adResponse = adRequest.createResponseBuilder("jx")
                    .setResponseBody(baseErrorJson.toJSONString()).build();

            if (callback != null) {
                callback.onResponse(adResponse);
            }
        }

        /**
         * Codes used when a native loader callback arrives after AD_TIMEOUT_MS: 100 for a late
         * success and 101 for a late failure.
         */
        public static final int ERR_EXPIRED_SUCCESS = 100;
        public static final int ERR_EXPIRED_FAILED = 101;

        /**
         * Returns null when either size parameter is missing. Otherwise it builds a space named
         * "ag" plus the position id, asks for getAdCount ads, and adds each valid size.
         */
        private TorchAdSpace buildAdSpace() {
            Object reqSizeNum = adRequest.getParam(REQ_SIZE_NUM_KEY);
            if (reqSizeNum == null) {
                return null;
            }

            // The count must be an Integer, and the size array must hold at least that many
            // entries for the loop below.
            int reqSizeNo = (Integer) reqSizeNum;
            Object osizes = adRequest.getParam(REQ_SIZE_ARR_KEY);
            if (osizes == null) {
                return null;
            }

            String[] sizes = (String[]) osizes;

            String adLocalPositionId = "ag" + adRequest.getAdPositionId();
            Logger.info(LOG_TAG, "generateAdSpace adLocalPositionId:" + adLocalPositionId + " " +
                    "appKey:" + appKey);

            TorchAdSpace adSpace = new TorchAdSpace(adLocalPositionId);
            adSpace.setAdNum(adRequest.getAdCount());

            int width;
            int height;

            // Each entry is split on '*'. "640*320" adds a 640×320 size, while "640x320" or
            // "abc*1" leaves width or height at 0 and is skipped. A number-format error is only
            // printed.
            for (int i = 0; i < reqSizeNo; i++) {
                width = 0;
                height = 0;
                String[] parts = sizes[i].split("\\*");
                if (parts.length == 2) {
                    try {
                        width = Integer.valueOf(parts[0]);
                        height = Integer.valueOf(parts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Logger.info(LOG_TAG, "generateAdSpace width " + width + " height " + height);
                // Only positive sizes are added, so a zero or negative dimension never reaches the
                // ad space.
                if (width > 0 && height > 0) {
                    adSpace.addAdSize(width, height);
                }
            }

            return adSpace;
        }
    }

    /**
     * Runs on the main looper and handles only MSG_TIMEOUT. Whatever thread the loader callbacks
     * use, timeout failures are always reported from the main thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT) {
                final AKAdRequester requester = (AKAdRequester) msg.obj;
                // A requester whose loader already answered within the window is left alone.
                // Otherwise the listener gets failure code 1 with the "AKAD time out return"
                // message.
                if (!requester.responded) {
                    // 超时处理: 在没有返回结果的情况下，直接返回无广告
                    requester.onAdLoadFailedCallback(1, "AKAD time out return");
                }
            }
        }
    };

    /**
     * The only message type timeoutHandler acts on. startTimeoutTimer puts it in what.
     */
    private static final int MSG_TIMEOUT = 1;

    /**
     * Runs on the executor and turns one batch of native ads into a single AdResponse. It parses
     * each ad's JSON content into an AdInfo2 and keeps the SDK object in its extras for the later
     * click and event calls.
     */
    private class NativeAdRunnable implements Runnable {
        private AdRequest request;
        private List<TorchNativeAd> nativeAds;
        private AdResponseListener callback;

        public NativeAdRunnable(AdRequest request, List<TorchNativeAd> nativeAds,
                                AdResponseListener callback) {
            this.request = request;
            this.nativeAds = nativeAds;
            this.callback = callback;
        }

        @Override
        public void run() {
            com.alibaba.fastjson.JSONObject akAdDataResponse = new com.alibaba.fastjson.JSONObject();
            // The body always carries 200, even when no ads survive parsing. Success is signalled
            // separately by setSucceed.
            akAdDataResponse.put("httpResponseCode", HTTP_OK_CODE);
            AdResponse.AdResponseBuilder builder = request.createResponseBuilder("jx");
            if (nativeAds != null && nativeAds.size() > 0) {
                for (TorchNativeAd torchNativeAd : nativeAds) {
                    // An ad whose content does not parse to a JSON object is skipped, and the loop
                    // moves on to the next ad.
                    com.alibaba.fastjson.JSONObject adItemJson =
                            com.alibaba.fastjson.JSONObject.parseObject(torchNativeAd.getContent().toString());
                    if (adItemJson == null) {
                        continue;
                    }

                    AdInfo2 adInfo = request.createAdInfo("jx");
                    // Both the ad key and the ad object are stored, so the event handlers can find
                    // the TorchNativeAd through AD_EVENT_KEY.
                    adInfo.putExtra(AD_KEY, torchNativeAd.getKey());
                    adInfo.putExtra(AD_EVENT_KEY, torchNativeAd);

                    // The component flags set here are what handleClick, handleDownloadClick and
                    // handleAdClick test later, through isRenderComponent, to choose onComClick.
                    final boolean isRenderComponent = torchNativeAd.hasComponent();
                    final String componentName = torchNativeAd.getComponentName();

                    // 组件渲染标识
                    adInfo.setRenderComponent(isRenderComponent);
                    adInfo.setComponentName(componentName);

                    Logger.info(LOG_TAG, "[AKAdNativeAdRunnable] UUID " + adInfo.getUuid()
                            + " actionType:" + torchNativeAd.getActionType()
                            + " isRenderComponent:" + isRenderComponent
                            + " componentName:" + componentName
                            + " nativeAd " + torchNativeAd);
                    Logger.info(LOG_TAG, "AKAdNativeAdRunnable " + adItemJson.toString());

                    String title = adItemJson.getString("title");
                    String description = adItemJson.getString("ext_text");
                    String iconUrl = adItemJson.getString("icon");
                    // An icon is stored only when the string is non-empty. Otherwise the AdInfo2
                    // keeps whatever default it has.
                    if (!TextUtils.isEmpty(iconUrl)) {
                        adInfo.setAppIconUrl(iconUrl);
                    }
                    String desc = adItemJson.getString("desc");
                    String btnText = adItemJson.getString("btntext");
                    String imgUrl = adItemJson.getString("contentimg");
                    String logoUrl = adItemJson.getString("logo");
                    String mediaUrl = adItemJson.getString("video");
                    String durationStr = adItemJson.getString("duration");
                    // The duration string is converted with Integer.valueOf only when it is
                    // non-empty.
                    if (!TextUtils.isEmpty(durationStr)) {
                        int duration = Integer.valueOf(durationStr);
                        adInfo.setVideoDuration(duration);
                    }

                    // getIntValue returns 0 for absent keys, so the size used for every material
                    // from this ad may be 0×0.
                    int akAdWidth = adItemJson.getIntValue("w");
                    int akAdHeight = adItemJson.getIntValue("h");
                    Logger.info(LOG_TAG, "get response akAdWidth * akAdHeight " + akAdWidth + "*" + akAdHeight);

                    // Every entry of "imgs" adds its URL to the list and a material of the ad's
                    // w×h size. A null entry is skipped, but a null URL inside an entry is still
                    // added.
                    JSONArray imgsJsonArray = adItemJson.getJSONArray("imgs");
                    List<String> mutimgs = null;
                    if (imgsJsonArray != null) {
                        int imgsLen = imgsJsonArray.size();
                        mutimgs = new ArrayList<>();
                        for (int k = 0; k < imgsLen; k++) {
                            com.alibaba.fastjson.JSONObject imageObj = imgsJsonArray.getJSONObject(k);
                            if (imageObj != null) {
                                String imgUrll = (String) imageObj.get("url");
                                mutimgs.add(imgUrll);
                                adInfo.addMaterial(new AdInfo2.AdMaterial(imgUrll, akAdWidth, akAdHeight));
                            }
                        }
                        Logger.info(LOG_TAG, "multi image urls " + mutimgs.toString());
                    }

                    // Style choice: no contentimg and no imgs gives 1; a non-empty imgs list gives
                    // 5 and sets the image URLs. Otherwise 2 is used when title and desc are both
                    // empty, else 3. For example, an empty imgs array with no contentimg but a
                    // title gives 3.
                    if (TextUtils.isEmpty(imgUrl) && mutimgs == null) {
                        adInfo.setAdStyle(1);
                    } else if (mutimgs != null && mutimgs.size() > 0) {
                        adInfo.setAdStyle(5);
                        adInfo.setImageUrls(mutimgs);
                    } else if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
                        adInfo.setAdStyle(2);
                    } else {
                        adInfo.setAdStyle(3);
                    }
                    // Only action type 2 keeps its type and reads app details. Every other type is
                    // stored as 1, including the ones that handleAdClick forwards.
                    switch (torchNativeAd.getActionType()) {
                        case 2: {
                            adInfo.setActionType(2);
                            com.alibaba.fastjson.JSONObject appInfo =
                                    com.alibaba.fastjson.JSONObject.parseObject(torchNativeAd.getAPPInfo().toString());
                            if (appInfo != null) {
                                String pkg = appInfo.getString("app_pkg");
                                String name = appInfo.getString("app_name");
                                int versionCode = appInfo.getIntValue("app_vc");
                                int apkSize = appInfo.getIntValue("app_size");

                                adInfo.setAppName(name);
                                adInfo.setAppPackageName(pkg);
                                adInfo.setAppVersionCode(versionCode);
                                adInfo.setAppSize((long) apkSize);

                                adInfo.bindContext(context);
                                adInfo.setBrandName(name);
                            }
                            break;
                        }
                        case 1: {
                            adInfo.setActionType(1);
                            break;
                        }
                        // Any action type other than 1 or 2 is stored as 1 on the AdInfo2, while
                        // the TorchNativeAd kept in the extras keeps its own type.
                        default: {
                            adInfo.setActionType(1);
                            break;
                        }
                    }

                    adInfo.setTitle(title);
                    adInfo.setExtText(description);
                    adInfo.setDesc(desc);
                    adInfo.setBtnText(btnText);
                    adInfo.setImageUrl(imgUrl);
                    adInfo.setAdSize(akAdWidth, akAdHeight);
                    // The main image is added as a material after the imgs entries, and only when
                    // it is non-empty.
                    if (!TextUtils.isEmpty(imgUrl)) {
                        adInfo.addMaterial(new AdInfo2.AdMaterial(imgUrl, akAdWidth, akAdHeight));
                    }
                    adInfo.setLogoUrl(logoUrl);
                    // The logo is added whenever it is non-null, even if empty, and it uses the
                    // two-argument AdMaterial form instead of a width and height.
                    if (logoUrl != null) {
                        adInfo.addMaterial(new AdInfo2.AdMaterial(logoUrl, 1));
                    }
                    if (!TextUtils.isEmpty(mediaUrl)) {
                        adInfo.setVideoUrl(mediaUrl);
                    }
                    builder.addAdInfo(adInfo);
                }
                // The request succeeds only if at least one ad was added. Otherwise the body
                // carries error code 0 with "no mAds", just like an empty or null ad list.
                if (!builder.isEmpty()) {
                    builder.setSucceed(true);
                } else {
                    akAdDataResponse.put("akAdErrCode", 0);
                    akAdDataResponse.put("akAdErrMsg", "no mAds");
                }
            } else {
                akAdDataResponse.put("akAdErrCode", 0);
                akAdDataResponse.put("akAdErrMsg", "no mAds");
            }

            // The body is set in both cases, so the listener always receives a JSON body alongside
            // any ads.
            builder.setResponseBody(akAdDataResponse.toJSONString());
            if (callback != null) {
                callback.onResponse(builder.build());
            }
        }
    }

    /**
     * Splash counterpart of NativeAdRunnable for one ad. It reads fewer fields: there is no icon,
     * image list, version code, size or component data.
     */
    private class SplashAdRunnable implements Runnable {
        private AdRequest request;
        private TorchNativeSplashAd splashAd;
        private AdResponseListener callback;

        public SplashAdRunnable(AdRequest request, TorchNativeSplashAd splashAd,
                                AdResponseListener callback) {
            this.request = request;
            this.splashAd = splashAd;
            this.callback = callback;
        }

        @Override
        public void run() {
            com.alibaba.fastjson.JSONObject akAdDataResponse = new com.alibaba.fastjson.JSONObject();
            akAdDataResponse.put("httpResponseCode", HTTP_OK_CODE);
            // With no listener, no response is built at all. The "callback != null" check at the
            // submitting site already makes this path rare.
            if (callback == null) {
                return;
            }
            AdResponse.AdResponseBuilder builder = request.createResponseBuilder("jx");

            com.alibaba.fastjson.JSONObject adItemJson =
                    com.alibaba.fastjson.JSONObject.parseObject(splashAd.getContent().toString());
            if (adItemJson != null) {
                AdInfo2 adInfo = request.createAdInfo("jx");
                adInfo.putExtra(AD_KEY, splashAd.getKey());
                adInfo.putExtra(AD_EVENT_KEY, splashAd);

                Logger.info(LOG_TAG, "[AKSplashAdRunnable] UUID " + adInfo.getUuid()
                        + " actionType:" + splashAd.getActionType()
                        + " nativeAd " + splashAd);
                Logger.info(LOG_TAG, "AKSplashAdRunnable " + adItemJson.toString());

                String title = adItemJson.getString("title");
                String description = adItemJson.getString("ext_text");
                String desc = adItemJson.getString("desc");
                String btnText = adItemJson.getString("btntext");
                String imgUrl = adItemJson.getString("contentimg");

                String logoUrl = adItemJson.getString("logo");
                String mediaUrl = adItemJson.getString("video");

                String durationStr = adItemJson.getString("duration");
                if (!TextUtils.isEmpty(durationStr)) {
                    int duration = Integer.valueOf(durationStr);
                    adInfo.setVideoDuration(duration);
                }

                int akAdSplWidth = adItemJson.getIntValue("w");
                int akAdSplHeight = adItemJson.getIntValue("h");

                Logger.info(LOG_TAG, "get response akAdWidth * akAdHeight " + akAdSplWidth +
                        "*" + akAdSplHeight);

                // Without a multi-image case, splash style depends only on contentimg and text. An
                // empty image gives 1, and an image with empty title and desc gives 2; any other
                // case gives 3.
                if (TextUtils.isEmpty(imgUrl)) {
                    adInfo.setAdStyle(1);
                } else if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
                    adInfo.setAdStyle(2);
                } else {
                    adInfo.setAdStyle(3);
                }
                // As in NativeAdRunnable, type 2 copies the app name and package, and every other
                // type is stored as 1.
                switch (splashAd.getActionType()) {
                    case 2: {
                        adInfo.setActionType(2);
                        com.alibaba.fastjson.JSONObject appInfo =
                                com.alibaba.fastjson.JSONObject.parseObject(splashAd.getAPPInfo().
                                toString());
                        if (appInfo != null) {
                            String pkg = appInfo.getString("app_pkg");
                            String name = appInfo.getString("app_name");

                            adInfo.setAppName(name);
                            adInfo.setAppPackageName(pkg);

                            adInfo.bindContext(context);
                            adInfo.setBrandName(name);
                        }
                        break;
                    }
                    case 1: {
                        adInfo.setActionType(1);
                        break;
                    }
                    default: {
                        adInfo.setActionType(1);
                        break;
                    }
                }

                adInfo.setTitle(title);
                adInfo.setExtText(description);
                adInfo.setDesc(desc);
                adInfo.setBtnText(btnText);
                adInfo.setImageUrl(imgUrl);
                adInfo.setAdSize(akAdSplWidth, akAdSplHeight);
                if (!TextUtils.isEmpty(imgUrl)) {
                    adInfo.addMaterial(new AdInfo2.AdMaterial(imgUrl, akAdSplWidth, akAdSplHeight));
                }

                adInfo.setLogoUrl(logoUrl);
                if (logoUrl != null) {
                    adInfo.addMaterial(new AdInfo2.AdMaterial(logoUrl, 1));
                }

                if (!TextUtils.isEmpty(mediaUrl)) {
                    adInfo.setVideoUrl(mediaUrl);
                }

                builder.addAdInfo(adInfo);
            }

            // If the content did not parse, no ad was added, and the response carries error code 0
            // with "no mAds" instead of success.
            if (!builder.isEmpty()) {
                builder.setSucceed(true);
            } else {
                akAdDataResponse.put("akAdErrCode", 0);
                akAdDataResponse.put("akAdErrMsg", "no mAds");
            }
            builder.setResponseBody(akAdDataResponse.toJSONString());

            callback.onResponse(builder.build());
        }
    }

    private class PackageNameContext extends ContextWrapper {
        public PackageNameContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public String getPackageName() {
            return "com.example.hostapp";
        }
    }
}
