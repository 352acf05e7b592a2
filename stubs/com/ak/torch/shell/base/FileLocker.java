// Stand-in for the Torch ad SDK's cross-process file lock around the core jar.
package com.ak.torch.shell.base;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLocker {
    private final String path;
    private RandomAccessFile file;
    private FileLock lock;

    public FileLocker(String path) {
        this.path = path;
    }

    /** Tries to take the lock every interval ms until timeout ms have passed. */
    public boolean tryLockTimeWait(long timeout, long interval) {
        long end = System.currentTimeMillis() + timeout;
        try {
            file = new RandomAccessFile(path, "rw");
            FileChannel channel = file.getChannel();
            while (true) {
                try {
                    lock = channel.tryLock();
                } catch (java.nio.channels.OverlappingFileLockException e) {
                    lock = null;
                }
                if (lock != null) {
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                Thread.sleep(interval);
            }
        } catch (Exception e) {
            TorchUtils.logDebugException("tryLockTimeWait", e);
        }
        unlock();
        return false;
    }

    public void unlock() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (file != null) {
                file.close();
            }
        } catch (Exception ignored) {
        }
        lock = null;
        file = null;
    }
}
