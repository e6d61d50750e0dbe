package com.zalvovan.log;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Log;
import com.zalvovan.Session;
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

/** The game's SendLog: Log.sendGameLog through the Log kit to the secure log server. */
@RunWith(RobolectricTestRunner.class)
public class GameLogTest {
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
    public void sendGameLogPostsTheLogOnTheCommonLogToTheSecureLogServer() throws Exception {
        Sdk.createSession(server);
        Sdk.signIn();

        Map<String, Object> data = new HashMap<>();
        data.put("ItemId", 7);
        Log.sendGameLog(101, 2, "pc-1", data);

        Sdk.idleUntil(() -> !LogBatches.logs(server, "/secureLogUrl/", 101, 2).isEmpty());
        JSONObject log = LogBatches.logs(server, "/secureLogUrl/", 101, 2).get(0);
        assertEquals("pc-1", log.getString("I_PCSeq"));
        assertEquals(7, log.getJSONObject("I_LogDes").getInt("ItemId"));
        assertEquals("sknightsmmo", log.getString("I_GameCode"));
        assertEquals("KR", log.getString("I_Region"));
        // a game log keeps the player ID; the device ID is de-identified
        assertEquals(Session.getInstance().getPlayerID(), log.getString("I_PID"));
        assertEquals(Utils.getSHA256Digit("a1b2c3d4e5f60718"), log.getString("I_UDID"));
    }
}
