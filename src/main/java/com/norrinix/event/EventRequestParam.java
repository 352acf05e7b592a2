/*
 * Holds the outcome of one ad request and adds result and reason to the inherited parameter map
 * for the tracker to send.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 请求模块当次事件埋点参数
 */
public class EventRequestParam extends EventParam {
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
        params.put(EventParamKeys.REQUEST_RESULT, result);
        // Reason defaults to an empty string when null; result is put unchanged.
        params.put(EventParamKeys.REQUEST_REASON, reason != null ? reason : "");
        return params;
    }

    @Override
    public String toString() {
        return "EventRequestParam{" +
                "result='" + result + '\'' +
                ", reason='" + reason + '\'' +
                ", " + super.toString() +
                '}';
    }
}
