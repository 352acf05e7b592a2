// Stand-in for the Torch ad SDK's ad-load listener.
package com.ak.torch.shell.base;

import java.util.List;

public interface TorchAdLoaderListener<T> {
    void onAdLoadSuccess(List<T> ads);

    void onAdLoadFailed(int errCode, String errMsg);
}
