package com.norrinix.cache;

import android.content.Context;

import com.norrinix.activities.details.cache.AdInfoCache;
import com.norrinix.ad.AdEvent;
import com.norrinix.ad.AdInfo2;
import com.norrinix.cache.downloader.AdCacheFileDownloadManager;
import com.norrinix.cache.downloader.ApkInstaller;
import com.norrinix.common.Device;
import com.norrinix.common.utils.Logger;
import com.norrinix.config.ReaperDownloadInfo;
import com.norrinix.service.InstallApkService;
import com.norrinix.wrapper.AdEventListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the app downloads of ads: starts and pauses them, tells the screens (through AdInfoCache)
 * how they go, keeps their state in the SDK database (through InstallApkService), reports the
 * download events to the ad's network, and hands a finished apk to the installer.
 */
public class AdCacheManager implements AdEventListener {
    /**
     * A single instance per process. It needs init before downloads run: until then saveState does
     * nothing and pauseDownload returns false.
     */
    private static final String TAG = "AdCacheManager";
    private static AdCacheManager instance;

    private Context context;
    private AdCacheFileDownloadManager fileDownloadManager;
    /** Ads with a download under way, by uuid; the silent ones report no events. */
    private final Map<String, AdInfo2> downloads = new ConcurrentHashMap<>();
    private final Map<String, Boolean> silentDownloads = new ConcurrentHashMap<>();

    private AdCacheManager() {
    }

    public static synchronized AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    /** Run once when the SDK starts in a process; later calls are ignored. */
    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        fileDownloadManager = AdCacheFileDownloadManager.getInstance(this.context);
        fileDownloadManager.setDownloadCallback(this);
        AdInfoCache.getInstance().setCacheManager(this);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Downloads the app of the ad, or installs it at once when a valid apk is already there.
     *
     * @param wifiOnly refuse to start unless on Wi-Fi
     * @param silent   report no download events to the ad's network
     */
    public void requestDownload(AdInfo2 adInfo, boolean wifiOnly, boolean silent) {
        String uuid = adInfo.getUuid();
        // The context is bound before the Wi-Fi check. A refused download reports an error to the
        // screens but stores no state.
        adInfo.bindContext(context);
        if (wifiOnly && Device.getNetworkType(context) != Device.NetworkType.NETWORK_WIFI) {
            AdInfoCache.getInstance().notifyError(uuid, new Exception("wifi only"));
            return;
        }
        // The ad is put in both maps before the downloader starts, so the downloader's callbacks
        // can find it and its silent flag.
        downloads.put(uuid, adInfo);
        silentDownloads.put(uuid, silent);
        AdInfoCache.getInstance().notifyPending(uuid);
        saveState(adInfo, ReaperDownloadInfo.STATE_PENDING, 0, null);
        fileDownloadManager.requestDownload(adInfo.getDownloadUrl(), adInfo);
    }

    /** Pauses the running download of the ad; false when none runs. */
    public boolean pauseDownload(String uuid) {
        // The screens are told and the state is stored only when the downloader actually paused
        // and the ad is still tracked.
        boolean paused = fileDownloadManager != null && fileDownloadManager.pauseDownload(uuid);
        AdInfo2 adInfo = downloads.get(uuid);
        if (paused && adInfo != null) {
            AdInfoCache.getInstance().notifyPaused(uuid);
            saveState(adInfo, ReaperDownloadInfo.STATE_PAUSED, adInfo.getDownloadProgress(), null);
        }
        return paused;
    }

    /** Stores the download state of the ad, on the install service's thread. */
    public void saveState(AdInfo2 adInfo, int state, int progress, String path) {
        if (context == null) {
            return;
        }
        InstallApkService.updateDownloadInfo(context, new ReaperDownloadInfo(adInfo.getUuid(),
                adInfo.getAppPackageName(), state, progress, path));
    }

    private void report(AdInfo2 adInfo, int event) {
        // A uuid with no entry counts as not silent, so its event is reported.
        if (!Boolean.TRUE.equals(silentDownloads.get(adInfo.getUuid()))) {
            adInfo.reportEvent(event);
        }
    }

    @Override
    public void onDownloadStarted(AdInfo2 adInfo) {
        saveState(adInfo, ReaperDownloadInfo.STATE_DOWNLOADING, 0, null);
        report(adInfo, AdEvent.DOWNLOAD_START);
    }

    @Override
    public void onDownloadProgress(AdInfo2 adInfo, int progress) {
        // Progress goes only to the in-memory ad and the screens; it is not written to the
        // database on each step.
        adInfo.setDownloadProgress(progress);
        AdInfoCache.getInstance().notifyDownloadProgress(adInfo.getUuid(), progress);
    }

    @Override
    public void onDownloadCompleted(String uuid, String path) {
        // Removed first, so a second completion or failure for the same uuid finds nothing and is
        // ignored.
        AdInfo2 adInfo = downloads.remove(uuid);
        if (adInfo == null) {
            Logger.error(TAG, "onDownloadCompleted, no ad for uuid " + uuid);
            return;
        }
        File apk = new File(path);
        // A file that does not match the md5 the network gave is thrown away.
        if (!ApkInstaller.getInstance().checkApkFileValid(apk, adInfo.getApkMd5())) {
            boolean deleted = apk.delete();
            Logger.error(TAG, "apk md5 mismatch, deleted " + deleted + " uuid " + uuid);
            // A mismatch goes through the failure path, which tells the screens of the error and
            // stores STATE_DOWNLOAD_FAILED.
            onDownloadFailed(adInfo, new Exception("apk md5 mismatch"));
            return;
        }
        adInfo.setDownloadProgress(100);
        AdInfoCache.getInstance().notifyDownloadComplete(uuid);
        saveState(adInfo, ReaperDownloadInfo.STATE_DOWNLOADED, 100, path);
        report(adInfo, AdEvent.DOWNLOAD_COMPLETE);
        // Without auto install the apk stays stored as downloaded, with its path saved.
        if (adInfo.isAutoInstall()) {
            ApkInstaller.getInstance().installApk(adInfo, apk);
        }
    }

    @Override
    public void onDownloadFailed(String uuid, Throwable t) {
        AdInfo2 adInfo = downloads.remove(uuid);
        if (adInfo != null) {
            onDownloadFailed(adInfo, t);
        }
    }

    private void onDownloadFailed(AdInfo2 adInfo, Throwable t) {
        AdInfoCache.getInstance().notifyError(adInfo.getUuid(), t);
        saveState(adInfo, ReaperDownloadInfo.STATE_DOWNLOAD_FAILED, adInfo.getDownloadProgress(),
                null);
    }

    /**
     * Display events are reported whether or not the ad's download is silent.
     */
    @Override
    public void onAdShow(AdInfo2 adInfo) {
        adInfo.reportEvent(AdEvent.SHOW);
    }

    @Override
    public void onAdProgress(AdInfo2 adInfo, int currentPosition) {
        Logger.debug(TAG, "onAdProgress " + currentPosition + " " + adInfo.getUuid());
    }

    @Override
    public void onAdClick(AdInfo2 adInfo) {
        adInfo.reportEvent(AdEvent.CLICK);
    }

    @Override
    public void onAdClose(AdInfo2 adInfo) {
        adInfo.reportEvent(AdEvent.CLOSE);
    }

    @Override
    public void onAdComplete(AdInfo2 adInfo) {
        adInfo.reportEvent(AdEvent.VIDEO_COMPLETE);
    }

    @Override
    public void onAdSkip(AdInfo2 adInfo) {
        adInfo.reportEvent(AdEvent.VIDEO_SKIP);
    }

    @Override
    public void onAdFailed(String errCode, String errMsg) {
        Logger.error(TAG, "onAdFailed " + errCode + " " + errMsg);
    }

    @Override
    public void onAdException(String errMsg, Throwable t) {
        Logger.error(TAG, "onAdException " + errMsg + " " + t);
    }
}
