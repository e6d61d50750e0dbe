/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread. put
 * appends to an unbounded queue that the thread started in the constructor drains forever. The one
 * instance is built on the first getInstance call.
 */
package com.zalvovan.log.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogThread {

    private BlockingQueue<Runnable> blockingQueue;
    private Thread consumerThread;

    private LogThread() {
        blockingQueue = new LinkedBlockingQueue<>();
        consumerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Runnable runnable = blockingQueue.take();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt or a task's RuntimeException is only printed, so the loop
                        // goes on and later tasks still run.
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        consumerThread.start();
    }

    private static class LogThreadHolder {
        /**
         * Class initialization creates this once, lazily, without locking.
         */
        static LogThread instance = new LogThread();
    }

    public static LogThread getInstance() {
        return LogThreadHolder.instance;
    }

    public void put(Runnable runnable) {
        try {
            // The queue is unbounded, so this does not wait for space.
            blockingQueue.put(runnable);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
