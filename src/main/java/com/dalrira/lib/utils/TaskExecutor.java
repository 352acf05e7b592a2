/*
 * Runs posted runnables one at a time on a single background HandlerThread, which is created
 * lazily and shut down after idling. Every enqueue pushes a shared cleaner task 120 seconds past
 * that task's delay and records the deadline. The cleaner quits the thread only if that deadline
 * has passed. All shared state is read and written under LOCK.
 */
package com.dalrira.lib.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

public class TaskExecutor {
    private static final Object LOCK = new Object();

    private static Handler sWorkHandler;

    private static HandlerThread sWorkThread;

    private static Runnable sCleaner;

    /**
     * 120 * 1000 ms, which is two minutes.
     */
    private static final long CLEAN_TASK_EXECUTE_TRIGGER_TIME = 120 * 1000L;

    /**
     * Deadline on the elapsedRealtime clock; CleanTask compares against it.
     */
    private static long sCleanTriggerTime = 0L;

    private static void initQueuedWorkHandler() {
        sWorkThread = new HandlerThread("WebDownloader", Process.THREAD_PRIORITY_BACKGROUND);
        sWorkThread.start();
        sWorkHandler = new Handler(sWorkThread.getLooper());
    }

    /**
     * True when the thread was never created, has been released, or has died.
     */
    private static boolean singleExecutorDisabled() {
        return sWorkHandler == null || sWorkThread == null
                || !sWorkThread.isAlive();
    }

    private static void ensureSingleExecutor() {
        if (singleExecutorDisabled()) {
            initQueuedWorkHandler();
        }
    }

    public static void enqueue(Runnable run) {
        enqueueDelay(run, 0);
    }

    public static void enqueueDelay(Runnable run, long delay) {
        synchronized (LOCK) {
            ensureSingleExecutor();
            // Removes the pending cleaner so that only the deadline set below stays scheduled.
            if (sCleaner != null) {
                sWorkHandler.removeCallbacks(sCleaner);
            }
            if (delay > 0) {
                sWorkHandler.postDelayed(run, delay);
            } else {
                sWorkHandler.post(run);
            }
            if (sCleaner == null) {
                sCleaner = new CleanTask();
            }
            // For example, a delay of 5000 posts the cleaner at 125000 ms and sets the deadline to
            // now + 125000.
            delay += CLEAN_TASK_EXECUTE_TRIGGER_TIME;
            sWorkHandler.postDelayed(sCleaner, delay);
            sCleanTriggerTime = SystemClock.elapsedRealtime()
                    + delay;
        }
    }

    /**
     * Does nothing if the executor is not running and never creates it.
     */
    public static void removeEnqueue(Runnable run) {
        synchronized (LOCK) {
            if (!singleExecutorDisabled()) {
                sWorkHandler.removeCallbacks(run);
            }
        }
    }

    /**
     * Callers hold LOCK; quit drops pending messages, and the next enqueue rebuilds the thread.
     */
    private static void release() {
        sWorkThread.quit();
        sWorkThread = null;
        sWorkHandler = null;
        sCleaner = null;
    }

    private static class CleanTask implements Runnable {
        @Override
        public void run() {
            synchronized (LOCK) {
                // Rechecks the deadline so that a cleaner already waiting on LOCK does not release
                // after a later enqueue has moved the deadline.
                if (SystemClock.elapsedRealtime() >= sCleanTriggerTime) {
                    release();
                }
            }
        }
    }
}
