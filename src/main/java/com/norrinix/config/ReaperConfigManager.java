package com.norrinix.config;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad positions of the app and the networks serving each, from the config the SDK fetched
 * (ReaperConfigFetcher), kept in the preferences "reaper_config".
 *
 * <p>Config: {"positions":[{"pos_id", "adv_exposure", "ad_type", "width", "height",
 * "senses":[{"ads_name", "app_id", "pos_id", "priority", "extras":{}}]}]}
 */
public class ReaperConfigManager {
    private static final String TAG = "ReaperConfigManager";
    private static final String PREFS = "reaper_config";
    private static final String KEY_CONFIG = "config";

    public static void saveConfig(Context context, String json) {
        // commit() writes synchronously, so the config is stored before fetch returns true.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CONFIG, json).commit();
    }

    public static boolean hasConfig(Context context) {
        // True for any stored string, including one that no longer parses.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CONFIG, null) != null;
    }

    /**
     * Reads and parses the whole stored config on every call, with no cache.
     */
    private static JSONObject findPosition(Context context, String posId) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CONFIG, null);
        // Returns null when no config is stored or posId is null.
        if (json == null || posId == null) {
            return null;
        }
        try {
            JSONArray positions = JSONObject.parseObject(json).getJSONArray("positions");
            for (int i = 0; positions != null && i < positions.size(); i++) {
                JSONObject position = positions.getJSONObject(i);
                // The first position with a matching pos_id wins. Later duplicates are ignored.
                if (posId.equals(position.getString("pos_id"))) {
                    return position;
                }
            }
        } catch (Exception e) {
            // Parse errors are logged and treated the same as "not found".
            Logger.error(TAG, "bad config: " + e);
        }
        return null;
    }

    /** The position, or null when the config has none of that id. */
    public static ReaperAdvPos getReaperAdvPos(Context context, String posId) {
        JSONObject position = findPosition(context, posId);
        if (position == null) {
            return null;
        }
        ReaperAdvPos advPos = new ReaperAdvPos();
        // Set from the argument, which equals the stored pos_id of the match.
        advPos.pos_id = posId;
        advPos.adv_exposure = position.getString("adv_exposure");
        advPos.ad_type = position.getString("ad_type");
        advPos.width = position.getIntValue("width");
        advPos.height = position.getIntValue("height");
        return advPos;
    }

    /** The networks of the position in config order; empty when none. */
    public static List<ReaperAdSense> getReaperAdSenses(Context context, String posId) {
        // Never null. A missing position or missing "senses" gives an empty list.
        List<ReaperAdSense> senses = new ArrayList<>();
        JSONObject position = findPosition(context, posId);
        JSONArray array = position == null ? null : position.getJSONArray("senses");
        // Kept in config order. Callers sort by priority through ReaperAdSense.compareTo.
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            ReaperAdSense sense = new ReaperAdSense();
            sense.ads_name = item.getString("ads_name");
            sense.app_id = item.getString("app_id");
            sense.pos_id = item.getString("pos_id");
            // A missing priority reads as 0 and so sorts first.
            sense.priority = item.getIntValue("priority");
            JSONObject extras = item.getJSONObject("extras");
            sense.extras = extras == null ? null : extras.getInnerMap();
            senses.add(sense);
        }
        return senses;
    }
}
