package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.os.Build;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.test.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.PublisherServer;

/** Configuration, device and player answers (all local once signed in). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class DeviceAnswersTest {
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
    public void configurationDeviceAndPlayerAnswers() throws Exception {
        GameActivity activity = Engine.launch(server).get();
        Engine.call("SetConfiguration", "{\"zone\":\"dev\",\"isUseLog\":true,\"isAppReview\":true,\"notice\":true,"
                + "\"promotion\":false,\"forum\":true,\"cs\":false,\"gamereview\":true,\"gameguide\":true,\"location\":\"{}\"}");
        Engine.call("PrintConfiguration", "");
        assertEquals("PrintConfiguration: gameCode:sknightsmmo, zone: dev, useLog: true", Engine.await("PrintDebugString"));
        assertEquals("googleplay", Configuration.getMarket());
        assertEquals(true, ZalvovanS.getInstance().isAppReview());

        Engine.call("GetGameCode", "");
        assertEquals("{\"gamecode\":\"sknightsmmo\"}", Engine.await("GetGameCodeAck"));
        Engine.call("GetABI", "");
        assertEquals("{\"archtecture\":\"" + Build.SUPPORTED_ABIS[0] + "\"}", Engine.await("GetABIAck"));

        Engine.call("setClipBoardText", "{\"CopyId\":\"8F3A\"}");
        Engine.await("PrintDebugString", "ZalvovanS.setClipBoardText()8F3A");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("8F3A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Text", ShadowToast.getTextOfLatestToast());

        Engine.call("CreateSession", "");
        Engine.call("SDKConfiguration", "{\"Language\":\"zh-TW\"}");
        assertEquals(Configuration.Language.TRADITIONAL_CHINESE, Configuration.getLanguage());
        Engine.call("SignIn", "");
        Engine.await("SignInResult");
        Session session = Session.getInstance();
        Engine.call("GetLoginID", "");
        JSONObject login = new JSONObject(Engine.await("ResultLoginID"));
        assertEquals(session.getPlayerID(), login.getString("pid"));
        assertEquals(session.getGameToken(), login.getString("token"));
        assertEquals("a1b2c3d4e5f60718", login.getString("udid"));
        assertEquals("KR", login.getString("countrycode"));
        assertEquals("1", login.getString("oscode"));
        Engine.call("getRegion", "");
        assertEquals("{\"region\":\"KR\"}", Engine.await("getRegion"));
        Engine.call("getJoinedCountryCode", "");
        assertEquals("{\"countrycode\":\"KR\"}", Engine.await("getJoinedCountryCode"));
    }
}
