package com.zalvovan.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.tape.QueueFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PublisherServer;

/** Reads what the log servers received ("body={..., I_LogDes:[logs]}") and what the failed-log queues hold. */
public final class LogBatches {
    private LogBatches() {
    }

    /** Each batch received at the path, as its list of logs. */
    public static List<JSONArray> batches(PublisherServer server, String path) {
        List<JSONArray> batches = new ArrayList<>();
        for (PublisherServer.Request request : server.received(path)) {
            try {
                batches.add(new JSONObject(request.body.substring("body=".length())).getJSONArray("I_LogDes"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return batches;
    }

    /** The logs received at the path with that log ID and detail ID, in the order they came. */
    public static List<JSONObject> logs(PublisherServer server, String path, int logId, int logDetailId) {
        List<JSONObject> logs = new ArrayList<>();
        for (JSONArray batch : batches(server, path)) {
            for (int i = 0; i < batch.length(); i++) {
                JSONObject log = batch.optJSONObject(i);
                if (log.optInt("I_LogId") == logId && log.optInt("I_LogDetailId") == logDetailId) {
                    logs.add(log);
                }
            }
        }
        return logs;
    }

    /**
     * Lets the device clock run on a second at a time (the log threads act on each step) until the condition
     * holds, and returns the seconds it took.
     */
    public static int secondsUntil(BooleanSupplier condition, int maxSeconds) throws InterruptedException {
        int seconds = 0;
        while (!condition.getAsBoolean()) {
            assertTrue("not within " + maxSeconds + " s", ++seconds <= maxSeconds);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        return seconds;
    }

    /** How many logs a failed-log queue file holds (0 before it is made). */
    public static int queued(String filename) {
        return queued(filename, -1);
    }

    /** How many logs of that log ID (-1: any) a failed-log queue file holds (0 before it is made). */
    public static int queued(String filename, int logId) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), filename);
        if (!file.exists()) {
            return 0;
        }
        try {
            QueueFile queue = new QueueFile(file);
            try {
                int[] count = {0};
                queue.forEach((in, length) -> {
                    byte[] data = new byte[length];
                    new java.io.DataInputStream(in).readFully(data);
                    try {
                        if (logId == -1 || new JSONObject(new String(data)).optInt("I_LogId") == logId) {
                            count[0]++;
                        }
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                });
                return count[0];
            } finally {
                queue.close();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
