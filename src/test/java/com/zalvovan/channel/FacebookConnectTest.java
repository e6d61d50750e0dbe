package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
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
public class FacebookConnectTest {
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
    public void connectLogsInAndLinksTheBusinessId() throws Exception {
        Activity activity = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Channels.addAccount("knight@example.com", "com.facebook.auth.login");

        Channels.Connect connect = Channels.startConnect("Facebook");
        Channels.pickAccount(activity, "knight@example.com");
        Channels.awaitConnect(connect);

        assertTrue(connect.result.toString(), connect.result.isSuccess());
        Session session = Session.getInstance();
        String businessId = AccessToken.getCurrentAccessToken().getUserId();
        assertEquals(businessId, session.getChannelID("Facebook"));
        assertEquals(businessId, new JSONObject(session.getConnectedChannelsByAuthServer()).getString("facebook"));
        assertEquals(1, server.received("/mobileauth/v2/channels/1/channelKeys/" + businessId).size());
    }
}
