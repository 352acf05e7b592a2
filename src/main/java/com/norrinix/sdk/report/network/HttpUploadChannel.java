/*
 * Sends one encoded report body by HTTP POST through a shared singleton and turns the status code
 * or the thrown error into an UploadResult. The target is the main URL until the first 2xx reply.
 * After that, every later call uses the secondary URL, because the static flag lives in
 * ReportSender. A successful post resolves the host and stores its address as LastIP. The first
 * failure after a success, or the first failure ever, starts a background network check.
 */
package com.norrinix.sdk.report.network;

import android.content.Context;
import android.os.Build;

import com.norrinix.sdk.report.common.KeyValueStore;
import com.norrinix.sdk.report.common.ReportConfig;
import com.norrinix.sdk.report.common.ReportLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * Http 上传协议
 */
public class HttpUploadChannel implements UploadChannel {
    private static int protocolId = 0;
    private static HttpUploadChannel instance = null;
    /**
     * Armed until a failure triggers diagnostics; a success re-arms it, so one check runs per
     * streak of failures.
     */
    private boolean fallbackPending = true;

    private HttpUploadChannel() {
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    @Override
    public UploadResult upload(Context context, String postData) throws IOException {
        UploadResult response = new UploadResult();
        String originHost = ReportSender.useMainUrl ? ReportConfig.mainUrl : ReportConfig.secondaryUrl;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = ReportLog.openConnection(originHost, "POST", postData, "UTF-8");
            int responseCode = httpURLConnection.getResponseCode();
            ReportLog.log("Network", "post:" + responseCode);
            response.setSuccess(responseCode >= 200 && responseCode < 300);
            // The code is kept as text, e.g. "503", which ReportSender saves as the last error
            // when this channel fails.
            response.setMessage("" + responseCode);
            if (response.getSuccess()) {
                ReportSender.useMainUrl = false;
                // Port 80 is only needed to build the address; constructing InetSocketAddress
                // resolves the name, and a null address means lookup failed, so nothing is stored.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(new URL(originHost).getHost(),
                    80);
                if (inetSocketAddress.getAddress() != null) {
                    KeyValueStore.putString(context, "LastIP", inetSocketAddress.getAddress().getHostAddress());
                }
                fallbackPending = true;
            } else if (fallbackPending) {
                NetworkDiagnostics.reportNetworkStatus(context, originHost);
                fallbackPending = false;
            }
            return response;
        } catch (AssertionError e) {
            // Only an AssertionError that has a cause and a getsockname message becomes an
            // IOException; any other one propagates unchanged, since the Throwable handler below
            // never sees it.
            if (isSockNameFailure(e)) {
                throw new IOException(e.getMessage());
            }
            throw e;
        } catch (Throwable e) {
            response.setMessage(e.getMessage());
            ReportLog.logError("QHStatAgent", "上传数据出错: " + postData, e);
            if (fallbackPending) {
                NetworkDiagnostics.reportNetworkStatus(context, originHost);
                fallbackPending = false;
            }
            return response;
        } finally {
            if (httpURLConnection != null) {
                try {
                    // Errors here are swallowed so that cleanup cannot replace the result already
                    // being returned.
                    InputStream inputStream = httpURLConnection.getInputStream();
                    inputStream.close();
                } catch (Throwable ignored) {
                }
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * 判断是否为 getsockname 失败引起的断言错误
     */
    private static boolean isSockNameFailure(AssertionError assertionError) {
        return assertionError.getCause() != null
            && assertionError.getMessage() != null
            && assertionError.getMessage()
            .contains("getsockname failed");
    }

    @Override
    public int getId() {
        return protocolId;
    }

    public static UploadChannel getInstance(int id) {

        // Each call overwrites the shared id, even when the instance already exists, so getId
        // reports the id passed last.
        protocolId = id;
        if (instance == null) {
            instance = new HttpUploadChannel();
        }
        return instance;
    }
}
