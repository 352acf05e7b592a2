package com.norrinix.loader;

import com.norrinix.core.ReaperCore;
import com.norrinix.loader.policy.AdRequestPolicy;

import java.util.List;

/**
 * Requests the ads of one position and hands them to its callback on the main thread.
 */
public class AdRequester {

    public interface AdRequestCallback {
        void onSuccess(String posId, List<AdInfo> adInfos);

        void onFailed(String posId, String errorMessage);
    }

    private final ReaperCore core;
    private final String posId;
    private final AdRequestCallback callback;
    private final boolean cacheFirst;
    private AdRequestPolicy policy;

    /**
     * Package-private; apps get requesters from ReaperApi.getAdRequester.
     */
    AdRequester(ReaperCore core, String posId, AdRequestCallback callback, boolean cacheFirst) {
        this.core = core;
        this.posId = posId;
        this.callback = callback;
        this.cacheFirst = cacheFirst;
    }

    public void setAdRequestPolicy(AdRequestPolicy policy) {
        this.policy = policy;
    }

    /** Requests one ad. */
    public void requestAd() {
        requestAd(1);
    }

    public void requestAd(int count) {
        // A count of zero or less asks for one ad. The policy is null until setAdRequestPolicy is
        // called and is passed on as it is.
        core.requestAd(posId, Math.max(1, count), policy, cacheFirst, callback);
    }
}
