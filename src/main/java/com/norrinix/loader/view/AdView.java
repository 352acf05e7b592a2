/*
 * Base for ad views. It holds the context, app id and key, test flag and position id that a
 * subclass's Builder copies in, plus one ReaperApi kept in a static field and shared by every
 * instance. build fills these fields, then create runs init, which sets up the shared API only
 * while it is still null, using the instance's own context and app settings. So build must run
 * before create, and app settings on later ad views do not reinitialize an API that already
 * exists.
 */
package com.norrinix.loader.view;

import android.content.Context;

import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;

/**
 * 广告子类父类
 */
public class AdView {

    protected Context mContext;

    /**
     * Static, so whichever value is set first, by init or by a builder's setReaperApi, serves all
     * AdView instances.
     */
    protected static ReaperApi mReaperApi;

    protected boolean mTestMode;

    protected String mAppId;

    protected String mAppKey;

    protected String mPosId;

    protected AdView(Context context) {
        mContext = context;
    }

    private void init() {
        if (mReaperApi == null) {
            mReaperApi = ReaperInit.init(mContext);
            mReaperApi.init(mContext, mAppId, mAppKey, mTestMode);
        }
    }

    protected void create() {
        init();
    }

    public static class Builder {

        protected Context context;

        protected boolean testMode;

        protected String appId;

        protected String appKey;

        protected String posId;

        protected ReaperApi reaperApi;

        protected Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置 Reaper SDK API
         *
         * @param api
         */
        public void setReaperApi(ReaperApi api) {
            reaperApi = api;
        }


        /**
         * 设置 appId、appKey 和测试模式
         * @param appId
         */
        public void setAppInfo(String appId, String appKey, boolean testMode) {
            this.appId = appId;
            this.appKey = appKey;
            this.testMode = testMode;
        }

        /**
         * 设置广告位 ID
         * @param posId
         */
        public void setPosId(String posId) {
            this.posId = posId;
        }

        /**
         * 构建广告子类对象
         * @param adView
         */
        public void build(AdView adView) {
            adView.mContext = context;
            adView.mAppId = appId;
            // A supplied API replaces the shared one for every instance, and init then skips its
            // own setup because the field is no longer null.
            if (reaperApi != null) {
                mReaperApi = reaperApi;
            }
            adView.mAppId = appId;
            adView.mAppKey = appKey;
            adView.mTestMode = testMode;
            adView.mPosId = posId;
        }
    }


}
