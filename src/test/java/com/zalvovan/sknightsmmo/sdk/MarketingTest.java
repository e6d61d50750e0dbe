package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Session;
import com.zalvovan.test.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.PublisherServer;

/** Marketing: AppsFlyer (the vendor's client) and Firebase Analytics get the player and the game's events. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class MarketingTest {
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
    public void theEventsAndThePlayerGoToBothMarketingKits() {
        Engine.launch(server);
        Engine.call("CreateSession", "");
        Engine.call("SignIn", "");
        Engine.await("SignInResult");

        Engine.call("InitMarketingSDK", "");
        // the game ships AppsFlyer's placeholder key: the vendor's client refuses to send
        Engine.await("PrintDebugString", "AppsFlyerLib : Launch failed to be sent:\nError code: 41\nError description: No dev key");
        Engine.call("GetLoginID", "");
        Engine.await("ResultLoginID");
        Engine.call("SendSingularEvent", "{\"key\":\"tutorial_complete\",\"args\":\"{\\\"addkey\\\":\\\"level\\\",\\\"addvalue\\\":\\\"3\\\"}\"}");
        Engine.call("SendSingularEvent", "{\"key\":\"first_login\",\"args\":\"{\\\"addkey\\\":\\\"\\\",\\\"addvalue\\\":\\\"\\\"}\"}");
        Engine.await("PrintDebugString", "AppsFlyerLib : LogEvent failed to be sent:\nError code: 41\nError description: No dev key");

        String playerID = Session.getInstance().getPlayerID();
        List<String> analytics = ShadowLog.getLogsForTag("FA").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("Setting user id: " + playerID,
                "Logging event: tutorial_complete, user " + playerID + ", params Bundle[{level=3}]",
                "Logging event: first_login, user " + playerID + ", params null"), analytics);
        assertTrue(Engine.params("PrintDebugString").stream().noneMatch(line -> line.startsWith("Exception")));
    }
}
