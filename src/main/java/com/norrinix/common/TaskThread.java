/*
 * Runs queued tasks one at a time on a dedicated thread, lowest priority value first. Callers hand
 * Task objects to enqueue, which filters them. run takes them from a PriorityBlockingQueue and
 * calls runTask, which wraps produce with onStart, timing and onFinished. HandlerTask adds a Work
 * object and a Handler so that its result and TaskStats are posted back to a Looper thread and
 * delivered through a TaskCallback. Quitting is a shared flag read before each take.
 */
package com.norrinix.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public final class TaskThread extends Thread {

    private PriorityBlockingQueue taskQueue;
    private boolean quitting = false;

    @SuppressLint("NewApi")
    public TaskThread() {
        int initialCapacity = 20;
        // The comparator subtracts priorities, so URGENT (-16) runs before NORMAL (0), which runs
        // before LOW (16). Tasks with equal priority have no set order.
        taskQueue = new PriorityBlockingQueue(initialCapacity, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTasks((Task) lhs, (Task) rhs);
            }

            public int compareTasks(Task t1, Task t2) {
                return t1.getPriority() - t2.getPriority();
            }
        });
    }

    @Override
    public void run() {
        Task task = null;
        do {
            // The flag is only read here. After quit, a thread blocked in take on an empty queue
            // keeps waiting until another task arrives.
            if (isQuitting()) return;

            try {
                task = (Task) taskQueue.take();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (task == null) continue;

            task.runTask();
        } while (true);
    }

    private boolean isQuitting() {
        return quitting;
    }

    public void quit() {
        quitting = true;
    }

    /**
     * Queues a low-priority task that sets the flag; tasks already queued with higher priority
     * run first, then this call waits for the thread to end.
     */
    public void quitSafely() {
        // Offered straight to the queue, skipping the checks in enqueue.
        taskQueue.offer(new Task(Task.PRIORITY_LOW) {
            @Override
            protected Object produce() {
                quitting = true;
                return null;
            }
        });

        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only non-null, ready tasks whose priority is URGENT or lies from NORMAL to LOW
     * inclusive. For example, 8 is queued, while 20 and -1 are refused and false is returned.
     */
    public boolean enqueue(Task task) {
        if (task == null) return false;
        if (!task.isReady()) return false;

        int priority = task.getPriority();
        if (priority != Task.PRIORITY_URGENT && (priority < Task.PRIORITY_NORMAL || priority > Task.PRIORITY_LOW)) {
            return false;
        }

        taskQueue.offer(task);
        return true;
    }

    /**
     * Overwrites the task's own priority before the usual checks, so the change persists if the
     * task is queued again later.
     */
    public boolean enqueueFirst(Task task) {
        task.priority = Task.PRIORITY_URGENT;
        return enqueue(task);
    }

    /**
     * A running task is left alone. Queued tasks are matched with equals, which Task leaves as
     * identity, so only the same instance is removed.
     */
    public void remove(Task task) {
        if (!task.isRunning()) {
            taskQueue.remove(task);
        }
    }

    public int size() {
        return taskQueue.size();
    }

    public static abstract class Task {

        public static final int PRIORITY_NORMAL = 0;
        public static final int PRIORITY_LOW = 16;
        private static final int PRIORITY_URGENT = -16;

        private int spare;
        private int priority;
        private boolean running;

        Task(int priority) {
            this.priority = priority;
            this.running = false;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * onStart runs before running is set and onFinished runs after it is cleared, so isRunning
         * is true only while produce executes.
         */
        private void runTask() {
            onStart();

            running = true;
            TaskStats stats = new TaskStats();
            Object result = produce();
            stats.finish();
            running = false;

            onFinished(result, stats);
        }

        protected abstract Object produce();

        protected void onStart() {
        }

        protected void onFinished(Object result, TaskStats stats) {
        }

        /**
         * check conditions for the task to be success
         *
         * @return true if the task is ready to be done
         */
        protected boolean isReady() {
            return true;
        }
    }

    private static class TaskHandler extends Handler {

        /**
         * Message code sent by HandlerTask.onFinished and checked in handleMessage before the
         * callback is invoked.
         */
        private static final int WHAT_RUN = 161;
        private HandlerTask task;
        private TaskCallback callback;

        public TaskCallback getCallback() {
            return callback;
        }

        TaskHandler(Looper looper, HandlerTask task, TaskCallback callback) {
            super(looper);
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's Looper thread and reads the result and stats that onFinished
            // stored just before sending the message.
            if (msg.what == WHAT_RUN) {
                callback.onComplete(task, task.result, task.stats);
            }
        }
    }

    public static abstract class Work {

        private HandlerTask task = null;

        protected HandlerTask getTask() {
            return task;
        }

        /**
         * Needs this work to have been passed to a HandlerTask first, because task is only
         * assigned by that constructor. The new task posts to the same Looper.
         */
        public HandlerTask createTask(int priority, Work work, TaskCallback callback) {
            return new HandlerTask(priority, work, callback, task.handler.getLooper());
        }

        /**
         * Runs on the task thread; the result is passed to the callback.
         *
         * @return Return a result
         */
        public abstract Object execute();
    }

    public static class HandlerTask extends Task {

        private Work work;
        private Handler handler;
        private Object result = null;
        private TaskStats stats = null;

        private TaskCallback getCallback() {
            return ((TaskHandler) handler).getCallback();
        }

        private HandlerTask(int priority, Work work, TaskCallback callback, Looper looper) {
            super(priority);
            // When no Looper is given, prepares one on the calling thread so the handler has a
            // queue to post to.
            if (looper == null) {
                Looper.prepare();
                looper = Looper.myLooper();
            }
            this.handler = new TaskHandler(looper, this, callback);
            this.work = work;
            // Links the work back to this task and replaces any earlier link, so getTask and
            // createTask see the newest task built with this work.
            this.work.task = this;
        }

        /**
         * If you want to set a work instance after creating,
         * set the work for this task.
         *
         * @param work this task is used to execute this work
         */
        public void setWork(Work work) {
            // Unlike the constructor, this does not set the work's link back to this task.
            this.work = work;
        }

        private Work getWork() {
            return work;
        }

        public HandlerTask(HandlerTask task) {
            // Copies priority, work, callback and Looper. Because the work is shared, its task
            // link now points to the copy.
            this(task.getPriority(), task.getWork(), task.getCallback(), task.getHandler().getLooper());
        }

        public HandlerTask(int priority, Work work, TaskCallback callback) {
            this(priority, work, callback, Looper.myLooper());
        }

        /**
         * Override this method to implement your function.
         */
        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        protected Object produce() {
            return work != null ? work.execute() : null;
        }

        /**
         * Override this method to implement your function.
         */
        @Override
        protected void onFinished(Object result, TaskStats stats) {
            super.onFinished(result, stats);
            // Result and stats are stored before the message is sent, so the callback can read
            // them on the Looper thread.
            this.result = result;
            this.stats = stats;
            handler.sendEmptyMessage(TaskHandler.WHAT_RUN);
        }

        @Override
        public boolean isReady() {
            super.isReady();

            // Used by enqueue, which refuses the task when this returns false.
            return handler.getLooper() != null;
        }

        private Handler getHandler() {
            return handler;
        }

        /**
         * Create a task that could use this task running environment.
         *
         * @return This is the final task which is ready to be sent.
         */
        public HandlerTask createTask(int priority, Work work, TaskCallback callback) {
            return new HandlerTask(priority, work, callback, handler.getLooper());
        }
    }

    public interface TaskCallback {
        void onComplete(HandlerTask task, Object result, TaskStats stats);
    }

    public static class TaskStats {

        public long startTime = 0;
        public long endTime = 0;
        public long duration = 0;

        private TaskStats() {
            // currentThreadTimeMillis counts only the time the thread spent running, not wall
            // time, so duration excludes time spent blocked or waiting.
            startTime = SystemClock.currentThreadTimeMillis();
        }

        private void finish() {
            endTime = SystemClock.currentThreadTimeMillis();
            duration = endTime - startTime;
        }
    }
}
