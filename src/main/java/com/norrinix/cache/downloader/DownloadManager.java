/*
 * Downloads one HTTP request to a file. Each call first trims the cache over the target directory,
 * then runs the request synchronously through the shared OkHttp client, and finally hands the
 * response to FileDownloader2 for writing and closes it.
 */
package com.norrinix.cache.downloader;

import android.content.Context;

import java.io.File;

import com.norrinix.cache.ApkInstaller;
import com.norrinix.common.utils.IoUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    private static final long CACHE_SIZE_BYTES = 2 * 1024 * 1024;
    private ApkInstaller cache;
    private OkHttpClient httpClient;

    public DownloadManager(Context context, OkHttpClient httpClient) {
        this.httpClient = httpClient;
        this.cache = ApkInstaller.getInstance(context, CACHE_SIZE_BYTES);
    }

    /**
     * Blocks the calling thread. When contentType is true and name is non-empty, an extension
     * taken from the Content-Type header is appended to name.
     */
    public File download(Request request, String dir, String name, boolean contentType) throws Exception {
        Response response = null;
        try {
            cache.trim(new File(dir));

            Call call = httpClient.newCall(request);
            response = call.execute();
            return new FileDownloader2(dir, name, contentType).saveResponse(response);

        } finally {
            IoUtils.closeQuietly(response);
        }
    }
}
