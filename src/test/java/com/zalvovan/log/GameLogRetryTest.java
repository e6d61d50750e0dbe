package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Log;
import com.zalvovan.test.LogBatches;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.PublisherServer;

/** The Log kit's retries: a log the server puts off is resent at once, then after waits that grow threefold. */
@RunWith(RobolectricTestRunner.class)
public class GameLogRetryTest {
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
    public void aLogPutOffIsResentAfter45ThenAfter135SecondsCountingItsRetries() throws Exception {
        Sdk.createSession(server);
        Sdk.signIn();
        Sdk.idleUntil(() -> !LogBatches.logs(server, "/secureLogUrl/", 7, 1).isEmpty() // the session's last start logs
                && !LogBatches.logs(server, "/secureLogUrl/", 1, 2).isEmpty()
                && !LogBatches.logs(server, "/secureLogUrl/", 401, 1).isEmpty()); // and the push registration's

        server.setLogServerBusy(true);
        Log.sendGameLog(102, 1, "0", null);
        LogBatches.secondsUntil(() -> tries().size() == 2 && LogBatches.queued(QUEUE, 102) == 1, 300);
        assertFalse(tries().get(0).has("I_RetryCount"));
        assertRetry(tries().get(1), 1);

        int seconds = LogBatches.secondsUntil(() -> tries().size() == 3, 60);
        assertTrue(seconds + " s", seconds >= 45);
        assertRetry(tries().get(2), 2);
        Sdk.idleUntil(() -> LogBatches.queued(QUEUE, 102) == 1); // put off again

        server.setLogServerBusy(false);
        seconds = LogBatches.secondsUntil(() -> tries().size() == 4, 150);
        assertTrue(seconds + " s", seconds >= 135);
        assertRetry(tries().get(3), 3);
        Sdk.idleUntil(() -> LogBatches.queued(QUEUE, 102) == 0);
    }

    private List<JSONObject> tries() {
        return LogBatches.logs(server, "/secureLogUrl/", 102, 1);
    }

    private static void assertRetry(JSONObject log, int count) throws Exception {
        assertEquals(count, log.getInt("I_RetryCount"));
        assertEquals("responseRetry", log.getString("I_RetryReason"));
    }
}
