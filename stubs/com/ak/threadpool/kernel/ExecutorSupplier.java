// Stand-in for the Torch thread-pool library's executor registry.
package com.ak.threadpool.kernel;

import java.util.concurrent.Executor;

public interface ExecutorSupplier {
    void addExecutor(ThreadPoolBuilder builder);

    MainExecutor getMainExecutor();

    Executor getExecutor(String name);

    /** Runs work on the main thread: queued, or at once when already there. */
    interface MainExecutor extends Executor {
        void executeNow(Runnable runnable);
    }
}
