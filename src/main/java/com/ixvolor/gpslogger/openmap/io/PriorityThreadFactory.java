/*
 * Creates the threads of one pool, each named after the pool with a running number and set to one
 * fixed priority.
 */
package com.ixvolor.gpslogger.openmap.io;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the named threads of a pool, each at the given priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
    private final int priority;
    private final String poolName;
    private final AtomicInteger count = new AtomicInteger();

    public PriorityThreadFactory(int priority, String poolName) {
        this.priority = priority;
        this.poolName = poolName;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Names run poolName-1, poolName-2 and so on, counted per factory; the atomic counter
        // keeps names distinct when threads are made concurrently.
        Thread thread = new Thread(r, poolName + "-" + count.incrementAndGet());
        thread.setPriority(priority);
        return thread;
    }
}
