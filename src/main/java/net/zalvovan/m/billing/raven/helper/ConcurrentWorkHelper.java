/*
 * Runs a list of ConcurrentWork items and calls one callback on the Android main thread once all
 * have reported finishing or a timeout in seconds elapses. A background thread gives each work a
 * finish listener that lowers a shared latch, runs the works in list order and then blocks on the
 * latch. The callback fires on every path, including timeout, interruption and a null or empty
 * list, so it does not tell the caller which of these happened.
 */
package net.zalvovan.m.billing.raven.helper;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConcurrentWorkHelper {
    public interface FinishAllListener {
        void onFinishAll();
    }
    public static void waitForAllDone(final List<ConcurrentWork> works, final FinishAllListener listener) {
        // The default timeout is 15 seconds.
        waitForAllDone(works, 15L, listener);
    }
    public static void waitForAllDone(final List<ConcurrentWork> works, final long timeout, final FinishAllListener listener) {
        if(null != works && 0 != works.size()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int size = works.size();

                    Log.d("ConcurrentWorkHelper", "[" + Thread.currentThread().getName() + "-" + this.hashCode() + "] " + size + " works Start.");
                    // Starts with one count per work, so three works need three finish calls
                    // before await can return true.
                    final CountDownLatch latch = new CountDownLatch(size);

                    for( final ConcurrentWork work : works ) {
                        Log.d("ConcurrentWorkHelper", "[" + this.hashCode() + "-" + work.hashCode() + "] work Run.");
                        work.setFinishListener(new ConcurrentWork.FinishListener() {
                            @Override
                            public void onFinish() {
                                Log.d("ConcurrentWorkHelper", "[" + work.hashCode() + "] work Finish. (" + (latch.getCount() - 1) + ")");
                                latch.countDown();
                            }
                        });
                        // run is called on this background thread, one work after another, so a
                        // work that only starts asynchronous work lets the next one begin at once.
                        work.run();
                    }
                    try {
                        // Blocks for at most timeout seconds; a false result only logs the count
                        // still outstanding.
                        boolean ret = latch.await(timeout, TimeUnit.SECONDS);
                        Log.d("ConcurrentWorkHelper", ret ? "[" + Thread.currentThread().getName() + "-" + this.hashCode() + "] " + size + " works Done." : "[" + Thread.currentThread().getName() + "-" + this.hashCode() + "] Timeout. " + latch.getCount() + "/" + size);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reached after success, timeout or interruption alike, so the listener runs
                    // once per call, on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinishAll();
                        }
                    });
                }
            }).start();
        } else {
            Log.d("ConcurrentWorkHelper", "workList null or empty.");
            // Even with nothing to run, the listener is posted rather than called directly, so it
            // still runs asynchronously on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinishAll();
                }
            });
        }
    }
}
