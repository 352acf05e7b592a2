/*
 * The public native-ad loader; it forwards every call to a DelayedAdLoader, so callers can set it
 * up and load before the core is ready. All the work of waiting for the core, creating the real
 * loader and holding settings happens in that delegate.
 */
package com.ak.torch.shell.delegate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;

import java.util.HashMap;
import java.util.HashSet;

/**
 * des:native loader代理
 */
public final class NativeAdLoaderImpl extends TorchNativeAdLoader {

    /**
     * Created once in the constructor and never replaced; the {} makes an anonymous subclass of
     * DelayedAdLoader.
     */
    private final DelayedAdLoader<NativeAdLoaderImpl> proxy;


    public NativeAdLoaderImpl(Context context, TorchAdLoaderListener<TorchNativeAd> listener, TorchAdSpace[] adSpaces) {
        proxy = new DelayedAdLoader<NativeAdLoaderImpl>(context, listener, adSpaces) {};
    }

    @Override
    public final void loadAds() {
        // MIN_VALUE means no count, and the one-argument delegate overload passes null ad spaces,
        // so the core loader's loadAds(TorchAdSpace[]) receives null.
        proxy.loadAds(Integer.MIN_VALUE);
    }

    @Override
    public final void loadAds(TorchAdSpace[] adSpaces) {
        // The delegate adds MIN_VALUE as the count, so this reaches the core loader's
        // loadAds(TorchAdSpace[]).
        proxy.loadAds(adSpaces);
    }

    @Override
    public final void loadAds(int maxAdNum) {
        // The delegate adds null ad spaces, so the core loader gets loadAds(maxAdNum, null).
        proxy.loadAds(maxAdNum);
    }

    @Override
    public final void loadAds(int maxAdNum, TorchAdSpace[] adSpaces) {
        proxy.loadAds(maxAdNum, adSpaces);
    }

    @Override
    public final void setExtras(HashMap<String, String> extras) {
        proxy.setExtras(extras);
    }

    @Override
    public final void setKeyWords(HashSet<String> keyWords) {
        proxy.setKeyWords(keyWords);
    }

    @Override
    public final void destroy() {
        // After this, a load task that has not yet created its core loader stops before loading.
        proxy.destroy();
    }

    @Override
    public final void setRecomTagIds(HashSet<String> tagIds) {
        proxy.setRecomTagIds(tagIds);
    }

    @Override
    public final void setRecomApp(@NonNull String appId, @Nullable String appName) {
        proxy.setRecomApp(appId,appName);
    }
}
