package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelSignInListenerTest {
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
    public void signInSignsTheLinkedChannelInAgainAndTellsTheListener() {
        Activity activity = Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());
        Channels.addAccount("knight@gmail.com", "com.google");
        Channels.Connect connect = Channels.startConnect("GooglePlus");
        Channels.pickAccount(activity, "knight@gmail.com");
        assertTrue(Channels.awaitConnect(connect).result.isSuccess());
        List<Result> signIns = new ArrayList<>();
        Session.getInstance().setChannelSignInListener((result, channelName) -> {
            assertEquals("GooglePlus", channelName);
            signIns.add(result);
        });

        assertTrue(Sdk.signIn().isSuccess());
        Sdk.idleUntil(() -> signIns.size() == 1);
        assertTrue(signIns.get(0).toString(), signIns.get(0).isSuccess());

        // the Google account left the device: the channel is no longer signed in
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(new Account("knight@gmail.com", "com.google"));
        assertTrue(Sdk.signIn().isSuccess());
        Sdk.idleUntil(() -> signIns.size() == 2);
        assertEquals(196609, signIns.get(1).getCode());
    }
}
