// Stand-in for the vendored stats SDK's agent: its error reporting and upload-state flag, and the
// calls StatisticsHelper makes, handed on to the SDK's own reporter (com.norrinix.sdk.report.network):
// init prepares it, survivalFeedback starts SurvivalService, and each page, resume/pause and event
// call stores a record where ReportSender reads its records and asks it to send them.
package com.norrinix.sdk.report;

import android.content.Context;
import android.content.Intent;

import com.norrinix.sdk.report.common.ReportBuilder;
import com.norrinix.sdk.report.common.ReportConfig;
import com.norrinix.sdk.report.common.ReportLog;
import com.norrinix.sdk.report.common.ReportPrefs;
import com.norrinix.sdk.report.concurrent.ThreadPool;
import com.norrinix.sdk.report.network.ReportSender;
import com.norrinix.sdk.report.network.SurvivalService;
import com.norrinix.sdk.report.storage.DataStorage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class QHStatAgent {
    private static volatile boolean uploadFailed;

    public enum DataUploadLevel {
        L5
    }

    public static void onError(Context context, String error, String tag) {
        ReportLog.warn(tag, error);
    }

    public static void setUploadFailed(boolean failed) {
        uploadFailed = failed;
    }

    /** Prepares the reporter in the order SurvivalService does before its upload. */
    public static void init(Context context) {
        ReportConfig.init(context);
        ReportPrefs.init(context);
        if (!DataStorage.isInitialized()) {
            DataStorage.init(context);
        }
        if (!ReportSender.hasProtocols()) {
            ReportSender.initProtocols(context);
        }
    }

    public static void survivalFeedback(Context context) {
        context.startService(new Intent(context, SurvivalService.class));
    }

    public static void onResume(Context context) {
        report(context, "onResume", null, null);
    }

    public static void onPause(Context context) {
        report(context, "onPause", null, null);
    }

    public static void onPageStart(Context context, String page) {
        report(context, "onPageStart", page, null);
    }

    public static void onPageEnd(Context context, String page) {
        report(context, "onPageEnd", page, null);
    }

    public static void onEvent(Context context, String event) {
        report(context, event, null, null);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        report(context, event, null, params);
    }

    /** The reporter has no channel, activity tracking or logging switch of its own to set. */
    public static void setChannel(Context context, String channel) {
    }

    public static void openActivityDurationTrack(Context context, boolean open) {
    }

    public static void registerActivity(Context context) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    /** Errors reach the reporter through onError(context, error, tag). */
    public static void onError(Context context) {
    }

    /** Builds the record on the caller's thread; stores and sends it on the reporter's own. */
    private static void report(final Context context, String name, String page, Map<String, String> params) {
        final JSONObject record;
        try {
            HashMap<String, String> attributes = params == null ? new HashMap<String, String>()
                    : new HashMap<String, String>(params);
            record = ReportBuilder.buildEvent(context, name, null, attributes, 1, page, null,
                    System.currentTimeMillis());
        } catch (Exception e) {
            ReportLog.logError("QHStatAgent", name, e);
            return;
        }
        ThreadPool.executor.execute(new RunnableTask(true) {
            @Override
            public void doRun() {
                DataStorage.save(context, record, false, DataUploadLevel.L5);
                ReportSender.flushStored();
            }
        });
    }
}
