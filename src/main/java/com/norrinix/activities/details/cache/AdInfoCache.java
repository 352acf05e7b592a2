/*
 * Keeps a single registry, keyed by ad uuid, of display ads, app-download ads, the view each ad
 * was shown in, and download listeners. Display ads saved here get show and click events later:
 * onAdShow records the view that both click methods need, and removeAdInfo drops the ad and its
 * view together. Download and pause requests go to an AdCacheManager, which must be set first. The
 * notify methods pass download and install states to the listener registered for that uuid.
 */
package com.norrinix.activities.details.cache;

import android.view.View;

import com.norrinix.ad.AdInfo2;
import com.norrinix.aidl.IDownloadAppListener;
import com.norrinix.cache.AdCacheManager;
import com.norrinix.common.utils.Logger;
import com.norrinix.loader.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存广告信息，方便统计广告事件。
 */
public class AdInfoCache {
    private static final String TAG = "AdInfoCache";

    /**
     * Created lazily by getInstance, then reused for every later call.
     */
    private static AdInfoCache instance;

    /**
     * Stays null until setCacheManager is called; while null, requestDownloadApp and requestPause
     * only log and return.
     */
    private AdCacheManager cacheManager;

    /**
     * Holds at most one listener per uuid, so a second addListener with the same uuid replaces the
     * first.
     */
    private Map<String, IDownloadAppListener> listeners = new ConcurrentHashMap<>();

    /**
     * App-download ads, read by installApp and requestDownloadApp; entries stay until
     * removeAppAdInfo.
     */
    private Map<String, AdInfo2> appAdInfos = new ConcurrentHashMap<>();

    /**
     * Display ads used for show and click reporting; RecommendAppLoader fills this through
     * saveAdInfo.
     */
    private Map<String, AdInfo> adInfos = new ConcurrentHashMap<>();

    /**
     * Views recorded by onAdShow. Click reporting needs an entry here, so a click before a show is
     * logged and dropped.
     */
    private Map<String, View> views = new ConcurrentHashMap<>();

    private AdInfoCache() {
    }

    /**
     * Returns the same instance after the first call.
     */
    public static AdInfoCache getInstance() {
        if (instance == null) {
            instance = new AdInfoCache();
        }
        return instance;
    }

    public void saveAppAdInfo(AdInfo2 info2) {
        Logger.debug(TAG, "save AdInfo. " + info2);
        // A later save with the same uuid replaces the earlier entry; a null uuid makes
        // ConcurrentHashMap throw NullPointerException.
        appAdInfos.put(info2.getUuid(), info2);
    }

    public AdInfo2 removeAppAdInfo(String uuid) {
        Logger.debug(TAG, "remove AdInfo. uuid: " + uuid);
        // Returns null when nothing was saved under this uuid.
        return appAdInfos.remove(uuid);
    }

    public void saveAdInfo(AdInfo info) {
        Logger.debug(TAG, "save AdInfo. " + info);
        adInfos.put(info.getUuid(), info);
    }

    public AdInfo removeAdInfo(String uuid) {
        AdInfo old = adInfos.remove(uuid);
        Logger.debug(TAG, "remove AdInfo. uuid: " + uuid + " " + old);
        // The view is removed along with the ad, so a later click for this uuid finds no ad and is
        // only logged.
        views.remove(uuid);
        return old;
    }

    private AdInfo getAdInfo(String uuid) {
        AdInfo info = adInfos.get(uuid);
        Logger.debug(TAG, "get AdInfo. uuid: " + uuid + " " + info);
        return info;
    }

    public void onAdShow(String uuid, View view) {
        final AdInfo info = getAdInfo(uuid);
        if (info != null) {
            // The ad's own onAdShow runs first, then the view is stored for later clicks; an
            // unknown uuid stores no view.
            info.onAdShow(view);
            views.put(uuid, view);
        } else {
            Logger.debug(TAG, "onAdShow. ad info is null, uuid: " + uuid);
        }
    }

    public void onAdClicked(String uuid, int downX, int downY, int upX, int upY) {
        final AdInfo info = getAdInfo(uuid);
        if (info != null) {
            View view = views.get(uuid);
            // Both an ad and a view from a prior onAdShow are needed; the first argument to
            // onAdClicked is always null here.
            if (view != null) {
                info.onAdClicked(null, view, downX, downY, upX, upY);
            } else {
                Logger.debug(TAG, "onAdClicked. view is null, uuid: " + uuid);
            }
        } else {
            Logger.debug(TAG, "onAdClicked. ad info is null, uuid: " + uuid);
        }
    }

    public void onComponentClicked(String uuid, int downX, int downY, int upX, int upY) {
        final AdInfo info = getAdInfo(uuid);
        if (info != null) {
            View view = views.get(uuid);
            // Same preconditions as onAdClicked: the ad must be cached and already shown.
            if (view != null) {
                info.onComponentClicked(null, view, downX, downY, upX, upY);
            } else {
                Logger.debug(TAG, "onComponentClicked. view is null, uuid: " + uuid);
            }
        } else {
            Logger.debug(TAG, "onComponentClicked. ad info is null, uuid: " + uuid);
        }
    }

    public void setCacheManager(final AdCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void installApp(final String uuid) {
        final AdInfo2 info2 = appAdInfos.get(uuid);
        if (info2 != null) {
            // prepareInstall runs before install; an unknown uuid does nothing and logs nothing.
            info2.prepareInstall();
            info2.install();
        }
    }

    public void requestDownloadApp(final String uuid) {
        final AdInfo2 info2 = appAdInfos.get(uuid);
        if (info2 == null) {
            Logger.debug(TAG, "requestDownloadApp, adInfo is null. uuid:" + uuid);
            return;
        }

        // Checked after the ad lookup, so a missing ad is what gets logged when both are missing.
        if (cacheManager == null) {
            Logger.debug(TAG, "requestDownloadApp, mAdCacheManager is null. uuid:" + uuid);
            return;
        }
        cacheManager.requestDownload(info2, false, false);
    }

    public void requestPause(final String uuid) {
        if (cacheManager == null) {
            Logger.debug(TAG, "requestPause, mAdCacheManager is null.");
            return;
        }
        // Unlike requestDownloadApp, this does not check that an app ad is cached for the uuid.
        cacheManager.pauseDownload(uuid);
    }

    public void addListener(final String uuid, final IDownloadAppListener listener) {
        // Null uuid or listener is ignored, since ConcurrentHashMap does not accept null keys or
        // values.
        if (uuid != null && listener != null) {
            listeners.put(uuid, listener);
        }
    }

    public void removeListener(final String uuid) {
        // A null uuid is ignored for the same reason.
        if (uuid != null) {
            listeners.remove(uuid);
        }
    }

    public void notifyPending(final String uuid) {
        // The notify methods share one pattern: look up the listener, log, and call it if present.
        // An exception thrown by the listener is logged and not rethrown, so the caller goes on.
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyPending. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onPending(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyPending. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyDownloadProgress(final String uuid, final int progress) {
        // ignore progress which < 0
        if (progress < 0) {
            Logger.debug(TAG, "notifyDownloadProgress. progress: " + progress
                    + " uuid: " + uuid + ", ignore notify");
            return;
        }
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyDownloadProgress. progress: " + progress
                + " uuid: " + uuid + ", listener: " + listener);
        if (listener != null) {
            try {
                listener.onDownloadProgress(uuid, progress);
            } catch (Exception e) {
                Logger.error(TAG, "notifyDownloadProgress. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyDownloadComplete(final String uuid) {
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyDownloadComplete. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onDownloadComplete(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyDownloadComplete. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyPaused(final String uuid) {
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyPaused. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onPaused(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyPaused. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyError(final String uuid, final Throwable e) {
        final IDownloadAppListener listener = listeners.get(uuid);
        // e.toString() here means e must not be null.
        Logger.debug(TAG, "notifyError. uuid: " + uuid + " listener: " + listener + " throwable: " + e.toString());
        if (listener != null) {
            try {
                // Only the throwable's message crosses to the listener, and it may be null.
                listener.onError(uuid, e.getMessage());
            } catch (Exception e1) {
                Logger.error(TAG, "notifyError. exception: " + e1.getMessage());
                e1.printStackTrace();
            }
        }
    }

    public void notifyInstalling(final String uuid) {
        // Reports that installation has started, using the same lookup and catch pattern.
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyInstalling. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onInstalling(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyInstalling. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyInstalled(final String uuid) {
        // Reports a finished install to the listener registered for this uuid.
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyInstalled. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onInstalled(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyInstalled. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void notifyInstallFailed(final String uuid) {
        // Reports a failed install; nothing is called when no listener is registered.
        final IDownloadAppListener listener = listeners.get(uuid);
        Logger.debug(TAG, "notifyInstallFailed. uuid: " + uuid + " listener: " + listener);
        if (listener != null) {
            try {
                listener.onInstallFailed(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "notifyInstallFailed. exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
