package com.norrinix.wrapper;

import android.content.Context;

import com.norrinix.ad.AdInfo2;

import java.util.Map;

/**
 * What the SDK core needs from each ad network: requests, click resolution and event reports.
 * The capability flags describe the network; a wrapper overrides those that apply to it.
 */
public abstract class ISDKWrapper {

    public abstract void init(Context context, Map<String, Object> params);

    /** The network's name, as the position config and the ads carry it. */
    public abstract String getSdkName();

    /** Requests ads; the answer, ads or failure, goes to the listener exactly once. */
    public abstract void requestAdAsync(AdRequest adRequest, AdResponseListener listener)
            throws Exception;

    /** Requests ads on the calling thread. */
    public AdResponse requestAdSync(AdRequest adRequest) throws Exception {
        // Wrappers that answer on the calling thread override this; the default isAsyncSupported()
        // stays true for the others.
        throw new UnsupportedOperationException(getSdkName() + " answers asynchronously only");
    }

    /** Resolves the landing page of a click on the ad. */
    public abstract void handleClick(AdInfo2 adInfo, TrackUrlCallback callback) throws Exception;

    /** Resolves the click on the ad's download component. */
    public abstract void handleDownloadClick(AdInfo2 adInfo, TrackUrlCallback callback)
            throws Exception;

    /** Reports an AdEvent code of the ad to the network; null when nothing was sent. */
    public abstract TrackResult onEvent(int adEvent, AdInfo2 adInfo) throws Exception;

    /**
     * Null means the wrapper reports no version. The same applies to getAppKey.
     */
    public String getSdkVersion() {
        return null;
    }

    public String getAppKey() {
        return null;
    }

    /**
     * By default a network is enabled, real-time, asynchronous and native-capable; every other
     * capability is off until overridden.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean isSkipped() {
        return false;
    }

    public boolean isCacheSupported() {
        return false;
    }

    public boolean isRealtime() {
        return true;
    }

    public boolean isAsyncSupported() {
        return true;
    }

    public boolean isPreloadSupported() {
        return false;
    }

    public boolean supportsDeepLink() {
        return false;
    }

    public boolean supportsNativeAd() {
        return true;
    }

    public boolean supportsVideoAd() {
        return false;
    }

    public boolean isRewardVideoSupported() {
        return false;
    }

    public boolean isDirectDownloadSupported() {
        return false;
    }

    public boolean isInterstitial() {
        return false;
    }
}
