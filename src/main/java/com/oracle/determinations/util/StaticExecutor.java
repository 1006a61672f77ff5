package com.oracle.determinations.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors shared by a web application: a scheduled executor for periodic maintenance and
 * background tasks, and a pool for jobs. Threads are daemons, so they do not keep the JVM alive;
 * the application shuts them down when it stops, and they are made again on the next use.
 */
public final class StaticExecutor {

    private static final int SCHEDULED_THREADS = 4;

    private static ScheduledExecutorService executor;
    private static ExecutorService jobExecutor;

    private StaticExecutor() {
    }

    private static ThreadFactory threadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * The shared scheduled executor.
     */
    public static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(SCHEDULED_THREADS, threadFactory("opa-scheduled"));
        }
        return executor;
    }

    public static ScheduledExecutorService getScheduledExecutor() {
        return getExecutor();
    }

    /**
     * The shared pool for jobs, which grows as jobs are submitted.
     */
    public static synchronized ExecutorService getJobExecutor() {
        if (jobExecutor == null || jobExecutor.isShutdown()) {
            jobExecutor = Executors.newCachedThreadPool(threadFactory("opa-job"));
        }
        return jobExecutor;
    }

    /**
     * Lets running tasks finish and starts no new ones.
     */
    public static synchronized void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
        }
        if (jobExecutor != null) {
            jobExecutor.shutdown();
        }
    }

    /**
     * Interrupts running tasks and drops waiting ones.
     */
    public static synchronized void shutdownExecutorNow() {
        if (executor != null) {
            executor.shutdownNow();
        }
        if (jobExecutor != null) {
            jobExecutor.shutdownNow();
        }
    }
}
