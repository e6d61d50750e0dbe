/*
 * Holds one process-wide ThreadPoolExecutor, created by the holder idiom on the first getInstance
 * call. getThreadPool hands out that pool, and once the old pool has terminated it swaps in a new
 * one with the same settings and the same queue.
 */
package com.zalvovan.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private ThreadPoolExecutor        threadPool       = null;
    private ArrayBlockingQueue<Runnable> blockingQueue = null;

    private static class ThreadPoolManagerHolder {
        static final ThreadPoolManager instance = new ThreadPoolManager();

    }

    private ThreadPoolManager(){
        // Keeps 8 core threads. Extra threads, up to 32, start only when the 128-slot queue is
        // full and exit after 20 idle seconds. A task that arrives when both are full is rejected
        // with RejectedExecutionException.
        blockingQueue = new ArrayBlockingQueue<Runnable>(128);
        threadPool = new ThreadPoolExecutor(8,32,20, TimeUnit.SECONDS, blockingQueue);
    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerHolder.instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        ThreadPoolExecutor pool = threadPool;
        // A pool that has been shut down but is still finishing tasks is not yet terminated, and
        // it is returned as it is.
        if ( pool.isTerminated() ) {
            threadPool = new ThreadPoolExecutor(8,32,20, TimeUnit.SECONDS, blockingQueue);
        }
        pool = threadPool;

        return pool;
    }

}
