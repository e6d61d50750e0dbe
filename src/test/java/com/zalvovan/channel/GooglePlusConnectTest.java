package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusConnectTest {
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
    public void connectLinksThePlayGamesPlayerThenDisconnectSignsOut() throws Exception {
        Activity activity = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Channels.addAccount("knight@gmail.com", "com.google");

        Channels.Connect connect = Channels.startConnect("GooglePlus");
        Channels.pickAccount(activity, "knight@gmail.com");
        Channels.awaitConnect(connect);

        assertTrue(connect.result.toString(), connect.result.isSuccess());
        Session session = Session.getInstance();
        String channelID = session.getChannelID("GooglePlus");
        assertEquals(channelID, new JSONObject(session.getConnectedChannelsByAuthServer()).getString("google"));
        PublisherServer.Request link = server.received("/mobileauth/v2/players/" + session.getPlayerID() + "/channels/2").get(0);
        assertEquals(session.getPlayerID(), new JSONObject(link.body).getString("targetPlayerId"));

        Result disconnect = Channels.disconnect("GooglePlus");
        assertTrue(disconnect.isSuccess());
        assertNull(session.getChannelID("GooglePlus"));
    }
}
