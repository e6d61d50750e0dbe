package com.zalvovan.log;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Session;
import com.zalvovan.test.Sdk;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

/** The game's UpdateCommonLog / GetCommonLogElem / SignUp: the common log elements, and their update event. */
@RunWith(RobolectricTestRunner.class)
public class CommonLogTest {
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
    public void theElementsFollowTheSessionDeIdentifiedAndTheListenerHearsTheUpdate() throws Exception {
        Sdk.createSession(server);
        Sdk.signIn();
        elements(); // the updates of the sign-in are through

        AtomicInteger updates = new AtomicInteger();
        CommonLog.setCommonLogEventListener(updates::incrementAndGet);
        Session.getInstance().setWorld("World1");
        Sdk.idleUntil(() -> updates.get() == 1);

        JSONObject elements = elements();
        assertEquals("world1", elements.getString("I_World"));
        assertEquals("KR", elements.getString("I_JoinedCountryCode"));
        assertEquals("sknightsmmo", elements.getString("I_GameCode"));
        assertEquals(Utils.getSHA256Digit(Session.getInstance().getPlayerID()), elements.getString("I_PID"));
        assertEquals(Utils.getSHA256Digit("a1b2c3d4e5f60718"), elements.getString("I_UDID"));
    }

    private static JSONObject elements() throws Exception {
        AtomicReference<String> elements = new AtomicReference<>();
        CommonLog.getElements(elements::set);
        Sdk.idleUntil(() -> elements.get() != null);
        return new JSONObject(elements.get());
    }
}
