/*
 * Loads recommended app ads for a details page in two stages. First a helper fetches the ad
 * position id; on success the id is saved to SharedPreferences together with the package and app
 * name on a background task, and in parallel it is posted to a main-looper Handler. The Handler
 * calls requestAds, which asks the ReaperApi for ads at that position. Each returned ad is cached
 * in AdInfoCache for later show and click reporting, usable ones become AppDetails, and the result
 * goes to the caller's LoadCallback.
 */
package com.norrinix.activities.details.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.norrinix.aidl.AppDetails;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.common.utils.Logger;
import com.norrinix.config.ReaperRecommendPosIdHttpHelper;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;

import java.util.ArrayList;
import java.util.List;

public class RecommendAppLoader {

    private static final String TAG = "RecommendAppLoader";

    /**
     * Bound to the main looper, so requestAds runs on the main thread whatever thread the
     * position-id callback uses. The callback travels in msg.obj, and posId and packageName travel
     * in the Bundle under the keys written when the message is built.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final LoadCallback callback = (LoadCallback) msg.obj;
            final Bundle data = msg.getData();
            final String posId = data.getString("posId");
            final String packageName = data.getString("packageName");
            requestAds(callback, posId, packageName);
        }
    };

    /**
     * Receives either the list of recommended apps or a failure message.
     */
    public interface LoadCallback {
        void success(List<AppDetails> details);

        void fail(String msg);
    }

    /**
     * 获取开发者为推荐App配置的广告位id
     */
    public static void loadRecommendApps(final String packageName,
                                         final String appName,
                                         final LoadCallback callback) {
        // Needs a context from AdCacheManager; if it or the callback is null, the method logs and
        // returns without calling the callback.
        final Context context = AdCacheManager.getInstance().getContext();
        if (context == null || callback == null) {
            Logger.error(TAG, "loadRecommendApps. context or callback is null");
            return;
        }
        ReaperRecommendPosIdHttpHelper.getRecommendAppPosId(context,
                new ReaperRecommendPosIdHttpHelper.RecommendAppPosIdCallback() {
                    @Override
                    public void success(final String posId) {
                        // Save the value first.
                        // 另开线程保存信息，同时handler执行广告请求
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                // commit writes synchronously, so it runs on the AsyncTask thread;
                                // the ad request below does not wait for it.
                                context.getSharedPreferences("sp_reaper_config_recommend_app",
                                        Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("ad_app_pkg", packageName)
                                        .putString("ad_app_name", appName)
                                        .putString("recommend_app_pos_id", posId)
                                        .commit();
                                return null;
                            }
                        }.execute();
                        // 主线程收到消息后请求广告。
                        final Message msg = mainHandler.obtainMessage();
                        msg.obj = callback;
                        final Bundle data = new Bundle();
                        data.putString("posId", posId);
                        data.putString("packageName", packageName);
                        msg.setData(data);
                        msg.sendToTarget();
                    }

                    @Override
                    public void fail(final Throwable e) {
                        // The throwable is not passed on; the callback always gets this fixed
                        // message.
                        callback.fail("not configuration recommend app pos id");
                        Logger.error(TAG, "this app have not configuration pos id for recommend app");
                    }
                });
    }

    private static void requestAds(final LoadCallback callback,
                                   final String posId,
                                   final String packageName) {
        final ReaperApi api = ReaperInit.getReaperApi();
        if (api == null) {
            // With no ReaperApi no request is made and the caller is told at once.
            callback.fail("REAPER_API_IS_NULL");
            Logger.error(TAG, "the reaper api is null");
            return;
        }
        final AdRequester requester = api.getAdRequester(posId,
                new AdRequester.AdRequestCallback() {

                    @Override
                    public void onSuccess(final String adPosId, final List<AdInfo> adInfos) {
                        // A null or empty ad list returns here, so neither success nor fail is
                        // called.
                        if (adInfos == null || adInfos.isEmpty()) {
                            return;
                        }

                        // 只处理当前应用推荐的app，不包括当前的app 和 广告中同包名的app
                        final List<AppDetails> detailsList = new ArrayList<>(adInfos.size());
                        for (final AdInfo info : adInfos) {
                            // 缓存广告信息，供展示和点击事件使用
                            AdInfoCache.getInstance().saveAdInfo(info);

                            final AppDetails details = new AppDetails();
                            details.setUuid(info.getUuid());

                            final String adPackageName = info.getAppPackageName();
                            // Ads without a package name are skipped, since the package is what
                            // identifies the app.
                            if (TextUtils.isEmpty(adPackageName)) {
                                Logger.error(TAG, "package name is null, ignore this ad: " + info);
                            } else {
                                // 跳过与查询包名相同的app
                                if (TextUtils.equals(adPackageName, packageName)) {
                                    Logger.error(TAG, "app package name is equals"
                                            + " query package name , ignore this ad: " + info);
                                } else {
                                    details.setPackageName(adPackageName);

                                    details.setIntroduction(info.getDesc());
                                    details.setAppName(info.getAppName());
                                    details.setIconUrl(info.getAppIconUrl());
                                    details.setVersionCode(info.getAppVersionCode());
                                    details.setPkgSize(info.getAppSize());

                                    detailsList.add(details);
                                }
                            }
                        }
                        // If every ad was skipped, success in the request still reaches the caller
                        // as a failure.
                        if (detailsList.isEmpty()) {
                            callback.fail("request ad success, but not app ad");
                        } else {
                            callback.success(detailsList);
                        }
                    }

                    @Override
                    public void onFailed(final String adPosId, final String errorMsg) {
                        callback.fail(errorMsg);
                    }
                }, false);
        // Sends the request; results arrive through onSuccess or onFailed above.
        requester.requestAd();
    }
}
