/*
 * Exposes this process's ad and recommendation operations as a binder object that AppDetailService
 * can call back into. init stores the context and binds to AppDetailService. When the connection
 * arrives, the returned binder is wrapped as an IAppDetailInterfaceRegister, and this same
 * singleton is registered under the current process name. Each incoming remote call is then
 * forwarded to the AdInfoCache singleton or to RecommendAppLoader, so the service side drives the
 * ad shows, clicks, downloads and listeners held in this process. init has to run before onAdShow,
 * because that method builds its view from the stored context.
 */
package com.norrinix.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.norrinix.activities.details.cache.AdInfoCache;
import com.norrinix.activities.details.cache.RecommendAppLoader;
import com.norrinix.common.utils.Logger;
import com.norrinix.util.ProcessUtils;
import com.norrinix.service.AppDetailService;

import java.util.List;

public class AppDetailInterface extends IAppDetailInterface.Stub {
    private static final String TAG = "AppDetailInterface";

    /**
     * Created lazily in getInstance; the binder registered with the service is this instance, so
     * every call from the service lands on it.
     */
    private static AppDetailInterface mInstance;
    /**
     * Set by init and used both to bind the service and to build the ImageView in onAdShow; it is
     * null until init runs.
     */
    private Context mContext;
    /**
     * Proxy to the service's registry, filled in when the connection arrives; it stays null if the
     * service never connects.
     */
    private IAppDetailInterfaceRegister appDetailInterfaceRegister;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so init and
     * the remote registration refer to one binder.
     */
    public static AppDetailInterface getInstance(){
        if (mInstance == null) {
            mInstance = new AppDetailInterface();
        }

        return mInstance;
    }

    /**
     * 绑定AppDetailService，连接后注册当前进程的接口
     */
    public void init(Context context) {
        mContext = context;
        bindService();
    }

    /**
     * 绑定AppDetailService
     */
    private void bindService() {
        Intent intent = new Intent(mContext, AppDetailService.class);
        Logger.info(TAG, "bindService, AppDetailService");
        // BIND_AUTO_CREATE starts AppDetailService if it is not already running; the binder
        // arrives later in serviceConnection, not from this call.
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface returns null for a null binder, which the check below skips; otherwise
            // it gives the local object or a proxy.
            appDetailInterfaceRegister = IAppDetailInterfaceRegister.Stub.asInterface(iBinder);
            Logger.info(TAG, "onServiceConnected. appDetailInterfaceRegister: "
                    + appDetailInterfaceRegister);
            if (appDetailInterfaceRegister != null) {
                try {
                    // The process name is the key the registry stores this binder under, so each
                    // process that calls init registers separately.
                    String processName = ProcessUtils.getCurrentProcessName(mContext);
                    appDetailInterfaceRegister.register(processName, AppDetailInterface.this);
                } catch (Exception e) {
                    Logger.info(TAG, "register AppDetailInterface exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * 移除缓存中的广告数据
     */
    @Override
    public void removeAdInfoFromCache(String packageName) throws RemoteException {
        AdInfoCache.getInstance().removeAppAdInfo(packageName);
    }

    /**
     * 移除加载器中的广告数据
     */
    @Override
    public void removeLoaderAdInfo(String packageName) throws RemoteException {
        AdInfoCache.getInstance().removeAdInfo(packageName);
    }

    /**
     * 清除广告信息视图
     */
    @Override
    public void clearAdInfoView(String packageName) throws RemoteException {
        // Forwards the package to the cache's installApp handler.
        AdInfoCache.getInstance().installApp(packageName);
    }

    /**
     * 请求下载App
     */
    @Override
    public void requestDownloadApp(String packageName) throws RemoteException {
        AdInfoCache.getInstance().requestDownloadApp(packageName);
    }

    /**
     * 请求暂停
     */
    @Override
    public void requestPause(String packageName) throws RemoteException {
        AdInfoCache.getInstance().requestPause(packageName);
    }

    /**
     * 对广告进行曝光
     */
    @Override
    public void onAdShow(String packageName, RemoteViews remoteViews) throws RemoteException {
        // The RemoteViews argument is not used; a new ImageView built from the stored context is
        // handed to the cache for the show event, so mContext must already be set by init.
        ImageView targetView = new ImageView(mContext);
        AdInfoCache.getInstance().onAdShow(packageName, targetView);
    }


    /**
     * 源应用 有点击事件
     * @param upX 点击的x轴坐标
     * @param upY 点击的y轴坐标
     * @param width tageView宽
     * @param height tageView高
     */
    @Override
    public void onAdClicked(String packageName, RemoteViews remoteViews, int upX, int upY, int width, int height) throws RemoteException {
        // Only the package name and the click position and size reach the cache; the RemoteViews
        // argument is dropped.
        AdInfoCache.getInstance().onAdClicked(packageName, upX, upY, width, height);
    }

    /**
     *
     * @param packageName 广告app的包名
     * @param upX 点击的x轴坐标
     * @param upY 点击的y轴坐标
     * @param width tageView宽
     * @param height tageView高
     */
    @Override
    public void onComponentClicked(String packageName, RemoteViews remoteViews, int upX, int upY, int width, int height) throws RemoteException {
        AdInfoCache.getInstance().onComponentClicked(packageName, upX, upY, width, height);
    }

    /**
     * 加载推荐应用
     */
    @Override
    public void loadRecommendApps(String packageName, String pageId, final ILoadAppCallback callback) throws RemoteException {
        // The loader's callback is adapted to the remote ILoadAppCallback, and each forward is
        // wrapped so that an exception from the caller's side, such as a RemoteException, is
        // logged instead of thrown back into the loader.
        RecommendAppLoader.loadRecommendApps(packageName, pageId, new RecommendAppLoader.LoadCallback() {
            @Override
            public void success(List<AppDetails> appDetailsList) {
                try {
                    callback.success(appDetailsList);
                } catch (Exception e) {
                    Logger.info(TAG, "loadRecommendApps. callback.success exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String msg) {
                try {
                    callback.fail(msg);
                } catch (Exception e) {
                    Logger.info(TAG, "loadRecommendApps. callback.fail exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加下载回调监听
     */
    @Override
    public void addDownloadAppListener(String packageName, IDownloadAppListener listener) throws RemoteException {
        // Listeners are keyed by package name here, and removeDownloadAppListener removes them by
        // package name alone.
        AdInfoCache.getInstance().addListener(packageName, listener);
    }

    /**
     * 移除下载回调监听
     */
    @Override
    public void removeDownloadAppListener(String packageName) throws RemoteException {
        AdInfoCache.getInstance().removeListener(packageName);
    }
}
