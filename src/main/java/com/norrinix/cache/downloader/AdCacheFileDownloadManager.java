/*
 * Downloads files and ad APKs and reports their progress. fetchToCache saves a URL through OkHttp
 * into an ac_file folder of the app cache under a random name. requestDownload picks an APK folder
 * and derives the file name from a digest of the APK's MD5, the URL or the ad uuid. Depending on
 * whether that name is tracked, it installs a valid unexpired file already on disk, starts a
 * FileDownloader task, or resumes a tracked one. The task listener reports to the AdEventListener,
 * clears the name and task maps when a download ends, queues failures for retry, and posts status
 * codes to a main-thread handler that shows them through StatusNotifier.
 */
package com.norrinix.cache.downloader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norrinix.activities.details.cache.AdInfoCache;
import com.norrinix.ad.AdInfo2;
import com.norrinix.cache.AdFileCache;
import com.norrinix.common.utils.DigestUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.common.utils.StatusNotifier;
import com.norrinix.config.ReaperConfig;
import com.norrinix.loader.R;
import com.norrinix.wrapper.AdEventListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 广告文件缓存及下载，使用 FileDownloader 和 OkHttp
 */
public class AdCacheFileDownloadManager implements Handler.Callback {

    private static AdCacheFileDownloadManager instance;

    private static final String TAG = "AdCacheFileDownloadManager";

    private static final String CACHE_DIR_NAME = "ac_file";
    private static final String APK_DIR_NAME = "reapers";              // apk 文件保存的目录名
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the limit passed to AdFileCache.open in the constructor.
     */
    private static final long MAX_CACHE_SIZE = 2 * 1024 * 1024;     //最大缓存 2M

    /**
     * 文件过期时间，缺省10分钟
     */
    private static final Long EXPIRE_MILLIS = 10 * 60 * 1000L;

    /**
     * Complete download apk broadcast extra name.
     */
    private static final String EXTRA_TASK_ID = "reaper_task_id";

    /**
     * Complete download apk broadcast extra name.
     */
    private static final String EXTRA_PATH = "reaper_path";

    /**
     * Creates the instance on the first call only; the context given then is the one kept, and
     * later contexts are ignored.
     */
    public static AdCacheFileDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheFileDownloadManager(context);
        }
        return instance;
    }

    private Context context;
    private OkHttpClient httpClient;
    /**
     * Performs the OkHttp-based fetches of fetchToCache.
     */
    private DownloadManager fileFetcher;
    private String cacheDirPath;

    /**
     * map file name to task id.
     */
    private HashMap<String, String> fileNameToTaskId;

    /**
     * map ad reference to download task.
     */
    private HashMap<String, BaseDownloadTask> uuidToTask;

    private AdFileCache fileCache;

    private AdEventListener downloadCallback;

    private android.os.Handler handler;

    // for status notify
    private static final int MSG_START = 16;
    /**
     * Message codes handled by handleMessage, each mapped to one status string.
     */
    private static final int MSG_DOWNLOADING = 17;
    private static final int MSG_PAUSED = 18;
    private static final int MSG_FAILED = 19;
    private static final int MSG_COMPLETE = 20;

    private StatusNotifier statusNotifier;

    public void setDownloadCallback(AdEventListener downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    private PackageManager packageManager;

    private static final String YULONG_LAUNCHER_PACKAGE = "com.yulong.android.launcher3";
    private static final String QIKU_LAUNCHER_PACKAGE = "com.dalrira.android.launcher3";

    /**
     * The constructor of {@link AdCacheFileDownloadManager}, see {@link #getInstance(Context)}.
     *
     * @param context The context that user wants to deal with.
     */
    private AdCacheFileDownloadManager(Context context) {
        this.context = context;
        this.packageManager = this.context.getPackageManager();
        // FileDownloader.setup has to run before the FileDownloader.getImpl call in
        // startDownloadTask.
        FileDownloader.setup(this.context);
        // 拼接缓存文件的实际地址
        File cacheDir = context.getCacheDir();
        File ac_file = new File(cacheDir, CACHE_DIR_NAME);
        // A failed mkdir is only logged; cacheDirPath is set either way.
        if (!ac_file.exists()) {
            boolean creadSuc = ac_file.mkdir();
            Logger.debug(TAG, "init cache file download directory " + creadSuc);
        }
        cacheDirPath = ac_file.getAbsolutePath();

        fileCache = AdFileCache.open(context, MAX_CACHE_SIZE);
        // The connect timeout comes from ReaperConfig in milliseconds; the other timeouts keep
        // OkHttp defaults.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(ReaperConfig.NET_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        fileFetcher = new DownloadManager(context, httpClient);
        // fileNameToTaskId records the APK names that have a download started, keyed by file name;
        // uuidToTask maps each ad uuid to its latest FileDownloader task.
        fileNameToTaskId = new HashMap<>();
        uuidToTask = new HashMap<>();
        // Bound to the main looper, so status messages sent from download callbacks are shown on
        // the main thread.
        handler = new android.os.Handler(Looper.getMainLooper(), this);
        statusNotifier = StatusNotifier.getInstance(this.context);
    }

    /**
     * 下载文件到缓存目录
     *
     * @param url 文件地址
     * @return File
     */
    public File fetchToCache(String url) throws Exception {
        // Rebuilds the same path as the constructor if it is empty.
        if (TextUtils.isEmpty(cacheDirPath)) {
            cacheDirPath = context.getCacheDir() + File.separator + CACHE_DIR_NAME;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();
        // A random UUID name gives each fetch its own file, so repeated fetches of one URL never
        // overwrite each other.
        return fileFetcher.download(request,
                cacheDirPath, UUID.randomUUID().toString(), true);
    }

    /**
     * 文件下载请求，FileDownloader
     *
     * @param downloadUrl 下载地址
     * @param adInfo    广告信息
     * @return 广告的 uuid，下载地址为空时返回 "empty_url"
     */
    public String requestDownload(String downloadUrl, AdInfo2 adInfo) {
        // Reports the failure through AdInfoCache and returns "empty_url" instead of a uuid, so
        // callers have to check for that value.
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.error(TAG, "[requestDownload] request download url is null");
            AdInfoCache.getInstance().notifyError(adInfo.getUuid(), new Exception("request download url is null"));
            return "empty_url";
        }

        //选择 apk 下载目录
        File downloadApkDir;
        // With write permission, APKs go to a reapers folder under the public Downloads directory.
        // Otherwise they go to app-specific external storage on KitKat and later, or to the cache
        // dir before that, and only this fallback folder is purged of stale APKs.
        if (hasSdcardPermission()) {
            String downloadFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
            downloadApkDir = new File(downloadFilePath, APK_DIR_NAME);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                downloadApkDir = context.getExternalFilesDir(APK_DIR_NAME);
            } else {
                downloadApkDir = new File(context.getCacheDir(), APK_DIR_NAME);
            }
            clearExpiredApks(downloadApkDir);
        }

        // create ad file download dir
        if (!downloadApkDir.exists()) {
            boolean creadSuc = downloadApkDir.mkdirs();
            Logger.debug(TAG, "[requestDownload] init apk file download directory " + creadSuc + ", downloadApkDir:" + downloadApkDir.getAbsolutePath());
        }

        String downloadPath = downloadApkDir.getAbsolutePath();
        String fileName;
        fileName = resolveApkFileName(adInfo, downloadUrl);

        File downloadFile = new File(downloadPath, fileName);
        Logger.debug(TAG, "[requestDownload] uuid:" + adInfo.getUuid() + " fileName:" + fileName + " url:" + downloadUrl);

        // An untracked file name means no download is recorded for it, so any file on disk is
        // checked for existence, MD5 validity and age before being installed directly.
        if (!fileNameToTaskId.containsKey(fileName)) {
            Logger.debug(TAG, "[requestDownload] download list not contains this ad. uuid:" + adInfo.getUuid() + " fileName:" + fileName);
            if (!downloadFile.exists()) {
                Logger.debug(TAG, "[requestDownload] apk file not exists, need download. uuid:" + adInfo.getUuid() + " fileName:" + fileName);
                return putTaskIntoDownload(downloadUrl, downloadPath, fileName, adInfo);
            }

            //校验md5值
            if (!ApkInstaller.getInstance().checkApkFileValid(downloadFile, adInfo.getApkMd5())) {
                // A failed delete is only logged; the download below starts regardless and writes
                // to the same path.
                boolean deleteSuc = downloadFile.delete();
                if (deleteSuc) {
                    Logger.debug(TAG, "[requestDownload] apk file is invalid, delete apk file success. uuid:"
                            + adInfo.getUuid() + " fileName:" + fileName);
                } else {
                    Logger.debug(TAG, "[requestDownload] apk file is invalid, delete apk file failed. uuid:"
                            + adInfo.getUuid() + " fileName:" + fileName);
                }
                //apk文件无效，下载最新的apk文件
                Logger.debug(TAG, "[requestDownload] apk file is invalid, need re-download. uuid:" + adInfo.getUuid() + " fileName:" + fileName);
                return putTaskIntoDownload(downloadUrl, downloadPath, fileName, adInfo);
            }

            //校验更新时间
            if (isApkExpired(downloadFile, adInfo)) {
                //重新下载apk文件
                Logger.debug(TAG, "[requestDownload] need re-download. uuid:" + adInfo.getUuid() + " fileName:" + fileName);
                // isApkExpired has already deleted the stale file by this point.
                return putTaskIntoDownload(downloadUrl, downloadPath, fileName, adInfo);
            }

            Logger.debug(TAG, "[requestDownload] apk file exists, install apk direct. uuid:" + adInfo.getUuid() + " fileName:" + fileName);
            //当前 apk 文件已经存在，直接执行安装
            ApkInstaller.getInstance().installApk(adInfo, downloadFile);

            return adInfo.getUuid();
        }

        // For a tracked name, the task is looked up by this ad's uuid; if another ad with the same
        // file name started it, nothing is found and only a log line results.
        BaseDownloadTask fileDownloadTask = uuidToTask.get(adInfo.getUuid());

        if (fileDownloadTask != null) {
            Logger.debug(TAG, "[requestDownload] download task is not null");
            // A running task is not started twice, and the user only sees the downloading status;
            // a stopped task is restarted at its recorded path.
            if (fileDownloadTask.isRunning()) {
                //do not download many times when it is in progress.
                Logger.debug(TAG, "[requestDownload] status has running or pending");
                handler.sendEmptyMessage(MSG_DOWNLOADING);
            } else {
                Logger.debug(TAG, "[requestDownload] restart download task");
                startDownloadTask(downloadUrl, fileName, adInfo, fileDownloadTask.getPath());
            }
        } else {
            Logger.debug(TAG, "[requestDownload] download task is null.");
        }

        return adInfo.getUuid();
    }

    @NonNull
    private String buildApkFileName(AdInfo2 adInfo) {
        // Takes the digest text from index 25 onward and appends .apk, so the same uuid always
        // gives the same name.
        return DigestUtils.md5(adInfo.getUuid()).substring(25) + ".apk";
    }

    @NonNull
    private String resolveApkFileName(AdInfo2 adInfo, String downloadUrl) {
        // Prefers the APK's MD5, then the URL, then the uuid, so ads sharing one APK MD5 map to
        // one file name and share one tracked entry.
        String apkName;
        if (adInfo != null) {
            String md5 = adInfo.getApkMd5();
            if (!TextUtils.isEmpty(md5)) {
                apkName = DigestUtils.md5(md5).substring(25) + ".apk";
                return apkName;
            }
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            return buildApkFileName(adInfo);
        } else {
            apkName = DigestUtils.md5(downloadUrl).substring(25) + ".apk";
            return apkName;
        }
    }

    /**
     * Pause download task.
     * This method removes the task from the maps.
     *
     * @param adInfoReference adInfo logical reference.
     * @return <code>true</code> means success.
     */
    public boolean pauseDownload(String adInfoReference) {
        BaseDownloadTask downTask = uuidToTask.get(adInfoReference);
        // Both maps are cleared before pausing, so a later requestDownload for the file takes the
        // untracked path again; an unknown or stopped task returns false.
        if (downTask != null && downTask.isRunning()) {
            removeFromMap(adInfoReference, (String) downTask.getTag());
            return downTask.pause();
        }
        return false;
    }

    private void clearExpiredApks(File downloadApkDir) {
        // now is fixed once, so every file in the scan is aged against the same instant.
        final long now = System.currentTimeMillis();

        if (downloadApkDir.exists()) {
            File[] apks = downloadApkDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (!TextUtils.isEmpty(filename) && filename.endsWith(".apk")) {
                        File file = new File(dir, filename);
                        // Example: a file modified 90 minutes ago is 5,400,000 ms old, above the
                        // 3,600,000 ms limit, so it is deleted.
                        long l = file.lastModified();
                        Long diff = now - l;
                        // 超过 1 小时的 apk 文件
                        if (diff > 1 * 60 * 60 * 1000) {
                            return true;
                        }
                    }

                    return false;
                }
            });

            // listFiles returns null on an I/O error or when the path is not a directory; that
            // case, like an empty result, is only logged.
            if (apks != null && apks.length > 0) {
                for (File apk : apks) {
                    boolean delete = apk.delete();
                    if (delete) {
                        Logger.debug(TAG, "clear old apk file success, file:" + apk.getAbsolutePath());
                    } else {
                        Logger.debug(TAG, "clear old apk file failed, file:" + apk.getAbsolutePath());
                    }
                }
            } else {
                Logger.debug(TAG, "no need delete files.");
            }
        }
    }

    private boolean hasSdcardPermission() {
        int permission;
        // API 23 and later use Context.checkSelfPermission; earlier versions ask PackageManager
        // for the same permission by package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            permission = packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName());
        }

        // Any result other than PERMISSION_DENIED counts as granted.
        if (permission == PackageManager.PERMISSION_DENIED) {
            Logger.error(TAG, "has no sdcard write permission");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The file already exists, only send the download complete broadcast.
     *
     * @param downloadFile <code>File</code> instance.
     * @return broadcast task identification.
     */
    private String sendDownloadCompleteBroadcast(File downloadFile) {
        String taskId = String.valueOf(System.currentTimeMillis());

        Intent completeIntent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
        completeIntent.putExtra(EXTRA_PATH, downloadFile.getAbsolutePath());
        completeIntent.putExtra(EXTRA_TASK_ID, taskId);
        context.sendBroadcast(completeIntent);

        String fileName = downloadFile.getName();
        fileNameToTaskId.put(fileName, taskId);

        return taskId;
    }

    private boolean isApkExpired(File cacheFile, AdInfo2 adInfo) {
        String cacheExpireSec = adInfo.getCacheExpireSeconds();

        Long expireMills;
        // The expiry is in seconds from the ad, and empty uses EXPIRE_MILLIS. Example: "30" gives
        // 30,000 ms, so a file modified 31 seconds ago counts as expired; a non-numeric value
        // throws NumberFormatException.
        if (TextUtils.isEmpty(cacheExpireSec)) {
            expireMills = EXPIRE_MILLIS;
        } else {
            expireMills = Long.valueOf(cacheExpireSec) * 1000;
        }
        if (System.currentTimeMillis() - cacheFile.lastModified() > expireMills) {
            // Deletes the file before returning true, so requestDownload downloads again into an
            // empty path.
            boolean result = cacheFile.delete();
            Logger.debug(TAG, cacheFile.getAbsolutePath() + " apk file expire delete " + result);
            return true;
        }

        return false;
    }

    /**
     * put a new task into download.
     *
     * @param downloadUrl    download url.
     * @param downloadPath   download apk's path.
     * @param downloadApkName name of apk.
     * @param adInfo         ad information.
     * @return <code>String</code> the ad's unique id.
     */
    private String putTaskIntoDownload(String downloadUrl, String downloadPath, String downloadApkName, AdInfo2 adInfo) {
        String adLogicReference = adInfo.getUuid();
        // The start status is posted before the task exists, and the file name is registered only
        // after startDownloadTask returns.
        handler.sendEmptyMessage(MSG_START);
        String path = downloadPath + File.separator + downloadApkName;
        Logger.debug(TAG, "putTaskIntoDownload. uuid:" + adInfo.getUuid() + " path:" + path + " url:" + downloadUrl);
        startDownloadTask(downloadUrl, downloadApkName, adInfo, path);

        // Registering the name marks the file as tracked for later requestDownload calls; the
        // value stored is the ad uuid.
        fileNameToTaskId.put(downloadApkName, adLogicReference);

        return adLogicReference;
    }

    private void startDownloadTask(final String downloadUrl,
                                   final String downloadApkName,
                                   final AdInfo2 adInfo,
                                   final String path) {

        final String adLogicReference = adInfo.getUuid();
        // Allows up to 3 automatic retries and up to 20 progress callbacks per download; the
        // listener captures this call's ad, URL, file name and path.
        final BaseDownloadTask fileDownloadTask = FileDownloader.getImpl().create(downloadUrl)
                .setAutoRetryTimes(3)
                .setCallbackProgressTimes(20)
                .setPath(path)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    protected void started(BaseDownloadTask task) {
                        // started, progress, completed and error all call downloadCallback, so
                        // setDownloadCallback has to be called before any download starts.
                        downloadCallback.onDownloadStarted(adInfo);
                        Logger.debug(TAG, "download started. uuid:" + adInfo.getUuid());
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // An unknown or zero total size sends no progress, which also avoids
                        // dividing by zero.
                        if (totalBytes <= 0) {
                            return;
                        }
                        // The 100L widens the math to long, so large files cannot overflow int;
                        // for example, 512 of 2048 bytes gives 25.
                        int progress = (int) (soFarBytes * 100L / totalBytes);
                        downloadCallback.onDownloadProgress(adInfo, progress);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        handler.sendEmptyMessage(MSG_COMPLETE);
                        Logger.debug(TAG, "download completed. uuid:" + adInfo.getUuid());
                        downloadCallback.onDownloadCompleted(adLogicReference, path);
                        // Clearing both maps lets a later request for the same ad reach the
                        // finished file through the untracked path, where it is validated and
                        // installed.
                        removeFromMap(adLogicReference, downloadApkName);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        handler.sendEmptyMessage(MSG_FAILED);
                        Logger.debug(TAG, "download error. uuid:" + adInfo.getUuid() + " errorMsg: " + e);
                        downloadCallback.onDownloadFailed(adInfo.getUuid(), e);
                        removeFromMap(adLogicReference, downloadApkName);
                        // After cleanup, the failed download is queued with DownloadRetryScheduler
                        // together with the ad's retry data.
                        DownloadRetryScheduler.RetryItem retryItem = new DownloadRetryScheduler.RetryItem(downloadUrl, adInfo, adInfo.getRetryData());
                        DownloadRetryScheduler.getInstance(context).addRetryItem(retryItem);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        super.warn(task);
                    }
                });

        // The tag holds the file name, so pauseDownload can read it back from the task and unmap
        // it.
        fileDownloadTask.setTag(downloadApkName);
        fileDownloadTask.start();

        // Registered after start, replacing any earlier task for the same ad uuid.
        uuidToTask.put(adLogicReference, fileDownloadTask);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main looper; every code, known or not, is reported as handled by returning
        // true.
        switch (msg.what) {
            case MSG_START:
                statusNotifier.showStatus(context.getString(R.string.download_status_start));
                break;
            case MSG_DOWNLOADING:
                statusNotifier.showStatus(context.getString(R.string.download_status_downloading));
                break;
            case MSG_PAUSED:
                statusNotifier.showStatus(context.getString(R.string.download_status_pause));
                break;
            case MSG_FAILED:
                statusNotifier.showStatus(context.getString(R.string.download_status_failed));
                break;
            case MSG_COMPLETE:
                statusNotifier.showStatus(context.getString(R.string.download_status_complete));
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Remove reference to task from map.
     *
     * @param adInfoRef    The logical adInfo reference.
     * @param downloadApkName The name of file.
     */
    public void removeFromMap(String adInfoRef, String downloadApkName) {
        // Empty keys are skipped for each map separately, so either entry can be removed alone.
        if (!TextUtils.isEmpty(downloadApkName)) {
            fileNameToTaskId.remove(downloadApkName);
            Logger.debug(TAG, "removeFromMap. fileName:" + downloadApkName);
        }

        if (!TextUtils.isEmpty(adInfoRef)) {
            uuidToTask.remove(adInfoRef);
            Logger.debug(TAG, "removeFromMap. reference:" + adInfoRef);
        }
    }
}
