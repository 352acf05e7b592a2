package com.norrinix.loader;

import android.content.Context;

import com.norrinix.config.ReaperConfig;
import com.norrinix.core.ReaperCore;

/**
 * The SDK's entry for an app: initialise once, then make an AdRequester per ad position.
 */
public class ReaperApi {
    private final ReaperConfig config;
    private final ReaperCore core;

    public ReaperApi(ReaperConfig config, ReaperCore core) {
        this.config = config;
        this.core = core;
    }

    public void init(Context context, String appId, String appKey, boolean testMode) {
        core.init(context, appId, appKey, testMode);
    }

    /** True once the core has been initialised. */
    public boolean isValid() {
        // False as well when the api was built with a null core.
        return core != null && core.isInitialized();
    }

    /**
     * @param cacheFirst answer from ads already fetched for the position when there are any
     */
    public AdRequester getAdRequester(String posId, AdRequester.AdRequestCallback callback,
                                      boolean cacheFirst) {
        // Every call makes a new requester on the shared core; nothing is kept per position.
        return new AdRequester(core, posId, callback, cacheFirst);
    }
}
