package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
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
    public void setWorldKeepsAValidWorldAndResetSessionMakesANewPlayer() {
        Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Session session = Session.getInstance();
        String firstPlayerID = session.getPlayerID();

        session.setWorld("World01");
        session.setWorld("World01234");  // 10 is the longest a world ID may be
        session.setWorld("World012345");
        assertEquals("world01234", session.getWorld());

        session.resetSession();
        String playerID = session.getPlayerID();
        assertNotEquals(firstPlayerID, playerID);
        assertNull(session.getGameToken());
        assertNull(session.getWorld());

        assertTrue(Sdk.signIn().isSuccess());
        assertEquals("token-" + playerID, session.getGameToken());
        assertEquals(1, server.received("/mobileauth/v2/players/" + playerID + "/").size());
    }
}
