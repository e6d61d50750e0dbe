package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.test.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.PublisherServer;

/** How ZalvovanS hands the engine's calls on, answers unknown names and catches malformed params. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class DispatchRulesTest {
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
    public void callsAreHandedOnUnknownNamesLoggedAndMalformedParamsCaught() {
        Engine.launch(server);

        // its own names answer "", the view's and the store's "{}"; every answer comes later
        assertEquals("", Engine.call("GetGameCode", ""));
        assertEquals("{}", Engine.call("UseNewConsume", "true"));
        assertEquals("{}", Engine.call("CustomerSupport", "{\"location\":\"faq\"}"));
        // the customer center is off until SetConfiguration turns it on
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals("", Engine.call("OpenTheGates", "{}"));
        assertEquals(List.of("ZalvovanS.onCallPlatformFunc(): no func OpenTheGates"), Engine.params("PrintDebugString"));

        Engine.answers.clear();
        assertEquals("", Engine.call("SetConfiguration", "{\"zone\":"));
        assertEquals("", Engine.call("SetCDNErrorCode", "E7"));
        // no session yet
        assertEquals("", Engine.call("ResetSession", ""));
        List<String> printed = Engine.params("PrintDebugString");
        assertEquals(3, Engine.answers.size());
        assertTrue(printed.get(0), printed.get(0).startsWith(
                "Exception (onCallPlatformFunc) : [Name] = SetConfiguration [Error] = org.json.JSONException"));
        assertEquals("Exception (onCallPlatformFunc) : [Name] = SetCDNErrorCode [Error] = "
                + "java.lang.NumberFormatException: For input string: \"E7\"", printed.get(1));
        assertTrue(printed.get(2), printed.get(2).startsWith(
                "Exception (onCallPlatformFunc) : [Name] = ResetSession [Error] = java.lang.NullPointerException"));
        // what a malformed call would have set stays as it was
        assertEquals("0", ZalvovanS.getInstance().getPlatformValue("CDNFailCode", ""));
    }
}
