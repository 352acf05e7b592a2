/*
 * Holds the outcome of one ad display and adds result and reason to the inherited parameter map
 * for the tracker to send.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 广告展示当次事件埋点参数
 */
public class EventDisplayParam extends EventParam {
    /**
     * result 结果
     */
    public String result;
    /**
     * reason 失败原因
     */
    public String reason;

    @Override
    HashMap<String, String> toParamMap() {
        HashMap<String, String> params = super.toParamMap();
        params.put(EventParamKeys.DISPLAY_RESULT, result);
        // Only reason is defaulted to an empty string; result is put as is, null included.
        params.put(EventParamKeys.DISPLAY_REASON, reason != null ? reason : "");
        return params;
    }

    @Override
    public String toString() {
        return "EventDisplayParam{" +
                "result='" + result + '\'' +
                "reason='" + reason + '\'' +
                ", " + super.toString() +
                '}';
    }
}
