package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuardTest {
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
    public void connectWithoutGameTokenOrToAnUnknownChannelIsRefused() {
        Sdk.createSession(server);

        Result notSignedIn = Channels.awaitConnect(Channels.startConnect("GooglePlus")).result;
        assertEquals(196609, notSignedIn.getCode());
        assertEquals(-102001, notSignedIn.getDetailCode());
        // the refusal ends the call: the next connect is not taken for a second one
        assertEquals(-102001, Channels.awaitConnect(Channels.startConnect("Facebook")).result.getDetailCode());

        Result unknown = Channels.awaitConnect(Channels.startConnect("Kakao")).result;
        assertEquals(196611, unknown.getCode());
        assertEquals(-102100, unknown.getDetailCode());
        assertEquals(-104100, Channels.disconnect("Kakao").getDetailCode());
        Session.ChannelConnectOption option = new Session.ChannelConnectOption(
                Session.ChannelConnectOptionType.Cancel, "P", "Kakao", "C", "KR");
        assertEquals(-103102, Channels.select(option).getDetailCode());
        assertEquals(0, server.received("/mobileauth/v2/channels/").size());
    }
}
