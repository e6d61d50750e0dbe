package com.zalvovan.log;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Session;
import com.zalvovan.core.LogImpl;
import com.zalvovan.test.LogBatches;
import com.zalvovan.test.Sdk;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.PublisherServer;

/** Platform logs: LogImpl.sendPlatformLog, and the game-start, sign-in and set-world logs the session sends. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLogTest {
    private static final String PATH = "/secureLogUrl/";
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
    public void theSessionLogsAndAPlatformLogReachTheSecureLogServer() throws Exception {
        Sdk.createSession(server);
        Sdk.signIn();
        Session.getInstance().setWorld("World1");
        Map<String, Object> data = new HashMap<>();
        data.put("Reason", "test");
        LogImpl.getInstance().sendPlatformLog(500, 30, data);

        Sdk.idleUntil(() -> !LogBatches.logs(server, PATH, 500, 30).isEmpty()
                && !LogBatches.logs(server, PATH, 1, 20).isEmpty());
        assertEquals(1, LogBatches.logs(server, PATH, ZalvovanLog.GAME_START, 1).size());
        assertEquals(1, LogBatches.logs(server, PATH, ZalvovanLog.ACCOUNT, 2).size());

        JSONObject world = LogBatches.logs(server, PATH, ZalvovanLog.ACCOUNT, 20).get(0);
        assertEquals("world1", world.getJSONObject("I_LogDes").getString("WorldId"));

        JSONObject log = LogBatches.logs(server, PATH, 500, 30).get(0);
        assertEquals("netmarbles", log.getString("I_GameCode"));
        assertEquals("test", log.getJSONObject("I_LogDes").getString("Reason"));
        assertEquals("sknightsmmo", log.getJSONObject("I_LogDes").getString("GameCode"));
        // a platform log carries the player ID de-identified
        assertEquals(Utils.getSHA256Digit(Session.getInstance().getPlayerID()), log.getString("I_PID"));
    }
}
