/*
 * Common type for ad request policies, each tagged with an int constant.
 */
package com.norrinix.loader.policy;

/**
 * 广告请求策略接口
 *
 */
public interface AdRequestPolicy {

    // 普通广告类型
    int POLICY_NORMAL = 1;

    // 开屏广告类型
    int POLICY_SPLASH = 2;

    int getType();
}
