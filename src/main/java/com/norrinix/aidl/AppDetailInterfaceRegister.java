/*
 * Keeps, inside the service process, the binder interfaces that other processes register, keyed by
 * process name. init derives the two process names whose registrations are ignored. register
 * stores each accepted binder and records its process name once, in arrival order.
 * getFirstInterface and getInterfaces then hand the stored binders to code that needs to call into
 * those processes. init must run before register for the exclusion check to match real process
 * names.
 */
package com.norrinix.aidl;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.norrinix.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppDetailInterfaceRegister extends IAppDetailInterfaceRegister.Stub {
    private static final String TAG = "AppDetailInterfaceRegister";

    private Context mContext;
    private static AppDetailInterfaceRegister mInstance;

    /**
     * Set by init; for a package "com.example" these become "com.example.webview" and
     * "com.example:filedownloader".
     */
    private static String PROCESS_NAME_WEBVIEW;
    private static String PROCESS_NAME_FILE_DOWNLOADER;
    // 进程名到已注册接口的映射
    private Map<String, IAppDetailInterface> interfaceMap = new ConcurrentHashMap<>();
    // 记录已注册的进程名
    private List<String> processNameList = new ArrayList<>();

    public static AppDetailInterfaceRegister getInstance(){
        if (mInstance == null) {
            mInstance = new AppDetailInterfaceRegister();
        }

        return mInstance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        mContext = context;
        String packageName = mContext.getPackageName();
        PROCESS_NAME_WEBVIEW = packageName + ".webview";
        PROCESS_NAME_FILE_DOWNLOADER = packageName + ":" + "filedownloader";
    }

    /**
     * 注册接口，方便通知事件
     */
    @Override
    public void register(String processName,
                         IAppDetailInterface appDetailInterface) throws RemoteException {
        Logger.info(TAG, "register. processName:" + processName + " appDetailInterface:" + appDetailInterface);

        // 忽略webview进程和filedownloader进程
        if (TextUtils.equals(PROCESS_NAME_WEBVIEW, processName) || TextUtils.equals(PROCESS_NAME_FILE_DOWNLOADER, processName)) {
            return;
        }

        // A repeated registration from the same process replaces the earlier binder, while the
        // list below keeps that process at its original position.
        interfaceMap.put(processName, appDetailInterface);
        if (!processNameList.contains(processName)) {
            Logger.info(TAG, "register. add processName:" + processName);
            processNameList.add(processName);
        } else {
            Logger.info(TAG, "register. already exist in process name list. processName:" + processName);
        }
    }

    /**
     * 获取进程名列表中的第一个引用
     */
    public IAppDetailInterface getFirstInterface() {
        // List order decides which process counts as first: it is the one whose first registration
        // arrived earliest, and the result is null when nothing is registered.
        if (!processNameList.isEmpty()) {
            String firstProcessName = processNameList.get(0);
            Logger.debug(TAG, "getFirstInterface. firstProcessName:" + firstProcessName);
            return interfaceMap.get(firstProcessName);
        }
        return null;
    }

    /**
     * 获取所有引用
     */
    public List<IAppDetailInterface> getInterfaces() {

        // Builds a fresh list on each call from the map's values; its order follows the map's key
        // iteration, not registration order, and it is empty when nothing is registered.
        List<IAppDetailInterface> appDetailInterfaceList = new ArrayList<>();
        IAppDetailInterface appDetailInterface = null;
        for (String key : interfaceMap.keySet()) {
            appDetailInterface = interfaceMap.get(key);
            appDetailInterfaceList.add(appDetailInterface);//将map中存的值存入到 appDetailInterfaceList中
        }
        return appDetailInterfaceList;
    }
}
