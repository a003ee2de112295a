/*
 * Builds ThreadFactory instances that name each thread with a prefix plus a running count and
 * apply the given daemon flag and priority.
 */
package com.taobao.tomcat.monitor.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named prefix1, prefix2, ...
 */
public class TaskThreadFactory {

    public static ThreadFactory createFactory(final String prefix, final boolean daemon, final int priority) {
        // Each factory gets its own counter, so its first thread is prefix1. AtomicInteger keeps
        // the numbers unique when several threads call newThread at once.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, prefix + count.incrementAndGet());
                thread.setDaemon(daemon);
                // Thread.setPriority throws IllegalArgumentException for a priority outside 1 to
                // 10, so a bad value surfaces on the first newThread call.
                thread.setPriority(priority);
                return thread;
            }
        };
    }
}
