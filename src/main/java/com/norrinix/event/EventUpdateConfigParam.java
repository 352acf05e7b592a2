/*
 * Holds the outcome of one config update and adds result and reason to the inherited parameter map
 * for the tracker to send.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 更新配置文件当次事件埋点参数
 */
public class EventUpdateConfigParam extends EventParam {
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
        params.put(EventParamKeys.UPDATE_CONFIG_RESULT, result);
        // A null reason becomes an empty string; result is put unchanged.
        params.put(EventParamKeys.UPDATE_CONFIG_REASON, reason != null ? reason : "");
        return params;
    }

    @Override
    public String toString() {
        return "EventUpdateConfigParam{" +
                "result='" + result + '\'' +
                "reason='" + reason + '\'' +
                ", " + super.toString() +
                '}';
    }
}
