package com.Renrivo.android.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks on one background thread (asynchronous) or on the caller's thread (synchronous). */
public final class TaskExecutor {

    /**
     * One thread, so asynchronous tasks run one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TaskExecutor");
        // Daemon, so queued tasks never keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static void executeAsynchronous(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void executeSynchronous(Runnable task) {
        // Runs on the caller's thread and returns only when the task is done.
        task.run();
    }
}
