// Stand-in for the vendored stats SDK's named store lock (held around a realtime upload).
package com.norrinix.sdk.report.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ReportStore {
    private static final Map<String, ReentrantLock> LOCKS = new HashMap<>();
    private final ReentrantLock lock;

    private ReportStore(ReentrantLock lock) {
        this.lock = lock;
    }

    public static synchronized ReportStore open(Context context, String name) {
        ReentrantLock lock = LOCKS.get(name);
        if (lock == null) {
            lock = new ReentrantLock();
            LOCKS.put(name, lock);
        }
        return new ReportStore(lock);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public void close() {
    }
}
