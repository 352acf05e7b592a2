/*
 * Holds the outcome of one device-status request; callers set it through markOk or markFailed, or
 * by writing the public fields, and toParamMap adds result and reason to the inherited map.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 请求设备状态当次事件埋点参数
 */
public class EventRequestDeviceStatusParam extends EventParam {
    /**
     * result 结果: ok/failed
     */
    public String result;
    /**
     * reason 失败原因
     */
    public String reason;
    /**
     * 将上报结果设为ok
     */
    public void markOk() {
        // Leaves reason untouched, so a reason set earlier is still sent alongside ok.
        result = "ok";
    }

    /**
     * 将上报结果设为failed，并记录失败原因
     */
    public void markFailed(String reason) {
        result = "failed";
        this.reason = reason;
    }

    @Override
    HashMap<String, String> toParamMap() {
        HashMap<String, String> params = super.toParamMap();
        params.put(EventParamKeys.DEVICE_STATUS_RESULT, result);
        // A null reason is sent as empty.
        params.put(EventParamKeys.DEVICE_STATUS_REASON, reason != null ? reason : "");
        return params;
    }

    @Override
    public String toString() {
        return "EventRequestDeviceStatusParam{" +
                "result='" + result + '\'' +
                ", reason='" + reason + '\'' +
                ", " + super.toString() +
                '}';
    }
}
