package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
public class CreateChannelConnectionTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String gamerId(String name) {
        return new GoogleSignInAccount(new Account(name, "com.google"), null).getId();
    }

    private Channels.Connect connect(Activity activity, String account) {
        Channels.Connect connect = Channels.startConnect("GooglePlus");
        Channels.pickAccount(activity, account);
        return Channels.awaitConnect(connect);
    }

    @Test
    public void anotherAccountOfAnAlreadyLinkedPlayerOffersCancelOrANewPlayer() throws Exception {
        Activity activity = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        String myPlayer = Session.getInstance().getPlayerID();
        server.linkChannel("2", gamerId("first@gmail.com"), myPlayer);
        assertTrue(Sdk.signIn().isSuccess());
        Channels.addAccount("second@gmail.com", "com.google");

        Channels.Connect connect = connect(activity, "second@gmail.com");
        assertEquals(327683, connect.result.getCode());
        assertEquals(-102102, connect.result.getDetailCode());
        assertEquals(Session.ChannelConnectOptionType.Cancel, connect.options.get(0).getType());
        assertEquals(gamerId("first@gmail.com"), connect.options.get(0).getChannelID());

        // Cancel keeps the player and signs the new account out
        assertTrue(Channels.select(connect.options.get(0)).isSuccess());
        assertEquals(myPlayer, Session.getInstance().getPlayerID());
        assertNull(Session.getInstance().getChannelID("GooglePlus"));

        connect = connect(activity, "second@gmail.com");
        Session.ChannelConnectOption create = connect.options.get(1);
        assertEquals(Session.ChannelConnectOptionType.CreateChannelConnection, create.getType());
        assertNull(create.getPlayerID());
        assertEquals(gamerId("second@gmail.com"), create.getChannelID());

        Result selected = Channels.select(create);

        assertTrue(selected.toString(), selected.isSuccess());
        String newPlayer = Session.getInstance().getPlayerID();
        assertNotEquals(myPlayer, newPlayer);
        assertEquals("token-" + newPlayer, Session.getInstance().getGameToken());
        assertEquals(gamerId("second@gmail.com"), new JSONObject(Session.getInstance().getConnectedChannelsByAuthServer()).getString("google"));
        JSONObject link = new JSONObject(server.received("/mobileauth/v2/players/" + newPlayer + "/channels/2").get(0).body);
        assertEquals(newPlayer, link.getString("targetPlayerId"));
    }
}
