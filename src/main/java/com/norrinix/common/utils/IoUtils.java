package com.norrinix.common.utils;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes each non-null argument and ignores any failure while closing.
     */
    public static void closeQuietly(Closeable... closeables) {
        // A null array returns at once. Otherwise every close is tried even after an earlier one
        // fails.
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
