// Stand-in for the vendored stats SDK's JSON helpers (errors are swallowed).
package com.norrinix.sdk.report.common;

import org.json.JSONObject;

public class JsonUtils {
    public static void put(JSONObject json, String key, Object value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }

    public static void putNested(JSONObject json, String outer, String key, Object value) {
        if (json != null) {
            put(json.optJSONObject(outer), key, value);
        }
    }

    public static String getString(JSONObject json, String key, String def) {
        return json == null ? def : json.optString(key, def);
    }
}
