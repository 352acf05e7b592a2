/*
 * Static factory methods that return a new builder on each call: one for a splash ad request
 * policy, one for feed, banner and interstitial request policies.
 */
package com.norrinix.loader;

import com.norrinix.loader.policy.NormalPolicy;
import com.norrinix.loader.policy.SplashPolicy;

/**
 * 加载策略工厂类
 * 构造Android广告加载策略Builder工厂类
 */
public class AdRequestPolicyFactory {
    /**
     * 创建开屏广告请求策略构造器
     *
     * @return SplashPolicy.Builder
     */
    public static SplashPolicy.Builder createSplashPolicyBuilder() {
        return new SplashPolicy.Builder();
    }

    /**
     * 创建信息流，Banner，插屏广告请求策略构造器
     *
     * @return NormalPolicy.Builder
     */
    public static NormalPolicy.Builder createNormalPolicyBuilder() {
        return new NormalPolicy.Builder();
    }
}
