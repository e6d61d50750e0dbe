package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Session;
import com.zalvovan.test.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountWithdrawTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        server.proxyNamedHosts();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withdrawalIsRegisteredOnTheZonesServerAndItsRefusalCodeReachesTheGame() {
        Engine.launch(server);
        Engine.call("CreateSession", "");
        Engine.call("SignIn", "");
        Engine.await("SignInResult");
        String path = "/mobileauth/v2/players/" + Session.getInstance().getPlayerID() + "/withdraw/";

        Engine.call("SetAccountWithdraw", "{\"type\":true,\"zone\":\"dev\"}");
        assertEquals("{\"responseCode\":200,\"isregister\":true}", Engine.await("SetAccountWithdrawResult"));
        PublisherServer.Request register = server.received(path).get(0);
        assertEquals("POST " + path + "register", register.method + " " + register.path);
        assertEquals("dev-apis.example", register.headers.get("host"));
        assertEquals(Session.getInstance().getGameToken(), register.headers.get("accesstoken"));
        assertEquals("sknightsmmo", register.headers.get("gamecode"));

        // the live server: a second registration is refused, the game reads the code from the body
        Engine.answers.clear();
        Engine.call("SetAccountWithdraw", "{\"type\":true,\"zone\":\"real\"}");
        assertEquals("{\"responseCode\":409,\"isregister\":true}", Engine.await("SetAccountWithdrawResult"));
        assertEquals("apis.example", server.received(path).get(1).headers.get("host"));
    }
}
