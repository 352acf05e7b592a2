/*
 * Pairs a MIME type string with its file extensions. The first extension serves as the default
 * that FileDownloader2 appends when naming downloads.
 */
package com.norrinix.cache.downloader;

import java.util.Arrays;
import java.util.Objects;

class MimeType {

    private String mimeType;
    private String[] extensions;

    /**
     * The varargs array is stored as given and returned as-is by getExtensions, so later changes
     * to it are visible here.
     */
    public MimeType(String mimeType, String... extensions) {
        this.mimeType = mimeType;
        this.extensions = extensions;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public String getDefaultExtension() {
        if (extensions != null && extensions.length > 0) {
            return extensions[0];
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MimeType)) return false;

        MimeType other = (MimeType) obj;
        // Compares the type string and then the extension arrays element by element in order,
        // matching hashCode, which also uses both.
        return Objects.equals(mimeType, other.mimeType) && Arrays.equals(extensions, other.extensions);
    }

    @Override
    public int hashCode() {
        int result = mimeType.hashCode();
        result = result * 47 + Arrays.hashCode(extensions);
        return result;
    }
}
