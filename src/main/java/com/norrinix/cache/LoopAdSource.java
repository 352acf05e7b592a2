/*
 * Rotates through a position's ad senses, returning the next one on each getAdSense call whatever
 * index is requested. The rotation position and a snapshot of the last seen list live in the
 * per-position instance that getInstance shares, so the cycle continues across calls. When the
 * configured list changes in size or in any entry's ads_name, the snapshot is replaced and the
 * rotation restarts at the first entry.
 */
package com.norrinix.cache;

import android.content.Context;

import com.norrinix.config.ReaperAdSense;
import com.norrinix.config.ReaperConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 循环策略生成广告列表。
 *
 * 以广告位 id 作为键创建 LoopAdSource 的唯一实例
 */
public class LoopAdSource implements AdSource {

    private static final String TAG = "e";

    private Context context;
    private String posId;
    private int index = 0;
    private List<ReaperAdSense> cachedSenses = new ArrayList<>();
    private static List<LoopAdSource> instances = new ArrayList<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public static LoopAdSource getInstance(String posid) {
        LoopAdSource instanse = null;
        Iterator<LoopAdSource> iterator = instances.iterator();
        while (iterator.hasNext()) {
            LoopAdSource obj = iterator.next();
            if (posid.equals(obj.posId)) {
                instanse = obj;
                break;
            }
        }

        if (instanse == null) {
            instanse = new LoopAdSource();
            instanse.setPosId(posid);
            instances.add(instanse);
        }

        return instanse;
    }

    /**
     * 通过posId取广告位列表，广告位有变动就从头开始
     * 使用计数法获取下一个需要显示广告
     * @param index 在此方法中没用到此值
     * @return 广告内容
     */
    @Override
    public ReaperAdSense getAdSense(int index) {
        List<ReaperAdSense> reaperAdSenseList = ReaperConfigManager.getReaperAdSenses(context,
                posId);
        if (refreshCache(reaperAdSenseList)) {
            this.index = 0;
            cachedSenses.clear();
            cachedSenses.addAll(reaperAdSenseList);
        }

        // Example with three senses: successive calls return entries 0, 1, 2, then wrap back to 0.
        ReaperAdSense result = reaperAdSenseList.get(this.index);
        if (this.index == reaperAdSenseList.size() - 1) {
            // 循环取
            this.index = 0;
        } else {
            this.index += 1;
        }

        return result;
    }

    @Override
    public int getCount() {
        return ReaperConfigManager.getReaperAdSenses(context, posId).size();
    }

    /**
     * 比较新获取的和本地存储的广告列表是否相同
     * @param reaperAdSenseList 新的广告列表
     * @return 是否不同
     */
    private boolean refreshCache(List<ReaperAdSense> reaperAdSenseList) {
        // The first call only seeds the snapshot and reports no change, so the rotation starts
        // from the initial index of 0.
        if (cachedSenses.size() == 0) {
            cachedSenses.addAll(reaperAdSenseList);
            return false;
        } else if (cachedSenses.size() != reaperAdSenseList.size()) {
            cachedSenses.clear();
            cachedSenses.addAll(reaperAdSenseList);
            return true;
        }

        // Entries are compared pairwise by ads_name in list order, so a reordering also counts as
        // a change.
        for (int i = 0; i < reaperAdSenseList.size(); i++) {
            if (!reaperAdSenseList.get(i).ads_name.equals(cachedSenses.get(i).ads_name)) {
                return true;
            }
        }

        return false;
    }
}
