package com.dalrira.lib.webdownloader.download;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory records of downloaded urls: the package each installed and whether it finished.
 * Records untouched for a day, or beyond the newest 100, are freed.
 */
public class RecordCache {
    private static final int MAX_RECORDS = 100;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long RECORD_LIFETIME = 24 * 60 * 60 * 1000L;
    private static final RecordCache INSTANCE = new RecordCache();

    private final Map<String, RecorderEntity> mRecords = new LinkedHashMap<>();

    public static RecordCache getInstance() {
        return INSTANCE;
    }

    public synchronized void tryFreeCaches() {
        // elapsedRealtime keeps counting in deep sleep and is unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        Iterator<RecorderEntity> it = mRecords.values().iterator();
        // Insertion order puts the oldest records first, so the first size - 100 are dropped. For
        // example, 130 records lose their first 30, and then any others untouched for a day.
        int excess = mRecords.size() - MAX_RECORDS;
        while (it.hasNext()) {
            RecorderEntity entity = it.next();
            if (excess-- > 0 || now - entity.mTouchTime > RECORD_LIFETIME) {
                it.remove();
            }
        }
    }

    public synchronized RecorderEntity getOrGenerateRecorder(String url) {
        RecorderEntity entity = mRecords.get(url);
        if (entity == null) {
            entity = new RecorderEntity();
            mRecords.put(url, entity);
        }
        // Touching refreshes the lifetime but does not move the record in insertion order.
        entity.mTouchTime = SystemClock.elapsedRealtime();
        return entity;
    }

    /**
     * Unlike getOrGenerateRecorder, this neither creates a record nor refreshes its touch time.
     */
    public synchronized RecorderEntity getExistRecorder(String url) {
        return mRecords.get(url);
    }

    public static class RecorderEntity {
        private volatile String mPkgName;
        private volatile boolean mHasInstalled;
        /**
         * Read and written only under RecordCache's lock.
         */
        private long mTouchTime;

        public String getPkgName() {
            return mPkgName;
        }

        public void setPkgName(String pkgName) {
            mPkgName = pkgName;
        }

        public boolean hasInstalled() {
            return mHasInstalled;
        }

        public void setHasInstalled(boolean hasInstalled) {
            mHasInstalled = hasInstalled;
        }
    }
}
