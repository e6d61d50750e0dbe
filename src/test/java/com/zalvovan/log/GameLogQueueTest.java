package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.test.LogBatches;
import com.zalvovan.test.Sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.PublisherServer;

/** The Log kit's failed-log queue: logs that could not be sent wait in a file until the session signs in. */
@RunWith(RobolectricTestRunner.class)
public class GameLogQueueTest {
    private static final String QUEUE = "ZalvovanOrigin_Fail_Log";
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsSentBeforeTheLogServerIsKnownAreKeptInTheQueueFileAndResentAfterSignIn50ABatch()
            throws Exception {
        Sdk.startSession(server);
        // the GMC2 constants (and so the log server's address) arrive on the main looper, not yet idled
        for (int i = 0; i < 51; i++) {
            Log.sendGameLog(101, i, "0", null);
        }
        for (long end = System.currentTimeMillis() + 60000; LogBatches.queued(QUEUE) < 51; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }

        Sdk.idleUntil(() -> SessionImpl.getInstance().getStatus().compare(SessionStatus.INITIALIZED) >= 0);
        assertTrue(resent().isEmpty());
        Sdk.signIn();
        Sdk.idleUntil(() -> resent().size() == 1);
        assertEquals(50, resent().get(0).length());
        // the rest goes 15 s after the first batch was taken
        int seconds = LogBatches.secondsUntil(() -> resent().size() == 2, 30);
        assertTrue(seconds + " s", seconds >= 15);
        assertEquals(1, resent().get(1).length());

        Set<Integer> details = new HashSet<>();
        for (JSONArray batch : resent()) {
            for (int i = 0; i < batch.length(); i++) {
                JSONObject log = batch.getJSONObject(i);
                assertEquals(101, log.getInt("I_LogId"));
                assertEquals(1, log.getInt("I_RetryCount"));
                assertEquals("unavailableNetwork", log.getString("I_RetryReason"));
                details.add(log.getInt("I_LogDetailId"));
            }
        }
        assertEquals(51, details.size());
        assertEquals(0, LogBatches.queued(QUEUE));
    }

    /** The batches sent again from the queue (their logs carry a retry count). */
    private List<JSONArray> resent() {
        List<JSONArray> batches = new ArrayList<>();
        for (JSONArray batch : LogBatches.batches(server, "/secureLogUrl/")) {
            if (batch.optJSONObject(0).has("I_RetryCount")) {
                batches.add(batch);
            }
        }
        return batches;
    }
}
