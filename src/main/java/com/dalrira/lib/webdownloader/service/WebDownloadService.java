package com.dalrira.lib.webdownloader.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalrira.lib.utils.LOG;
import com.dalrira.lib.utils.NetworkUtils;
import com.dalrira.lib.utils.PackageUtils;
import com.dalrira.lib.webdownloader.DownloadTask;
import com.dalrira.lib.webdownloader.aidl.IWebDownloader;
import com.dalrira.lib.webdownloader.aidl.IWebDownloaderCallback;
import com.dalrira.lib.webdownloader.common.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the files WebDownloaderManager queues and hands each apk to the package installer.
 * A normal app cannot install silently, so a "silentPorter" task reports the forced carry as failed
 * and is installed the normal way. When a handed-over package gets installed, "autoOpen" launches
 * it and "autoDelete" removes the file. The service starts itself so the manager's unbind does not
 * end it, and stops once nothing is running or awaiting installation.
 */
public class WebDownloadService extends Service {
    private static final String TAG = "WebDownloadService";

    /**
     * A single worker runs downloads one at a time, in enqueue order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by package name, so a second download of the same package replaces the earlier pending
     * entry.
     */
    private final Map<String, Pending> mPendingInstalls = new HashMap<>();
    /**
     * Counts queued and running tasks; together with the pending installs it decides when the
     * service may stop. Guarded by the service lock.
     */
    private int mRunning;
    private BroadcastReceiver mPackageReceiver;

    private static class Pending {
        String url;
        File file;
        boolean autoOpen;
        boolean autoDelete;
        IWebDownloaderCallback cb;
    }

    private final IWebDownloader.Stub mBinder = new IWebDownloader.Stub() {
        @Override
        public void enqueue(String action, final Bundle params, final IWebDownloaderCallback cb) {
            // A call without a url is dropped before counting, so it never keeps the service
            // alive.
            if (params == null || TextUtils.isEmpty(params.getString(DownloadTask.KEY_URL))) {
                return;
            }
            synchronized (WebDownloadService.this) {
                // Counted before the task is queued, so a task finishing meanwhile cannot see zero
                // and stop the service while this one waits.
                mRunning++;
            }
            // Starting the service lets it outlive the binding; stopSelf in stopIfIdle ends it.
            startService(new Intent(WebDownloadService.this, WebDownloadService.class));
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        process(params, cb);
                    } finally {
                        // Decremented in finally, so a failed download still lets the service
                        // stop.
                        synchronized (WebDownloadService.this) {
                            mRunning--;
                        }
                        stopIfIdle();
                    }
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after being killed, and work held only in memory is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already submitted still run after shutdown, but no new ones are accepted.
        mExecutor.shutdown();
        if (mPackageReceiver != null) {
            unregisterReceiver(mPackageReceiver);
        }
    }

    private synchronized void stopIfIdle() {
        // Stops only when no task is queued or running and no handed-over package is still
        // awaiting its install broadcast.
        if (mRunning == 0 && mPendingInstalls.isEmpty()) {
            stopSelf();
        }
    }

    private void report(IWebDownloaderCallback cb, String url, int state, String eventName, HashMap<String, String> map) {
        if (cb == null) {
            return;
        }
        // A caller's map is extended in place with "DownloadUrl".
        HashMap<String, String> eventMap = map == null ? new HashMap<String, String>() : map;
        eventMap.put("DownloadUrl", url);
        try {
            // A dead caller raises RemoteException, which is logged while the download goes on.
            cb.statusChanged(url, state, eventName, eventMap);
        } catch (RemoteException e) {
            LOG.ex(TAG, e);
        }
    }

    private void process(Bundle params, IWebDownloaderCallback cb) {
        String url = params.getString(DownloadTask.KEY_URL);
        // A bundle without a network type counts as any network. Only wifi-only is checked here,
        // so mobile-allowed tasks download on any connection.
        int networkType = params.getInt(DownloadTask.KEY_NETWORK_TYPE, DownloadTask.NETWORK_ANY);
        if (networkType == DownloadTask.NETWORK_WIFI_ONLY && !NetworkUtils.isWifiConnected(this)) {
            report(cb, url, State.STATE_DOWNLOAD_REFUSED, "DOWNLOAD_REFUSED", null);
            return;
        }

        report(cb, url, State.STATE_DOWNLOAD_START, "DOWNLOAD_START", null);
        // Every download error surfaces as null and is reported as DOWNLOAD_FAILED.
        File file = download(url, params.getString(DownloadTask.KEY_CONTENT_DISPOSITION));
        if (file == null) {
            report(cb, url, State.STATE_DOWNLOAD_FAILED, "DOWNLOAD_FAILED", null);
            return;
        }
        report(cb, url, State.STATE_DOWNLOAD_SUCCESS, "DOWNLOAD_SUCCESS", null);

        PackageInfo info = PackageUtils.pkgArchiveInfo(this, file.getAbsolutePath());
        // An unreadable archive gives an empty package name; the file is still handed to the
        // installer but never watched.
        String pkgName = info == null ? "" : info.packageName;
        HashMap<String, String> map = new HashMap<>();
        map.put("PkgName", pkgName);
        report(cb, url, State.STATE_INSTALLING, "INSTALLING", map);

        boolean autoOpen = params.getBoolean("autoOpen");
        // coverInstall defaults to true, so only an explicit false skips reinstalling an installed
        // package.
        if (!params.getBoolean("coverInstall", true) && PackageUtils.isPkgInstalled(this, pkgName)) {
            // Already there and not to be covered: open it instead of installing again.
            if (autoOpen) {
                openPkg(cb, url, pkgName);
            }
            return;
        }
        // Silent install is never attempted; the failure is reported and the normal install below
        // always follows.
        if (params.getBoolean("silentPorter")) {
            report(cb, url, State.STATE_FORCE_CARRY_FAILED, "FORCE_CARRY_FAILED", null);
        }

        if (!TextUtils.isEmpty(pkgName)) {
            // Registered before the installer starts, so the install broadcast cannot arrive
            // unwatched.
            Pending pending = new Pending();
            pending.url = url;
            pending.file = file;
            pending.autoOpen = autoOpen;
            pending.autoDelete = params.getBoolean("autoDelete");
            pending.cb = cb;
            watchInstall(pkgName, pending);
        }
        report(cb, url, State.STATE_NORMAL_CARRY_START, "NORMAL_CARRY_START", null);
        // Completion is seen only through the package broadcast registered in watchInstall.
        PackageUtils.installPkg(this, file);
    }

    private File download(String url, String contentDisposition) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts are 15 s to connect and 30 s per read, not a limit on the whole
            // transfer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 fails the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.w(TAG, "download failed, code " + connection.getResponseCode() + ": " + url);
                return null;
            }
            File dir = new File(getFilesDir(), "webdownloader");
            dir.mkdirs();
            // A later download with the same name overwrites the earlier file.
            File file = new File(dir, fileName(url, contentDisposition));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when copying fails; the exception then reaches the
                // outer catch.
                out.close();
                in.close();
            }
            return file;
        } catch (Exception e) {
            LOG.ex(TAG, e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including the early return on a bad status.
                connection.disconnect();
            }
        }
    }

    /**
     * The last path segment of the url, else the quoted name of the content disposition.
     */
    private static String fileName(String url, String contentDisposition) {
        // An apk name in the url path wins: ".../get/app.apk?x=1" gives "app.apk", since the query
        // is not part of the segment.
        String path = android.net.Uri.parse(url).getLastPathSegment();
        if (!TextUtils.isEmpty(path) && path.endsWith(".apk")) {
            // getName keeps only the final component and drops any directory part.
            return new File(path).getName();
        }
        if (contentDisposition != null) {
            // Takes the text between the first and last double quote: attachment; filename="a.apk"
            // gives "a.apk".
            int first = contentDisposition.indexOf('"') + 1;
            int last = contentDisposition.lastIndexOf('"');
            // Needs two quotes with at least one character between them.
            if (first > 0 && last > first) {
                return new File(contentDisposition.substring(first, last)).getName();
            }
        }
        // Fallback name, so unnamed downloads share and overwrite a single file.
        return "download.apk";
    }

    private synchronized void watchInstall(String pkgName, Pending pending) {
        mPendingInstalls.put(pkgName, pending);
        // One receiver serves every pending package, and it is registered on the first watch only.
        if (mPackageReceiver != null) {
            return;
        }
        mPackageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast data is "package:<name>", so the scheme-specific part is the
                // package name.
                String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
                Pending done;
                synchronized (WebDownloadService.this) {
                    // Removed under the lock, so each entry is handled once even when both the
                    // added and the replaced broadcasts arrive.
                    done = mPendingInstalls.remove(pkg);
                }
                if (done == null) {
                    return;
                }
                if (done.autoOpen) {
                    openPkg(done.cb, done.url, pkg);
                }
                // The file is kept when autoDelete is off or the delete fails, and CLEAN_WORK is
                // reported only on success.
                if (done.autoDelete && done.file.delete()) {
                    report(done.cb, done.url, State.STATE_CLEAN_WORK, "CLEAN_WORK", null);
                }
                stopIfIdle();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // The replaced action covers updates over an already installed package.
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    private void openPkg(IWebDownloaderCallback cb, String url, String pkgName) {
        // A launch failure is reported, not thrown.
        boolean opened = PackageUtils.launchPkg(this, pkgName);
        report(cb, url, opened ? State.STATE_AUTO_OPEN_SUCCESS : State.STATE_AUTO_OPEN_FAILED,
                opened ? "AUTO_OPEN_SUCCESS" : "AUTO_OPEN_FAILED", null);
    }
}
