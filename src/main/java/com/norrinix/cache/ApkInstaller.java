package com.norrinix.cache;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps a download directory under a size limit by deleting its oldest files.
 */
public class ApkInstaller {
    private static ApkInstaller instance;
    private final long maxBytes;

    private ApkInstaller(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * The limit comes from the first call; maxBytes passed to later calls is ignored.
     */
    public static synchronized ApkInstaller getInstance(Context context, long maxBytes) {
        if (instance == null) {
            instance = new ApkInstaller(maxBytes);
        }
        return instance;
    }

    public void trim(File dir) {
        trim(dir, maxBytes);
    }

    /**
     * Deletes oldest first by last-modified time until the total is at most maxBytes. For example,
     * with a limit of 100 and files of 60 (oldest), 50 and 30, the total of 140 drops to 80 after
     * deleting the 60, and the rest stay.
     */
    static void trim(File dir, long maxBytes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            long size = files[i].length();
            // A file that cannot be deleted keeps its size in the total, and the loop moves on to
            // the next one.
            if (files[i].isFile() && files[i].delete()) {
                total -= size;
            }
        }
    }
}
