package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.test.LogBatches;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

/**
 * The core's own game log (com.zalvovan.log.LogManager), which takes the logs no Log kit takes: those sent
 * before the session loads its plugins. It keeps them in its queue file and its minute timer sends them to
 * GMC2 logUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreGameLogTest {
    private static final String QUEUE = "Zalvovan_Fail_Log";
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
    public void aLogSentBeforeTheSessionIsKeptAndSentToTheLogUrlByTheMinuteTimer() throws Exception {
        Sdk.installApp();
        // at process start the push kit's init provider gives the core the application context
        ActivityManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        Log.sendGameLog(103, 1, "0", null);
        Sdk.idleUntil(() -> LogBatches.queued(QUEUE) == 1);

        Sdk.createSession(server);
        for (long end = System.currentTimeMillis() + 90000; LogBatches.logs(server, "/logUrl", 103, 1).isEmpty(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject log = LogBatches.logs(server, "/logUrl", 103, 1).get(0);
        assertEquals(1, log.getInt("I_RetryCount"));
        assertEquals("unavailableNetwork", log.getString("I_RetryReason"));
        assertEquals(0, LogBatches.queued(QUEUE));
    }
}
