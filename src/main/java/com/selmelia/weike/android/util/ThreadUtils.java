/*
 * Runs background tasks on one shared cached thread pool, which creates threads when needed and
 * reuses idle ones.
 */
package com.selmelia.weike.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台线程池
 */
public class ThreadUtils {

    /**
     * Threads are named weike-worker-1, weike-worker-2 and so on from an atomic counter. They are
     * daemon threads, so they do not keep the process's JVM running on their own.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "weike-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 在后台线程执行任务
     */
    public static void schedule(Runnable task) {
        // Returns at once. The task runs later on a pool thread.
        EXECUTOR.execute(task);
    }
}
