package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvovan.logger.AES256;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import standin.PublisherServer;

/**
 * The monitoring Logger: set up from GMC2 loggerUrl, it writes log files that WorkManager's SendLogWorker posts,
 * those of the last three days (LoggerConfig.validationDay).
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringLoggerTest {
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
    public void anErrorIsWrittenToTheLogFileAndPostedByTheWorkerWithTheLogsOfTheLastThreeDays() throws Exception {
        Sdk.createSession(server);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "_monitoringLog");
        long now = System.currentTimeMillis();
        writeLog(dir, now - TimeUnit.DAYS.toMillis(4), "four days old");
        writeLog(dir, now - TimeUnit.DAYS.toMillis(1), "a day old");

        new CoreLog().e("boom", "CORE_TEST_ERROR");
        Sdk.idleUntil(() -> dir.list().length == 3);

        // the worker starts 30 s (of WorkManager's wall clock) after the error; its delay runs on the main looper
        for (long end = System.currentTimeMillis() + 90000; server.received("/loggerUrl").isEmpty(); Thread.sleep(1000)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        PublisherServer.Request request = server.received("/loggerUrl").get(0);
        assertEquals("BASIC standin", request.headers.get("authorization"));
        String[] lines = request.body.split("\n");
        assertEquals(2, lines.length);
        assertEquals("a day old", new JSONObject(lines[0]).getString("message"));
        JSONObject log = new JSONObject(lines[1]);
        assertEquals("CORE_TEST_ERROR", log.getString("labels.errorCode"));
        assertEquals("Core", log.getString("labels.kit"));
        assertTrue(log.getString("message"), log.getString("message").startsWith("boom"));
        Sdk.idleUntil(() -> dir.list().length == 0);
    }

    /** A log file as the Logger writes it: named after its time, encrypted. */
    private static void writeLog(File dir, long time, String message) throws Exception {
        dir.mkdir();
        String log = new JSONObject().put("logTime", time).put("message", message).toString();
        Files.writeString(new File(dir, time + ".nmlog").toPath(), AES256.INSTANCE.encode(log));
    }
}
