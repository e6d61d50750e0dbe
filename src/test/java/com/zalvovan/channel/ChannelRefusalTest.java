package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
public class ChannelRefusalTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Result connect(Activity activity, String account) {
        Channels.Connect connect = Channels.startConnect("GooglePlus");
        Channels.pickAccount(activity, account);
        return Channels.awaitConnect(connect).result;
    }

    @Test
    public void aCancelledSignInAndALinkTheGatewayRefusesFailTheConnect() {
        Activity activity = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Channels.addAccount("second@gmail.com", "com.google");

        Result cancelled = connect(activity, null);
        assertEquals(131073, cancelled.getCode());

        // since sign-in, the player got another Google account on another device: the gateway refuses a second
        String first = new GoogleSignInAccount(new Account("first@gmail.com", "com.google"), null).getId();
        server.linkChannel("2", first, Session.getInstance().getPlayerID());
        Result refused = connect(activity, "second@gmail.com");
        assertEquals(65538, refused.getCode());
        assertEquals(409, refused.getDetailCode());
    }
}
