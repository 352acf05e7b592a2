/*
 * Runs each submitted Runnable on one shared cached thread pool, which reuses idle threads and
 * starts new ones without a limit while all are busy.
 */
package qiku.xtime.logic.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable r) {
        try {
            // Submission failures are ignored.
            executor.execute(r);
        } catch (Throwable e) {
        }
    }

}
