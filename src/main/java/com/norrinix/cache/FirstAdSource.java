/*
 * Hands out a position's ad senses in their natural sort order, so callers walking indexes from
 * zero get them first-come-first-served. One instance per position id is kept in a static
 * registry, and every call rereads the list from ReaperConfigManager with the context last set.
 */
package com.norrinix.cache;

import android.content.Context;

import com.norrinix.config.ReaperAdSense;
import com.norrinix.config.ReaperConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 先到先得策略生成广告列表。
 */
public class FirstAdSource implements AdSource {

    private Context context;
    private String posId;
    private static List<FirstAdSource> instances = new ArrayList<>();

    /**
     * Linear search by posId; a miss creates and registers a new instance, and no instance is ever
     * removed from the list.
     */
    public static FirstAdSource getInstance(String posid) {
        FirstAdSource instance = null;
        Iterator<FirstAdSource> iterator = instances.iterator();
        while (iterator.hasNext()) {
            FirstAdSource obj = iterator.next();
            if (posid.equals(obj.posId)) {
                instance = obj;
                break;
            }
        }

        if (instance == null) {
            instance = new FirstAdSource();
            instance.setPosId(posid);
            instances.add(instance);
        }

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    @Override
    public ReaperAdSense getAdSense(int index) {
        List<ReaperAdSense> reaperAdSenseList = ReaperConfigManager.getReaperAdSenses(context,
                posId);
        // Sorts by ReaperAdSense's Comparable order on each call; an index past the end yields
        // null instead of throwing.
        Collections.sort(reaperAdSenseList);
        if (index < reaperAdSenseList.size()) {
            return reaperAdSenseList.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return ReaperConfigManager.getReaperAdSenses(context, posId).size();
    }
}
