/*
 * Static factory for TorchVideoAdPlayer. It gets the ad proxy for the activity's application
 * context, asks that proxy through invoke for a bridge object for the ad space, and wraps the
 * result. A null activity, proxy or result, or any Throwable, gives null.
 */
package com.ak.torch.shell.player;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.shell.base.TorchUtils;
import com.ak.torch.shell.core.AdProviderManager;
import com.ak.torch.shell.core.TorchAdProxy;

/**
 * 视频广告播放器
 */
public final class TorchPlayer {
    @Nullable
    public static TorchVideoAdPlayer getVideoAdPlayer(@NonNull Activity activity, String adSpaceId) {
        // isAutoPlay defaults to true.
        return getVideoAdPlayer(activity, adSpaceId, true);
    }
    @Nullable
    public static TorchVideoAdPlayer getVideoAdPlayer(@NonNull Activity activity, String adSpaceId, boolean isAutoPlay) {
        try {
            if (activity == null) {
                TorchUtils.logDebug("activity is null...");
                return null;
            }
            // The proxy is looked up by application context, while the activity itself goes to the
            // bridge call below.
            TorchAdProxy adProxy = AdProviderManager.getInstance().getAdProxy(activity.getApplicationContext());
            if (adProxy == null) {
                return null;
            }
            // A result that is not a BridgeObject throws ClassCastException, which the catch below
            // turns into a null return.
            BridgeObject object = (BridgeObject) adProxy.invoke(71010, activity, adSpaceId, isAutoPlay);
            if (object == null) {
                return null;
            }
            return new TorchVideoAdPlayer(object);
        } catch (Throwable e) {
        }
        return null;
    }
}
