/*
 * Tracks each in-flight ad request under its requestId: the ads collected so far, how many single
 * fetches are still running, and how many ads are wanted. A caller creates the entry with
 * ensureEntry and sets the expected count. It then brackets each single fetch with acquire and
 * release while adding results with putAds, polls shouldCallBack to decide when to deliver, reads
 * the ads, and finally drops the entry with removeEntry. Writes for an unknown requestId are
 * ignored; getCapacity then returns 0 and shouldCallBack false.
 */
package com.norrinix.cache;

import com.norrinix.ad.AdInfo2;
import com.norrinix.common.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按 requestId 缓存进行中的广告请求的结果
 */

public class RequestCacheManager {

    private static final String TAG = "AdRequestCacheManager";

    //广告拉取缓存
    private Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();

    public RequestCacheManager() {
    }

    /**
     * 创建广告拉取的缓存对象，由 requestId 取到
     *
     * @param requestId 一个拉取广告请求的id，同一个请求的所有中间产物，都能通过 requestId 作为 key 取到
     */
    public synchronized void ensureEntry(String requestId) {
        //创建对象
        CacheEntry cacheEntry = cacheMap.get(requestId);
        // Idempotent: an existing entry is kept as is, with its ads and counters.
        if (cacheEntry == null) {
            cacheEntry = new CacheEntry();
            cacheEntry.requestId = requestId;
            cacheMap.put(requestId, cacheEntry);
        }
    }

    /**
     * 设置请求的期望拉取广告总数
     */
    public synchronized void setCapacity(String requestId, int capacity) {
        CacheEntry cacheEntry = cacheMap.get(requestId);
        if (cacheEntry != null) {
            //设置期望拉取广告总数
            cacheEntry.capacity = capacity;
        }
    }

    /**
     * 往 requestId 所指定的缓存对象中，缓存广告
     */
    public synchronized void putAds(String requestId, List<AdInfo2> ads) {
        CacheEntry cacheEntry = cacheMap.get(requestId);
        if (cacheEntry != null) {
            //如果对象不为null，缓存广告
            cacheEntry.addAds(ads);
        }
    }

    /**
     * 由 requestId 从缓存中取广告
     */
    public synchronized List<AdInfo2> getAds(String requestId) {
        // Returns the entry's own list rather than a copy, so later putAds calls show through to
        // the caller.
        CacheEntry cacheEntry = cacheMap.get(requestId);
        //返回缓存对象存入的广告，缓存对象必须已存在
        return cacheEntry.getAds();
    }

    /**
     * 广告拉取完成后，清除该次广告拉取的所有中间产物
     */
    public synchronized void removeEntry(String requestId) {
        // The entry's list is cleared as well as unmapped, so a list obtained earlier from getAds
        // becomes empty.
        CacheEntry cacheEntry = cacheMap.remove(requestId);
        if (cacheEntry != null) {
            cacheEntry.clearAds();
        }
    }

    /**
     * 拉取单个广告开始，增加正在拉取的计数
     */
    public synchronized void acquire(String requestId) {
        CacheEntry cacheEntry = cacheMap.get(requestId);
        if (cacheEntry != null) {
            cacheEntry.acquireRef();
        }
    }

    /**
     * 拉取单个广告结束，减少正在拉取的计数
     */
    public synchronized void release(String requestId) {
        CacheEntry cacheEntry = cacheMap.get(requestId);
        if (cacheEntry != null) {
            cacheEntry.releaseRef();
        }
    }

    /**
     * 获取期望拉取广告的总数
     *
     * @return 期望拉取广告的总数
     */
    public int getCapacity(String requestId) {
        // Reads without taking the manager's lock; a missing entry reads as 0.
        CacheEntry cacheEntry = cacheMap.get(requestId);
        if (cacheEntry != null) {
            return cacheEntry.getCapacity();
        }
        return 0;
    }

    /**
     * 判断是否应该回调
     *
     * @return 是否应该回调
     */
    public synchronized boolean shouldCallBack(String requestId) {
        boolean needCallBack = false;
        CacheEntry cacheEntry = cacheMap.get(requestId);
        if (cacheEntry != null) {
            //拉取是否完成
            needCallBack = cacheEntry.isReady();
        }
        Logger.debug(TAG, "requestId:" + requestId + ", needCallBack:" + needCallBack);
        return needCallBack;
    }

    private static class CacheEntry {

        //请求id，关联一次广告拉取
        private String requestId;

        //拉取到的广告列表
        private List<AdInfo2> ads = new ArrayList<AdInfo2>();

        //正在拉取的广告数，0 表示没有正在进行的拉取
        private int refCount;

        //拉取广告总数
        private int capacity;

        private void clearAds() {
            if (ads != null && !ads.isEmpty()) {
                ads.clear();
            }
        }

        private void addAds(List<AdInfo2> input) {
            ads.addAll(input);
        }

        private List<AdInfo2> getAds() {
            return ads;
        }

        private void acquireRef() {
            refCount++;
        }

        private void releaseRef() {
            refCount--;
        }

        private int getCapacity() {
            return capacity;
        }

        private boolean isReady() {
            // Ready once no fetch is outstanding or enough ads have arrived. Example: with
            // capacity 3 and one fetch running, the entry is ready at 3 ads but not at 2; if
            // capacity is never set it stays 0, so any entry is ready.
            return refCount == 0 || ads.size() >= capacity;
        }

    }

}
