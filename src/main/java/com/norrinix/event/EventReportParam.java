/*
 * Holds the outcome of one ad report, with an optional report type, and adds it to the inherited
 * parameter map; toString handles the optional field the same way, so logs match what is sent.
 */
package com.norrinix.event;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 广告上报当次事件埋点参数
 */
public class EventReportParam extends EventParam {
    /**
     * act_type 上报类型，为空时不上报
     */
    public String actType;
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
        // TextUtils.isEmpty treats null and "" alike, so either one leaves out the act_type key
        // entirely.
        if (!TextUtils.isEmpty(actType)) {
            params.put(EventParamKeys.REPORT_ACT_TYPE, actType);
        }
        params.put(EventParamKeys.REPORT_RESULT, result);
        // Reason defaults to an empty string; result goes in unchanged.
        params.put(EventParamKeys.REPORT_REASON, reason != null ? reason : "");
        return params;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EventReportParam{");
        if (!TextUtils.isEmpty(actType)) {
            sb.append("act_type").append('=').append('\'').append(actType).append('\'');
        }
        sb.append("result").append('=').append('\'').append(result).append('\'');
        sb.append("reason").append('=').append('\'').append(reason).append('\'');
        sb.append(", ").append(super.toString()).append('}');
        return sb.toString();
    }
}
