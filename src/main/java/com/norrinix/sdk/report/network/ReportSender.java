/*
 * Turns stored or live report JSON into POST bodies and pushes them through the upload channels
 * that initProtocols builds from the configured protocol string. sendToProtocols is the single
 * path for both kinds of report. It holds the class lock, fills the header via fillHeader, and
 * tries each channel in order until one succeeds, saving the failing channel's id and message so
 * the next attempt can report them. sendNextPackage drains local storage one package at a time,
 * and realtimeUpload sends one object while the report store is locked. The channel list,
 * appContext and the last Android ID are static and shared, so initProtocols must run first.
 */
package com.norrinix.sdk.report.network;

import android.content.Context;

import com.norrinix.sdk.qhdeviceid.QHDevice;
import com.norrinix.sdk.report.QHConfig;
import com.norrinix.sdk.report.QHStatAgent;
import com.norrinix.sdk.report.common.ReportConfig;
import com.norrinix.sdk.report.common.ReportLog;
import com.norrinix.sdk.report.common.ReportPrefs;
import com.norrinix.sdk.report.common.ReportStore;
import com.norrinix.sdk.report.common.HeaderBuilder;
import com.norrinix.sdk.report.common.JsonUtils;
import com.norrinix.sdk.report.common.KeyValueStore;
import com.norrinix.sdk.report.common.SendRecord;
import com.norrinix.sdk.report.presend.PreSendTask;
import com.norrinix.sdk.report.storage.DataStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 数据上报服务
 */
public class ReportSender {
    /**
     * Set to false by HttpUploadChannel after its first successful post, after which uploads go to
     * the secondary URL.
     */
    public static boolean useMainUrl = true;
    private static List<UploadChannel> protocols = new ArrayList<UploadChannel>();
    /**
     * Set by fillHeader only when it adds an aid to the header, otherwise reset to null; after a
     * success, sendToProtocols uses it to save LastSendTime and LastAID.
     */
    private static String androidID = null;
    private static Context appContext;

    public static long getSendTimes(Context context, String key) {
        try {
            return ReportConfig.getSendTimes(context, key);
        } catch (Exception E) {
            ReportLog.logError("Network", "", E);
            // A failed read counts as 1 instead of aborting header filling.
            return 1;
        }
    }

    /**
     * Synchronized so that two concurrent senders cannot read the same count and both write count
     * plus one.
     */
    public static synchronized void incrementSendTimes(Context context, String key) {
        long times = ReportConfig.getSendTimes(context, key) + 1;
        ReportLog.log("Network", times + "--------------ttimes加了1");
        ReportConfig.setSendTimes(context, times, key);
    }

    /**
     * 初始化上传协议
     */
    public static void initProtocols(Context context) {
        // Each of the first ten characters is a channel digit, and only "1" makes a channel. For
        // "1", index 0 adds the HTTP singleton, index 1 throws inside createProtocol and yields
        // null, and later indexes are past the end, giving one channel. "11" would add the same
        // instance twice. Calling this again appends more, so callers check hasProtocols first.
        String protocol = "" + ReportConfig.getProtocols(context);
        for (int i = 0; i < 10; i++) {
            UploadChannel createProtocol = createProtocol(context, protocol, i);
            if (createProtocol != null) {
                protocols.add(createProtocol);
            }
        }
        ReportLog.log("Network", "共有" + protocols.size() + "个协议");
        // fillHeader also sets this if it is still null.
        appContext = context.getApplicationContext();
    }

    private static UploadChannel createProtocol(Context context, String protocol, int i) {
        if (protocol == null) {
            return null;
        }
        if (protocol.length() < i) {
            return null;
        }
        try {
            // Non-digit characters and an index equal to the length throw here and are swallowed,
            // skipping that position.
            Integer networkId = Integer.parseInt(protocol.substring(i, i + 1));
            if (networkId.intValue() == 1) {
                return HttpUploadChannel.getInstance(networkId.intValue());
            }
        } catch (Throwable th) {
        }
        return null;
    }

    public static boolean hasProtocols() {
        return protocols.size() != 0;
    }

    static String buildPostData(JSONObject jsonObject) throws Exception {
        String jsonString = jsonObject.toString();
        ReportLog.log("sendData", jsonString);
        // The body is form style: a fixed p field plus the encoded JSON as content.
        String str = "p=" + "sdk" + "&content=" + ReportLog.encode(jsonString);
        ReportLog.log("sendData", str);
        return str;
    }

    /**
     * 数据封装
     */
    public static JSONObject fillHeader(Context context, JSONObject data) throws Exception {
        if (context == null) {
            return data;
        }
        if (data == null) {
            return data;
        }
        String appKey;
        JSONObject header;
        try {
            appKey = ReportLog.getAppKey(context);
            boolean hasException = data.has("exception");
            JSONObject headerCandidate;
            JSONObject existingHeader;
            // An existing header that carries k supplies the app key, overriding the one from
            // config.
            if (data.has("header")) {
                headerCandidate = data.getJSONObject("header");
            } else {
                headerCandidate = null;
            }
            if (headerCandidate == null || !headerCandidate.has("k")) {
                existingHeader = headerCandidate;
            } else {
                appKey = headerCandidate.getString("k");
                existingHeader = headerCandidate;
            }
            // Without a header, one is built and marked noH=1; an existing header goes through
            // HeaderBuilder.complete only for exception reports.
            if (existingHeader == null) {
                headerCandidate = HeaderBuilder.build(context, appKey, hasException);
                JsonUtils.put(headerCandidate, "noH", "1");
                if (headerCandidate != null) {
                    data.put("header", headerCandidate);
                }
            } else {
                headerCandidate = existingHeader;
                if (hasException) {
                    HeaderBuilder.complete(context, appKey, existingHeader);
                    headerCandidate = existingHeader;
                }
            }
            if (headerCandidate == null) {
                header = existingHeader;
            } else {
                header = headerCandidate;
            }
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            try {
                // tt carries the send count stored for this app key, and cpi carries the process
                // name and thread id joined by an underscore. If the header lacks k, this block
                // throws, neither field is added, and the error is reported when flag 2 is set.
                String key = header.getString("k");
                String processInfo = ReportLog.getProcessName(android.os.Process.myPid())
                    + "_"
                    + Thread.currentThread()
                    .getId();
                header.put("tt",
                    getSendTimes(appContext, key));
                JsonUtils.put(header,
                    "cpi",
                    processInfo);
            } catch (Throwable th) {
                if (ReportLog.hasFlag(ReportConfig.getFlags(appContext), 2)) {
                    QHStatAgent.onError(appContext,
                        ReportLog.getStackTraceString(th),
                        "dcsdk");
                }
                ReportLog.logError("Network", "", th);
            }
            // Android ID fields are added only when SendRecord.isExpired reports LastSendTime
            // older than 7200. The field "if" is 1 when the ID differs from the one saved after
            // the last successful send.
            if (SendRecord.isExpired(appContext,
                SendRecord.SendKey.LastSendTime.name(),
                7200L)) {
                androidID = QHDevice.getDeviceId(appContext,
                    QHDevice.DataType.AndroidID);
                JsonUtils.put(header,
                    "aid",
                    androidID);
                JsonUtils.put(header,
                    "if",
                    androidID.equalsIgnoreCase(ReportPrefs.getString(appContext,
                        "LastAID",
                        "")) ? 0 : 1);
            } else {
                androidID = null;
            }
            // With flag 0 set, LIP carries the last upload host address that HttpUploadChannel
            // saved.
            if (ReportLog.hasFlag(ReportConfig.getFlags(appContext), 0)) {
                JsonUtils.put(header,
                    "LIP",
                    KeyValueStore.getString(appContext, "LastIP", null));
            }
        } catch (Throwable th2) {
            if (ReportLog.hasFlag(ReportConfig.getFlags(appContext), 2)) {
                QHStatAgent.onError(appContext,
                    ReportLog.getStackTraceString(th2),
                    "dcsdk");
            }
        }
        // Data is returned even after a failure, possibly with a partial header.
        return data;
    }

    public static void sendNextPackage() {
        ReportLog.log("Network", "get next Package");
        // Counts failed deletions after sends over the whole run and is never reset, so the third
        // one wipes all stored data.
        int i = 0;
        while (true) {
            byte[] data = DataStorage.readNext(appContext);
            // An empty read means nothing is left to send.
            if (data.length <= 0) {
                return;
            }
            JSONObject jsonObject;
            try {
                String content = ReportLog.decode(data);
                // Empty objects and unreadable packages are deleted so that they cannot block the
                // queue.
                if (content.equals("{}")) {
                    DataStorage.deleteCurrent(appContext);
                    continue;
                }
                jsonObject = new JSONObject(content);
                ReportLog.log("QHStatAgent", "FileData: " + jsonObject.toString());
            } catch (Throwable th) {
                ReportLog.log("QHStatAgent", ReportLog.dump(data));
                ReportLog.logError("Network", "", th);
                DataStorage.deleteCurrent(appContext);
                if (ReportLog.hasFlag(ReportConfig.getFlags(appContext), 2)) {
                    QHStatAgent.onError(appContext,
                        ReportLog.getStackTraceString(th),
                        "dcsdk");
                }
                continue;
            }
            try {
                boolean sendToProtocols = sendToProtocols(appContext, jsonObject);
                QHStatAgent.setUploadFailed(!sendToProtocols);
                // Performance level 2 drops the package even when sending failed. Otherwise a
                // failed send leaves it stored and the loop stops, keeping it for the next flush.
                if (sendToProtocols || QHConfig.isPerformanceLevel(2)) {
                    if (DataStorage.deleteCurrent(appContext)) {
                        continue;
                    }
                    ReportLog.log("Network",
                        "上报成功，删除数据失败，失败次数为：" + (i + 1));
                    i++;
                    if (i < 3) {
                        continue;
                    }
                    ReportLog.log("Network",
                        "连续上报失败3次，删除文件");
                    DataStorage.deleteAll(appContext);
                }
            } catch (Throwable th2) {
                ReportLog.logError("Network",
                    "Got exception while trying to submit event data: " + jsonObject.toString(),
                    th2);
                QHStatAgent.setUploadFailed(true);
            }
            // Reached after a failed send, a send exception or the wipe, ending this drain.
            return;
        }
    }

    public static void flushStored() {
        sendNextPackage();
    }

    public static boolean realtimeUpload(Context context, JSONObject data) {
        ReportLog.log("QHStatAgent", "实时上报");
        // The store lock is held for the whole send and is always released and closed, even when
        // sending throws.
        ReportStore store = ReportStore.open(appContext, "report");
        try {
            store.lock();
            return sendToProtocols(context, data);
        } catch (Throwable th) {
            ReportLog.logError("Network", "", th);
            return false;
        } finally {
            store.unlock();
            store.close();
        }
    }

    private synchronized static boolean sendToProtocols(Context context, JSONObject data) {
        boolean success = false;
        // Concurrent calls run one at a time, which keeps the shared androidID consistent between
        // fillHeader and the success handling.
        synchronized (ReportSender.class) {
            if (!hasProtocols()) {
                ReportLog.warn("Network", "网络接口尚未初始化！");
            } else {
                try {
                    // Pre-send work runs first, and its failure does not stop the upload.
                    PreSendTask.run(appContext);
                } catch (Throwable th) {
                    ReportLog.logError("Network", "", th);
                }
                try {
                    JSONObject fillHeader = fillHeader(context,
                        data);
                    for (UploadChannel uploadChannel : protocols) {
                        if (uploadChannel != null) {
                            ReportLog.log("Network", "NetworkId:" + uploadChannel.getId());
                            try {
                                // A previous failure is reported in the header as pp, the channel
                                // id, and er, its message. Colons, quotes, commas and brackets in
                                // the message are swapped for full-width forms, e.g. "a:b,[c]"
                                // becomes "a：b，【c】".
                                long lastProtocolId = KeyValueStore.getLong(context, "Network_PP", 0L);
                                if (lastProtocolId > 0) {
                                    JsonUtils.putNested(fillHeader,
                                        "header",
                                        "pp",
                                        Long.valueOf(lastProtocolId));
                                    String errorMessage = KeyValueStore.getString(context, "Network_ER", null);
                                    if (errorMessage != null) {
                                        errorMessage = errorMessage.replace(":", "：").replace("\"", "“").replace(",", "，").replace("[", "【").replace("]", "】");
                                    }
                                    JsonUtils.putNested(fillHeader,
                                        "header",
                                        "er",
                                        errorMessage);
                                }
                                // The body is rebuilt for each channel, so the pp and er just set
                                // are included.
                                UploadResult upload = uploadChannel.upload(context,
                                    buildPostData(fillHeader));
                                ReportLog.log("Network", upload.getSuccess() + "-----------");
                                // Success ends the loop; the bookkeeping below still counts as
                                // success even if one of its steps throws.
                                if (upload.getSuccess()) {
                                    try {
                                        SendRecord.saveDate(context,
                                            SendRecord.SendKey.LastSendDate.name());
                                        if (androidID != null) {
                                            SendRecord.saveTime(context,
                                                SendRecord.SendKey.LastSendTime.name());
                                        }
                                        String appKey = JsonUtils.getString(fillHeader.getJSONObject("header"),
                                            "k",
                                            "");
                                        ReportLog.log("Network",
                                            "解析出来的header里的appkey----------" + appKey);
                                        // Counts the send under the header's app key, which feeds
                                        // tt in later headers.
                                        incrementSendTimes(context, appKey);
                                        // Clearing the saved failure means later reports carry no
                                        // pp or er.
                                        KeyValueStore.remove(context, "Network_PP");
                                        KeyValueStore.remove(context, "Network_ER");
                                        ReportPrefs.put(context,
                                            "LastVersion",
                                            ReportConfig.getVersion());
                                        if (androidID != null) {
                                            ReportPrefs.put(context,
                                                "LastAID",
                                                androidID);
                                        }
                                        success = true;
                                        break;
                                    } catch (Throwable th2) {
                                        ReportLog.log("Network", th2.toString());
                                        success = true;
                                        break;
                                    }
                                }
                                // A failed channel overwrites the saved failure, so after all
                                // channels are tried only the last one's id and message remain. An
                                // exception from a channel is swallowed, and the next channel is
                                // tried without saving anything.
                                KeyValueStore.putNumber(context,
                                    "Network_PP",
                                    uploadChannel.getId());
                                KeyValueStore.putString(context,
                                    "Network_ER",
                                    upload.getMessage());
                            } catch (Throwable th3) {
                            }
                        }
                    }
                } catch (Throwable th4) {
                    ReportLog.logError("Network", "", th4);
                }
            }
        }
        return success;
    }
}
