// Stand-in for the Torch thread-pool library's named, prioritised task.
package com.ak.threadpool.kernel;

public abstract class PriorityRunnable implements Runnable {
    private final String name;
    private final int priority;

    public PriorityRunnable(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }
}
