// Stand-in for the Torch ad engine's task scheduler: runs tasks on the shell's background pool.
package com.ak.torch.common.task;

import com.ak.threadpool.DefaultExecutorManager;
import com.ak.threadpool.kernel.PriorityRunnable;

public final class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void submit(PriorityRunnable runnable) {
        execute(runnable);
    }

    public void execute(PriorityRunnable runnable) {
        DefaultExecutorManager.getInstance().forBackground(runnable);
    }
}
