/*
 * Loads the core from a jar under the app's files directory with a DexClassLoader and wraps its
 * entry object in a TorchAdProxy, cached in a static field. It holds a monitor on
 * TorchAdProxy.class and a file lock while it decides which jar to use. A jar from the "tcore.jar"
 * asset is recopied when a stored size marks it stale. Otherwise a waiting newcore.jar is promoted
 * to finalcore.jar. If the class fails to load, the jar is deleted so the next call starts again
 * from the asset.
 */
package com.ak.torch.shell.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.shell.base.FileLocker;
import com.ak.torch.shell.base.TorchUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;

/**
 * des:内核加载
 */

public final class CoreLoader {

    private static Context appContext;
    private static Context hostContext;
    //当前sdk对应内核信息版本
    private static final String VERSION = "3.9";
    //内核memory
    private static TorchAdProxy coreProxy;
    //jar路径 data/data/包名/files/torch/core/[sdk_version]/
    private static String coreDir;
    private static String optDir;
    //finaljar
    private static File finalCoreJar;

    @Nullable
    public final static TorchAdProxy loadCoreProxy(Context context) {
        // Concurrent first calls wait here, and once coreProxy is set later calls return it
        // without touching files. A null result is not cached, so each later call runs the whole
        // sequence again.
        synchronized (TorchAdProxy.class) {
            if (coreProxy != null) {
                return coreProxy;
            }
            //写入配置信息
            hostContext = context;
            appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("torch_sdk_config", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("sdkv", VERSION).apply();
            //文件初始化
            try {
                coreDir = appContext.getFilesDir().getAbsolutePath() + File.separator
                        + "torch/core/" + VERSION + File.separator;
                optDir = appContext.getFilesDir().getAbsolutePath() + File.separator
                        + "torch/opt/" + VERSION + File.separator;
                TorchUtils.ensureDirectory(coreDir);
                TorchUtils.ensureDirectory(optDir);
                finalCoreJar = new File(coreDir + "finalcore.jar");
            } catch (Throwable e) {
                e.printStackTrace();
                TorchUtils.logDebugException("getCoreBridge initFiles Err", e);
                return null;
            }
            //打开锁
            FileLocker locker = openLocker();
            // If the lock cannot be taken in time, null is returned with coreProxy still unset, so
            // a later call retries.
            if (!locker.tryLockTimeWait(15000L, 50L)) {
                TorchUtils.logDebug("getCoreBridge tryLockTimeWait Err");
                return null;
            }
            //检查更新
            File newJar = new File(coreDir + "newcore.jar");
            boolean isContinue = false;
            // When stale, the jar and its stored size are cleared so the asset is copied fresh,
            // and any newcore.jar is left unused. If the delete fails, isContinue is false and the
            // call ends with null.
            if (isDefaultCoreStale()) {
                //表示需要使用assets里面的jar
                isContinue = deleteFinalJar();
            } else {
                //有新内核则替换
                if (newJar.exists()) {
                    // If finalcore.jar is still absent after this, the asset copy below fills it.
                    newJar.renameTo(finalCoreJar);
                }
                isContinue = true;
            }
            //最终检查
            if (isContinue && !finalCoreJar.exists()) {
                //复制默认的jar至指定目录
                try {
                    int length = TorchUtils.copyAssetToFile(hostContext, "tcore.jar", finalCoreJar);
                    // The stored length is what isDefaultCoreStale later compares with the asset,
                    // so the copy counts as current on the next load.
                    saveDefaultCoreSize(length);
                } catch (IOException e) {
                    e.printStackTrace();
                    TorchUtils.logDebugException("defJarToFinalJar Exception", e);
                }
            }
            //再次进行判断
            isContinue = isContinue && finalCoreJar.exists();
            if (isContinue) {
                try {
                    // The host's class loader is the parent, so shared types such as BridgeObject
                    // resolve to the host's classes and the cast below matches them.
                    DexClassLoader dexClassLoader = new DexClassLoader(finalCoreJar.getAbsolutePath(), optDir, null, hostContext.getClassLoader());
                    BridgeObject coreBridge = (BridgeObject) dexClassLoader.loadClass("com.ak.torch.core.Core").newInstance();
                    coreProxy = new TorchAdProxy(coreBridge);
                    TorchUtils.logInfo("getCoreBridge suc");
                } catch (Throwable e) {
                    e.printStackTrace();
                    TorchUtils.logDebugException("getCoreBridge loadBridge Err", e);
                    //加载失败则删除内核
                    deleteFinalJar();
                }
            } else {
                coreProxy = null;
            }

            locker.unlock();
            return coreProxy;
        }
    }

    /**
     * 获取文件锁
     */
    private static FileLocker openLocker() {
        File locker = new File(coreDir + "locker");
        if (!locker.exists()) {
            try {
                locker.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new FileLocker(locker.getAbsolutePath());
    }

    /**
     * 判断是否需要使用默认的jar
     */
    private static boolean isDefaultCoreStale() {
        // Stale means any of these: no size recorded (0, as after deleteFinalJar), a recorded size
        // different from the asset's current available(), or "default_core_switch" set to true.
        // Any exception, such as a missing asset, also counts as stale.
        try {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("torch_sdk_config", Context.MODE_PRIVATE);
            int loadedDefaultCoreSize = sharedPreferences.getInt("loadeddefaultcoresize_" + VERSION, 0);
            if (loadedDefaultCoreSize == 0) {
                return true;
            }
            if (loadedDefaultCoreSize != hostContext.getAssets().open("tcore.jar").available()) {
                return true;
            }
            return appContext.getSharedPreferences("torch_sdk_config", Context.MODE_PRIVATE).getBoolean("default_core_switch", false);
        } catch (Throwable e) {
            e.printStackTrace();
            TorchUtils.logDebugException("findFinalJar getDefaultCoreSize Err", e);
        }
        return true;
    }

    /**
     * 删除内核jar
     */
    private static boolean deleteFinalJar() {
        // The size is cleared before the delete, so even if the delete fails the next load sees
        // the default core as stale. Returns true when no jar exists.
        saveDefaultCoreSize(0);
        if (finalCoreJar.exists()) {
            return finalCoreJar.delete();
        }
        return true;
    }

    /**
     * 存储内核大小
     */
    private static void saveDefaultCoreSize(int length) {
        SharedPreferences preferences = appContext.getSharedPreferences("torch_sdk_config", Context.MODE_PRIVATE);
        preferences.edit().putInt("loadeddefaultcoresize_" + VERSION, length).apply();
    }

}
