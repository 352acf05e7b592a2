// Stand-in for the Torch thread-pool library's default executor registry: named pools built from
// ThreadPoolBuilder plus a main-looper executor.
package com.ak.threadpool.kernel;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DefaultExecutorSupplier implements ExecutorSupplier {
    private final Map<String, Executor> executors = new HashMap<>();
    private Executor fallback;
    private MainExecutor mainExecutor;

    @Override
    public synchronized void addExecutor(ThreadPoolBuilder builder) {
        executors.put(builder.name, builder.build());
    }

    @Override
    public synchronized MainExecutor getMainExecutor() {
        if (mainExecutor == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            mainExecutor = new MainExecutor() {
                @Override
                public void execute(Runnable runnable) {
                    handler.post(runnable);
                }

                @Override
                public void executeNow(Runnable runnable) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        runnable.run();
                    } else {
                        handler.postAtFrontOfQueue(runnable);
                    }
                }
            };
        }
        return mainExecutor;
    }

    @Override
    public synchronized Executor getExecutor(String name) {
        Executor executor = executors.get(name);
        if (executor == null) {
            if (fallback == null) {
                fallback = Executors.newCachedThreadPool();
            }
            executor = fallback;
        }
        return executor;
    }
}
