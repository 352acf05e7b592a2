package com.norrinix.cache.downloader;

import java.util.Arrays;
import java.util.List;

/**
 * The MIME types the SDK downloads, to name files by their Content-Type.
 */
class MimeTypeRegistry {
    private static final MimeTypeRegistry INSTANCE = new MimeTypeRegistry();

    /**
     * Fixed list searched in order; the first match wins. Extensions after the first are other
     * names for the same type.
     */
    private final List<MimeType> types = Arrays.asList(
            new MimeType("application/vnd.android.package-archive", "apk"),
            new MimeType("image/jpeg", "jpg", "jpeg"),
            new MimeType("image/png", "png"),
            new MimeType("image/gif", "gif"),
            new MimeType("image/webp", "webp"),
            new MimeType("video/mp4", "mp4"),
            new MimeType("text/html", "html", "htm"));

    static MimeTypeRegistry getInstance() {
        return INSTANCE;
    }

    /** Ignores parameters such as "; charset=utf-8"; null when unknown. */
    MimeType findByMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // For example, "image/JPEG; charset=x" becomes "image/JPEG" and matches image/jpeg. An
        // empty header gives "", which matches nothing.
        String bare = contentType.split(";")[0].trim();
        for (MimeType type : types) {
            if (type.getMimeType().equalsIgnoreCase(bare)) {
                return type;
            }
        }
        return null;
    }
}
