// Stand-in for the Torch thread-pool library's pool builder.
package com.ak.threadpool.kernel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolBuilder {
    private static final long DEFAULT_KEEP_ALIVE_SECONDS = 60L;
    String name;
    private int corePoolSize = 1;
    private int maxPoolSize = 1;
    private long keepAliveSeconds;
    private RejectedExecutionHandler rejectedHandler;
    private BlockingQueue<Runnable> workQueue;

    public ThreadPoolBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThreadPoolBuilder setCorePoolSize(int size) {
        this.corePoolSize = size;
        return this;
    }

    public ThreadPoolBuilder setMaxPoolSize(int size) {
        this.maxPoolSize = size;
        return this;
    }

    public ThreadPoolBuilder useDefaultKeepAlive() {
        this.keepAliveSeconds = DEFAULT_KEEP_ALIVE_SECONDS;
        return this;
    }

    public ThreadPoolBuilder setRejectedHandler(RejectedExecutionHandler handler) {
        this.rejectedHandler = handler;
        return this;
    }

    public ThreadPoolBuilder setWorkQueue(BlockingQueue<Runnable> queue) {
        this.workQueue = queue;
        return this;
    }

    ThreadPoolExecutor build() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                keepAliveSeconds, TimeUnit.SECONDS,
                workQueue != null ? workQueue : new LinkedBlockingQueue<Runnable>());
        if (rejectedHandler != null) {
            executor.setRejectedExecutionHandler(rejectedHandler);
        }
        return executor;
    }
}
