/*
 * Runs one keep-alive report each time the service is created. onCreate loads config, then a
 * thread named ss prepares preferences, storage and upload channels if needed. It then sends an
 * object holding a fresh header with type 1 right away. When that send fails, the header alone is
 * cached for later upload at most once per day; when it succeeds, the survival send date and time
 * are recorded. The service then stops itself, which happens only if every earlier step completed.
 */
package com.norrinix.sdk.report.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norrinix.sdk.report.QHStatAgent;
import com.norrinix.sdk.report.RunnableTask;
import com.norrinix.sdk.report.common.HeaderBuilder;
import com.norrinix.sdk.report.common.ReportConfig;
import com.norrinix.sdk.report.common.ReportLog;
import com.norrinix.sdk.report.common.ReportPrefs;
import com.norrinix.sdk.report.common.SendRecord;
import com.norrinix.sdk.report.storage.DataStorage;

import org.json.JSONObject;

/**
 * 后台活跃服务
 */
public class SurvivalService extends Service {
    private IBinder binder = new LocalBinder();

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its report again.
        return START_STICKY;
    }

    public void onCreate() {
        super.onCreate();

        try {
            // Config is loaded on the calling thread before the worker thread starts.
            ReportConfig.init(getApplicationContext());

            ReportLog.log("SurvivalService", "后台活跃上传服务已启动");

            RunnableTask task = new RunnableTask(true) {

                @Override
                public void doRun() throws Throwable {
                    try {
                        ReportPrefs.init(getApplicationContext());

                        ReportConfig.update(getApplicationContext());
                        // Each setup step is guarded, so a service in a process that already set
                        // up the SDK does not rebuild storage or add duplicate channels.
                        if (!DataStorage.isInitialized()) {
                            DataStorage.init(getApplicationContext());
                        }
                        if (!ReportSender.hasProtocols()) {
                            ReportSender.initProtocols(getApplicationContext());
                        }

                        // The header is built with no exception flag, using the app key from
                        // config.
                        JSONObject header = HeaderBuilder.build(getApplicationContext(),
                            ReportLog.getAppKey(getApplicationContext()),
                            false);
                        JSONObject object = new JSONObject();
                        object.put("header", header);
                        object.put("type", 1);
                        ReportLog.log("SurvivalService", object.toString());
                        if (!ReportSender.realtimeUpload(getApplicationContext(), object)) {
                            ReportLog.log("SurvivalService", "发送失败，加入本地缓存");
                            // SurvivalSaveDate limits caching to once per day, so repeated failed
                            // starts do not fill storage with copies. Only the header is saved,
                            // with a count of 1, not the wrapper that holds type.
                            if (!SendRecord.isSavedToday(getApplicationContext(),
                                SendRecord.SendKey.SurvivalSaveDate.name())) {
                                DataStorage.saveWithCount(getApplicationContext(),
                                    header,
                                    1L,
                                    QHStatAgent.DataUploadLevel.L5);
                                SendRecord.saveDate(getApplicationContext(),
                                    SendRecord.SendKey.SurvivalSaveDate.name());
                            }
                        } else {
                            updateSendRecords(getApplicationContext());
                        }

                        SurvivalService.this.stopSelf();
                    } catch (Throwable th) {
                        if (ReportLog.hasFlag(ReportConfig.getFlags(getApplicationContext()), 2)) {
                            QHStatAgent.onError(getApplicationContext(),
                                ReportLog.getStackTraceString(th),
                                "dcsdk");
                        }
                        ReportLog.logError("SurvivalService", "", th);
                    }
                }
            };

            // A dedicated thread is used instead of the shared pool, so onCreate returns at once.
            new Thread(task, "ss").start();
        } catch (Throwable th) {
            ReportLog.logError("SurvivalService", "", th);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private static void updateSendRecords(Context context) {
        SendRecord.saveDate(context, SendRecord.SendKey.SurvivalSendDate.name());
        SendRecord.saveTime(context, SendRecord.SendKey.SurvivalSendTime.name());
    }

    /**
     * Has no members of its own; onBind hands it out, so bound clients get only a handle.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }
}
