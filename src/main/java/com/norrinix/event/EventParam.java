package com.norrinix.event;

import java.util.HashMap;

/**
 * Fields every tracked event carries: the ad (source, positions, ids) and, for app-detail
 * requests, the packages involved. Unset fields are left out of the sent parameters.
 */
public class EventParam {
    public int type;
    public String targetPackage;
    public String hostPackage;
    public String adSource;
    public String adPosId;
    public String adsensePosId;
    public String adAppId;
    public String requestId;
    public String uuid;
    public String adType;
    public int adNum;

    HashMap<String, String> toParamMap() {
        HashMap<String, String> params = new HashMap<>();
        put(params, "type", type == 0 ? null : String.valueOf(type));
        put(params, "target_pkg", targetPackage);
        put(params, "host_pkg", hostPackage);
        put(params, EventParamKeys.AD_SOURCE, adSource);
        put(params, EventParamKeys.AD_POS_ID, adPosId);
        put(params, EventParamKeys.ADSENSE_POS_ID, adsensePosId);
        put(params, EventParamKeys.AD_APP_ID, adAppId);
        put(params, EventParamKeys.AD_REQUEST_ID, requestId);
        put(params, EventParamKeys.AD_UUID, uuid);
        put(params, EventParamKeys.AD_TYPE, adType);
        put(params, EventParamKeys.AD_NUM, adNum == 0 ? null : String.valueOf(adNum));
        return params;
    }

    private static void put(HashMap<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    @Override
    public String toString() {
        return toParamMap().toString();
    }
}
