package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.test.Engine;

import nmss.app.NmssSa;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PublisherServer;

/** NMSS: the app certificate value, protected quest values and currencies, and the integrity error. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class SecurityTest {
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
    public void certValueProtectedValuesAndIntegrityErrorGoThroughNmss() throws Exception {
        GameActivity game = Engine.launch(server).get();
        ZalvovanS zalvovanS = ZalvovanS.getInstance();
        Engine.call("CreateSession", "");
        Engine.call("SignIn", "");
        Engine.await("SignInResult");
        Engine.call("SetGameCode", "");

        // NMSS not run yet: no answer, no protected value
        Engine.call("GetClientAppCertTokenAck", "{\"certToken\":\"dG9rZW4\",\"version\":\"1.29.06\"}");
        assertEquals(0, zalvovanS.onCallNMSSfunc(2, 1, 500, true));

        Engine.call("RunNMSS", "{\"isEnableSecurity\":true}");
        Engine.await("PrintDebugString", "ZalvovanS.runNMSS() isEnableSecurity: true");
        Engine.call("GetClientAppCertTokenAck", "{\"certToken\":\"dG9rZW4\",\"version\":\"1.29.06\"}");
        JSONObject cert = new JSONObject(Engine.await("ReqVerifyAppCertValue"));
        assertEquals(1, Engine.params("ReqVerifyAppCertValue").size());
        assertEquals(NmssSa.getInstObj().getCertValue("dG9rZW4"), cert.getString("CertValue"));
        assertNotEquals("dG9rZW4", cert.getString("CertValue"));
        assertEquals(1, cert.getInt("platform"));
        assertEquals("1.29.06", cert.getString("version"));
        assertEquals(Build.SUPPORTED_ABIS[0], cert.getString("archtecture"));

        // category 1 reads a quest value; the others set (primary) or read a currency of category and stage
        Engine.call("SetQuestValue", "{\"101\":5,\"102\":-3}");
        assertEquals(-3, zalvovanS.onCallNMSSfunc(1, 0, 102, false));
        assertEquals(-10000, zalvovanS.onCallNMSSfunc(1, 0, 999, false));
        assertEquals(500, zalvovanS.onCallNMSSfunc(2, 1, 500, true));
        assertEquals(500, zalvovanS.onCallNMSSfunc(2, 1, 0, false));
        assertEquals(0, zalvovanS.onCallNMSSfunc(2, 2, 0, false));
        zalvovanS.onTouchEvent(540f, 960f);
        Engine.call("PauseNMS", "");
        Engine.call("ResumeNMS", "");

        // the server refused the certificate value: NMSS reports the integrity error and closes the game
        assertFalse(game.isFinishing());
        Engine.call("VerifyAppCertValueNak", "");
        assertTrue(game.isFinishing());
    }
}
