package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Sdk;

import android.accounts.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class LoadChannelConnectionTest {
    private static final String OTHER_PLAYER = "0123456789ABCDEF0123456789ABCDEF";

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
    public void aChannelOfAnotherPlayerOffersCancelOrLoadAndLoadSwitchesToThatPlayer() {
        Activity activity = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Channels.addAccount("knight@gmail.com", "com.google");
        String gamerId = new GoogleSignInAccount(new Account("knight@gmail.com", "com.google"), null).getId();
        server.linkChannel("2", gamerId, OTHER_PLAYER);
        String myPlayer = Session.getInstance().getPlayerID();

        Channels.Connect connect = Channels.startConnect("GooglePlus");
        Channels.pickAccount(activity, "knight@gmail.com");
        Channels.awaitConnect(connect);

        assertEquals(327682, connect.result.getCode());
        assertEquals(-102101, connect.result.getDetailCode());
        assertEquals(2, connect.options.size());
        Session.ChannelConnectOption cancel = connect.options.get(0);
        assertEquals(Session.ChannelConnectOptionType.Cancel, cancel.getType());
        assertEquals(myPlayer, cancel.getPlayerID());
        Session.ChannelConnectOption load = connect.options.get(1);
        assertEquals(Session.ChannelConnectOptionType.LoadChannelConnection, load.getType());
        assertEquals(OTHER_PLAYER, load.getPlayerID());
        assertEquals(gamerId, load.getChannelID());
        assertEquals("KR", load.getRegion());

        Result selected = Channels.select(load);

        assertTrue(selected.toString(), selected.isSuccess());
        assertEquals(OTHER_PLAYER, Session.getInstance().getPlayerID());
        assertEquals("token-" + OTHER_PLAYER, Session.getInstance().getGameToken());
        assertEquals(gamerId, Session.getInstance().getChannelID("GooglePlus"));
    }
}
