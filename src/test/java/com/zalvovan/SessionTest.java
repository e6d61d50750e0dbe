package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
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
    public void signInStoresTheGameTokenFromTheGateway() {
        Sdk.createSession(server);
        Result result = Sdk.signIn();

        assertTrue(result.toString(), result.isSuccess());
        Session session = Session.getInstance();
        assertEquals("token-" + session.getPlayerID(), session.getGameToken());
        assertEquals("KR", session.getRegion());
        assertEquals("KR", session.getJoinedCountryCode());
        assertEquals(1, server.received("/gmc2/").size());
    }
}
