/*
 * Keeps at most one delayed task pending on a single background thread. schedule cancels any
 * pending task before queuing the new one. cancel(true) also interrupts a task that is already
 * running, and then clears the reference so a second cancel does nothing.
 */
package com.ixvobex.smartphone_key.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture pendingTask;

    public void cancel() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    public void schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        cancel();
        pendingTask = executor.schedule(runnable, delay, timeUnit);
    }
}
