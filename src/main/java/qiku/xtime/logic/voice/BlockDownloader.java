package qiku.xtime.logic.voice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import qiku.xtime.ui.main.TraceLog;

/**
 * Downloads one block of a file with an HTTP Range request and writes it at its offset. Block n
 * (1-based) covers bytes (n-1)*blockSize .. n*blockSize-1; the server clips the last one. The
 * thread counts as completed when it ends, also after a failure (the joined file then fails to
 * unzip).
 */
public class BlockDownloader extends Thread {
    private static final int BUFFER_SIZE = 4096;

    private final URL url;
    private final File file;
    private final int blockSize;
    private final int threadId;
    private volatile int downloadSize;
    private volatile boolean completed;

    public BlockDownloader(URL url, File file, int blockSize, int threadId) {
        this.url = url;
        this.file = file;
        this.blockSize = blockSize;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        // The bounds are inclusive: blockSize 1000 and threadId 3 give "bytes=2000-2999". The long
        // casts keep offsets past 2 GB from overflowing int.
        long start = (long) blockSize * (threadId - 1);
        long end = (long) blockSize * threadId - 1;
        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            in = new BufferedInputStream(connection.getInputStream());
            // "rw" creates the file if it is missing and does not truncate it, so the blocks
            // written by other threads stay in place.
            raf = new RandomAccessFile(file, "rw");
            raf.seek(start);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                raf.write(buffer, 0, len);
                // Only this thread writes downloadSize; volatile lets other threads read the
                // running total without a lock.
                downloadSize += len;
            }
            TraceLog.debug(getName() + " block " + threadId + " done: " + downloadSize);
        } catch (Exception e) {
            TraceLog.debug(getName() + " block " + threadId + " failed: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
                TraceLog.debug("close failed: " + e.getMessage());
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Set last, after the file is closed, so a reader that sees true also sees all of this
            // block's bytes in the file.
            completed = true;
        }
    }

    /**
     * Bytes written so far. This is below blockSize for the last block or after a failure.
     */
    public int getDownloadSize() {
        return downloadSize;
    }

    public boolean isCompleted() {
        return completed;
    }
}
