package com.norrinix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.norrinix.activities.ReaperWebViewActivity;
import com.norrinix.activities.details.AppDetailsActivity;
import com.norrinix.activities.details.cache.AdInfoCache;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.aidl.AppDetailInterface;
import com.norrinix.aidl.AppDetails;
import com.norrinix.aidl.IWebViewDownloadListener;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.cache.AdSource;
import com.norrinix.cache.AdSourceFactory;
import com.norrinix.cache.FirstAdSource;
import com.norrinix.cache.RequestCacheManager;
import com.norrinix.common.utils.AppUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.config.ReaperAdSense;
import com.norrinix.config.ReaperAdvPos;
import com.norrinix.config.ReaperConfigFetcher;
import com.norrinix.config.ReaperConfigManager;
import com.norrinix.event.EventClickParam;
import com.norrinix.event.EventDisplayParam;
import com.norrinix.event.EventParam;
import com.norrinix.event.EventRequestParam;
import com.norrinix.event.Tracker;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.policy.AdRequestPolicy;
import com.norrinix.util.BundleBinderUtils;
import com.norrinix.wrapper.AdRequest;
import com.norrinix.wrapper.AdResponse;
import com.norrinix.wrapper.AdResponseListener;
import com.norrinix.wrapper.ISDKWrapper;
import com.norrinix.wrapper.TrackUrlCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK engine: fetches the position config, picks the networks of a position (AdSourceFactory),
 * asks their wrappers for ads, collects the answers per request (RequestCacheManager), and handles
 * what happens to an ad afterwards: show and click reports, landing pages, app details and
 * downloads.
 */
public class ReaperCore {
    private static final String TAG = "ReaperCore";
    private static ReaperCore instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RequestCacheManager requestCache = new RequestCacheManager();
    private final Map<String, ISDKWrapper> wrappers = new HashMap<>();
    /** Ads fetched but not yet handed out, per position, for cache-first requests. */
    private final Map<String, List<AdInfo2>> spareAds = new HashMap<>();

    private Context context;
    private String appId;
    private String appKey;
    private boolean testMode;

    public static synchronized ReaperCore getInstance() {
        if (instance == null) {
            instance = new ReaperCore();
        }
        return instance;
    }

    public synchronized void init(Context context, String appId, String appKey, boolean testMode) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.testMode = testMode;
        ReaperConfigFetcher.SERVER_TEST_MODE = testMode;
        Tracker.getInstance().init(this.context);
        AdCacheManager.getInstance().init(this.context);
        AppDetailInterface.getInstance().init(this.context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ReaperConfigFetcher.fetch(ReaperCore.this.context, ReaperCore.this.appId,
                        ReaperCore.this.appKey);
            }
        });
    }

    public boolean isInitialized() {
        return context != null;
    }

    // ---- requests ----

    public void requestAd(final String posId, final int count, final AdRequestPolicy policy,
                          final boolean cacheFirst, final AdRequester.AdRequestCallback callback) {
        if (context == null) {
            fail(callback, posId, "reaper not initialised");
            return;
        }
        if (cacheFirst) {
            List<AdInfo2> spare = takeSpare(posId, count);
            if (!spare.isEmpty()) {
                succeed(callback, posId, spare);
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(posId, count, policy, callback);
            }
        });
    }

    private void dispatch(final String posId, final int count, AdRequestPolicy policy,
                          final AdRequester.AdRequestCallback callback) {
        ReaperAdvPos advPos = ReaperConfigManager.getReaperAdvPos(context, posId);
        if (advPos == null && ReaperConfigFetcher.fetch(context, appId, appKey)) {
            advPos = ReaperConfigManager.getReaperAdvPos(context, posId);
        }
        if (advPos == null) {
            fail(callback, posId, "no config for position " + posId);
            return;
        }
        AdSource source = AdSourceFactory.create(context, posId);
        if (source == null) {
            fail(callback, posId, "no ad source for position " + posId);
            return;
        }
        // "first" asks every network of the position at once and keeps the first answers; the
        // other policies ask the one network they pick.
        int n = source instanceof FirstAdSource ? source.getCount() : 1;
        List<ReaperAdSense> senses = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ReaperAdSense sense = source.getAdSense(i);
            if (sense != null) {
                senses.add(sense);
            }
        }
        if (senses.isEmpty()) {
            fail(callback, posId, "no network for position " + posId);
            return;
        }
        final String requestId = UUID.randomUUID().toString();
        final List<String> errors = new ArrayList<>();
        final boolean[] delivered = {false};
        requestCache.ensureEntry(requestId);
        requestCache.setCapacity(requestId, count);
        for (int i = 0; i < senses.size(); i++) {
            requestCache.acquire(requestId);
        }
        String adType = policy != null && policy.getType() == AdRequestPolicy.POLICY_SPLASH
                ? AdRequest.TYPE_SPLASH : advPos.ad_type;
        for (final ReaperAdSense sense : senses) {
            final ISDKWrapper wrapper = getWrapper(sense.ads_name);
            AdResponseListener listener = new AdResponseListener() {
                @Override
                public void onResponse(AdResponse response) {
                    if (response != null && response.isSucceed()
                            && !response.getAdInfos().isEmpty()) {
                        List<AdInfo2> ads = new ArrayList<>(response.getAdInfos());
                        for (AdInfo2 ad : ads) {
                            attach(ad, wrapper);
                        }
                        requestCache.putAds(requestId, ads);
                    } else {
                        synchronized (errors) {
                            errors.add(sense.ads_name + ": " + (response == null
                                    ? "no response" : response.getErrMsg() != null
                                    ? response.getErrMsg() : response.getResponseBody()));
                        }
                    }
                    requestCache.release(requestId);
                    finish(requestId, posId, count, errors, delivered, callback);
                }
            };
            if (wrapper == null) {
                listener.onResponse(null);
                continue;
            }
            AdRequest request = new AdRequest(posId, sense.pos_id, sense.app_id);
            request.setAdType(adType);
            request.setAdCount(count);
            request.setSize(advPos.width, advPos.height);
            request.setAppPackageName(context.getPackageName());
            if (sense.extras != null) {
                for (Map.Entry<String, Object> entry : sense.extras.entrySet()) {
                    request.putParam(entry.getKey(), entry.getValue());
                }
            }
            try {
                wrapper.requestAdAsync(request, listener);
            } catch (Exception e) {
                Logger.error(TAG, sense.ads_name + " request failed: " + e);
                AdResponse.AdResponseBuilder builder = request.createResponseBuilder(
                        sense.ads_name);
                listener.onResponse(builder.setSucceed(false).setErrMsg(String.valueOf(e))
                        .build());
            }
        }
    }

    private void finish(String requestId, String posId, int count, List<String> errors,
                        boolean[] delivered, AdRequester.AdRequestCallback callback) {
        List<AdInfo2> result;
        synchronized (delivered) {
            if (delivered[0] || !requestCache.shouldCallBack(requestId)) {
                return;
            }
            delivered[0] = true;
            result = new ArrayList<>(requestCache.getAds(requestId));
            requestCache.removeEntry(requestId);
        }
        if (result.isEmpty()) {
            synchronized (errors) {
                fail(callback, posId, errors.isEmpty() ? "no ad" : TextUtils.join("; ", errors));
            }
            return;
        }
        List<AdInfo2> handed = new ArrayList<>(result.subList(0, Math.min(count,
                result.size())));
        synchronized (spareAds) {
            List<AdInfo2> spare = new ArrayList<>(result.subList(handed.size(), result.size()));
            spareAds.put(posId, spare);
        }
        succeed(callback, posId, handed);
    }

    private List<AdInfo2> takeSpare(String posId, int count) {
        synchronized (spareAds) {
            List<AdInfo2> spare = spareAds.get(posId);
            List<AdInfo2> taken = new ArrayList<>();
            while (spare != null && !spare.isEmpty() && taken.size() < count) {
                taken.add(spare.remove(0));
            }
            return taken;
        }
    }

    private void succeed(final AdRequester.AdRequestCallback callback, final String posId,
                         List<AdInfo2> ads) {
        track(posId, ads.size(), null);
        final List<AdInfo> infos = new ArrayList<>();
        for (AdInfo2 ad : ads) {
            infos.add(new AdInfo(ad));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(posId, infos);
            }
        });
    }

    private void track(String posId, int count, String failure) {
        EventRequestParam param = new EventRequestParam();
        param.adPosId = posId;
        param.adNum = count;
        param.result = failure == null ? "ok" : "failed";
        param.reason = failure;
        Tracker.getInstance().trackAdRequest(context, param);
    }

    private void fail(final AdRequester.AdRequestCallback callback, final String posId,
                      final String message) {
        Logger.debug(TAG, "request of " + posId + " failed: " + message);
        if (context != null) {
            track(posId, 0, message);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(posId, message);
            }
        });
    }

    /** Events of the ad go to its wrapper, off the main thread. */
    private void attach(AdInfo2 ad, final ISDKWrapper wrapper) {
        ad.bindContext(context);
        ad.setEventSink(new AdInfo2.EventSink() {
            @Override
            public void onEvent(final int event, final AdInfo2 adInfo) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            wrapper.onEvent(event, adInfo);
                        } catch (Exception e) {
                            Logger.error(TAG, "report " + AdEvent.nameOf(event) + ": " + e);
                        }
                    }
                });
            }
        });
    }

    synchronized ISDKWrapper getWrapper(String name) {
        ISDKWrapper wrapper = wrappers.get(name);
        if (wrapper == null) {
            wrapper = WrapperRegistry.create(name);
            if (wrapper != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("app_id", appId);
                params.put("app_key", appKey);
                params.put("test_mode", testMode);
                wrapper.init(context, params);
                wrappers.put(name, wrapper);
            }
        }
        return wrapper;
    }

    // ---- after the ad is shown ----

    public void onAdShow(AdInfo2 ad, View view) {
        ad.getEventParams().put("view", view);
        ad.reportEvent(AdEvent.SHOW);
        EventDisplayParam param = new EventDisplayParam();
        fill(param, ad);
        param.result = "ok";
        Tracker.getInstance().trackAdDisplay(context, param);
    }

    private static void fill(EventParam param, AdInfo2 ad) {
        param.adSource = ad.getSource();
        param.uuid = ad.getUuid();
        param.adsensePosId = ad.getAdId();
    }

    /**
     * Reports the click, then asks the ad's network where it leads: a deep link into an
     * installed app, the details page of the offered app, or a landing page.
     */
    public void onAdClicked(final AdInfo2 ad, Activity activity, View view,
                            final boolean component) {
        ad.getEventParams().put("view", view);
        ad.getEventParams().put("activity", activity);
        ad.reportEvent(AdEvent.CLICK);
        EventClickParam param = new EventClickParam();
        fill(param, ad);
        param.click_pos = ad.getTouchInfo().get("upX") + "," + ad.getTouchInfo().get("upY");
        Tracker.getInstance().trackAdClick(context, param);
        if (ad.hasDeepLink() && AppUtils.canResolveDeepLink(context, ad.getDeepLinkUrl())
                && AppUtils.openUrl(context, ad.getDeepLinkUrl())) {
            ad.reportEvent(AdEvent.OPEN);
            return;
        }
        ISDKWrapper wrapper = getWrapper(ad.getSource());
        TrackUrlCallback callback = new TrackUrlCallback() {
            @Override
            public void openScanUrl(String scanUrl) {
                open(ad, scanUrl, false);
            }

            @Override
            public void openDownloadUrl(String downloadUrl) {
                open(ad, downloadUrl, true);
            }

            @Override
            public void onResult(String url) {
                open(ad, url, component);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(String message) {
                Logger.error(TAG, "click of " + ad.getUuid() + ": " + message);
            }
        };
        if (wrapper == null) {
            callback.openScanUrl(ad.getActionUrl());
            return;
        }
        try {
            if (component) {
                wrapper.handleDownloadClick(ad, callback);
            } else {
                wrapper.handleClick(ad, callback);
            }
        } catch (Exception e) {
            callback.onError(String.valueOf(e));
        }
    }

    private void open(final AdInfo2 ad, final String url, final boolean isDownload) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDownload || (ad.isDownloadAd() && !TextUtils.isEmpty(ad.getDownloadUrl()))) {
                    if (isDownload && !TextUtils.isEmpty(url)) {
                        ad.setDownloadUrl(url);
                    }
                    openAppDetails(ad, isDownload);
                } else if (!TextUtils.isEmpty(url)) {
                    openLandingPage(ad, url);
                }
            }
        });
    }

    /** Shows the offered app; a click on the download component starts the download there. */
    void openAppDetails(AdInfo2 ad, boolean autoDownload) {
        AdInfoCache.getInstance().saveAppAdInfo(ad);
        AppDetails details = new AppDetails();
        details.setUuid(ad.getUuid());
        details.setPackageName(ad.getAppPackageName());
        details.setAppName(ad.getAppName());
        details.setIconUrl(ad.getIconUrl());
        details.setIntroduction(ad.getDesc());
        details.setVersionCode(ad.getAppVersionCode());
        details.setPkgSize(ad.getAppSize());
        details.setAutoDownload(autoDownload);
        Bundle extras = new Bundle();
        details.putValueToBundle(extras);
        Intent intent = new Intent(context, AppDetailsActivity.class);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the landing page; a download the page starts becomes this ad's app download. */
    void openLandingPage(final AdInfo2 ad, final String url) {
        IWebViewDownloadListener.Stub listener = new IWebViewDownloadListener.Stub() {
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public void requestDownload(String downloadUrl) {
                ad.setDownloadUrl(downloadUrl);
                AdCacheManager.getInstance().requestDownload(ad, false, false);
            }
        };
        Bundle extras = new Bundle();
        BundleBinderUtils.putBinder(extras, ReaperWebViewActivity.BINDER_LISTENER_KEY, listener);
        Intent intent = new Intent(context, ReaperWebViewActivity.class);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
