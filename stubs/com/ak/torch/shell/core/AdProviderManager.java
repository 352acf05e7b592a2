// Stand-in for the Torch ad SDK's provider manager: hands out the core proxy that CoreLoader loads
// from the engine's dex file (null when no engine is present).
package com.ak.torch.shell.core;

import android.content.Context;

public final class AdProviderManager {
    private static final AdProviderManager INSTANCE = new AdProviderManager();

    public static AdProviderManager getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    public TorchAdProxy getProxy(Context context) {
        return CoreLoader.loadCoreProxy(context);
    }

    public TorchAdProxy getAdProxy(Context context) {
        return getProxy(context);
    }
}
