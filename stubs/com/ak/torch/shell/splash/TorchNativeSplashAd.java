// Stand-in for the Torch ad SDK's splash ad (a native ad on the same bridge ids).
package com.ak.torch.shell.splash;

import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.shell.nati.TorchNativeAd;

public class TorchNativeSplashAd extends TorchNativeAd {
    public TorchNativeSplashAd(BridgeObject bridgeObject) {
        super(bridgeObject);
    }
}
