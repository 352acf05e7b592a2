// Stand-in for the Torch thread-pool library's exception callback.
package com.ak.threadpool.kernel;

public interface CatchCallBack {
    void onExceptionCatched(Throwable throwable);
}
