/*
 * Hands out three process-wide executors, each created on first request. The getters are
 * synchronized, so concurrent first calls share one instance, and nothing here shuts the executors
 * down.
 */
package com.norrinix.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    private static final int POOL_SIZE = 5;

    private static ExecutorService fixedPool;
    private static ExecutorService cachedPool;
    private static ExecutorService singleThreadPool;

    public synchronized static ExecutorService getFixedPool() {
        if (fixedPool == null) {
            // At most five threads run tasks at once, and extra tasks wait in the queue.
            fixedPool = Executors.newFixedThreadPool(POOL_SIZE);
        }
        return fixedPool;
    }

    public synchronized static ExecutorService getCachedPool() {
        if (cachedPool == null) {
            // Creates threads as needed and reuses idle ones, so the thread count has no fixed
            // limit.
            cachedPool = Executors.newCachedThreadPool();
        }
        return cachedPool;
    }

    /**
     * Guaranteed execute work sequentially.
     */
    public synchronized static ExecutorService getSingleThreadPool() {
        if (singleThreadPool == null) {
            singleThreadPool = Executors.newSingleThreadExecutor();
        }
        return singleThreadPool;
    }

}
