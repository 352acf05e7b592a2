package com.norrinix.config;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * One network serving an ad position: the network's name and its ids for the position. Sorted by
 * priority, lowest first.
 */
public class ReaperAdSense implements Comparable<ReaperAdSense> {
    public String ads_name;
    public String app_id;
    public String pos_id;
    public int priority;
    public Map<String, Object> extras;

    @Override
    public int compareTo(@NonNull ReaperAdSense other) {
        // Equal priorities compare equal, so a stable sort keeps them in config order.
        return Integer.compare(priority, other.priority);
    }
}
