/*
 * Queues web downloads, chiefly APK packages, by handing them to a bound download service over
 * AIDL, after checking URL rules, install records and network state. A caller gets one manager per
 * key from getInstance and calls enqueue. enqueue may launch an app that is already installed, ask
 * the user through a dialog or a Counselor, or go straight to startDownloadTask. startDownloadTask
 * turns the task into a Bundle, parks it in a shared pending list and schedules a post; posting
 * binds the service if needed, sends the pending Bundles with a status callback, then unbinds.
 * Status events from the service flow back through onReceiveEvent to the request's listeners and
 * update install records in RecordCache.
 */
package com.dalrira.lib.webdownloader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalrira.lib.dialog.DialogIconDisplay;
import com.dalrira.lib.dialog.DialogNormalDisplay;
import com.dalrira.lib.dialog.IDialogNormalOnClickCallback;
import com.dalrira.lib.utils.LOG;
import com.dalrira.lib.utils.NetworkUtils;
import com.dalrira.lib.utils.PackageUtils;
import com.dalrira.lib.utils.ResUtils;
import com.dalrira.lib.utils.TaskExecutor;
import com.dalrira.lib.utils.ThreadHandler;
import com.dalrira.lib.webdownloader.aidl.IWebDownloader;
import com.dalrira.lib.webdownloader.aidl.IWebDownloaderCallback;
import com.dalrira.lib.webdownloader.config.DownloadRule;
import com.dalrira.lib.webdownloader.download.RecordCache;
import com.dalrira.lib.webdownloader.inter.Counselor;
import com.dalrira.lib.webdownloader.inter.EventCallback;
import com.dalrira.lib.webdownloader.inter.StateChangedListener;
import com.dalrira.lib.webdownloader.service.WebDownloadService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from getInstance, one per key, because the constructor is private.
 */
@Keep
public class WebDownloaderManager {
    /**
     * Base retry delay; the n-th retry of a failed bind waits n times this value.
     */
    private static final long BIND_SERVICE_INTERVAL = 1000L;
    /**
     * Checked before each add, and removal happens only when the size is above this cap, so the
     * pending list can reach this value plus one.
     */
    private static final int MAX_HOLD_TASK_SIZE = 100;
    private static final String TAG = "WebDownloaderManager";

    /**
     * Set by init; lets tryInitBeforeWork build a default rule with no Request on first use.
     */
    private boolean mHasInitComplete;
    /**
     * Holds the Request and the URL rules; enqueue, startDownloadTask and onReceiveEvent
     * dereference it, so it must be set through init or tryInitBeforeWork first.
     */
    private DownloadRule mDownloadRule;
    /**
     * Proxy to the bound service; set in onServiceConnected and cleared after a successful post or
     * a disconnect, so null means pending tasks must wait for a new bind.
     */
    private IWebDownloader mService;
    /**
     * Status callback sent with each posted task; created lazily and dropped once the batch is
     * posted.
     */
    private IWebDownloaderCallback mCallback;
    /**
     * Created on the first bind attempt and reused by retries; cleared after unbinding, so the
     * next bind makes a fresh one.
     */
    private ServiceConnection mConnection;
    /**
     * Bundles waiting to be posted; every read and write of this list happens under LOCK.
     */
    private final List<Bundle> mDownloadTaskList;
    /**
     * Kept as a single object so removeEnqueue can cancel a scheduled retry before the next one is
     * scheduled.
     */
    private Runnable mBindServiceRunnable;
    private int mTryBindTimes; //尝试连接的次数
    /**
     * Retries allowed after the first failed bind, which gives at most five bind attempts in one
     * series.
     */
    private static final int MAX_BIND_SERVICE_TIMES = 4;

    private WebDownloaderManager() {
        mHasInitComplete = false;
        mDownloadTaskList = new ArrayList<>();
        mTryBindTimes = 0;
    }

    /**
     * Calling init again replaces the rule, so a later call with a Request supersedes the default
     * rule that tryInitBeforeWork made.
     */
    public void init(@NonNull Context context, Request request) {
        mDownloadRule = new DownloadRule(context, request);
        mHasInitComplete = true;
    }

    /**
     * Builds a default rule with a null Request when no init has run yet.
     */
    private void tryInitBeforeWork(Context context) {
        if (!mHasInitComplete) {
            init(context, null);
        }
    }

    public void tryRequestConfig(Context context, boolean alwaysRequest) {
        tryInitBeforeWork(context);
        mDownloadRule.tryRequestConfig(alwaysRequest);
    }

    /**
     * Returns null when there is no rule or no Request, and callbackEvent then drops the event
     * with a warning.
     */
    private EventCallback getEventCallback() {
        if (mDownloadRule != null) {
            Request request = mDownloadRule.getRequest();
            if (request == null) {
                return null;
            }

            return request.getEventCallback();
        }

        return null;
    }

    private StateChangedListener getStateChangedListener() {
        if (mDownloadRule != null) {
            Request request = mDownloadRule.getRequest();
            if (request == null) {
                return null;
            }

            return request.getStateChangedListener();
        }

        return null;
    }

    private void callbackEvent(int eventStatus, String eventName, HashMap eventMap) {
        EventCallback callback = getEventCallback();
        if (callback == null) {
            LOG.w(TAG, "Event can't callback because callback is null.");
            return;
        }

        callback.onEvent(eventStatus, eventName, eventMap);
    }

    private void onStateChanged(String url, String pkgName, int errorCode, String eventName, HashMap eventMap) {
        StateChangedListener listener = getStateChangedListener();
        if (listener == null) {
            LOG.d(TAG, "State can't notify because listener is null.");
            return;
        }

        listener.onStateChanged(url, pkgName, errorCode, eventName, eventMap);
    }

    /**
     * Fans out every status event. The event callback gets only events that have a name, while the
     * state listener gets all of them, together with the owner the rule maps the URL to.
     */
    private void onReceiveEvent(String url, int eventStatus, String eventName, HashMap eventMap) {
        if (!TextUtils.isEmpty(eventName)) {
            callbackEvent(eventStatus, eventName, eventMap);
        }

        onStateChanged(url, mDownloadRule.getUrlOwner(url), eventStatus, eventName, eventMap);
    }

    /**
     * Returns the manager stored for uuid and creates it on the first request; null and empty keys
     * share one instance under the empty key. Class-level synchronization stops two callers from
     * creating two managers for the same key.
     */
    @NonNull
    public static synchronized WebDownloaderManager getInstance(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            uuid = "";
        }

        WebDownloaderManager manager = sInstances.get(uuid);
        if (manager == null) {
            manager = new WebDownloaderManager();
            sInstances.put(uuid, manager);
        }

        return manager;
    }

    /**
     * Managers are never removed, so each distinct key keeps its manager for the life of the
     * process.
     */
    private static final Map<String, WebDownloaderManager> sInstances = new HashMap<>();

    /**
     * Static, so this one lock guards the pending lists and service fields of every manager
     * instance.
     */
    private static final Object LOCK = new Object();

    /**
     * Makes one bind attempt and, if the bind is refused, schedules itself again with a growing
     * delay. Example: failures at counts 0, 1, 2 and 3 schedule retries after 1000, 2000, 3000 and
     * 4000 ms; a fifth failure, with the count at 4, logs an error and resets. A true result only
     * means the bind was accepted, and the proxy arrives later in onServiceConnected.
     */
    private void onBindService(final Context context) {
        LOG.d(TAG, "onBindService() start. bindTimes: " + mTryBindTimes);

        Intent intent = new Intent(context, WebDownloadService.class);
        intent.setAction("com.dalrira.lib.webdownloader.download");

        // Reusing the existing connection keeps retries from registering several connections for
        // one bind.
        if (null == mConnection) {
            mConnection = new DownloaderServiceConnection(context);
        }

        boolean success = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!success && mTryBindTimes < MAX_BIND_SERVICE_TIMES) {
            mTryBindTimes++;

            if (mBindServiceRunnable == null) {
                mBindServiceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onBindService(context);
                    }
                };
            }

            TaskExecutor.removeEnqueue(mBindServiceRunnable); //确保多次尝试绑定销毁服务时，同一时间只有一个计划任务。
            TaskExecutor.enqueueDelay(mBindServiceRunnable, mTryBindTimes * BIND_SERVICE_INTERVAL);
        } else {
            if (success) {
                LOG.i(TAG, "tryBindService success: " + success + ", tryTimes: " + mTryBindTimes);
            } else {
                LOG.e(TAG, "tryBindService too many times: " + mTryBindTimes);
            }

            // Clearing the runnable and the count on either outcome lets the next tryBindService
            // start a fresh series.
            mBindServiceRunnable = null;
            mTryBindTimes = 0;
        }
    }

    /**
     * The count is reset inside the queued task, so a new series starts again from the shortest
     * delay.
     */
    private synchronized void tryBindService(final Context context) {
        LOG.d(TAG, "tryBindService() start.");

        TaskExecutor.enqueue(new Runnable() {
            @Override
            public void run() {
                mTryBindTimes = 0;
                onBindService(context);
            }
        });
    }

    /**
     * With a proxy, it copies the pending list under LOCK so that the remote calls run outside the
     * lock. It then sends each Bundle, unbinds and clears the service fields, so the next task
     * binds anew. Without a proxy, or on any exception, it asks for a new bind, and
     * onServiceConnected schedules this method again.
     */
    private void onPostDownloadTask(Context context) {
        LOG.d(TAG, "tryPostDownloadTask() start");

        // The local copy keeps the loop on one proxy even if a disconnect clears mService in the
        // meantime.
        IWebDownloader service = mService;
        boolean postSuccess = false;

        if (service != null) {
            List<Bundle> postTasks = null;
            try {
                if (mCallback == null) {
                    mCallback = new DownloaderCallback();
                }

                // Tasks added after this snapshot stay in the list and are sent after the next
                // bind.
                List<Bundle> tasks = new ArrayList<>();
                synchronized (LOCK) {
                    tasks.addAll(mDownloadTaskList);
                }

                for (Bundle args : tasks) {
                    LOG.d(TAG, "post download task.");
                    service.enqueue("com.dalrira.lib.webdownloader.download", args, mCallback);

                    if (postTasks == null) {
                        postTasks = new ArrayList<>();
                    }
                    postTasks.add(args);
                }

                context.unbindService(mConnection);
                synchronized (LOCK) {
                    mService = null;
                    mConnection = null;
                    mCallback = null;
                }

                postSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when a remote call fails part-way, so bundles already sent are removed
                // and not sent twice on the retry, while unsent ones stay pending.
                if (postTasks != null) {
                    synchronized (LOCK) {
                        mDownloadTaskList.removeAll(postTasks);
                    }
                }
            }
        }

        if (!postSuccess) {
            tryBindService(context);
        }
    }

    //如果下载过程中的下载器无法连接，则缓存。等待下次连接后自动尝试投放。
    private void tryPostDownloadTask(final Context context) {
        // Both startDownloadTask and onServiceConnected schedule posts through here, by handing
        // onPostDownloadTask to TaskExecutor.
        TaskExecutor.enqueue(new Runnable() {
            @Override
            public void run() {
                onPostDownloadTask(context);
            }
        });
   }

    /**
     * Receives status updates from the service for the tasks posted with it.
     */
    private class DownloaderCallback extends IWebDownloaderCallback.Stub {

        /**
         * Copies the remote map into a HashMap, or uses an empty one when the map is null, and
         * forwards it. It then updates the RecordCache entry for the URL: status 41 stores the
         * PkgName value, and 44 or 47 mark the package installed. enqueue later reads these
         * records to launch the app instead of downloading it again.
         */
        @Override
        public void statusChanged(String url, int errorCode, String eventName, Map map) throws RemoteException {
            HashMap eventMap = new HashMap();
            if (map != null) {
                eventMap.putAll(map);
            }

            onReceiveEvent(url, errorCode, eventName, eventMap);

            if (errorCode == 41) { //记录安装包名
                String pkgName = String.valueOf(map.get("PkgName"));
                RecordCache.getInstance().getOrGenerateRecorder(url).setPkgName(pkgName);
                LOG.d(TAG, "Record state installing, pkgName: " + pkgName + ", url: " + url);
            } else if (errorCode == 44 || errorCode == 47) { //记录已安装完成
                RecordCache.getInstance().getOrGenerateRecorder(url).setHasInstalled(true);
                LOG.d(TAG, "Record state install finished, url: " + url);
            }
        }
    }

    /**
     * Keeps the Context of the bind that created it and uses it for the post once connected.
     */
    private class DownloaderServiceConnection implements ServiceConnection {

        private Context mContext;

        private DownloaderServiceConnection(Context context) {
            mContext = context;
        }

        /**
         * Sets the proxy under LOCK and schedules a post of all pending tasks.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LOG.d(TAG, "onServiceConnected() componentName: " + componentName);

            synchronized (LOCK) {
                try {
                    mService = IWebDownloader.Stub.asInterface(iBinder);

                    tryPostDownloadTask(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Drops only the proxy; the connection object stays, so the next post finds no service and
         * binds again.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOG.d(TAG, "onServiceDisconnected() componentName: " + componentName);

            synchronized (LOCK) {
                mService = null;
            }
        }
    }

    /**
     * Reports, with status 22, that the permit dialog is about to show, along with the network
     * flag the caller chose.
     */
    private void reportShowPermit(String url, String netType) {
        HashMap eventMap = new HashMap();
        eventMap.put("DownloadUrl", url);
        eventMap.put("Net", netType);
        onReceiveEvent(url, 22, "DOWNLOAD_PERMIT", eventMap);
    }

    /**
     * Reports a cancelled download with status 23; the reason names the path that cancelled it:
     * NoNet, NoWifi, User or User2.
     */
    private void reportCancel(String url, String reason) {
        HashMap eventMap = new HashMap();
        eventMap.put("DownloadUrl", url);
        eventMap.put("Reason", reason);
        onReceiveEvent(url, 23, "DOWNLOAD_CANCEL", eventMap);
    }

    /**
     * Formats a byte count with two decimals in the largest unit it reaches. Examples: 1536 gives
     * 1.50KB, 5242880 gives 5.00MB, 500 gives 500B, and zero or a negative size gives 0B.
     */
    private String getNetFileSizeDescription(long size) {
        StringBuffer description = new StringBuffer();
        DecimalFormat format = new DecimalFormat("###.00");

        if (size >= 1024 * 1024 * 1024L) {
            double i = (size / (1024 * 1024 * 1024.0));
            description.append(format.format(i)).append("GB");
        } else if (size >= 1024 * 1024L) {
            double i = (size / (1024 * 1024.0));
            description.append(format.format(i)).append("MB");
        } else if (size >= 1024L) {
            double i = (size / 1024.0);
            description.append(format.format(i)).append("KB");
        } else if (size < 1024L) {
            if (size <= 0) {
                description.append("0B");
            } else {
                description.append((int) size).append("B");
            }
        }

        return description.toString();
    }

    /**
     * Returns false when the task is rejected. True means the app was launched, the download was
     * started, the choice was handed to a dialog or a Counselor, or, without network, a no-network
     * notice was given.
     */
    public boolean enqueue(final Context context, DownloadTask downloadTask) {
        tryInitBeforeWork(context);

        // Cache trimming runs on every call, even for tasks rejected just below.
        RecordCache.getInstance().tryFreeCaches();

        if (downloadTask == null) {
            LOG.d(TAG, "enqueue failed because of task is null.");
            return false;
        }

        final String url = downloadTask.getUrl();
        if (TextUtils.isEmpty(url)) {
            LOG.d(TAG, "enqueue failed because of url is empty.");
            return false;
        }

        if (!mDownloadRule.isDownloadEnable(url)) {
            LOG.d(TAG, "enqueue failed with unsupported url: " + url);
            return false;
        }

        LOG.d(TAG, "enqueue success. url: " + url);

        // The enqueue event fires before the install-record and network checks, so it is reported
        // even for tasks that end up launched or cancelled.
        HashMap eventMap = new HashMap();
        eventMap.put("DownloadUrl", url);
        onReceiveEvent(url, 22, "DOWNLOAD_ENQUEUE", eventMap);

        RecordCache.RecorderEntity existRecord = RecordCache.getInstance().getExistRecorder(url);
        if (existRecord != null) {
            String pkgName = existRecord.getPkgName();
            if (!TextUtils.isEmpty(pkgName)) {
                // Without cover install, any installed copy is launched. With cover install, the
                // app is launched only if this cache's record saw it installed, so an app
                // installed some other way is downloaded again. If launching fails, the flow falls
                // through to the download checks.
                boolean freeInstall = !mDownloadRule.isCoverInstall();
                boolean launchSuccess = freeInstall && PackageUtils.isPkgInstalled(context, pkgName);

                if (launchSuccess) {
                    if (PackageUtils.launchPkg(context, pkgName)) { //避免弹出提示框，即使安装过了又触发下载
                        return true;
                    }
                } else { //避免已不存在的安装包又弹窗下载提示而导致数据流量浪费
                    launchSuccess = !freeInstall && existRecord.hasInstalled()
                            && PackageUtils.isPkgInstalled(context, pkgName);
                    if (launchSuccess && PackageUtils.launchPkg(context, pkgName)) {
                        return true;
                    }
                }
            }
        }

        // Without network the task is never queued. An Activity gets an information dialog and
        // other contexts defer to the task's no-network Counselor; the method still returns true
        // unless no Counselor exists.
        boolean connected = NetworkUtils.isNetworkConnected(context);
        if (!connected) {
            reportCancel(url, "NoNet");

            if (context instanceof Activity) {
                DialogNormalDisplay dialog = new DialogNormalDisplay();
                dialog.showDialog(context,
                        ResUtils.getString(context, R.string.web_download_tips_download_start),
                        ResUtils.getString(context, R.string.web_download_tips_download_no_net),
                        null,
                        ResUtils.getString(context, R.string.web_download_tips_download_ok),
                        false, true, null);
            } else {
                Counselor counselor = downloadTask.getNoNetCounselor();
                if (counselor != null) {
                    counselor.post(null);
                } else {
                    return false;
                }
            }
        } else {
            // The task's own permit setting overrides the rule's only when the task marks it
            // valid; wifiOnly below follows the same pattern.
            boolean needPermit = mDownloadRule.isDownloadPermitNeeded();
            if (downloadTask.isDownloadPermitValid()) {
                needPermit = downloadTask.isDownloadPermitNeeded();
            }

            if (needPermit) {
                // Any exception while building the permit dialog makes enqueue return false.
                try {
                    if (!"application/vnd.android.package-archive".equals(downloadTask.getMimetype())) { //目前只识别为安装包的情况
                        return false;
                    }

                    //文件命名策略：从url中截取最后一个名字；如果下载链接不是安装包，不会走到这一步
                    String[] urlItems = url.split("/");
                    // Example: a URL ending in /files/app.apk gives app.apk, while one ending in
                    // /get?id=7 gives a name without .apk and falls back to the header.
                    String fileName = urlItems[urlItems.length - 1];
                    if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".apk")) {
                        //文件命名策略：从url中无法获取一个有效的文件名, 则从content-disposition的filename中获取
                        LOG.d(TAG, "couldn't get file from url. ");

                        fileName = null;
                    }

                    if (TextUtils.isEmpty(fileName)) {
                        try {
                            String contentDisposition = downloadTask.getContentDisposition();
                            if (TextUtils.isEmpty(contentDisposition)) {
                                LOG.d(TAG, "couldn't get file from content-disposition. " + contentDisposition);
                            } else {
                                // Takes the text between the first and last double quote, so
                                // filename="app.apk" gives app.apk. Without quotes, substring gets
                                // 0 and -1 and throws, and the catch leaves the name empty.
                                int firstPos = contentDisposition.indexOf('"') + 1;
                                int lastPos = contentDisposition.lastIndexOf("\"");
                                fileName = contentDisposition.substring(firstPos, lastPos);
                            }
                        } catch (Exception e) {
                            LOG.d(TAG, "couldn't get file from content-disposition. " + downloadTask.getContentDisposition());
                        }
                    }

                    // A fixed placeholder ensures the dialog always has a name to show.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = "未知";
                    }

                    boolean wifiOnly = mDownloadRule.isWifiOnly();
                    if (downloadTask.isNetworkTypeValid()) {
                        wifiOnly = downloadTask.isWifiOnly();
                    }

                    // Network type is 2 for wifi-only and 1 otherwise; each confirm path sets it
                    // to 3 when the user agrees to download without Wi-Fi.
                    downloadTask.setNetworkType(wifiOnly ? 2 : 1);
                    // The data-usage tip and the net flag 1 appear only when Wi-Fi is required but
                    // not connected.
                    final boolean showNoWifi = wifiOnly && !NetworkUtils.isWifiConnected(context);
                    String dataTip = null;

                    reportShowPermit(url, showNoWifi ? "1" : "2");

                    DialogIconDisplay dialog = new DialogIconDisplay();
                    int icon = R.drawable.wd_apk_icon;
                    String title = ResUtils.getString(context, R.string.web_download_tips_permit_title);
                    String fileSizeDes = getNetFileSizeDescription(downloadTask.getContentLength());
                    if (showNoWifi) {
                        dataTip = ResUtils.getString(context, R.string.web_download_tips_permit_data);
                    }
                    String cancel = ResUtils.getString(context, android.R.string.no);
                    String confirm = ResUtils.getString(context, R.string.web_download_tips_permit_download_continue);

                    dialog.showDialog(context, icon, title, fileName, fileSizeDes, dataTip, cancel, confirm, false, true, new IDialogNormalOnClickCallback() {
                        @Override
                        public void clickCallback(boolean confirm) {
                            if (confirm) {
                                if (showNoWifi) {
                                    downloadTask.setNetworkType(3);
                                }

                                startDownloadTask(context, downloadTask);
                            } else {
                                reportCancel(downloadTask.getUrl(), "User2");
                            }
                        }
                    });

                    // True means the dialog was shown; the download starts only if the user
                    // confirms.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            // Path without a permit dialog: the download starts at once when Wi-Fi is connected or
            // not required. Otherwise the choice goes to an Activity dialog or to the task's
            // no-Wi-Fi Counselor.
            boolean wifiOnly = mDownloadRule.isWifiOnly();
            if (downloadTask.isNetworkTypeValid()) {
                wifiOnly = downloadTask.isWifiOnly();
            }

            downloadTask.setNetworkType(wifiOnly ? 2 : 1);

            boolean continueProcess = true;
            if (wifiOnly) {
                boolean wifiConnected = NetworkUtils.isWifiConnected(context);
                if (!wifiConnected) {
                    continueProcess = false;

                    if (context instanceof Activity) {
                        DialogNormalDisplay dialog = new DialogNormalDisplay();
                        String title = ResUtils.getString(context, R.string.web_download_tips_download_title);
                        String tip = ResUtils.getString(context, R.string.web_download_tips_download_no_wifi);
                        String cancel = ResUtils.getString(context, android.R.string.no);
                        String confirm = ResUtils.getString(context, R.string.web_download_tips_download_continue);

                        dialog.showDialog(context, title, tip, cancel, confirm, false, true, new IDialogNormalOnClickCallback() {
                            @Override
                            public void clickCallback(boolean confirm) {
                                if (confirm) {
                                    downloadTask.setNetworkType(3);
                                    startDownloadTask(context, downloadTask);
                                } else {
                                    reportCancel(downloadTask.getUrl(), "User");
                                }
                            }
                        });
                    } else {
                        Counselor counselor = downloadTask.getNoWifiCounselor();
                        if (counselor == null) {
                            LOG.w(TAG, "pls tell me what to do while wifi only and no wifi connected.");

                            reportCancel(downloadTask.getUrl(), "NoWifi");
                            return false;
                        } else {
                            counselor.post(new Counselor.Callback() {
                                @Override
                                public void receiveEvent(Bundle bundle) {
                                    // A reply without a Confirm key counts as consent.
                                    boolean confirm = bundle.getBoolean("Confirm", true);
                                    if (confirm) {
                                        downloadTask.setNetworkType(3);
                                        startDownloadTask(context, downloadTask);
                                    } else {
                                        reportCancel(downloadTask.getUrl(), "User");
                                    }
                                }
                            });
                        }
                    }
                } else {
                    continueProcess = true;
                }
            }

            if (continueProcess) {
                startDownloadTask(context, downloadTask);
            }
        }

        return true;
    }

    /**
     * Shows a start toast on the UI thread, then builds the Bundle from the task plus the rule's
     * flags for this URL. It appends the Bundle to the pending list and schedules a post.
     */
    private void startDownloadTask(final Context context, DownloadTask downloadTask) {
        ThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.web_download_tips_download_start, Toast.LENGTH_SHORT).show();
            }
        });

        String url = downloadTask.getUrl();
        Bundle bundle = new Bundle();
        downloadTask.addToBundle(bundle);
        bundle.putBoolean("silentPorter", mDownloadRule.isSilentPorter(url));
        bundle.putBoolean("coverInstall", mDownloadRule.isCoverInstall());
        bundle.putBoolean("autoDelete", mDownloadRule.isAutoDelete());
        bundle.putBoolean("autoOpen", mDownloadRule.isAutoOpen(url));

        synchronized (LOCK) {
            // Evicts the oldest pending task once the list passes the cap: at 101 entries one is
            // dropped before the add, so the list peaks at 101.
            if (mDownloadTaskList.size() > MAX_HOLD_TASK_SIZE) {
                LOG.e(TAG, "too much task exist!!!");

                mDownloadTaskList.remove(0);
            }

            mDownloadTaskList.add(bundle);
        }

        // Every call schedules its own post. When several are queued, the first can send all
        // pending bundles and unbind, and the later ones find mService cleared and bind again.
        tryPostDownloadTask(context);
    }
}
