/*
 * Policy with no settings of its own; it only reports POLICY_NORMAL as its type.
 */
package com.norrinix.loader.policy;

/**
 * 普通广告请求策略
 */
public class NormalPolicy implements AdRequestPolicy {

    /**
     * 禁止构造方法，通过 {@link Builder} 创建实例
     */
    private NormalPolicy() {
    }

    @Override
    public int getType() {
        return POLICY_NORMAL;
    }

    /**
     * NormalPolicy 构造类
     */
    public static class Builder implements AdRequestPolicyBuilder {

        public Builder() {
        }

        @Override
        public AdRequestPolicy build() {
            AdRequestPolicy normalPolicy =  new NormalPolicy();
            return normalPolicy;
        }
    }
}
