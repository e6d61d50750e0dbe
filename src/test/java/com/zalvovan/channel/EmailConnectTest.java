package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.EmailAuth;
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
public class EmailConnectTest {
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
    public void connectAuthenticatesOnTheEmailPageAndLinksTheUserKey() throws Exception {
        Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());

        Channels.Connect connect = Channels.startConnect("EmailAuth");
        Sdk.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        String page = shadowOf(Channels.shownWebView()).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.url() + "/authUrl/emailauth/authenticate?clientId=sknightsmmo&gameCode=sknightsmmo"));
        Channels.sendEmailAddress("knight@example.com");
        Channels.awaitConnect(connect);

        assertTrue(connect.result.toString(), connect.result.isSuccess());
        String userKey = EmailAuth.getToken().userKey;
        assertEquals(32, userKey.length());
        assertEquals(userKey, Session.getInstance().getChannelID("EmailAuth"));
        assertEquals(userKey, new JSONObject(Session.getInstance().getConnectedChannelsByAuthServer()).getString("mailUser"));
        assertEquals(1, server.received("/mobileauth/v2/players/" + Session.getInstance().getPlayerID() + "/channels/20").size());
    }
}
