/*
 * Fetches one video item from the server and downloads its video with a hidden notification,
 * keeping the file only when the download succeeds. Each start passes the handler to
 * WangHongHelper.fetchWangHongFromServer; the handler then receives message 100 carrying the bean,
 * or 101. startDownload enqueues the video as temp.mp4. The receiver registered in onCreate checks
 * the finished download, renames it to formal.mp4 and only then saves the bean. The service stops
 * itself on message 101, on a null bean and after any download-complete broadcast.
 */
package qiku.xtime.ui.wanghong;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.File;

import qiku.xtime.ui.main.TraceLog;

public class WangHongDowanlodService extends Service {

    private DownloadManager downloadManager;
    /**
     * The value -1 means nothing is enqueued and equals the broadcast's default, which the
     * receiver rejects explicitly. Each enqueue overwrites it, so only the latest download is
     * recognised.
     */
    private long downloadId = -1;
    /**
     * The handler sets this before the download starts, and the receiver reads it again to save
     * it, so it must stay unchanged until completion.
     */
    private WangHongBean bean;
    private SharedPreferences prefs;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, the main thread
     * for a service.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    bean = (WangHongBean) msg.getData().getSerializable(WangHongHelper.KEY_WANGHONG_DATE);
                    if (bean == null) {
                        stopSelf();
                        return;
                    }
                    startDownload();
                    break;
                case 101:
                    stopSelf();
                    break;
                default:
            }
        }
    };

    private void startDownload() {
        try {
            WangHongHelper.deleteTempFiles(this);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(bean.getVideo()));
            // The preference defaults to 0, so unless it is set to another value the download
            // waits for Wi-Fi.
            if (prefs.getInt("wanghong_autoupdate", 0) == 0) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                    "temp.mp4");
            // enqueue returns at once; completion arrives later through downloadCompleteReceiver.
            downloadId = downloadManager.enqueue(request);
        } catch (Exception e) {
            if (bean != null && bean.getVideo() != null) {
                TraceLog.debug("url = " + bean.getVideo());
            }
            TraceLog.debug("downloadWanghongVideo--Exception:" + e.getMessage());
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // downloadManager, the receiver and prefs are set up here, before any onStartCommand, so
        // startDownload can rely on them.
        initialize();
    }

    private void initialize() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, intentFilter);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadCompleteReceiver != null) {
            // This pairs with the registration in initialize.
            unregisterReceiver(downloadCompleteReceiver);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

    /**
     * 侦听下载完成的广播
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other downloads, or without an id, fall to the else branch, which
                // also stops the service.
                if (completeDownloadId != -1 && downloadId == completeDownloadId) {
                    //判断下载状态
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(completeDownloadId);
                    Cursor cursor = downloadManager.query(query);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            // Only a successful status keeps the file; any other status just
                            // closes the cursor and stops.
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                String path = null;
                                // Above Android 6.0 (API 23) the file path is taken from the local
                                // URI's path; on 6.0 and below the local-filename column is read
                                // directly.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    if (uriStr != null) {
                                        Uri uri = Uri.parse(uriStr);
                                        path = uri.getPath();
                                    }
                                } else {
                                    path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                }
                                if (path != null && !path.equals("")) {
                                    File tmpVideo = new File(path);
                                    File downloadFile = WangHongHelper.getDownloadFile(WangHongDowanlodService.this, "formal.mp4");
                                    // renameTo returns false when the move fails, so the bean is
                                    // saved only after formal.mp4 holds the new video.
                                    if (tmpVideo.exists() && tmpVideo.renameTo(downloadFile)) {
                                        // 完成文件重命名操作
                                        // 保存数据
                                        WangHongHelper.saveBean(WangHongDowanlodService.this, bean);
                                        TraceLog.debug("wanghongbean name = " + bean.getId() + ",formalfize size = " + downloadFile.length());
                                    }
                                }
                            }
                        }
                    } finally {
                        // This runs on every path, including a failed status or rename, so the
                        // cursor is closed and the service stops once its download has finished.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        stopSelf();
                    }
                } else {
                    // 非本应用下载完成的则关闭
                    stopSelf();
                }
            }
        }
    };

    private void requestWangHongBean() {
        WangHongHelper.fetchWangHongFromServer(handler,this,new WangHongBean());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start triggers a new fetch. A second start during a pending download overwrites
        // bean and downloadId once its own message 100 arrives.
        requestWangHongBean();
        return super.onStartCommand(intent, flags, startId);
    }

}
