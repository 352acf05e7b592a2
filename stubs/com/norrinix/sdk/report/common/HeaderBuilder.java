// Stand-in for the vendored stats SDK's record header ("k" is the app key).
package com.norrinix.sdk.report.common;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public class HeaderBuilder {
    public static JSONObject build(Context context, String appKey, boolean hasException) {
        JSONObject header = new JSONObject();
        complete(context, appKey, header);
        JsonUtils.put(header, "ex", hasException ? 1 : 0);
        return header;
    }

    public static void complete(Context context, String appKey, JSONObject header) {
        JsonUtils.put(header, "k", appKey);
        JsonUtils.put(header, "pkg", context.getPackageName());
        JsonUtils.put(header, "sv", ReportConfig.getVersion());
        JsonUtils.put(header, "os", Build.VERSION.SDK_INT);
        JsonUtils.put(header, "m", Build.MODEL);
    }
}
