package com.ak.torch.shell;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ak.threadpool.DefaultExecutorManager;
import com.ak.threadpool.kernel.PriorityRunnable;
import com.ak.torch.common.task.TaskScheduler;
import com.ak.torch.common.base.Config;
import com.ak.torch.common.base.FileProviderAdapter;
import com.ak.torch.shell.base.TorchAdLoaderListener;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.base.TorchUtils;
import com.ak.torch.shell.core.AdProviderManager;
import com.ak.torch.shell.core.TorchAdProxy;
import com.ak.torch.shell.delegate.NativeAdLoaderImpl;
import com.ak.torch.shell.leave.LeaveAppDispatcher;
import com.ak.torch.shell.leave.LeaveAppListener;
import com.ak.torch.shell.nati.TorchNativeAd;
import com.ak.torch.shell.nati.TorchNativeAdLoader;
import com.ak.torch.shell.splash.TorchNativeSplashAd;
import com.lucan.ajtools.annotations.AJDelete;
import com.lucan.ajtools.tag.Indate;

import java.io.File;
import java.io.IOException;

@AJDelete
public final class TorchAd {
    /***********************************广告类型*************************************/
    //错误
    public final static int TYPE_ERROR = -1;
    //应用内
    public final static int TYPE_INNER = 1;

    /***********************************应用下载*************************************/
    //应用商店下载
    @AJDelete(indate = Indate.OUTER)
    public static final int TYPE_DOWNLOAD = 0x2;
    //应用外部
    @AJDelete(indate = Indate.OUTER)
    public static final int TYPE_OUTER = 0x4;

    /***********************************深度链接*************************************/
    //deeplink
    @AJDelete(indate = Indate.OUTER)
    public static final int TYPE_DEEPLINK = 0x8;
    //打开应用
    @AJDelete(indate = Indate.OUTER)
    public static final int TYPE_OPEN = 0x10;
    //拨打电话
    @AJDelete(indate = Indate.OUTER)
    public static final int TYPE_CALL = 0x20;

    /***************************************************************************************/
    public static final int LOAD_TYPE_ALL = 0;
    public static final int LOAD_TYPE_OFFLINE = 1;//仅本地（server下发的，本地缓存的）

    /**
     * 初始化
     *
     * @param appKey  开发者Key（媒体id）
     */
    @AJDelete(indate = Indate.OUTER)
    public static void initSdk(@NonNull Context context, @NonNull String appKey, boolean isDebug, boolean adTest) {
        // An empty or null appKey aborts before any Config field is written, so DEBUG, CONTEXT and
        // APPKEY keep their previous values.
        if (TextUtils.isEmpty(appKey)) {
            TorchUtils.logError("初始化失败，AppKey为空");
            return;
        }
        // APPKEY is assigned only after initSdkReal returns, so AdProviderManager.init() runs
        // while Config.APPKEY still holds its previous value ("" on first init).
        initSdkReal(context, isDebug, adTest);
        Config.APPKEY = appKey;
    }

    /**
     * Stores flags and context globally, then initializes the provider manager. The debug block
     * below only logs, and init() runs even when a check fails.
     */
    private static void initSdkReal(@NonNull Context context, boolean isDebug, boolean adTest) {

        Config.DEBUG = isDebug;
        Config.ADTEST = adTest;

        Config.CONTEXT = context;
        //此block主要用于检测sdk接入情况
        if (isDebug) {
            TorchUtils.logDebug("-------------------SDK Shell Runtime Inspection start-------------------");
            //1st point:context
            if (context == null) {
                // File.pathSeparator is used only as a separator between label and value in the
                // log text.
                TorchUtils.logError("致命错误" + File.pathSeparator + "无法获取开发者上下文");
            } else {
                TorchUtils.logDebug("开发者上下文" + File.pathSeparator + context);
                //2nd point:appcontext
                Context applicationContext = context.getApplicationContext();
                if (applicationContext == null) {
                    TorchUtils.logError("致命错误" + File.pathSeparator + "无法获取应用上下文");
                } else {
                    TorchUtils.logDebug("应用上下文" + File.pathSeparator + applicationContext);
                    //3rd point:私有文件目录
                    File fileDir = applicationContext.getFilesDir();
                    if (fileDir == null) {
                        TorchUtils.logError("致命错误" + File.pathSeparator + "无法获取私有文件目录");
                    } else {
                        TorchUtils.logDebug("私有文件目录" + File.pathSeparator + fileDir);
                    }
                    //4th point :资产管理器
                    AssetManager assetManager = applicationContext.getAssets();
                    if (assetManager == null) {
                        TorchUtils.logError("致命错误" + File.pathSeparator + "无法获取应用资产管理器");
                    } else {
                        //5th point:核心依赖库
                        try {
                            // Opening the asset only checks that the default core jar is packaged.
                            // An IOException is logged, not rethrown.
                            assetManager.open(Config.DEFAULT_JAR);
                        } catch (IOException e) {
                            TorchUtils.logError("致命错误" + File.pathSeparator + "无法获取核心依赖");
                        }
                        // The end marker is logged only when an AssetManager was obtained.
                        TorchUtils.logDebug("-------------------SDK Shell Runtime inspection end-------------------");
                    }
                }
            }
        }

        AdProviderManager.getInstance().init();
    }

    @AJDelete(indate = Indate.OUTER)
    public static void setFileProviderAdapter(FileProviderAdapter providerAuthorities) {
        Config.sProviderAuthorities = providerAuthorities;
    }

    @Nullable
    public static TorchNativeAdLoader getNativeAdLoader(Context context, TorchAdLoaderListener<TorchNativeAd> torchAdLoaderCallBack,
                                                        TorchAdSpace... adSpaces) {
        // Each call returns a new loader bound to the given listener and ad spaces.
        return new NativeAdLoaderImpl(context, torchAdLoaderCallBack, adSpaces);
    }

    @Deprecated
    @AJDelete(indate = Indate.OUTER)
    public static void initSplashAdOfflineTask(final Context context, final String adSpaceId) {
        initSplashAdOfflineTask(context, new TorchAdSpace(adSpaceId));
    }

    @AJDelete(indate = Indate.OUTER)
    public static void initSplashAdOfflineTask(final Context context, final TorchAdSpace adSpace) {
        // Runs asynchronously on TaskScheduler at priority 99. Any failure, or a missing proxy, is
        // silently ignored and no result is reported.
        TaskScheduler.getInstance().submit(new PriorityRunnable("init_splash", 99) {
            @Override
            public void run() {
                try {
                    TorchAdProxy adProxy = AdProviderManager.getInstance().getProxy(context);
                    if (adProxy != null) {
                        // 交由内核执行离线开屏任务
                        adProxy.invoke(71014, context, adSpace.getAdSpaceJSON());
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    @Deprecated
    @AJDelete(indate = Indate.OUTER)
    public static void initSplashAdOfflineTask(final Context context, final String adSpaceId,
                                               final int showType, final boolean validate) {
        initSplashAdOfflineTask(context, new TorchAdSpace(adSpaceId), showType, validate);
    }

    @AJDelete(indate = Indate.OUTER)
    public static void initSplashAdOfflineTask(final Context context, final TorchAdSpace adSpace,
                                               final int showType, final boolean validate) {
        // Same as the overload above, but also passes showType and validate to the core.
        TaskScheduler.getInstance().submit(new PriorityRunnable("init_splash", 99) {
            @Override
            public void run() {
                try {
                    TorchAdProxy adProxy = AdProviderManager.getInstance().getProxy(context);
                    if (adProxy != null) {
                        // 交由内核执行离线开屏任务
                        adProxy.invoke(71015, context,
                                adSpace.getAdSpaceJSON(), showType, validate);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * 广告拉取回调超时时间默认为2000ms
     */
    @Deprecated
    public static void getNativeSplashAd(Context context, final String adSpaceId, int timeOut,
                                         final TorchAdLoaderListener<TorchNativeSplashAd> torchAdLoaderCallBack) {
        getNativeSplashAd(context, new TorchAdSpace(adSpaceId), timeOut, torchAdLoaderCallBack);
    }


    /**
     * 广告拉取回调超时时间默认为2000ms
     */
    public static void getNativeSplashAd(Context context, final TorchAdSpace adSpace, int timeOut,
                                         final TorchAdLoaderListener<TorchNativeSplashAd> torchAdLoaderCallBack) {
        // The timeOut argument is passed on unchanged, and callBackTimeOut is fixed at 2000 ms.
        getNativeSplashAd(context, adSpace, timeOut, 2000L, torchAdLoaderCallBack);
    }

    /**
     * @param context               上下文
     * @param adSpace               广告位
     * @param timeOut               倒计时
     * @param callBackTimeOut       广告拉取超时时间
     */
    public static void getNativeSplashAd(final Context context, final TorchAdSpace adSpace, final int timeOut, final long callBackTimeOut,
                                         final TorchAdLoaderListener<TorchNativeSplashAd> torchAdLoaderCallBack) {
        // Captured before submission, so time spent queued counts against callBackTimeOut.
        // Example: a 300 ms queue wait with a 2000 ms limit leaves about 1700 ms.
        final long startTime = System.currentTimeMillis();
        TaskScheduler.getInstance().submit(new PriorityRunnable("native_splash", 99) {
            @Override
            public void run() {
                try {
                    TorchAdProxy adProxy = AdProviderManager.getInstance().getProxy(context);
                    // The listener always hears back: either the proxy handles the load, or it
                    // gets forFail with code 0 when there is no proxy or any Throwable is thrown.
                    if (adProxy != null) {
                        adProxy.loadSplashAds(context, adSpace, timeOut, callBackTimeOut, startTime, torchAdLoaderCallBack);
                    } else {
                        forFail(torchAdLoaderCallBack, 0, "未与内核建立连接");
                    }
                } catch (Throwable ignored) {
                    forFail(torchAdLoaderCallBack, 0, "未与内核建立连接");
                }
            }
        });
    }

    /**
     * The orientation argument is forwarded to the core as is. Failures are ignored.
     */
    public static void setChannel(final Context context, final String orientation) {
        TaskScheduler.getInstance().submit(new PriorityRunnable("setChannel", 99) {
            @Override
            public void run() {
                try {
                    TorchAdProxy adProxy = AdProviderManager.getInstance().getProxy(context);
                    if (adProxy != null) {
                        adProxy.invoke(71012, context, orientation);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Delivers the failure through the main executor, so the listener is called there rather than
     * on the background task thread. A null listener is skipped.
     */
    private static void forFail(final TorchAdLoaderListener<TorchNativeSplashAd> torchAdLoaderCallBack, final int errorCode, final String message) {
        DefaultExecutorManager.getInstance().forMain(new Runnable() {
            @Override
            public void run() {
                if (torchAdLoaderCallBack != null) {
                    torchAdLoaderCallBack.onAdLoadFailed(errorCode, message);
                }
            }
        });
    }

    /**
     * 设置广告离开listener，用于监听用户点击广告离开app时，外界回到应用后的额外逻辑
     *
     * @param listener 广告离开listener
     */
    public static void setLeaveAppListener(final Context context, final LeaveAppListener listener) {
        // The listener is wrapped in a LeaveAppDispatcher before reaching the core. If there is no
        // proxy, the listener is never registered and the caller is not told.
        TaskScheduler.getInstance().submit(new PriorityRunnable("leave_app", 99) {
            @Override
            public void run() {
                try {
                    TorchAdProxy adProxy = AdProviderManager.getInstance().getProxy(context);
                    if (adProxy != null) {
                        adProxy.invoke(71013,
                                context, new LeaveAppDispatcher(listener));
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Static API only, so no instances.
     */
    private TorchAd() {
    }
}
