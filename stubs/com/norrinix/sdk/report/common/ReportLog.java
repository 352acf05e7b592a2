// Stand-in for the vendored stats SDK's log and I/O helpers (HTTP post, body encoding, process info).
package com.norrinix.sdk.report.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ReportLog {
    private static final String TAG = "NorrinixReport";

    public static void log(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void logError(String tag, String msg, Throwable th) {
        Log.e(TAG, tag + ": " + msg, th);
    }

    public static boolean hasFlag(int flags, int bit) {
        return ((flags >> bit) & 1) == 1;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens the connection and writes the body; the caller reads the response. */
    public static HttpURLConnection openConnection(String url, String method, String body, String charset) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(charset));
        out.close();
        return connection;
    }

    public static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String dump(byte[] data) {
        return data == null ? "null" : data.length + " bytes";
    }

    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    public static String getProcessName(int pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            int n = in.read(buffer);
            int end = 0;
            while (end < n && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getStackTraceString(Throwable th) {
        return Log.getStackTraceString(th);
    }
}
