/*
 * Runs APK-related work off the main thread. The static helpers pack a request into an Intent with
 * an event code, onStartCommand queues that Intent as a Message, and ServiceHandler handles each
 * message in turn on a background HandlerThread. An update event writes a ReaperDownloadInfo into
 * the config database, while an install event checks the file and opens the system package
 * installer for it. Failures are logged and dropped, and nothing is returned to the caller.
 */
package com.norrinix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.norrinix.common.utils.Logger;
import com.norrinix.common.utils.ScreenLockUtils;
import com.norrinix.config.ReaperDownloadInfo;
import com.norrinix.config.db.ReaperConfigDB;

import java.io.File;

public class InstallApkService extends Service {
    private static final String TAG = "InstallApkService";
    /**
     * Event codes read from EVENT_ACTION; 0, the default when the extra is missing, matches
     * neither and is ignored.
     */
    public static final int EVENT_UPDATE_DOWNLOAD_PROGRESS = 1;
    public static final int EVENT_NORMAL_INSTALL_APK = 2;
    /**
     * the apk path
     */
    public static final String FILE_PATH = "file_path";
    /**
     * event type
     */
    public static final String EVENT_ACTION = "event";
    public static final String REAPER_DOWNLOAD_INFO = "reaper_download_info";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
        // set up handler thread
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand, flags: " + flags + " startId: " + startId);
        // The Intent travels in obj to the handler thread; this method returns at once while the
        // work waits in the queue.
        Message message = mServiceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        mServiceHandler.sendMessage(message);
        // Not sticky: if the process is killed, the service is not recreated to handle a null
        // Intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent == null) {
                return;
            }
            // Any exception, from a bad extra or from the database write, is logged here so the
            // handler thread keeps running.
            try {
                int event = intent.getIntExtra(EVENT_ACTION, 0);
                switch (event) {
                    case EVENT_UPDATE_DOWNLOAD_PROGRESS:
                        ReaperDownloadInfo downloadInfo = intent
                                .getParcelableExtra(REAPER_DOWNLOAD_INFO);
                        ReaperConfigDB.getInstance(InstallApkService.this)
                                .updateDownloadInfo(downloadInfo);
                        break;
                    case EVENT_NORMAL_INSTALL_APK:
                        String filePath;
                        filePath = intent.getStringExtra(FILE_PATH);
                        installNormalApk(filePath);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG, "getStringExtra Exception:" + e);
            }
        }
    }

    private void installNormalApk(String path) {
        Logger.info(TAG, "install apk, path: " + path);
        // An empty or null path, or a file that is not there, ends the install with only a log
        // line.
        if (TextUtils.isEmpty(path)) {
            Logger.error(TAG, " install apk failed because file path is empty");
            return;
        }
        File installFile = new File(path);
        if (!installFile.exists()) {
            Logger.error(TAG, " install apk failed because file " + path + " not exits");
            return;
        }
        Logger.info(TAG, "myUid: " + Process.myUid() + " myPid: " + Process.myPid());
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // Needed because the activity is started from a Service context rather than from an
        // Activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uriFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = getApplicationContext().getPackageName() + ".reaper.provider.fileprovider";
            Logger.info(TAG, "authority: " + authority);
            uriFile = FileProvider.getUriForFile(InstallApkService.this, authority,
                    installFile);
            // Lets the installer read the content Uri without needing its own storage permission.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uriFile = Uri.fromFile(installFile);
        }
        // The APK mime type is what routes this ACTION_VIEW to the package installer.
        installIntent.setDataAndType(uriFile, "application/vnd.android.package-archive");
        // The installer launch is deferred to the ScreenLockUtils callback; a failed startActivity
        // there is logged, not rethrown.
        ScreenLockUtils.runWhenUnlocked(this, new ScreenLockUtils.Callback() {
            @Override
            public void success() {
                try {
                    startActivity(installIntent);
                    Logger.info(TAG, "start package installer");
                } catch (Exception e) {
                    Logger.info(TAG, "start package installer exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Queues an install of the APK at filePath. The path is checked only later, on the handler
     * thread, and a failure to start the service is logged and swallowed.
     */
    public static final void startInstallNormal(Context context, String filePath) {
        try {
            Intent intent = new Intent(context, InstallApkService.class);
            intent.putExtra(EVENT_ACTION, EVENT_NORMAL_INSTALL_APK);
            intent.putExtra(FILE_PATH, filePath);
            context.startService(intent);
        } catch (Exception e) {
            Logger.error(TAG, "start install apk service exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Queues a database update for downloadInfo, which travels as a Parcelable extra; like
     * startInstallNormal, it reports no failure to the caller.
     */
    public static final void updateDownloadInfo(Context context, ReaperDownloadInfo downloadInfo) {
        try {
            Intent intent = new Intent(context, InstallApkService.class);
            intent.putExtra(EVENT_ACTION, EVENT_UPDATE_DOWNLOAD_PROGRESS);
            intent.putExtra(REAPER_DOWNLOAD_INFO, downloadInfo);
            context.startService(intent);
        } catch (Exception e) {
            Logger.error(TAG, "start update download info service exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
