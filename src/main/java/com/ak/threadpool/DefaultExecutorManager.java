package com.ak.threadpool;

import com.ak.threadpool.kernel.CatchCallBack;
import com.ak.threadpool.kernel.DefaultExecutorSupplier;
import com.ak.threadpool.kernel.ExecutorSupplier;
import com.ak.threadpool.kernel.PriorityRunnable;
import com.ak.threadpool.kernel.RejectedHandler;
import com.ak.threadpool.kernel.ThreadPoolBuilder;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Process-wide singleton holding one background pool (registered under executorName) and routing
 * to the supplier's main executor.
 */
public class DefaultExecutorManager {
    private static DefaultExecutorManager instance;
    private CatchCallBack catchCallBack;
    private final String executorName = "executor_background_lib";
    private ExecutorSupplier supplier = new DefaultExecutorSupplier();
    private ProcessorInfo processorInfo = new ProcessorInfo();
    private DefaultThreadFactory threadFactory = new DefaultThreadFactory();

    private final class ProcessorInfo {
        private final int cpuCount = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Wraps each Runnable so any Throwable it throws goes to the CatchCallBack if one is set, and
     * is otherwise printed. It does not escape run().
     */
    private final class DefaultThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(Runnable runnable) {

            // The returned Thread is handed to an executor as a plain Runnable and never started.
            // Its run() executes on the executor's thread, so the catch applies there.
            return new Thread(runnable) {
                @Override
                public final void run() {
                    try {
                        super.run();
                    } catch (Throwable e) {
                        // Read on each failure, so a callback set after submission still receives
                        // the error.
                        if (getCatchCallBack() != null) {
                            getCatchCallBack().onExceptionCatched(e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
    }

    /**
     * With core size 0 and a SynchronousQueue, each task is handed straight to a thread. A new
     * thread is created whenever none is idle, up to Integer.MAX_VALUE, and idle threads end after
     * the default keep-alive.
     */
    private DefaultExecutorManager() {
        try {
            ThreadPoolBuilder builder = new ThreadPoolBuilder();
            builder.setName(executorName);
            builder.setCorePoolSize(0);
            builder.setMaxPoolSize(Integer.MAX_VALUE);
            builder.useDefaultKeepAlive();
            builder.setRejectedHandler(new RejectedHandler());
            builder.setWorkQueue(new SynchronousQueue<Runnable>());
            // Any Throwable while building the pool is dropped, so the instance is still created.
            supplier.addExecutor(builder);
        } catch (Throwable e) {
        }
    }

    public static DefaultExecutorManager getInstance() {
        if (instance == null) {
            synchronized (DefaultExecutorManager.class) {
                if (instance == null) {
                    instance = new DefaultExecutorManager();
                }
            }
        }
        return instance;
    }

    /**
     * 主线程，会放入排队队例中，慢慢执行
     */
    public void forMain(Runnable runnable) {
        // The runnable is wrapped first, so exceptions thrown on the main executor reach the
        // CatchCallBack instead of propagating.
        supplier.getMainExecutor().execute(threadFactory.newThread(runnable));
    }

    public void forMainNow(Runnable runnable) {
        supplier.getMainExecutor().executeNow(threadFactory.newThread(runnable));
    }

    public void forBackground(PriorityRunnable runnable) {
        // Unlike forMain, the runnable is not wrapped, so its exceptions are not routed to the
        // CatchCallBack.
        supplier.getExecutor(executorName).execute(runnable);
    }

    public void setCatchCallBack(CatchCallBack callBack) {
        this.catchCallBack = callBack;
    }

    public CatchCallBack getCatchCallBack() {
        return catchCallBack;
    }

    public ExecutorSupplier getSupplier() {
        return supplier;
    }
}
