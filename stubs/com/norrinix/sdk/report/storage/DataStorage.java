// Stand-in for the vendored stats SDK's record store: one file per record under files/norrinix_report,
// read and deleted oldest first.
package com.norrinix.sdk.report.storage;

import android.content.Context;

import com.norrinix.sdk.report.QHStatAgent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DataStorage {
    private static boolean initialized;
    private static long sequence;

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init(Context context) {
        dir(context).mkdirs();
        initialized = true;
    }

    public static synchronized void save(Context context, JSONObject record, boolean realtime,
            QHStatAgent.DataUploadLevel level) {
        saveWithCount(context, record, 1L, level);
    }

    public static synchronized void saveWithCount(Context context, JSONObject record, long count,
            QHStatAgent.DataUploadLevel level) {
        File dir = dir(context);
        dir.mkdirs();
        try {
            File file = new File(dir, String.format("%019d_%06d", System.currentTimeMillis(), sequence++ % 1000000));
            FileOutputStream out = new FileOutputStream(file);
            out.write(record.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception ignored) {
        }
    }

    /** The oldest record, or an empty array when none is stored. */
    public static synchronized byte[] readNext(Context context) {
        File file = oldest(context);
        try {
            return file == null ? new byte[0] : Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static synchronized boolean deleteCurrent(Context context) {
        File file = oldest(context);
        return file == null || file.delete();
    }

    public static synchronized void deleteAll(Context context) {
        File[] files = dir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File oldest(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    private static File dir(Context context) {
        return new File(context.getFilesDir(), "norrinix_report");
    }
}
