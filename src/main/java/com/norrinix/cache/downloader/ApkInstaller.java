package com.norrinix.cache.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.norrinix.activities.details.cache.AdInfoCache;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.common.utils.IoUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.config.ReaperDownloadInfo;
import com.norrinix.service.InstallApkService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks downloaded apks and hands them to the system installer, then waits for the package to
 * arrive and reports it installed.
 */
public class ApkInstaller {
    private static final String TAG = "ApkInstaller";
    private static ApkInstaller instance;

    public static synchronized ApkInstaller getInstance() {
        if (instance == null) {
            instance = new ApkInstaller();
        }
        return instance;
    }

    /** An apk without a known md5 counts as valid. */
    public boolean checkApkFileValid(File apk, String md5) {
        if (apk == null || !apk.exists()) {
            return false;
        }
        // An empty or null md5 skips hashing altogether.
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        // fileMd5 gives lowercase hex and the comparison ignores case, so an uppercase md5 also
        // matches. A read error gives "", which never equals a non-empty md5.
        return md5.equalsIgnoreCase(fileMd5(apk));
    }

    private static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file. For a file, 0 is not expected, because the buffer is
            // never empty.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, "md5 of " + file + ": " + e);
            return "";
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Returns before any state change when the SDK is not initialised in this process.
     */
    public void installApk(final AdInfo2 adInfo, File apk) {
        final Context context = AdCacheManager.getInstance().getContext();
        if (context == null) {
            Logger.error(TAG, "installApk, sdk not initialised");
            return;
        }
        final String uuid = adInfo.getUuid();
        AdInfoCache.getInstance().notifyInstalling(uuid);
        AdCacheManager.getInstance().saveState(adInfo, ReaperDownloadInfo.STATE_INSTALLING, 100,
                apk.getAbsolutePath());
        adInfo.reportEvent(AdEvent.INSTALL_START);
        // The receiver is registered before the installer starts, so a quick install's broadcast
        // is not missed.
        watchInstall(context, adInfo);
        InstallApkService.startInstallNormal(context, apk.getAbsolutePath());
    }

    /** Reports the ad's package installed when the system adds it. */
    private void watchInstall(final Context context, final AdInfo2 adInfo) {
        final String packageName = adInfo.getAppPackageName();
        // With no package name, nothing is watched and the ad is never reported installed.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Every package added on the device reaches this receiver, so other packages are
                // skipped here.
                if (intent.getData() == null
                        || !packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    return;
                }
                // Unregistered on the first match, so the installed state and events are reported
                // once per installApk call.
                context.unregisterReceiver(this);
                AdInfoCache.getInstance().notifyInstalled(adInfo.getUuid());
                AdCacheManager.getInstance().saveState(adInfo,
                        ReaperDownloadInfo.STATE_INSTALLED, 100, null);
                adInfo.reportEvent(AdEvent.INSTALLED);
                if (adInfo.isAutoOpen()) {
                    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launch != null) {
                        // The start comes from a receiver context, not an activity, so a new task
                        // is needed.
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(launch);
                        // OPEN is reported only when the package has a launch intent.
                        adInfo.reportEvent(AdEvent.OPEN);
                    }
                }
            }
        }, filter);
    }

    public static boolean canLaunchApp(Context context, String packageName) {
        return !TextUtils.isEmpty(packageName)
                && context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }
}
