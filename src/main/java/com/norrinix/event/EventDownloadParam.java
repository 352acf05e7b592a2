/*
 * Holds one download start's outcome and adds result and reason to the inherited map the tracker
 * sends.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 启动下载当次事件埋点参数
 */
public class EventDownloadParam extends EventParam {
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
        // Request key constants are used here; their literals, result and reason, match the
        // download keys. Both values go in unchanged, nulls included.
        params.put(EventParamKeys.REQUEST_RESULT, result);
        params.put(EventParamKeys.REQUEST_REASON, reason);
        return params;
    }

    @Override
    public String toString() {
        return "EventDownLoadParam{" +
                "result='" + result + '\'' +
                ", reason='" + reason + '\'' +
                ", " + super.toString() +
                '}';
    }
}
