/*
 * Rotates through a position's ad senses with each one repeated as many times as its weight, so
 * heavier entries come up proportionally more often. The weights come from the factory as strings,
 * one per sense in list order. Each call expands the current config list by them before picking
 * the entry at the shared rotation index. That index and a snapshot of the last seen list live in
 * the per-position instance from getInstance; a change in the list's size or in any ads_name
 * restarts the rotation at zero.
 */
package com.norrinix.cache;

import android.content.Context;

import com.norrinix.config.ReaperAdSense;
import com.norrinix.config.ReaperConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 权重策略生成广告列表。
 */

public class WeightAdSource implements AdSource {

    private static final String TAG = "g";

    private Context context;
    private String posId;
    private int index = 0;
    private List<ReaperAdSense> cachedSenses = new ArrayList<>();
    private List<String> weights;
    private static List<WeightAdSource> instances = new ArrayList<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setWeights(List<String> weights) {
        this.weights = weights;
    }

    public static WeightAdSource getInstance(String posid) {
        WeightAdSource instanse = null;
        Iterator<WeightAdSource> iterator = instances.iterator();
        while (iterator.hasNext()) {
            WeightAdSource obj = iterator.next();
            if (posid.equals(obj.posId)) {
                instanse = obj;
                break;
            }
        }

        if (instanse == null) {
            instanse = new WeightAdSource();
            instanse.setPosId(posid);
            instances.add(instanse);
        }

        return instanse;

    }

    @Override
    public ReaperAdSense getAdSense(int i) {
        List<ReaperAdSense> reaperAdSenseList = ReaperConfigManager.getReaperAdSenses(context,
                posId);

        if (refreshCache(reaperAdSenseList)) {
            index = 0;
        }

        // A null expansion, from a null list, missing weights or a count mismatch, yields null
        // rather than an entry.
        reaperAdSenseList = expandByWeights(reaperAdSenseList);
        if (reaperAdSenseList == null) {
            return null;
        }

        ReaperAdSense result = reaperAdSenseList.get(index);
        if (index == reaperAdSenseList.size() - 1) {
            // 循环取
            index = 0;
        } else {
            index += 1;
        }

        return result;
    }

    @Override
    public int getCount() {
        List<ReaperAdSense> senses = ReaperConfigManager.getReaperAdSenses(context, posId);
        senses = expandByWeights(senses);
        // Counts the expanded slots, so the example weights below give 6 and a mismatch gives 0.
        return (senses != null ? senses.size() : 0);
    }

    private List<ReaperAdSense> expandByWeights(List<ReaperAdSense> reaperAdSenseList) {
        if (reaperAdSenseList == null || weights == null) {
            return null;
        }

        if (reaperAdSenseList.size() != weights.size()) {
            return null;
        }

        // Example: senses [A, B, C] with weights ["2","1","3"] expand to [A, A, B, C, C, C], six
        // slots; a weight of 0 leaves a sense out, and a non-numeric weight throws
        // NumberFormatException.
        List<ReaperAdSense> result = new ArrayList<>();
        for (int i = 0; i < reaperAdSenseList.size(); i++) {
            int weight = Integer.parseInt(weights.get(i));
            for (int j = 0; j < weight; j++) {
                result.add(reaperAdSenseList.get(i));
            }
        }

        return result;
    }

    private boolean refreshCache(List<ReaperAdSense> reaperAdSenseList) {
        // The first call only seeds the snapshot and reports no change; after that, any difference
        // refreshes the snapshot before reporting it.
        if (cachedSenses.size() == 0) {
            cachedSenses.addAll(reaperAdSenseList);
            return false;
        }
        if (cachedSenses.size() != reaperAdSenseList.size()) {
            cachedSenses.clear();
            cachedSenses.addAll(reaperAdSenseList);
            return true;
        }

        for (int i = 0; i < reaperAdSenseList.size(); i++) {
            if (!reaperAdSenseList.get(i).ads_name.equals(cachedSenses.get(i).ads_name)) {
                cachedSenses.clear();
                cachedSenses.addAll(reaperAdSenseList);
                return true;
            }
        }

        return false;
    }

}
