/*
 * Holds the click position of one ad click and adds it to the inherited parameter map that the
 * tracker sends.
 */
package com.norrinix.event;

import java.util.HashMap;

/**
 * 广告点击当次事件埋点参数
 */
public class EventClickParam extends EventParam {
    /**
     * click_pos 点击位置
     */
    public String click_pos;

    @Override
    HashMap<String, String> toParamMap() {
        HashMap<String, String> params = super.toParamMap();
        // Null becomes an empty string, so click_pos is always present.
        params.put(EventParamKeys.CLICK_POS, click_pos != null ? click_pos : "");
        return params;
    }

    @Override
    public String toString() {
        return "EventClickParam{" +
                "click_pos='" + click_pos + '\'' +
                ", " + super.toString() +
                '}';
    }
}
