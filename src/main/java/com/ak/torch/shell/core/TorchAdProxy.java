/*
 * Wraps the core's bridge object and offers typed calls that reach it through invoke with numeric
 * ids. Each call passes a TorchAdListenerBridge subclass whose createAd wraps the core's per-ad
 * objects as TorchNativeAd or TorchNativeSplashAd. Results therefore reach the caller's listener
 * as shell types.
 */
package com.ak.torch.shell.core;

import android.content.Context;

import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.common.bridge.BridgeObjectProxy;
import com.ak.torch.shell.base.TorchAdListenerBridge;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.ak.torch.shell.splash.TorchNativeSplashAd;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * des:Ad代理
 */
public class TorchAdProxy extends BridgeObjectProxy {

    public TorchAdProxy(BridgeObject adBridgeObj) {
        super(adBridgeObj);
    }

    /**
     * 加载Native
     */
    public final TorchNativeAdLoader loadNativeAds(Context context, TorchAdLoaderListener<TorchNativeAd> listener, ArrayList<JSONObject> adSpaces) {
        // Arguments go to the core in this order: context, listener bridge, ad-space JSON list.
        // Whatever the core returns is cast to BridgeObject and wrapped in a new
        // TorchNativeAdLoader.
        BridgeObject bridgeObject = (BridgeObject) invoke(71003, context, new TorchAdListenerBridge<TorchNativeAd>(listener) {
            @Override
            protected final TorchNativeAd createAd(BridgeObject adBridgeObj) {
                return new TorchNativeAd(adBridgeObj);
            }
        }, adSpaces);
        return new TorchNativeAdLoader(bridgeObject);
    }

    /**
     * 加载开屏
     */
    public final void loadSplashAds(Context context, TorchAdSpace adSpace, int clickTogo, long firstKeepTime, long secondKeepTime, TorchAdLoaderListener<TorchNativeSplashAd> listener) {
        // The splash call returns nothing, so results arrive only through the listener bridge,
        // passed last after the ad-space JSON, clickTogo and the two keep times.
        invoke(71008, context, adSpace.getAdSpaceJSON(), clickTogo, firstKeepTime, secondKeepTime, new TorchAdListenerBridge<TorchNativeSplashAd>(listener) {
            @Override
            protected final TorchNativeSplashAd createAd(BridgeObject adBridgeObj) {
                return new TorchNativeSplashAd(adBridgeObj);
            }
        });
    }
}
