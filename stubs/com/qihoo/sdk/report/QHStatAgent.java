// Stand-in for the QDAS analytics SDK (com.qihoo.sdk.report): records each call, sends nothing.
package com.qihoo.sdk.report;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QHStatAgent {
    /** Calls made, as "name" or "name:argument", oldest first. */
    public static final List<String> CALLS = new ArrayList<String>();

    static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static void init(Context context) {
        record("init");
    }

    public static void setChannel(Context context, String channel) {
        record("setChannel:" + channel);
    }

    public static void openActivityDurationTrack(Context context, boolean open) {
        record("openActivityDurationTrack:" + open);
    }

    public static void registerActivity(Context context) {
        record("registerActivity");
    }

    public static void setLoggingEnabled(boolean enabled) {
        record("setLoggingEnabled:" + enabled);
    }

    public static void onError(Context context) {
        record("onError");
    }

    public static void survivalFeedback(Context context) {
        record("survivalFeedback");
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void onPageStart(Context context, String page) {
        record("onPageStart:" + page);
    }

    public static void onPageEnd(Context context, String page) {
        record("onPageEnd:" + page);
    }

    public static void onEvent(Context context, String event) {
        record("onEvent:" + event);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        record("onEvent:" + event + params);
    }
}
