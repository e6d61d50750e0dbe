package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.PGS;
import com.zalvovan.Result;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PGSAuthenticateTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Result authenticate() {
        AtomicReference<Result> result = new AtomicReference<>();
        PGS.authenticate(result::set);
        Sdk.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void playGamesSignsInWithTheDevicesGoogleAccount() {
        Sdk.createSession(server);

        Result noAccount = authenticate();
        assertEquals("GOOGLE_DOMAIN", noAccount.getDomain());
        assertEquals(196609, noAccount.getCode());

        Channels.addAccount("knight@gmail.com", "com.google");
        Result signedIn = authenticate();
        assertTrue(signedIn.toString(), signedIn.isSuccess());
    }
}
