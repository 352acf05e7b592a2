/*
 * Converts between bytes and megabytes at 1024 × 1024 bytes per megabyte.
 */
package com.norrinix.activities.details.util;

public class SizeUtils {
    private static final double BYTES_PER_MB = 1024 * 1024d;
    private static final long BYTES_PER_MB_LONG = 1024 * 1024;

    public static double bytesToMb(long bytes) {
        return bytes / BYTES_PER_MB;
    }

    public static long mbToBytes(int mb) {
        // Multiplying by a long avoids int overflow: 4096 gives 4,294,967,296.
        return mb * BYTES_PER_MB_LONG;
    }
}
