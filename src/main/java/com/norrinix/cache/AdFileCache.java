package com.norrinix.cache;

import android.content.Context;

import java.io.File;

/**
 * The material cache directory (cache/ac_file), kept under a size limit.
 */
public class AdFileCache {
    private final File dir;
    private final long maxBytes;

    private AdFileCache(File dir, long maxBytes) {
        this.dir = dir;
        this.maxBytes = maxBytes;
    }

    /** Opens the cache and trims it to the limit. */
    public static AdFileCache open(Context context, long maxBytes) {
        File dir = new File(context.getCacheDir(), "ac_file");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ApkInstaller.trim(dir, maxBytes);
        return new AdFileCache(dir, maxBytes);
    }
}
