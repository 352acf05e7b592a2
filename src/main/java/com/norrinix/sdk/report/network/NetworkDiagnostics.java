/*
 * Probes the network after an upload fails and records the outcome as a __DC_Network_Status__
 * event in local storage. reportNetworkStatus does nothing unless flag 5 is set in the config.
 * Otherwise it queues diagnose on the shared thread pool and saves any event that comes back.
 * diagnose resolves the report host and tries a TCP connect to it. It falls back to a fixed
 * reference host when the report host cannot be resolved, refuses the connection, or the URL
 * cannot be handled.
 */
package com.norrinix.sdk.report.network;

import android.content.Context;

import com.norrinix.sdk.report.QHStatAgent;
import com.norrinix.sdk.report.RunnableTask;
import com.norrinix.sdk.report.common.ReportBuilder;
import com.norrinix.sdk.report.common.ReportConfig;
import com.norrinix.sdk.report.common.ReportLog;
import com.norrinix.sdk.report.concurrent.ThreadPool;
import com.norrinix.sdk.report.storage.DataStorage;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 网络诊断
 */
public class NetworkDiagnostics {
    public static void reportNetworkStatus(final Context context, final String url) {
        if (ReportLog.hasFlag(ReportConfig.getFlags(context), 5)) {
            RunnableTask task = new RunnableTask(true) {
                @Override
                public void doRun() throws Throwable {
                    // Port 80 is probed whatever port the URL names; a null result means the event
                    // could not be built, and nothing is saved.
                    JSONObject diagnose = NetworkDiagnostics.diagnose(context, url, 80);
                    if (diagnose == null) {
                        return;
                    }
                    DataStorage.save(context,
                        diagnose,
                        false,
                        QHStatAgent.DataUploadLevel.L5);
                }
            };

            ThreadPool.executor.execute(task);
        }
    }

    /**
     * ip holds the resolved address or "err"; port and port360 hold "1" or "0", or stay null when
     * that probe was not run. For example, a host that resolves but refuses the port gives port
     * "0" plus a port360 probe, while one that accepts gives port "1" and port360 null.
     */
    static JSONObject diagnose(Context context, String urlString, int port) {
        String errstr = "err";
        boolean isConnected = false;

        String hostName = null;
        String host = null;
        String portState = null;
        String port360 = null;

        try {
            isConnected = ReportLog.isNetworkConnected(context);
            URL url = new URL(urlString);
            hostName = url.getHost();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(url.getHost(), port);
            // A null address means name lookup failed, so the target port is never tried and ip
            // and port stay null.
            if (inetSocketAddress.getAddress() == null) {
                port360 = checkPort("www.reachable.example", 80) ? "1" : "0";
            } else {
                host = inetSocketAddress.getAddress().getHostAddress();
                portState = checkPort(url.getHost(),
                    port) ? "1" : "0";
                if (portState.equals("0")) {
                    port360 = checkPort("www.reachable.example", 80) ? "1" : "0";
                }
            }
        } catch (Throwable th) {
            // Reached for a malformed URL or any other error above; hostName is still null if the
            // URL itself failed to parse.
            host = errstr;
            ReportLog.logError("NetworkCheck", "", th);
            port360 = checkPort("www.reachable.example", 80) ? "1" : "0";
        }
        ReportLog.log("NetworkCheck", "检测完成");
        try {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("ip", host);
            hashMap.put("host", hostName);
            hashMap.put("port", portState);
            hashMap.put("port360", port360);

            // Connectivity is passed as 1 or 0; any failure while building returns null, so the
            // caller skips saving.
            return ReportBuilder.buildEvent(context,
                "__DC_Network_Status__",
                null,
                hashMap,
                isConnected ? 1 : 0,
                null,
                null,
                System.currentTimeMillis());
        } catch (Throwable th2) {
            ReportLog.logError("NetworkCheck", "", th2);
            return null;
        }

    }

    private static boolean checkPort(String host, int port) {
        ReportLog.log("NetworkCheck", "开始检测端口:host=" + host + ",port=" + port);
        // Each probe waits up to 30 seconds to connect, so one diagnosis can hold its pool thread
        // for about a minute when both hosts are tried. Any failure counts as closed, and the
        // socket is always closed.
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(30000);
            socket.connect(new InetSocketAddress(host, port), 30000);
        } catch (Throwable th) {
            ReportLog.logError("NetworkCheck", "portCheck error", th);
            return false;
        } finally {
            try {
                socket.close();
            } catch (Throwable th2) {
                ReportLog.logError("NetworkCheck", "portCheck error", th2);
            }
        }
        return true;
    }
}
