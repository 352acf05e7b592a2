// Stand-in for the vendored stats SDK's event record builder.
package com.norrinix.sdk.report.common;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

public class ReportBuilder {
    public static JSONObject buildEvent(Context context, String name, String label,
            HashMap<String, String> attributes, int value, String pageName, String refer, long time)
            throws Exception {
        JSONObject event = new JSONObject();
        event.put("name", name);
        JsonUtils.put(event, "label", label);
        event.put("attrs", new JSONObject(attributes));
        event.put("value", value);
        JsonUtils.put(event, "page", pageName);
        JsonUtils.put(event, "refer", refer);
        event.put("time", time);
        return event;
    }
}
