package com.norrinix.core;

import com.norrinix.wrapper.AKAdSDKWrapper;
import com.norrinix.wrapper.AdeazSdkWrapper;
import com.norrinix.wrapper.AiclkSdkWrapper;
import com.norrinix.wrapper.FancyWrapper;
import com.norrinix.wrapper.HuayiAdWrapper;
import com.norrinix.wrapper.ISDKWrapper;
import com.norrinix.wrapper.IflytekAdWrapper;
import com.norrinix.wrapper.InMobiAdWrapper;
import com.norrinix.wrapper.NewsArticleAdWrapper;
import com.norrinix.wrapper.TanxWrapper;

/**
 * The networks the SDK can serve ads from, by the name the position config uses (the name
 * the wrapper gives its ads).
 */
class WrapperRegistry {
    static ISDKWrapper create(String name) {
        if (name == null) {
            return null;
        }
        switch (name) {
            case "jx":
                return new AKAdSDKWrapper();
            case "huzhong":
                return new AdeazSdkWrapper();
            case "aiclk":
                return new AiclkSdkWrapper();
            case "fancy":
                return new FancyWrapper();
            case "huayi":
                return new HuayiAdWrapper();
            case "iflytek":
                return new IflytekAdWrapper();
            case "inmobi":
                return new InMobiAdWrapper();
            case "toutiao":
                return new NewsArticleAdWrapper();
            case "tanx":
                return new TanxWrapper();
            default:
                return null;
        }
    }
}
