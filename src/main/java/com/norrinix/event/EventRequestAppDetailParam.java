/*
 * Holds the outcome of one app-detail request, including the reported package name, and adds all
 * three values to the inherited parameter map for the tracker to send.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 请求上报应用包信息当次事件埋点参数
 */
public class EventRequestAppDetailParam extends EventParam {
    /**
     * result 结果
     */
    public String result;
    /**
     * reason 失败原因
     */
    public String reason;
    /**
     * package_name 上报包包名
     */
    public String packageName;

    @Override
    HashMap<String, String> toParamMap() {
        HashMap<String, String> params = super.toParamMap();
        // Result and package name go in unchanged, nulls included; only reason, at the next step,
        // is defaulted to an empty string.
        params.put(EventParamKeys.APP_DETAIL_RESULT, result);
        params.put(EventParamKeys.APP_DETAIL_PACKAGE_NAME, packageName);
        params.put(EventParamKeys.APP_DETAIL_REASON, reason != null ? reason : "");
        return params;
    }

    @Override
    public String toString() {
        return "EventRequestAppDetailParam{" +
                "result='" + result + '\'' +
                ", package_name='" + packageName + '\'' +
                ", reason='" + reason + '\'' +
                ", " + super.toString() +
                '}';
    }
}
