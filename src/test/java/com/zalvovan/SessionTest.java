package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Sdk;

import org.json.JSONObject;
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
    public void signInStoresThePlayerTheGatewayAnswers() throws Exception {
        Sdk.createSession(server);
        PublisherServer.Request gmc2 = server.received("/gmc2/").get(0);
        assertEquals("/gmc2/v4/constants/netmarbles/versions/4.9", gmc2.path);
        assertEquals("sknightsmmo", gmc2.headers.get("gamecode"));

        Session session = Session.getInstance();
        String playerID = session.getPlayerID();
        server.linkChannel("2", "g-1", playerID);
        Result result = Sdk.signIn();

        assertTrue(result.toString(), result.isSuccess());
        assertEquals(playerID, session.getPlayerID());
        assertEquals("token-" + playerID, session.getGameToken());
        // the gateway joins the player in the country that GMC2 located
        assertEquals("KR", session.getCountryCode());
        assertEquals("KR", session.getJoinedCountryCode());
        assertEquals("KR", session.getRegion());
        assertEquals("g-1", new JSONObject(session.getConnectedChannelsByAuthServer()).getString("google"));
    }
}
