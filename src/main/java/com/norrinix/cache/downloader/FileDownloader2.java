/*
 * Writes an OkHttp response body to a file, choosing the directory and the name along the way.
 * saveResponse falls back to a download folder under external storage when no directory is set. It
 * takes the file name from the caller or derives it through resolveFileName, which tries
 * Content-Disposition, then the URL, then a fixed fallback. It may append an extension looked up
 * from Content-Type through appendExtension, checks that the result stays inside the directory,
 * and then copies the stream.
 */
package com.norrinix.cache.downloader;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.norrinix.common.utils.IoUtils;

import okhttp3.Response;

public class FileDownloader2 {

    private static final long RETRY_DELAY_MS = 200;
    private static final String DOWNLOAD_SUBDIR = File.separator + "download" + File.separator;

    private String saveDir;
    private String fileName;
    private boolean useContentType;

    public FileDownloader2() {
        this(null);
    }

    public FileDownloader2(String fileName) {
        this(Environment.getExternalStorageDirectory() + DOWNLOAD_SUBDIR, fileName);
    }

    public FileDownloader2(String saveDir, String fileName) {
        this(saveDir, fileName, false);
    }

    public FileDownloader2(String saveDir, String fileName, boolean useContentType) {
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.useContentType = useContentType;
    }

    /**
     * Overwrites saveDir and fileName with the values it resolves, so a reused instance starts
     * from those values on its next call.
     */
    public File saveResponse(Response response) throws Exception {
        if (TextUtils.isEmpty(saveDir)) {
            saveDir = Environment.getExternalStorageDirectory() + DOWNLOAD_SUBDIR;
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = resolveFileName(response, response.request().url().toString());
        } else if (useContentType) {
            String contentType = response.header("Content-Type");
            fileName = appendExtension(fileName, contentType);
        }

        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        // The trailing separator keeps a sibling such as /x/download2 from passing as inside
        // /x/download. Canonical paths resolve names like ../a first, so such names fail the check
        // and are rejected here.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("File name resolves outside of download directory: " + fileName);
        }
        // An existing file of that name is replaced, not appended to.
        if (file.exists()) {
            file.delete();
        }

        byte[] buf = new byte[2048];
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = response.body().byteStream();
            response.body().contentLength();

            fos = new FileOutputStream(file);
            // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
            while (true) {
                int read = is.read(buf);
                if (read == -1) break;

                fos.write(buf, 0, read);
            }
            fos.flush();
            return file;
        } finally {
            IoUtils.closeQuietly(is, fos);
        }
    }

    /**
     * Tries Content-Disposition first, then the last URL segment, and returns nofilename if both
     * give nothing, so the result is never null or empty.
     */
    public static String resolveFileName(Response response, String url) {
        String filename = parseContentDispositionName(response);
        if (TextUtils.isEmpty(filename)) {
            filename = fileNameFromUrl(url, response);
        }
        if (TextUtils.isEmpty(filename)) {
            filename = "nofilename";
        }
        return filename;
    }

    private static String parseContentDispositionName(Response response) {
        String contentDisposition = response.header("Content-Disposition");
        if (contentDisposition != null) {
            int indexOf = contentDisposition.indexOf("filename=");
            if (indexOf != -1) {
                // Keeps everything after filename= to the end of the header and strips all quotes.
                // For filename="a/b.txt" this yields a/b.txt, and the next step cuts it to b.txt
                // so no path part survives.
                String substring = contentDisposition.substring(indexOf + "filename=".length(), contentDisposition.length());
                String name = substring.replaceAll("\"", "");
                int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                return name.substring(slash + 1);
            }
        }
        return null;
    }

    private static String fileNameFromUrl(String url, Response response) {
        String filename;

        // For a URL ending in …/report?id=3, the text between the last slash and the question mark
        // gives report. Without a query, everything after the last slash is used.
        int i = url.lastIndexOf('?');
        if (i > 1) {
            filename = url.substring(url.lastIndexOf('/') + 1, i);
        } else {
            filename = url.substring(url.lastIndexOf('/') + 1);
        }

        // Only names with no dot get an extension guessed from Content-Type.
        if (!filename.contains(".")) {
            final String type = response.header("Content-Type");
            filename = appendExtension(filename, type);
        }

        return filename;
    }

    /**
     * Returns the name unchanged when the header is empty, the registry has no match, or the match
     * lists no extension. Otherwise it appends the first listed extension, so report with
     * extensions {pdf} becomes report.pdf.
     */
    private static String appendExtension(String filename, String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return filename;
        }
        final MimeType mimeType = MimeTypeRegistry.getInstance().findByMimeType(contentType);
        if (mimeType != null) {
            String defaultExtension = mimeType.getDefaultExtension();
            if (!TextUtils.isEmpty(defaultExtension)) {
                return filename + "." + defaultExtension;
            }
        }
        return filename;
    }

}
