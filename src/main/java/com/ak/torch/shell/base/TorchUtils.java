/*
 * Static helpers for the shell: creating directories, copying an asset to a file, logging with a
 * built tag, and turning TorchAdSpace objects into JSON. The logDebug, logDebugException and
 * logInfo methods print only when Config.DEBUG is set, while logError always prints. Each tag is
 * built from a level letter, a fixed SDK label, the process id and the current thread's name and
 * id.
 */
package com.ak.torch.shell.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ak.torch.common.base.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class TorchUtils {

    /**
     * 目录不存在时创建
     */
    public static boolean ensureDirectory(final String dirPath) throws Exception {
        // Returns false for a null or empty path, true if something already exists there (a plain
        // file too), and otherwise the result of mkdirs.
        if (!TextUtils.isEmpty(dirPath)) {
            File file = new File(dirPath);
            if (!file.exists()) {
                return file.mkdirs();
            }
            return true;
        }
        return false;
    }

    /**
     * 复制默认的asset jar文件
     *
     * @return asset大小
     */
    public static int copyAssetToFile(Context context, String assetName, File destFile) throws IOException {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            // The target is deleted and recreated, and the stream below opens without append, so
            // no earlier content is kept.
            destFile.delete();
            destFile.createNewFile();
            inputStream = context.getAssets().open(assetName);
            // The returned value is available() read before copying; CoreLoader stores it and
            // later compares it with the asset's available() to detect a changed asset.
            int length = inputStream.available();
            byte[] buffer = new byte[1024];
            int len = 0;
            fos = new FileOutputStream(destFile, false);
            bos = new BufferedOutputStream(fos);
            while (-1 != (len = inputStream.read(buffer))) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            return length;
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * 错误日志
     */
    public static void logError(String errMsg) {
        Log.e(buildLogTag("E"), errMsg);
    }

    /**
     * 记录错误日志
     */
    public static void logDebugException(String errMsg, Throwable throwable) {
        if (Config.DEBUG) {
            Log.d(buildLogTag("O"), errMsg, throwable);
        }
    }

    /**
     * 记录错误日志
     */
    public static void logDebug(String errMsg) {
        if (Config.DEBUG) {
            Log.d(buildLogTag("O"), errMsg);
        }
    }

    /**
     * 记录 debug log
     */
    public static void logInfo(String errMsg) {
        if (Config.DEBUG) {
            Log.d(buildLogTag("M"), errMsg);
        }
    }

    /**
     * 创建标签
     */
    private static String buildLogTag(String level) {
        int pid = android.os.Process.myPid();
        StringBuilder builder = new StringBuilder();
        // For example, level "E" on thread "main" with id 1 in process 1234 gives
        // E_"TORCH"_[3.9_SHELL]_[1234]_[main:1], with the quotes kept.
        builder.append(level)
                .append("_")
                .append("\"TORCH\"")
                .append("_")
                .append("[").append("3.9").append("_SHELL]")
                .append("_")
                .append("[").append(pid).append("]")
                .append("_")
                .append("[").append(Thread.currentThread().getName())
                .append(":")
                .append(Thread.currentThread().getId()).append("]");
        return builder.toString();
    }

    /**
     * 初始化 AdSpaces as JSONObject
     */
    public static ArrayList<JSONObject> buildAdSpaceJsonList(TorchAdSpace... adSpaces) {
        // A null or empty array gives null, not an empty list. Null elements are skipped, so an
        // array of only nulls gives an empty list; DelayedAdLoader rejects both.
        if (adSpaces == null || adSpaces.length <= 0) {
            return null;
        }
        ArrayList<JSONObject> adSpacesJson = new ArrayList<>();
        for (TorchAdSpace adSpace : adSpaces) {
            if (adSpace != null) {
                adSpacesJson.add(adSpace.getAdSpaceJSON());
            }
        }
        return adSpacesJson;
    }
}
