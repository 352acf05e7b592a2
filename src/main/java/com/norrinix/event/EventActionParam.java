package com.norrinix.event;

import java.util.HashMap;

/**
 * What a click led to: the action taken and, for downloads, the app and url.
 */
public class EventActionParam extends EventParam {
    public String actType;
    public String reason;
    public String downloadAppPkg;
    public String downloadAppName;
    public String downloadUrl;

    @Override
    HashMap<String, String> toParamMap() {
        HashMap<String, String> params = super.toParamMap();
        params.put(EventParamKeys.ACT_TYPE, actType);
        params.put(EventParamKeys.REASON, reason != null ? reason : "");
        if (downloadAppPkg != null) {
            params.put(EventParamKeys.DOWNLOAD_APP_PKG, downloadAppPkg);
            params.put(EventParamKeys.DOWNLOAD_APP_NAME, downloadAppName);
            params.put(EventParamKeys.DOWNLOAD_URL, downloadUrl);
        }
        return params;
    }
}
