/*
 * Carries what a splash ad request needs: the host activity, the container the ad goes into, an
 * optional skip view and a listener for show, click, dismiss and failure events. Values are
 * collected on the Builder and copied into a new policy when build runs. Only the nested Builder
 * writes the private fields, and callers read them through the getters. getType returns
 * POLICY_SPLASH so code that holds the general AdRequestPolicy type can tell this policy apart
 * from the normal one.
 */
package com.norrinix.loader.policy;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrinix.loader.listener.SplashViewListener;

/**
 * 开屏广告请求策略
 */
public class SplashPolicy implements AdRequestPolicy {

    private Activity mActivity;

    private ViewGroup mAdContainer;

    private TextView mSkipView;

    private SplashViewListener mListener;

    /**
     * 禁止构造方法，通过 {@link Builder} 创建实例
     */
    private SplashPolicy() {
    }

    /**
     * 获取 Activity
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * 获取广告容器
     */
    public ViewGroup getAdContainer() {
        return mAdContainer;
    }

    /**
     * 获取跳过控件
     */
    public TextView getSkipView() {
        return mSkipView;
    }

    /**
     * 获取事件监听类
     */
    public SplashViewListener getListener() {
        return mListener;
    }

    @Override
    public int getType() {
        return POLICY_SPLASH;
    }

    /**
     * SplashPolicy 构造类
     */
    public static class Builder implements AdRequestPolicyBuilder {

        private Activity activity;

        private ViewGroup adContainer;

        private TextView skipView;

        private SplashViewListener listener;


        /**
         * 设置 activity
         *
         * @param activity
         * @return
         */
        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * 设置广告容器
         *
         * @param container
         * @return
         */
        public Builder setAdContainer(ViewGroup container) {
            this.adContainer = container;
            return this;
        }

        /**
         * 设置跳过控件
         *
         * @param view
         * @return
         */
        public Builder setSkipView(TextView view) {
            this.skipView = view;
            return this;
        }

        /**
         * 设置广告事件监听
         *
         * @param listener
         * @return
         */
        public Builder setListener(SplashViewListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public AdRequestPolicy build() {
            SplashPolicy splashPolicy = new SplashPolicy();
            splashPolicy.mActivity = activity;
            splashPolicy.mAdContainer = adContainer;
            splashPolicy.mSkipView = skipView;
            splashPolicy.mListener = listener;
            return splashPolicy;
        }

    }

}
