/*
 * Acts as one entry point that forwards app-detail and download events to the IAppDetailInterface
 * instances held by AppDetailInterfaceRegister. Most methods take the registered list and call the
 * same method on each entry in turn, with each uuid passed through unchanged. Each call runs in
 * its own try block, so an exception from one entry is logged and the loop moves on to the next.
 * loadRecommendApps differs: only the first registered interface gets the request, because one
 * callback should receive one answer.
 */
package com.norrinix.aidl;

import android.content.Context;
import android.widget.RemoteViews;

import com.norrinix.common.utils.Logger;

import java.util.List;

/**
 * Callers reach this class only through getInstance, so every caller shares one instance.
 */
public class InterfaceContext {

    private static final String TAG = "InterfaceContext";
    private Context mContext;

    /**
     * Created lazily on the first getInstance call and then kept for the life of the process.
     */
    private static InterfaceContext mInstance;

    private InterfaceContext(Context context) {
        mContext = context;
    }

    /**
     * The context given on the first call is the one stored. Context arguments on later calls are
     * ignored, because the existing instance is returned as is.
     */
    public static InterfaceContext getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new InterfaceContext(context);
        }
        return mInstance;
    }

    public void requestDownloadApp(String uuid) {
        Logger.debug(TAG, "requestDownloadApp. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        // If the register holds no interfaces, the loop does nothing and the request is dropped
        // without an error.
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            // Catching per entry keeps one failing interface from stopping delivery to the ones
            // after it in the list.
            try {
                appDetailInterface.requestDownloadApp(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "requestDownloadApp error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void requestPause(String uuid) {
        Logger.debug(TAG, "requestPause. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.requestPause(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "requestPause error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void clearAdInfoView(String uuid) {
        Logger.debug(TAG, "clearAdInfo. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.clearAdInfoView(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "clearAdInfoView error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void removeLoaderAdInfo(String uuid) {
        Logger.debug(TAG, "removeLoaderAdInfo. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.removeLoaderAdInfo(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "removeLoaderAdInfo error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The same RemoteViews object is passed to every registered interface.
     */
    public void onAdShow(String uuid, RemoteViews remoteViews) {
        Logger.debug(TAG, "onAdShow. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.onAdShow(uuid, remoteViews);
            } catch (Exception e) {
                Logger.error(TAG, "onAdShow error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The four ints are passed through untouched to each interface; this class does not check
     * them.
     */
    public void onAdClicked(String uuid, RemoteViews remoteViews, int applicationId, int titleId, int sourceId, int policyId) {
        Logger.debug(TAG, "onAdClicked. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.onAdClicked(uuid, remoteViews, applicationId, titleId, sourceId, policyId);
            } catch (Exception e) {
                Logger.error(TAG, "onAdClicked error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void onComponentClicked(String uuid, RemoteViews remoteViews, int actionId, int compId, int applicationId, int titleId) {
        Logger.debug(TAG, "onComponentClicked. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.onComponentClicked(uuid, remoteViews, actionId, compId, applicationId, titleId);
            } catch (Exception e) {
                Logger.error(TAG, "onComponentClicked error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first registered interface receives the request, so mCallback gets at most one
     * answer. If no interface is registered, nothing is called and the callback never fires.
     */
    public void loadRecommendApps(String packageName, String uuid, ILoadAppCallback mCallback) {
        Logger.debug(TAG, "loadRecommendApps. packageName:" + packageName + " appName:" + uuid);
        IAppDetailInterface appDetailFirstInterface = AppDetailInterfaceRegister
                .getInstance().getFirstInterface();
        if (appDetailFirstInterface != null) {
            // Any exception from the first interface is logged and swallowed, so the caller is not
            // told the request failed.
            try {
                appDetailFirstInterface.loadRecommendApps(packageName, uuid, mCallback);
            } catch (Exception e) {
                Logger.error(TAG, "addDownloadAppListener error.packageName:" + packageName + " appName:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Each registered interface receives the same listener object under the same uuid.
     */
    public void addDownloadAppListener(String uuid, IDownloadAppListener downloadAppListener) {
        Logger.debug(TAG, "addDownloadAppListener. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.addDownloadAppListener(uuid, downloadAppListener);
            } catch (Exception e) {
                Logger.error(TAG, "addDownloadAppListener error.uuid:" + uuid + " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Removal is forwarded by uuid alone, so each interface must drop whatever listener it stored
     * for that uuid.
     */
    public void removeDownloadAppListener(String uuid) {
        Logger.debug(TAG, "removeDownloadAppListener. uuid:" + uuid);
        List<IAppDetailInterface> appDetailInterfaceList = AppDetailInterfaceRegister
                .getInstance().getInterfaces();
        for (IAppDetailInterface appDetailInterface : appDetailInterfaceList) {
            try {
                appDetailInterface.removeDownloadAppListener(uuid);
            } catch (Exception e) {
                Logger.error(TAG, "removeDownloadAppListener error.uuid:" + uuid+ " exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
