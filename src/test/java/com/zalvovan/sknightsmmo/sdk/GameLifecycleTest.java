package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.test.Engine;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class GameLifecycleTest {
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
    public void theLifecycleReachesTheSessionOnceItIsCreated() {
        // opened by the link a PC game shows; its address goes to the game once signed in
        ActivityController<GameActivity> game = Engine.launch(server,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nmpciap://auth?address=localhost:9000")));
        game.pause().resume();
        // no session yet: the engine hears nothing
        assertTrue(Engine.params("OnPause").isEmpty());
        assertTrue(Engine.params("OnResume").isEmpty());

        Engine.call("CreateSession", "");
        assertEquals("{\"result\":true}", Engine.await("CreateSessionResult"));
        Engine.call("SignIn", "");
        assertEquals("{\"result\":true,\"code\":0,\"detailCode\":0}", Engine.await("SignInResult"));
        assertEquals("{\"host\":\"localhost\",\"port\":9000}", Engine.await("PCIAPAuth"));

        game.pause();
        assertEquals("", Engine.await("OnPause"));
        // the session's pause refreshes the game token
        Sdk.idleUntil(() -> server.received("/mobileauth/").size() == 2);
        assertEquals("PUT", server.received("/mobileauth/").get(1).method);
        game.stop().start().resume();
        assertEquals("", Engine.await("OnStart"));
        assertEquals("", Engine.await("OnResume"));
    }
}
