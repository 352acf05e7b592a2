/*
 * Routes every ad tracking event through one eagerly created singleton: init prepares the
 * common-parameter and reporter helpers, and each public track method logs its parameter object
 * and passes a fixed event name to trackEvent. trackEvent merges the common parameters with the
 * event's own map and hands the result to the reporter, dropping the event when the context or
 * parameter is null or the common parameters are empty.
 */
package com.norrinix.event;

import android.content.Context;

import com.norrinix.common.utils.Logger;

import java.util.HashMap;

/**
 * 事件埋点统一跟踪控制器
 */
public class Tracker {
    private static final String TAG = "Tracker";
    /**
     * Created during class initialization, so getInstance needs no locking and never returns null.
     */
    private static Tracker instance = new Tracker();

    public static Tracker getInstance() {
        return instance;
    }

    private Tracker() {
    }

    /**
     * Init event report module.
     *
     * @param context The context.
     */
    public void init(Context context) {
        // Common parameters are set up before the reporter; trackEvent drops every event while
        // CommonParams.getParams returns an empty map.
        CommonParams.init(context);
        EventReporter.init(context);
    }

    private void send(Context context, String event, HashMap params) {
        EventReporter.report(context, event, params);
    }

    /**
     * Checks run in order: null context, empty common parameters, null event object; any one ends
     * the call silently without sending.
     */
    private void trackEvent(Context context, String event, EventParam param) {
        if (context == null) {
            return;
        }
        HashMap<String, String> params = CommonParams.getParams();
        if (params.isEmpty()) {
            return;
        }
        if (param == null) {
            return;
        }
        // putAll overwrites on equal keys, so an event value wins over a common value stored under
        // the same key.
        params.putAll(param.toParamMap());
        send(context, event, params);
    }

    public void trackAdDisplay(Context context, EventDisplayParam param) {
        // Logging happens before trackEvent checks for null, so a null param is logged as null and
        // then dropped.
        Logger.log(TAG, "tracker event: ad_display,param: " + param);
        trackEvent(context, "ad_display", param);
    }

    public void trackAdDisplayReport(Context context, EventReportParam param) {
        Logger.log(TAG, "tracker event: ad_display_report,param: " + param);
        // The display, click and action report events share EventReportParam and differ only in
        // event name.
        trackEvent(context, "ad_display_report", param);
    }

    public void trackAdClick(Context context, EventClickParam param) {
        Logger.log(TAG, "tracker event: ad_click,param: " + param);
        trackEvent(context, "ad_click", param);
    }

    public void trackAdClickReport(Context context, EventReportParam param) {
        Logger.log(TAG, "tracker event: ad_click_report,param: " + param);
        trackEvent(context, "ad_click_report", param);
    }

    public void trackAdAction(Context context, EventActionParam param) {
        Logger.log(TAG, "tracker event: ad_action,param: " + param);
        trackEvent(context, "ad_action", param);
    }

    public void trackAdActionReport(Context context, EventReportParam param) {
        Logger.log(TAG, "tracker event: ad_action_report,param: " + param);
        trackEvent(context, "ad_action_report", param);
    }

    public void trackAdDownloadResource(Context context, EventDownloadParam param) {
        Logger.log(TAG, "tracker event: ad_download_resource,param: " + param);
        trackEvent(context, "ad_download_resource", param);
    }

    public void trackAdRequest(Context context, EventRequestParam param) {
        Logger.log(TAG, "tracker event: ad_request,param: " + param);
        trackEvent(context, "ad_request", param);
    }

    public void trackAdUpdateConfig(Context context, EventUpdateConfigParam param) {
        Logger.log(TAG, "tracker event: ad_update_config,param: " + param);
        trackEvent(context, "ad_update_config", param);
    }

    public void trackAdRequestAppDetail(Context context, EventRequestAppDetailParam param) {
        Logger.log(TAG, "tracker event: ad_request_app_detail,param: " + param);
        trackEvent(context, "ad_request_app_detail", param);
    }

    public void trackAdRequestDeviceStatus(Context context, EventRequestDeviceStatusParam param) {
        Logger.log(TAG, "tracker event: ad_request_device_status,param: " + param);
        trackEvent(context, "ad_request_device_status", param);
    }
}
