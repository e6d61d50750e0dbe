package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalvovan.Log;
import com.zalvovan.log.impl.LogManager;
import com.zalvovan.test.LogBatches;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.PublisherServer;

/**
 * Diet game logs (GMC2 useDietGameLog): after sign-in the common log goes once to the log context server, and
 * game logs then go without it, under the context key that server confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLogDietTest {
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
    public void aGameLogGoesWithoutTheCommonLogUnderTheConfirmedContextKey() throws Exception {
        server.setConstant("useDietGameLog", "true");
        Sdk.createSession(server);
        Sdk.signIn();
        Sdk.idleUntil(() -> LogManager.getInstance().getGameLogState() == 2);
        JSONObject context = new JSONObject(server.received("/logContextUrl/logcontextOne").get(0).body);
        assertEquals("KR", context.getJSONObject("logContextValue").getString("I_JoinedCountryCode"));

        Map<String, Object> data = new HashMap<>();
        data.put("ItemId", 7);
        Log.sendGameLog(104, 1, "0", data);
        Sdk.idleUntil(() -> !LogBatches.logs(server, "/secureLogUrl/", 104, 1).isEmpty());

        JSONObject batch = null;
        for (PublisherServer.Request request : server.received("/secureLogUrl/")) {
            if (request.body.contains("\"I_LogId\":104")) {
                batch = new JSONObject(request.body.substring("body=".length()));
            }
        }
        assertEquals(context.getString("logContextKey"), batch.getString("I_NMLogContextKey"));
        JSONObject log = batch.getJSONArray("I_LogDes").getJSONObject(0);
        assertEquals(7, log.getJSONObject("I_LogDes").getInt("ItemId"));
        assertFalse(log.has("I_UDID"));
        assertFalse(log.has("I_GameVersion"));
    }
}
